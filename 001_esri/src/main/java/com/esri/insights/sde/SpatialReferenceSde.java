/*
 * Adds an optional SDE spatial reference id to a spatial reference, filled by Jackson, and bases
 * equality and hashing on a resolved id instead of the raw fields.
 */
package com.esri.insights.sde;

import com.esri.insights.api.featurelayer.SpatialReference;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.StringJoiner;

public class SpatialReferenceSde extends SpatialReference {
    private final Integer sdesrid;

    public SpatialReferenceSde(@JsonProperty("wkid") Integer wkid,
                               @JsonProperty("latestWkid") Integer latestWkid,
                               @JsonProperty("wkt") String wkt,
                               @JsonProperty("sdesrid") Integer sdesrid) {
        super(wkid, latestWkid, wkt);
        this.sdesrid = sdesrid;
    }

    /**
     * Falls back from sdesrid to latestWkid to wkid; for example, sdesrid null and latestWkid 3857
     * gives 3857.
     */
    public int getSdesrid() {
        if (sdesrid != null) {
            return sdesrid;
        }

        Integer latestWkid = getLatestWkid();
        if (latestWkid != null) {
            return latestWkid;
        }

        return getWkid();
    }

    /**
     * Serializes the raw field, so a null sdesrid stays null in JSON instead of the fallback id.
     */
    @JsonGetter("sdesrid")
    public Integer getSdeSRIDJson() {
        return sdesrid;
    }

    @Override
    protected StringJoiner getStringBase() {
        return super.getStringBase().add("sdesrid=" + sdesrid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpatialReferenceSde that = (SpatialReferenceSde) o;
        // Only the resolved id is compared, so wkt and differing wkids are ignored when that id
        // matches.
        return getSdesrid() == that.getSdesrid();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSdesrid());
    }
}
