/*
 * Builds the request for a drive-time-areas geoprocessing service by overriding the
 * GeoprocessingTool hooks for service name, result key, request parameters and fields to send.
 * Before a request, checkDatasetFeatureLimit rejects a dataset whose feature count, supplied by
 * the subclass, is above a configured maximum. The stored buffer parameters drive every other
 * hook. With dissolve on, only the entity's key fields and the chosen geometry are sent, and the
 * service is asked to dissolve overlaps. Without it, every field related to that geometry's entity
 * type is sent, except other geometry fields.
 */
package com.esri.insights.gp.buffer;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.gp.GeoprocessingTool;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/***
 * Geoprocessing tool that creates drive time areas around the features of a dataset.
 */
public abstract class BufferDriveTimeTool<F extends Field> extends GeoprocessingTool<F> {
    /**
     * Read once when the class loads; a value of -1 turns the feature check off.
     */
    private static final long FEATURE_LIMIT = SettingsProvider.get(SettingsProvider.Setting.BUFFER_NETWORK_MAX_FEATURES.name());

    protected final BufferParameters.Params parameters;

    public BufferDriveTimeTool(RequestService requestService, BufferParameters.Params parameters) {
        super(requestService);
        this.parameters = parameters;
    }

    @Override
    protected void checkDatasetFeatureLimit(Dataset<? extends Field> dataset) {
        // The feature count is only computed when a limit is set. For example, with a limit of
        // 1000, a count of 1001 throws with "1000" as the error argument, while a count of exactly
        // 1000 passes.
        if (FEATURE_LIMIT != -1) {
            int featuresCount = getFeatureCount(dataset);
            if (featuresCount > FEATURE_LIMIT)
                throw Errors.BUFFER_NETWORK_MAX_FEATURES.exception("exceededLimit",
                        String.valueOf(FEATURE_LIMIT));
        }
    }

    /**
     * Subclasses supply the count because how a dataset is counted is not decided here.
     */
    abstract protected Integer getFeatureCount(Dataset<? extends Field> dataset);

    @Override
    protected String getServiceName() {
        return "CreateDriveTimeAreas";
    }

    @Override
    protected String getResultParamKey() {
        return "driveTimeAreasLayer";
    }

    @Override
    protected Map<String, Object> getParameters() {
        HashMap<String, Object> params = new HashMap<>();
        // A single break value yields one area per feature.
        params.put("breakValues", Collections.singletonList(parameters.getDistance()));
        params.put("breakUnits", DistanceUnit.from(parameters.getUnit()));
        params.put("travelMode", parameters.getTravelMode());

        // Both keys are set only when dissolving; otherwise neither is put into the map.
        if (parameters.isDissolve()) {
            params.put("overlapPolicy", "Dissolve");
            params.put("dissolveType", "Dissolve");
        }

        return params;
    }

    @Override
    protected List<F> getFieldsToInclude(Dataset<F> dataset) {
        // The geometry field is looked up by the name held in the parameters, and its entity type
        // decides which fields belong with it.
        F geometryField = dataset.getField(parameters.getGeometryField());

        EntityType<F> entityType = dataset.getEntityTypeForField(geometryField);

        if (parameters.isDissolve()) {
            return ListUtils.merge(
                    entityType.getKeyFieldNames().stream().map(dataset::getField),
                    Stream.of(geometryField));
        } else {
            // Keeps every non-geometry field and only the chosen geometry field, compared by
            // reference, so one geometry column is sent.
            return dataset.getRelatedFields(entityType).stream()
                    .filter(f -> f.getType() != FieldType.GEOMETRY || f == geometryField)
                    // avoiding extra geometries
                    .collect(Collectors.toList());
        }
    }
}
