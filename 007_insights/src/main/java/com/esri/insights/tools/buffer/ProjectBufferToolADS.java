/*
 * Buffers an ADS dataset by first projecting it with ProjectTool from the given spatial
 * reference's wkid to WGS84 (4326), then running BufferToolADS on the projected dataset. The
 * projection adds entities to the analytic dataset. execute records the input's entity names
 * beforehand so it can tell which entities are new. After the buffer runs, it strips the first new
 * entity from the buffered result.
 */
package com.esri.insights.tools.buffer;

import com.esri.insights.Context;
import com.esri.insights.FeatureClass;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.project.ProjectParameters;
import com.esri.insights.tools.project.ProjectTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Reprojection buffer for ADS datasets
 */
public class ProjectBufferToolADS extends ADSTool<BufferParameters> {

    private final ADSDataset inDataset;
    private final FeatureClass.SpatialReference spatialReference;
    private final String field;
    private final Context context;

    public ProjectBufferToolADS(BufferParameters parameters, Context context, ADSDataset dataset,
                                FeatureClass.SpatialReference spatialReference, String field) {
        super(parameters, context);
        this.context = context;
        this.inDataset = dataset;
        this.spatialReference = spatialReference;
        this.field = field;
    }

    protected Dataset execute(String outDatasetId) {
        List<String> entityIds = new ArrayList<>();
        inDataset.getAnalyticDataset().entity.forEach(entity -> entityIds.add(entity.name));
        ProjectParameters projectParameters = new ProjectParameters();
        projectParameters.dataset = inDataset;
        projectParameters.field = field;
        // The source wkid comes from the spatial reference given to the constructor, and field is
        // the column passed to the projection.
        projectParameters.fromSrid = spatialReference.getWkid();
        // WGS84
        projectParameters.toSrid = 4326;
        ProjectTool tool = new ProjectTool(projectParameters, context);
        String projectDatasetId = workspace.insertDataset();
        // The parameters are repointed from the input dataset id to the projected one before the
        // buffer runs, because the same params object is handed to BufferToolADS below.
        params.replaceInputDatasetIds(inDataset.getId(), projectDatasetId);
        ADSDataset projectedDataset = (ADSDataset) tool.run(projectDatasetId);
        // Entity names present after projection but absent from the input are the ones the
        // projection added.
        List<String> projectedEntityIds = new ArrayList<>();
        projectedDataset.getAnalyticDataset().entity.forEach(entity -> {
            if (!entityIds.contains(entity.name)) {
                projectedEntityIds.add(entity.name);
            }
        });
        BufferToolADS bufferTool = new BufferToolADS(params, context, projectedDataset);
        ADSDataset bufferedDataset = (ADSDataset) bufferTool.execute(outDatasetId);
        // Needs at least one added entity: get(0) throws IndexOutOfBoundsException when the
        // projection added none.
        removeTemporaryTables(bufferedDataset.getAnalyticDataset(), projectedEntityIds.get(0));
        return bufferedDataset;
    }

    /**
     * Detaches the named entity from every entity that lists it as related. For each such entity,
     * it also deletes all catalog fields belonging to the named entity. The scan runs from the
     * last index down so remove(i) does not shift fields still waiting to be checked.
     */
    private void removeTemporaryTables(AnalyticDataset leftAnalyticDataset, String entityName) {
        AnalyticDataset.EntityDefinition tempEntity = leftAnalyticDataset.entity.find(e -> e.name.equals(entityName));
        leftAnalyticDataset.entity.forEach(e -> {
            if (e.relatedEntities.contains(tempEntity)) {
                e.relatedEntities.remove(tempEntity);
                int i = leftAnalyticDataset.fields.size() - 1;
                while (i >= 0) {
                    AnalyticDataset.Field f = leftAnalyticDataset.fields.get(i);
                    if (f instanceof AnalyticDataset.CatalogField) {
                        if (((AnalyticDataset.CatalogField) f).entityName.equals(tempEntity.name)) {
                            leftAnalyticDataset.fields.remove(i);
                        }
                    }
                    i--;
                }
            }
        });
    }
}
