/*
 * Holds the find-nearest tool's settings, with maxCount read and written through explicit Jackson
 * properties. Callers can list the two dataset ids it references and rewrite either one.
 */
package com.esri.insights.tools.findnearest;

import com.esri.insights.enums.esriUnit;
import com.esri.insights.tools.ToolParameters;
import com.esri.insights.tools.join.JoinParameters;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

public class FindNearestParameters extends ToolParameters {
    public static final String name = "find-nearest";

    public String dataset;
    public String nearDataset;
    public Object measurementType;

    public Integer searchCutoff;
    public esriUnit searchCutoffUnits;

    public Double timeOfDay;
    public String timeZoneForTimeOfDay;

    public String geometryField;
    public String nearGeometryField;
    public String distanceField;

    public String lineField;
    public List<JoinParameters.FieldRename> renameFields;

    /**
     * Stays true when the property is not supplied.
     */
    public boolean useExperimental = true;

    @Override
    public String getName() {
        return name;
    }

    private Integer maxCount;

    /**
     * Jackson serializes through this getter, so an unset maxCount is written out as 100 rather
     * than null.
     */
    @JsonProperty("maxCount")
    public Integer getMaxCount() {
        return maxCount != null ? maxCount : 100;
    }

    @JsonProperty("maxCount")
    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }

    @Override
    public List<String> getInputDatasetIds() {
        return Lists.newArrayList(dataset, nearDataset);
    }

    @Override
    public void replaceInputDatasetIds(String oldId, String newId) {
        // Each id is checked on its own, so when dataset and nearDataset hold the same old id,
        // both are rewritten. A null nearDataset is left unchanged.
        if (dataset.equals(oldId)) {
            this.dataset = newId;
        }
        if (nearDataset != null && nearDataset.equals(oldId)) {
            this.nearDataset = newId;
        }
    }
}
