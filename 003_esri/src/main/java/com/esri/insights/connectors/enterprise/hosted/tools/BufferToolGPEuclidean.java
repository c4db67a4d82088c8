/*
 * Configures the GPServiceTool base class to run a distance buffer service, supplying the service
 * name, the result parameter key, the request parameters, the output dataset id and the output
 * geometry field name. Every value is read from the BufferParameters held by the base class.
 * Unlike the drive-time tool, it sets no feature limit. The dissolve flag both sets the request's
 * dissolve type and chooses between sending only key and geometry fields or all related fields.
 */
package com.esri.insights.connectors.enterprise.hosted.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.connectors.enterprise.hosted.tools.toolutils.FeatureServiceStore;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.gp.buffer.DistanceUnit;
import com.esri.insights.jdbc.SQLRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BufferToolGPEuclidean extends GPServiceTool<BufferParameters> {

  public BufferToolGPEuclidean(BufferParameters parameters, Dataset<? extends Field> inDataset, SQLRunner sqlRunner,
                               FeatureServiceStore featureServiceStore, Function<String, String> uniqueNameGenerator,
                               RequestService requestService, DatasetImporterPostgres datasetImporter) {
    super(parameters, inDataset, sqlRunner, featureServiceStore, uniqueNameGenerator, requestService, datasetImporter);
  }

  @Override
  protected Map<String, Object> getGPServiceParameters(PostgresDataset dataset) {
    HashMap<String, Object> params = new HashMap<>();

    // The one distance becomes a one-element list, so a single buffer ring is requested.
    params.put("distances", Collections.singletonList(parameters.getParams().getDistance()));
    // The unit is converted through DistanceUnit before it is sent.
    params.put("units", DistanceUnit.from(parameters.getParams().getUnit()));
    // Sent as Dissolve or None according to isDissolve. That flag also changes which fields are
    // sent below.
    params.put("dissolveType", parameters.getParams().isDissolve() ? "Dissolve" : "None");

    return params;
  }

  @Override
  protected String getGPServiceName() {
    return "CreateBuffers";
  }

  @Override
  protected String getResultParamKey() {
    return "bufferLayer";
  }

  @Override
  protected String getOutputDatasetId() {
    return parameters.getParams().getDataset();
  }

  @Override
  protected String getOutputGeometryFieldName() {
    return parameters.getParams().getOutField();
  }

  @Override
  protected List<PostgresField> getFieldsToInclude(PostgresDataset dataset) {
    PostgresField geometryField = dataset.getField(parameters.getParams().getGeometryField());
    EntityType<PostgresField> entityType = dataset.getEntityTypeForField(geometryField);

    // With dissolve on, the fields are the entity's key fields followed by the chosen geometry
    // field.
    if (parameters.getParams().isDissolve()) {
      return ListUtils.merge(
          entityType.getKeyFieldNames().stream().map(dataset::getField),
          Stream.of(geometryField));
    }

    // Other geometry fields of the entity are dropped, so only the chosen geometry field is sent.
    // The match is by reference.
    return dataset.getRelatedFields(entityType).stream()
        .filter(f -> f.getType() != FieldType.GEOMETRY || f == geometryField)
        .collect(Collectors.toList());
  }

}
