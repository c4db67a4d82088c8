/*
 * Adds an SDE spatial reference id to the feature-layer SpatialReference and makes that id the
 * basis of identity. getSdesrid falls back from the stored sdesrid to latestWkid, then to wkid,
 * then to 0. equals and hashCode compare only that resolved number, so two references with
 * different wkt but the same effective id are equal.
 */
package com.esri.insights.sde;

import com.esri.insights.api.featurelayer.SpatialReference;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.StringJoiner;

public class SpatialReferenceSde extends SpatialReference {
    protected final Integer sdesrid;

    public SpatialReferenceSde(@JsonProperty("wkid") Integer wkid, @JsonProperty("latestWkid") Integer latestWkid, @JsonProperty("wkt") String wkt, @JsonProperty("sdesrid") Integer sdesrid) {
        super(wkid, latestWkid, wkt);
        this.sdesrid = sdesrid;
    }

    /**
     * Example: sdesrid null, latestWkid 3857 and wkid 102100 give 3857; all three null give 0.
     */
    public int getSdesrid() {
        if (sdesrid != null) {
            return sdesrid.intValue();
        } else {
            Integer latestWkid = getLatestWkid();
            if (latestWkid != null) {
                return latestWkid.intValue();
            } else {
                Integer wkid = getWkid();
                return wkid != null ? wkid.intValue() : 0;
            }
        }
    }

    /**
     * Serializes the stored value, which may be null, rather than the resolved fallback, so JSON
     * written from a reference without sdesrid and read back still has none.
     */
    @JsonGetter(value = "sdesrid")
    public Integer getSdeSridRaw() {
        return sdesrid;
    }

    @Override
    protected StringJoiner getStringBase() {
        return super.getStringBase().add("sdesrid=" + sdesrid);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SpatialReferenceSde that = (SpatialReferenceSde) o;
        // Only the resolved id is compared, which keeps equals consistent with hashCode; differing
        // wkid or wkt values do not matter once the ids agree.
        return getSdesrid() == that.getSdesrid();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSdesrid());
    }
}
