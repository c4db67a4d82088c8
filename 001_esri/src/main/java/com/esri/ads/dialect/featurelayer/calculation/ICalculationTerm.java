package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Marker type for anything usable as an operand of a calculation.
 */
public interface ICalculationTerm extends ITerm {
    //inherits from ITerm
}
