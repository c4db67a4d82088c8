/*
 * Lists the file formats accepted for upload and matches each one to a file extension.
 */
package com.esri.insights.api;

import java.util.Locale;

public enum ImportFileFormat {

    /**
     * Comma-Separated Value
     */
    CSV,

    /**
     * XLSX Spreadsheet
     */
    XLSX,

    ZIP,

    GEOJSON,

    JSON,


    GDBTABLE,

    INSIGHTSWBK,

    INSIGHTSPAGE;


    /**
     * The comparison ignores case against the lowercase name, so "CSV" and "csv" both give CSV. An
     * unknown or null extension throws an invalid-parameter InsightsException instead of returning
     * null.
     */
    public static ImportFileFormat fromExtension(final String extension) {
        for (ImportFileFormat format : values()) {
            if (format.toString().equalsIgnoreCase(extension)) {
                return format;
            }
        }

        throw InsightsException.invalidParameters("uploaded file extension", "uploaded file extension is not supported");
    }

    @Override
    public String toString() {
        // Lowercase to match the extension form, for example "geojson" or "insightswbk".
        return name().toLowerCase(Locale.ENGLISH);
    }
}
