/*
 * Tags how an XLSXTable was built: TABLE from an XSSFTable, RANGE from a cell range, MISC from
 * only a start cell.
 */
package com.esri.insights.xlsxparser.enums;

public enum XLSXTableType {
    TABLE,
    RANGE,
    MISC
}
