package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Defines Operator for the Query Dialect like below:
 * * + -
 * lt gt eq like etc..
 *
 */
public interface IOperator {

    /**
     * Name of the operator. For example AND operator could
     * have a name "and".
     *
     * @return name of the operator
     */
    public String getName();
}
