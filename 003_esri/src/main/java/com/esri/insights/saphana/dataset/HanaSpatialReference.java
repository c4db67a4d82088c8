package com.esri.insights.saphana.dataset;

import com.esri.insights.api.featurelayer.SpatialReference;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Spatial reference that also carries the HANA SRID, SRS type and transformable flag. Equality and
 * hash code depend on the SRID alone.
 */
public class HanaSpatialReference extends SpatialReference {

    @SuppressWarnings("squid:S115")
    public enum SrsType {
        ROUND_EARTH("TRUE"), FLAT_EARTH("FALSE");

        private final String text;

        SrsType(String text) {
            this.text = text;
        }

        @JsonCreator
        public static SrsType fromString(String text) {
            for (SrsType srsType : SrsType.values()) {
                if (srsType.text.equals(text) || srsType.name().equals(text)) {
                    return srsType;
                }
            }

            return null;
        }
    }

    private final int srid;
    private final SrsType srsType;
    private final boolean transformable;

    public HanaSpatialReference(@JsonProperty("wkid") Integer wkid,
                                @JsonProperty("latestWkid") Integer latestWkid,
                                @JsonProperty("wkt") String wkt,
                                @JsonProperty("srid") int srid,
                                @JsonProperty("srsType") SrsType srsType,
                                @JsonProperty("transformable") boolean transformable) {
        // A latestWkid of 0 is passed on as null. Null and every other value are passed unchanged.
        super(wkid, latestWkid != null && latestWkid == 0 ? null : latestWkid, wkt);
        // SRID 0 is accepted and only negative values are rejected.
        if (srid < 0) {
            throw new IllegalArgumentException("Invalid SRID: " + srid);
        }

        this.srid = srid;
        this.srsType = srsType;
        this.transformable = transformable;
    }

    public int getSrid() {
        return srid;
    }

    public SrsType getSrsType() {
        return srsType;
    }

    public boolean isTransformable() {
        return transformable;
    }

    @Override
    protected StringJoiner getStringBase() {
        StringJoiner stringJoiner = super.getStringBase();
        stringJoiner.add("srid=" + srid);
        stringJoiner.add("srsType=" + srsType);
        stringJoiner.add("transformable=" + transformable);

        return stringJoiner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HanaSpatialReference that = (HanaSpatialReference) o;
        // Two references with the same SRID are equal even if their wkid, WKT or SRS type differ.
        // This matches hashCode.
        return srid == that.srid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(srid);
    }
}
