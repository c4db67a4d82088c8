package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Keywords may appear as operands in both calculations and conditions.
 */
public interface IKeyword extends ICalculationTerm, IConditionTerm {
    /**
     * Name of the keyword. For example the keyword YEAR has
     * the name "year".
     *
     * @return The name of the Keyword
     */
    public String getName();
}
