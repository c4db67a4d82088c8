/*
 * Carries the metadata for a table backed by an extracted CSV file: its path, row count, a
 * missing-headers flag and the temporary files to remove. Values are set on the nested Builder,
 * build() copies them into the table, and close() deletes every listed cleanup file.
 */
package com.esri.insights;

import com.esri.insights.api.fileoperations.CommonTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class XLSXFileTable extends CommonTable {

    private final String csvExtractedFilePath;
    private final long rowCount;
    private final List<String> cleanUpFiles;
    private boolean missingHeaders;

    public XLSXFileTable(Builder tableBuilder) {
        super(tableBuilder);
        this.csvExtractedFilePath = tableBuilder.csvExtractedFilePath;
        this.rowCount = tableBuilder.rowCount;
        // The builder's list is shared by reference here, so reusing the builder after build()
        // affects this table.
        this.cleanUpFiles = tableBuilder.cleanUpFiles;
        this.missingHeaders = tableBuilder.missingHeaders;
    }

    public String getCsvExtractedFilePath() {
        return csvExtractedFilePath;
    }

    public long getRowCount() {
        return rowCount;
    }

    public boolean isMissingHeaders() { return missingHeaders; }

    @Override
    public void close() {
        // FileUtils.deleteQuietly never throws, so files that are already gone are skipped
        // silently and close() can run more than once.
        cleanUpFiles.forEach(file -> FileUtils.deleteQuietly(new File(file)));
    }

    static public class Builder extends TableBuilder<Builder> {

        private String csvExtractedFilePath = null;
        private long rowCount = 0L;
        /**
         * Defaults to an empty list so close() deletes nothing unless withCleanUpFiles is called.
         */
        private List<String> cleanUpFiles = Collections.emptyList();
        private boolean missingHeaders = false;

        public Builder withRowCount(long rowCount) {
            this.rowCount = rowCount;
            return this;
        }

        public Builder withExtractedCsvPath(String csvExtractedFilePath) {
            this.csvExtractedFilePath = csvExtractedFilePath;
            return this;
        }

        public Builder withCleanUpFiles(List<String> cleanUpFiles) {
            // Copying the list means later changes to the caller's list do not change which files
            // close() deletes.
            this.cleanUpFiles = new ArrayList<>(cleanUpFiles);
            return this;
        }

        public Builder withMissingHeaders(boolean missingHeaders) {
            this.missingHeaders = missingHeaders;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public CommonTable build() {
            return new XLSXFileTable(this);
        }
    }
}
