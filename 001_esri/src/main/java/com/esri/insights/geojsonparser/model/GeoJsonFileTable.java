/*
 * Holds one table found in a GeoJSON source, plus a temporary CSV file that receives its rows.
 * Building through Builder creates the temp file and opens a UTF-8 CSV writer on it at once.
 * Callers then add rows with writeValues, call finishWriteValues to flush and close the writer,
 * read the result through getFilePath, and finally call close to delete the file.
 */
package com.esri.insights.geojsonparser.model;

import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.fileoperations.CommonTable;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class GeoJsonFileTable extends CommonTable {

    /**
     * Opened in the constructor with comma separators, double-quote quoting and backslash
     * escaping.
     */
    private final CSVWriter out;

    private final String tempFilePath;

    private final int totalFeatureCount;

    /**
     * Base name of the source file; unlike the table name, it never carries a geometry-type
     * suffix.
     */
    private final String requiredFileName;

    private GeoJsonFileTable(Builder tableBuilder) {
        super(tableBuilder);
        totalFeatureCount = tableBuilder.totalFeatureCount;
        requiredFileName = tableBuilder.requiredFileName;

        try {
            // The temp file is named from the table name. An IOException here or when opening the
            // stream is rethrown unchecked, so a table never exists without its file.
            File file = File.createTempFile(getTableName(), String.format(".%s", ImportFileFormat.CSV.toString()));
            this.tempFilePath = file.getAbsolutePath();
            this.out = new CSVWriter(new OutputStreamWriter(new FileOutputStream(tempFilePath),
                    StandardCharsets.UTF_8), ',', '"', '\\');
        } catch (IOException e) {
            throw new UnsupportedOperationException("Failed to create a csv file " + e);
        }
    }

    @Override
    public String getFilePath() {
        return this.tempFilePath;
    }

    /**
     * Deletes the temp file first; the finally block still closes the writer if the delete throws.
     */
    public void close() throws Exception {
        try {
            Files.delete(new File(tempFilePath).toPath());
        } finally {
            out.close();
        }
    }

    public int getTotalFeatureCount() {
        return totalFeatureCount;
    }

    public String getRequiredFileName() {
        return requiredFileName;
    }

    public void writeValues(String[] outValues) {
        out.writeNext(outValues);

    }

    /**
     * Call after the last writeValues, since rows may still sit in the writer's buffer until it
     * closes.
     */
    public void finishWriteValues() throws IOException {
        out.close();
    }

    public static class Builder extends TableBuilder<Builder> {
        private int totalFeatureCount = 0;
        private String requiredFileName = null;

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public GeoJsonFileTable build() {
            return new GeoJsonFileTable(this);
        }

        public Builder withFeatureCount(int totalFeatureCount) {
            this.totalFeatureCount = totalFeatureCount;
            return self();
        }

        public Builder withRequiredFileName(String requiredFileName) {
            this.requiredFileName = requiredFileName;
            return self();
        }
    }

}
