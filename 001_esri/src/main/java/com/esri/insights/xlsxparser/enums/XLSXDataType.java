/*
 * Lists six kinds of cell data as plain constants, with no fields or methods.
 */
package com.esri.insights.xlsxparser.enums;

public enum XLSXDataType {
    BOOLEAN,
    ERROR,
    FORMULA,
    INLINE_STRING,
    SST_STRING,
    NUMBER
}
