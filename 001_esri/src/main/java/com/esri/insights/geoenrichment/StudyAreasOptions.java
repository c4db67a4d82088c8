/*
 * Serializes the studyAreasOptions request parameter: area type, buffer units and buffer radii.
 * Properties that are null are left out of the JSON. The radii list is copied into a new ArrayList
 * on construction and again on each getter call.
 */
package com.esri.insights.geoenrichment;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StudyAreasOptions {

    private String areaType;
    private String bufferUnits;
    private List<Double> bufferRadii;

    StudyAreasOptions(String type, String units, List<Double> radii) {
        areaType = type;
        bufferUnits = units;
        bufferRadii = new ArrayList<>(radii);
    }

    @JsonProperty("areaType")
    public String getAreaType() {
        return areaType;
    }

    @JsonProperty("bufferUnits")
    public String getBufferUnits() {
        return bufferUnits;
    }

    @JsonProperty("bufferRadii")
    public List<Double> getBufferRadii() {
        return new ArrayList<>(bufferRadii);
    }
}
