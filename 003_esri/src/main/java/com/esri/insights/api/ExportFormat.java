/*
 * Maps each export format to its display string, which Jackson uses both to write and to read the
 * value.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ExportFormat {

    CSV("CSV"), EXCEL("Excel"), SHAPEFILE("Shapefile"), GEOJSON("GeoJson");
    private final String format;

    ExportFormat(String format) {
        this.format = format;
    }

    @JsonCreator
    public static ExportFormat fromString(String text) {
        for (ExportFormat exportFormat : ExportFormat.values()) {
            // The match is exact and case-sensitive, so "csv" or null finds nothing and falls
            // through to the unknown-format error.
            if (exportFormat.format.equals(text)) {
                return exportFormat;
            }
        }
        throw Errors.UNKNOWN_EXPORT_FORMAT.exception();
    }

    @JsonValue
    private String toJson() {
        return format;
    }
}
