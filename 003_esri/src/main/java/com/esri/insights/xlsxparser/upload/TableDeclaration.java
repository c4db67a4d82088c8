package com.esri.insights.xlsxparser.upload;

import java.util.stream.IntStream;

import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 *
 * While parsing a sheet, we used a fixed sequence of cells (a row) to analyze as return set. For declared tables, we
 * receive a declared sub-range of a worksheet, first row to last row may contain gaps not representing data.
 *
 *
 */
final class TableDeclaration {
    /**
     * Mutable extent; the conversions below read its current first column on every call.
     */
    public final String tableName;
    public final String sheetId;
    public final CellRangeAddress extent;
    public final XLSXTableType type;

    public TableDeclaration(String tableName, String sheetId, CellRangeAddress extent, XLSXTableType type) {
            this.tableName = tableName;
            this.sheetId = sheetId;
            this.extent = extent;
            this.type = type;
        }

    /**
     * Converts the absolute column index into a column index relative to the start of the table.
     *
     * @param absCol the absolute column index to convert.
     * @return the relative column index.
     */
    public int convertAbsoluteColToRelative(int absCol) {
            // Example: with an extent starting at column E (index 4), absolute column 6 becomes
            // relative column 2.
            return absCol - extent.getFirstColumn();
        }

    /**
     * Converts the column index relative to the start of the table into an absolute column index.
     *
     * @param relCol relative column index
     * @return absolute column index
     */
    public int convertRelativeColToAbsolute(int relCol) {
            return extent.getFirstColumn() + relCol;
        }

    public IntStream cols() {
            // Both ends are inclusive, so a one-column extent yields exactly one index.
            return IntStream.rangeClosed(extent.getFirstColumn(), extent.getLastColumn());
        }

    public boolean contains(CellAddress cellReference) {
            return extent.isInRange(cellReference);
        }

    public boolean isFirstRow(int rowNo) {
            // A negative first row is read as "from the top", so row 0 then counts as the first
            // row.
            return (extent.getFirstRow() < 0 && rowNo == 0) || extent.getFirstRow() == rowNo;
        }
}
