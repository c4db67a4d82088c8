package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Defines Calculation expressions for the Query Dialect like below:
 * (id1 = 1 + id2)
 *
 */
public interface ICalculation extends IExpression, ICalculationTerm, IConditionTerm {

    /**
     * Narrows the inherited return type to calculation operators only.
     */
    @Override
    public ICalculationOperator getOperator();

    @Override
    public ITerm[] getTerms();

}
