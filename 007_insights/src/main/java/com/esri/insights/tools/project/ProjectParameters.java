package com.esri.insights.tools.project;

import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Input for the "project" tool. It takes one dataset, and field names the geometry that is
 * reprojected from fromSrid to toSrid.
 */
public class ProjectParameters extends ToolParameters {
    public Dataset dataset;
    public String field;

    /**
     * Specifies the srid of input coordinates
     */
    public int fromSrid;

    /**
     * Specifies the srid of output coordinates
     */
    public int toSrid;

    /**
     * Copy other dataset columns to output v. limiting output to tabulate results
     */
    public boolean joinToOriginalDataset = true;
    /**
     * A boolean value that indicates if the output datasetService should be stored as a Round-Earth model for geometry type (Default value = false)
     */
    public boolean storeAsRoundEarth = false;

    @Override
    public String getName() {
        return "project";
    }

    @Override
    public List<String> getInputDatasetIds() {
        return Lists.newArrayList(dataset.getId());
    }

    @Override
    public void replaceInputDatasetIds(String oldId, String newId) {
        // Only the single input dataset's id can match. Any other oldId is ignored.
        if (oldId.equals(dataset.getId()))
            dataset.setId(newId);
    }
}
