/*
 * Holds one table found in a workbook sheet: its sheet name and id, the cell range it covers and
 * whether it has a header row, on top of the common table data kept by the base class. The nested
 * builder collects these values, and build() hands it to the private constructor, which rejects a
 * null sheet name, sheet id or extent. The field list is expected to start with a generated oid
 * field followed by one field per extent column in order, and the column lookups rely on that
 * offset.
 */
package com.esri.insights.xlsxparser.model;

import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;

import java.util.Objects;

import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Organizes data for a single dataset in an XLSX. An XLSX can contain many sheets
 * and each sheet can contain multiple tables.
 */
public class XLSXFileTable extends CommonTable {

    private final String sheetName;
    private final String sheetId;
    private final CellRangeAddress extent;
    private final boolean missingHeaders;

    public static class Builder extends CommonTable.TableBuilder<Builder> {
        private String sheetName = null;
        private String sheetId = null;
        private CellRangeAddress extent = null;
        /**
         * Defaults to false, so a built table reports a header row unless the builder is told
         * otherwise.
         */
        private boolean missingHeaders = false;

        public Builder() {
        }

        public Builder withSheetName(String sheetName) {
            this.sheetName = sheetName;
            return this;
        }

        public Builder withSheetId(String sheetId) {
            this.sheetId = sheetId;
            return this;
        }

        public Builder withExtent(CellRangeAddress extent) {
            this.extent = extent;
            return this;
        }

        /**
         * Indicate the header row is missing from this table
         *
         * @param missingHeaders true/false
         * @return the builder with updated setting
         */
        public Builder withMissingHeaders(boolean missingHeaders) {
            this.missingHeaders = missingHeaders;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public XLSXFileTable build() {
            return new XLSXFileTable(this);
        }
    }

    private XLSXFileTable(Builder tableBuilder) {
        super(tableBuilder);
        sheetName = Objects.requireNonNull(tableBuilder.sheetName, "sheetName");
        sheetId = Objects.requireNonNull(tableBuilder.sheetId, "sheetId");
        extent = Objects.requireNonNull(tableBuilder.extent, "extent");
        missingHeaders = tableBuilder.missingHeaders;
        // Example: an extent covering columns 1 to 3 has width 3, so exactly four fields are
        // required (the oid field plus one per column); any other count fails construction.
        if ((super.getTableFields().size() - 1) != width()) {
            throw new IllegalArgumentException(String.format("Extent width (%d) must match the number of fields excluding the generated oid field (%d-1).",
                    width(),
                    super.getTableFields().size()));
        }
    }

    /*
     * Workspace dataset name, sheet_name.table_name
     */
    public String getDatasetName() {
        return sheetName + "." + getTableName();
    }

    public String getSheetId() {
        return sheetId;
    }

    public CellRangeAddress getExtent() {
        return extent;
    }

    public final int width() {
        // Both column bounds of the range are inclusive, hence the +1: columns 2 to 4 give 4 - 2 +
        // 1 = 3.
        return extent.getLastColumn() - extent.getFirstColumn() + 1;
    }

    public final int height() {
        return extent.getLastRow() - extent.getFirstRow() + 1;
    }

    public TableField getFieldForColumn(int absCol) {
        // absCol is a sheet column index and must lie within the extent; with the extent starting
        // at column 2, column 2 maps to field index 1 because index 0 holds the oid field.
        return getTableFields().get(1 + (absCol - extent.getFirstColumn()));
    }

    /**
     * Index 0 is the slot that the constructor's width check leaves for this generated field.
     */
    public TableField getGeneratedOidField() {
        return getTableFields().get(0);
    }

    /**
     * Indicates that this table has a header row
     *
     * @return true if there is a header row
     */
    public boolean hasHeader() {
        return !missingHeaders;
    }
}
