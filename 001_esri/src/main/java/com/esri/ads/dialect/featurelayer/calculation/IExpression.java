package com.esri.ads.dialect.featurelayer.calculation;

/**
 * An operator applied to terms. It is itself a term, so expressions nest.
 */
public interface IExpression extends ITerm {
    /**
     * IOperator in an expression
     * @return The operator used in the expression
     */
    public IOperator getOperator();

    /**
     * Array of ITerm in an expression
     * @return The ITerm used in the expression
     */
    public ITerm[] getTerms();
}
