// Stand-in for esriNormalizationType of the maker's com.esri.common.renderer library (not served by
// any registry): how the classified values are normalized before they are classed.
package com.esri.common.renderer;

public enum esriNormalizationType {
    esriNormalizeByNothing,
    esriNormalizeByLog,
    esriNormalizeByField,
    esriNormalizeByPercentOfTotal
}
