package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Defines Conditions for the Query Dialect like below:
 * <code>id1 = -id2 or (id1 cos 10) between -10 and 10</code> * etc..
 *
 *
 */
public interface ICondition extends IExpression, IConditionTerm {

    /**
     * Narrows the inherited return type to condition operators only.
     */
    @Override
    public IConditionOperator getOperator();

    @Override
    public ITerm[] getTerms();

}
