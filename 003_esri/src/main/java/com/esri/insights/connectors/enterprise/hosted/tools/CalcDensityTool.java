/*
 * Configures a density calculation that runs as the geoprocessing service named CalculateDensity
 * by filling in the hooks of GPServiceTool. It supplies the request parameters, the key of the
 * result parameter, the output dataset id and geometry field name, the SQL that picks the result
 * rows, and the input fields to include. The hooks read the inherited parameters and
 * originalNameToSanitizedName fields.
 */
package com.esri.insights.connectors.enterprise.hosted.tools;

import com.esri.insights.api.analysis.CalcDensityParameters;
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
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class CalcDensityTool extends GPServiceTool<CalcDensityParameters> {

  public CalcDensityTool(CalcDensityParameters parameters,
                         Dataset<? extends Field> inDataset,
                         SQLRunner sqlRunner,
                         FeatureServiceStore featureServiceStore,
                         RequestService requestService,
                         DatasetImporterPostgres datasetImporter) {
    super(parameters, inDataset, sqlRunner, featureServiceStore, requestService, datasetImporter);
  }

  @Override
  protected Map<String, Object> getGPServiceParameters(PostgresDataset dataset) {
    final Map<String, Object> gpParams = new HashMap<>();
    // The service gets the sanitized column name looked up with the field name given in the
    // parameters, not that name itself.
    gpParams.put("field", originalNameToSanitizedName.get(parameters.getParams().getField()));
    gpParams.put("radius", parameters.getParams().getRadius());
    // Radius units are converted through DistanceUnit.from rather than sent as given.
    gpParams.put("radiusUnits", DistanceUnit.from(parameters.getParams().getRadiusUnits()));
    gpParams.put("numClasses", parameters.getParams().getNumClasses());
    // Area units and classification type are optional: when null, the key is left out of the map
    // instead of being sent with a null value.
    if (parameters.getParams().getAreaUnits() != null) {
      gpParams.put("areaUnits", parameters.getParams().getAreaUnits().getName());
    }
    if (parameters.getParams().getClassificationType() != null) {
      gpParams.put("classificationType", parameters.getParams().getClassificationType().getName());
    }
    return gpParams;
  }


  @Override
  protected String getGPServiceName() {
    return "CalculateDensity";
  }

  @Override
  protected String getResultParamKey() {
    return "resultLayer";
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
  protected String createResultSQL(String qualifiedTableName) {
    // Keeps rows whose class value is not 1; in SQL a null class makes the comparison null, so
    // such rows are dropped as well.
    return String.format("SELECT * FROM %s WHERE class <> 1", qualifiedTableName);
  }

  @Override
  protected List<PostgresField> getFieldsToInclude(PostgresDataset dataset) {
    CalcDensityParameters.Params params = parameters.getParams();

    // The geometry field, found by name, decides the entity type whose key fields start the
    // returned list.
    PostgresField geometryField = dataset.getField(parameters.getParams().getGeometryField());
    EntityType<PostgresField> entityType = dataset.getEntityTypeForField(geometryField);

    // With a field set in the parameters, the list is key fields, then geometry, then that field;
    // without one, it is key fields then geometry only.
    if (params.getField() != null) {
      return ListUtils.merge(
        entityType.getKeyFieldNames().stream().map(dataset::getField),
        Lists.newArrayList(geometryField,
          dataset.getField(params.getField()))
      );
    } else {
      return ListUtils.merge(
        entityType.getKeyFieldNames().stream().map(dataset::getField),
        Stream.of(geometryField)
      );
    }
  }

}
