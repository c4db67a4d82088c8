// Stand-in for RendererErrorCode of the maker's com.esri.common.renderer library (not served by any
// registry): what went wrong while a renderer was generated.
package com.esri.common.renderer;

public enum RendererErrorCode {
    INVALID_CLASSIFICATION_DEFINITION,
    CLASSIFICATION_QUERY_ERROR,
    FEQUENCY_QUERY_ERROR
}
