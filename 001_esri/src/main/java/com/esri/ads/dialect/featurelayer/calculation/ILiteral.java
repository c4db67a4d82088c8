package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Defines Literal held as Calculation terms for the Query Dialect
 *
 */
public interface ILiteral extends ICalculationTerm, IConditionTerm {

    /**
     * Returns Object, so callers must check the literal's runtime type.
     */
    public Object getValue();
}
