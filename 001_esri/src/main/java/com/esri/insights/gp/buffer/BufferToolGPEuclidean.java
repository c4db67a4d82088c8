/*
 * Builds the request for a straight-line buffer geoprocessing service, using the same field
 * selection as the drive-time tool but no feature limit. It always sends a single distance, its
 * unit label and a dissolve type. With dissolve, the fields sent are the entity's key fields plus
 * the chosen geometry. Otherwise they are all related fields except other geometry fields.
 */
package com.esri.insights.gp.buffer;

import com.esri.insights.api.FieldType;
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

public abstract class BufferToolGPEuclidean<F extends Field> extends GeoprocessingTool<F> {


    protected final BufferParameters.Params parameters;

    public BufferToolGPEuclidean(RequestService requestService, BufferParameters.Params parameters) {
        super(requestService);
        this.parameters = parameters;
    }

    /**
     * Deliberately empty, so straight-line buffers accept a dataset of any size.
     */
    @Override
    protected void checkDatasetFeatureLimit(Dataset<? extends Field> dataset) {
    }

    @Override
    protected String getServiceName() {
        return "CreateBuffers";
    }

    @Override
    protected String getResultParamKey() {
        return "bufferLayer";
    }

    @Override
    protected Map<String, Object> getParameters() {
        HashMap<String, Object> params = new HashMap<>();
        // One distance in the list gives one buffer ring per feature.
        params.put("distances", Collections.singletonList(parameters.getDistance()));
        params.put("units", DistanceUnit.from(parameters.getUnit()));
        // Unlike the drive-time tool, the dissolve type is always present, with "None" when
        // dissolving is off.
        params.put("dissolveType", parameters.isDissolve() ? "Dissolve" : "None");

        return params;

    }

    @Override
    protected List<F> getFieldsToInclude(Dataset<F> dataset) {
        F geometryField = dataset.getField(parameters.getGeometryField());

        EntityType<F> entityType = dataset.getEntityTypeForField(geometryField);

        // Only the key fields and the one geometry field are kept when areas are merged.
        if (parameters.isDissolve()) {
            return ListUtils.merge(
                    entityType.getKeyFieldNames().stream().map(dataset::getField),
                    Stream.of(geometryField));
        } else {
            // Drops every geometry field except the selected one, compared by reference.
            return dataset.getRelatedFields(entityType).stream()
                    .filter(f -> f.getType() != FieldType.GEOMETRY || f == geometryField)
                    .collect(Collectors.toList());
        }
        // avoiding extra geometries
    }


}
