/*
 * Declares three constants, CELL, END_OF_ROW and END_OF_SHEET_DATA, with no fields or methods.
 */
package com.esri.insights.xlsxparser.enums;

public enum XLSXCellCommentsType {
    CELL,
    END_OF_ROW,
    END_OF_SHEET_DATA
}
