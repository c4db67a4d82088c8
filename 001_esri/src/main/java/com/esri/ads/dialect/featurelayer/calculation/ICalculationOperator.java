package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Defines ICalculationOperator for the Query Dialect.
 * + - * / sin cos tan * etc..
 *
 */
public interface ICalculationOperator extends IOperator {
    //inherits from IOperator
}
