package com.esri.insights.csvparser.model;

import com.esri.insights.api.fileoperations.CommonTable;

/**
 * Describes a schema of the csv table, including the table name, fields and whether the source file contains the
 * header or not.
 */
public class CsvFileTable extends CommonTable {
    private final boolean hasHeader;
    private final long rowCount;

    /**
     * Copies the header flag and row count out of the builder. Both are primitives, so later
     * builder changes do not affect this table.
     */
    public CsvFileTable(Builder tableBuilder) {
        super(tableBuilder);
        this.hasHeader = tableBuilder.hasHeader;
        this.rowCount = tableBuilder.rowCount;
    }

    /**
     * @return True if first line of source csv file contains the field name, false otherwise.
     */
    public boolean hasHeader() {
        return hasHeader;
    }

    /**
     * @return how many rows of the table
     */
    public double getRowCount() {
        return rowCount;
    }

    public static class Builder extends TableBuilder<Builder> {
        private boolean hasHeader = false;
        /**
         * Defaults apply when the caller sets neither value: no header and zero rows.
         */
        private long rowCount = 0L;

        /**
         * Set this value to true if csv file first line contains the field name, false otherwise.
         */
        public Builder hasHeader(boolean hasHeader) {
            this.hasHeader = hasHeader;
            return self();
        }

        public Builder withRowCount(long rowCount) {
            this.rowCount = rowCount;
            return self();
        }

        /**
         * Returns this builder as the subtype, so inherited TableBuilder calls can still be
         * chained with hasHeader and withRowCount.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public CsvFileTable build() {
            return new CsvFileTable(this);
        }
    }
}
