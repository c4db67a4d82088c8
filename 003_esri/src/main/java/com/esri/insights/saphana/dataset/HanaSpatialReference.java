/*
 * Models a SAP HANA spatial reference read from JSON. It extends the SDE reference with a
 * non-negative SRID, a round- or flat-earth type and a transformable flag. getTransformSql builds
 * the SQL suffix that moves a geometry from this SRID to another. Equality and hashing use the
 * SRID alone.
 */
package com.esri.insights.saphana.dataset;

import com.esri.insights.sde.SpatialReferenceSde;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.StringJoiner;

public class HanaSpatialReference extends SpatialReferenceSde {

    @SuppressWarnings("squid:S115")
    public enum SrsType {
        /**
         * Each constant keeps a text form, with round earth as "TRUE" and flat earth as "FALSE".
         */
        ROUND_EARTH("TRUE"), FLAT_EARTH("FALSE");

        private final String text;

        SrsType(String text) {
            this.text = text;
        }

        /**
         * Accepts either the text form or the constant name, so "TRUE" and "ROUND_EARTH" both give
         * ROUND_EARTH. Any other input, including null, gives null instead of an exception.
         */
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

    private static final int WGS84 = 4326;
    private static final int WGS84_PLANAR = 1000004326;

    private final int srid;
    private final SrsType srsType;
    private final boolean transformable;

    public HanaSpatialReference(@JsonProperty("wkid") Integer wkid,
                                @JsonProperty("latestWkid") Integer latestWkid,
                                @JsonProperty("wkt") String wkt,
                                @JsonProperty("srid") int srid,
                                @JsonProperty("srsType") SrsType srsType,
                                @JsonProperty("transformable") boolean transformable) {
        // A latestWkid of 0 is passed on as null. The SRID check runs only after the superclass
        // constructor has taken the value.
        super(wkid, latestWkid != null && latestWkid == 0 ? null : latestWkid, wkt, srid);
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

    /**
     * The SQL suffix that moves a geometry of this SRID into the target SRID: empty when they are
     * the same. Between 4326 and 1000004326 (the same coordinates) the SRID is only relabelled when
     * the database's planar WGS84 definition is faulty, as ST_Transform can't be used then.
     */
    public String getTransformSql(int targetSrid, boolean faultyWGS84Plannar) {
        if (srid == targetSrid) {
            return "";
        }
        // For example, srid 4326 with target 1000004326 gives ".ST_SRID(1000004326)" when the flag
        // is set and ".ST_Transform(1000004326)" when it is not. Any other pair always uses
        // ST_Transform.
        boolean wgs84Pair = (srid == WGS84 && targetSrid == WGS84_PLANAR) || (srid == WGS84_PLANAR && targetSrid == WGS84);
        return (wgs84Pair && faultyWGS84Plannar ? ".ST_SRID(" : ".ST_Transform(") + targetSrid + ")";
    }

    public SrsType getSrsType() {
        return srsType;
    }

    public boolean isTransformable() {
        return transformable;
    }

    @Override
    protected StringJoiner getStringBase() {
        // Adds this class's three fields after the superclass entries.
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
        // wkid, wkt, srsType and transformable are ignored, so two references with the same SRID
        // are equal. hashCode matches this.
        return srid == that.srid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(srid);
    }
}
