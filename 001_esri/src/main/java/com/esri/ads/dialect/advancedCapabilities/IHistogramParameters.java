/*
 * Gives the field and bin count for histogram; min and max default to 0 unless overridden.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

public interface IHistogramParameters {
    IField getField();

    int getBins();

    default double getMin() {
        return 0;
    }

    default double getMax() {
        return 0;
    }
}
