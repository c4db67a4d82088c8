// Stand-in for esriClassificationType of the maker's com.esri.common.renderer library (not served by
// any registry): the class-breaks methods a classification definition names.
package com.esri.common.renderer;

public enum esriClassificationType {
    esriClassifyNaturalBreaks,
    esriClassifyEqualInterval,
    esriClassifyQuantile,
    esriClassifyStandardDeviation
}
