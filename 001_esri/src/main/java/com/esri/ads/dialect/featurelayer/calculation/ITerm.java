package com.esri.ads.dialect.featurelayer.calculation;

/**
 * Base type of all terms of the Query Dialect, for example in:
 * ID1 = 1 or ID2 = 4 and (ID3 < 10 or ID4 > 500)
 *
 */
public interface ITerm {

    //no methods
}
