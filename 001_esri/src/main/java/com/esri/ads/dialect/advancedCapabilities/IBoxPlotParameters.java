/*
 * Names the value field, category field and whisker length for IAdvancedCapabilities.boxPlot.
 */
package com.esri.ads.dialect.advancedCapabilities;

import com.esri.ads.dialect.featurelayer.IField;

public interface IBoxPlotParameters {
    IField getValueField();

    double getWhiskerLength();

    IField getCategoryField();
}
