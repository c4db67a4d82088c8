/*
 * Configures the GPServiceTool base class to run a drive-time area service: it supplies the
 * service name, the result parameter key, the request parameters, the output dataset id and output
 * geometry field name, and a feature limit. Every value comes from the BufferParameters held by
 * the base class, except the feature limit, which is read once from settings. The dissolve flag is
 * read in two places. It adds overlap and dissolve settings to the request, and it narrows the
 * fields sent to the entity's key fields plus the chosen geometry field.
 */
package com.esri.insights.connectors.enterprise.hosted.tools;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.SettingsProvider;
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
import com.esri.insights.gp.dsl.GPServiceLimit;
import com.esri.insights.jdbc.SQLRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BufferDrivetimeToolGP extends GPServiceTool<BufferParameters> {

  /**
   * Read from settings once, when the class loads, so a later settings change does not reach
   * existing instances.
   */
  private static final long FEATURE_LIMIT = SettingsProvider.get(SettingsProvider.Setting.BUFFER_NETWORK_MAX_FEATURES.name());

  public BufferDrivetimeToolGP(BufferParameters parameters, Dataset<? extends Field> inDataset, SQLRunner sqlRunner,
                               FeatureServiceStore featureServiceStore,
                               Function<String, String> uniqueNameGenerator, RequestService requestService,
                               DatasetImporterPostgres datasetImporter) {
    super(parameters, inDataset, sqlRunner, featureServiceStore, uniqueNameGenerator, requestService, datasetImporter);
  }

  @Override
  protected Map<String, Object> getGPServiceParameters(PostgresDataset dataset) {
    HashMap<String, Object> params = new HashMap<>();

    // The one distance is wrapped in a one-element list, so the request carries exactly one break
    // value.
    params.put("breakValues", Collections.singletonList(parameters.getParams().getDistance()));
    params.put("breakUnits", DistanceUnit.from(parameters.getParams().getUnit()));
    params.put("travelMode", parameters.getParams().getTravelMode());

    // When dissolve is off, neither key is put, so the request leaves both settings out.
    if (parameters.getParams().isDissolve()) {
      params.put("overlapPolicy", "Dissolve");
      params.put("dissolveType", "Dissolve");
    }

    return params;
  }

  @Override
  protected String getGPServiceName() {
    return "CreateDriveTimeAreas";
  }

  @Override
  protected String getResultParamKey() {
    return "driveTimeAreasLayer";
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
  protected Optional<GPServiceLimit> getGPServiceLimit() {
    // Pairs the configured limit with the error to report when the input has more features than
    // it.
    return Optional.of(new GPServiceLimit(FEATURE_LIMIT, Errors.BUFFER_NETWORK_MAX_FEATURES));
  }

  @Override
  protected List<PostgresField> getFieldsToInclude(PostgresDataset dataset) {
    PostgresField geometryField = dataset.getField(parameters.getParams().getGeometryField());
    // The entity type that owns the chosen geometry field decides which fields are candidates in
    // both branches below.
    EntityType<PostgresField> entityType = dataset.getEntityTypeForField(geometryField);

    if (parameters.getParams().isDissolve()) {
      // With dissolve on, only the entity's key fields, in key order, followed by the chosen
      // geometry field are sent.
      return ListUtils.merge(
          entityType.getKeyFieldNames().stream().map(dataset::getField),
          Stream.of(geometryField));
    }

    // Keeps every non-geometry field and only the chosen geometry field; for related fields id,
    // name, shapeA and shapeB with shapeA chosen, this yields id, name and shapeA. The match is by
    // reference, so it holds only if getField returns the same object as the related-field list.
    return dataset.getRelatedFields(entityType).stream()
        .filter(f -> f.getType() != FieldType.GEOMETRY || f == geometryField)
        .collect(Collectors.toList());
  }

}
