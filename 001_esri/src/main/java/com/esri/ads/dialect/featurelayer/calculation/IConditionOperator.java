package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Defines ConditionOperator for the Query Dialect.
 * lt gt eq like etc..
 *
 */
public interface IConditionOperator extends IOperator {
    //inherits from IOperator
}
