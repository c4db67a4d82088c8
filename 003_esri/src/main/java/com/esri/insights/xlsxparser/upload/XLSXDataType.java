/*
 * Maps a sheet cell's type attribute to an enum constant; a missing attribute is read as a number,
 * and an unknown code throws.
 */
package com.esri.insights.xlsxparser.upload;

/**
 * Possible ST_CellType values of a cell.
 */
public enum XLSXDataType {
    BOOLEAN,
    ERROR,
    FORMULA,
    INLINE_STRING,
    SST_STRING,
    NUMBER;

    public static XLSXDataType parse(String stCellType) {
        // Cells without a type attribute are numeric by default.
        if (stCellType == null) {
            return NUMBER;
        }
        switch (stCellType) {
            case "b":
                return BOOLEAN;
            case "e":
                return ERROR;
            case "inlineStr":
                return INLINE_STRING;
            case "n":
                return NUMBER;
            case "s":
                return SST_STRING;
            case "str":
                return FORMULA;
            default:
                throw new IllegalArgumentException("Could not parse '" + stCellType + "' as ST_CellType.");
        }
    }
}
