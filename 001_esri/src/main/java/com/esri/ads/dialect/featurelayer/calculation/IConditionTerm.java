package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Marker type for anything usable as an operand of a condition.
 */
public interface IConditionTerm extends ITerm {
    //inherits from ITerm
}
