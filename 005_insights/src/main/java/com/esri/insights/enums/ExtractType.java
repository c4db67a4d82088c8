package com.esri.insights.enums;

/**
 * Constant names are the only values. Code switching on this enum must handle all four.
 */
public enum ExtractType {
    ToolExtract,
    PersistFalse,
    NoLimitExtract,
    PageExtract
}
