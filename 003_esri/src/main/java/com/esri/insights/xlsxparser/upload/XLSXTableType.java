package com.esri.insights.xlsxparser.upload;

/**
 * Type of table
 */
public enum XLSXTableType {
    /** Table declared in an XLSX workbook. */
    EXPLICIT,
    /** Table implied from analysis of a sheet in an XLSX workbook. */
    IMPLICIT
}
