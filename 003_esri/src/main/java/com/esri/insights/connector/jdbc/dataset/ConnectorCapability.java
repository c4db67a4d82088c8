/*
 * Lists the capability flags a JDBC connector dataset can report. Each constant carries the
 * camelCase text that Jackson writes and reads for it through getText. DatasetJDBC keys its
 * capability map by these constants.
 */
package com.esri.insights.connector.jdbc.dataset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ConnectorCapability {
    ENABLE_LOCATION_COORDINATES("enableLocationCoordinates"),

    ENABLE_LOCATION_GEOGRAPHY("enableLocationGeography"),

    ENABLE_LOCATION_ADDRESS("enableLocationAddress"),

    GEOGRAPHY_ONLY("geographyOnly"),

    CONVERT_STRING_TO_DATETIME("convertStringToDatetime"),

    SPATIAL_FILTER_INTERSECTS("spatialFilterIntersects"),

    SPATIAL_FILTER_CONTAINS("spatialFilterContains"),

    SPATIAL_AGGREGATE_POINT_POLYGON("spatialAggregatePointPolygon"),

    SPATIAL_JOIN("spatialJoin"),

    FIND_NEAREST("findNearest"),

    BUFFER_FIXED_DISTANCE("bufferFixedDistance"),

    SPATIAL_BINNING("spatialBinning"),

    GENERATE_RENDER("generateRender"),

    GEOMETRIC_PROPERTIES("geometricProperties"),

    MODE("mode"),

    MEDIAN("median"),

    PERCENTILE("percentile"),

    WEB_ASSEMBLY("wasm");

    /**
     * This is the wire name for the constant. The web assembly entry uses the short text "wasm"
     * instead of a camelCase form of its constant name.
     */
    private final String text;

    @JsonCreator
    ConnectorCapability(String text) {
        this.text = text;
    }

    @JsonValue
    public String getText() {
        return text;
    }
}
