/*
 * Describes a spatial-aggregate tool request, read from JSON through the two constructors: a
 * dataset with a geometry field, a polygon dataset with a polygon geometry field, and a list of
 * statistics. The tool framework gets the datasets to resolve from getInputIds, then calls
 * validate with a ResultProvider that looks both up by id. Validation stops at the first failure
 * with an invalid-parameters exception naming the bad parameter. Geometry fields are checked
 * before the statistics list.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Spatial aggregations
 *
 */
@JsonDeserialize(
    as = SpatialAggregateParameters.class
)
@ToolType(
    name = SpatialAggregateParameters.NAME
)
public class SpatialAggregateParameters extends ToolParameters {

  public static final String NAME = "spatial-aggregate";

  private final Params params;

  public SpatialAggregateParameters(
      @JsonProperty(
          "outDataset") String outDataset,
      @JsonProperty(
          "params") Params params) {
    super(outDataset);

    this.params = params;
  }

  public Params getParams() {
    return params;
  }

  @Override
  public List<String> getInputIds() {
    // The input dataset comes first and the polygon dataset second; both ids are read from params,
    // so a null params object fails here.
    return Lists.newArrayList(params.dataset, params.polygonDataset);
  }

  @Override
  public void validate(ResultProvider resultProvider) {
    // Both lookups happen before any check, so a missing dataset surfaces from the provider rather
    // than from the field checks below.
    Dataset inputDataset = resultProvider.get(params.dataset, Dataset.class);
    Dataset polygonDataset = resultProvider.get(params.polygonDataset, Dataset.class);
    validateGeometryFields(inputDataset, polygonDataset);

    // An empty statistics list is rejected here, so the per-statistic operation check below always
    // gets at least one entry.
    if (ListUtils.isEmpty(this.params.statistics)) {
      throw InsightsException.invalidParameters("statistics");
    }

    AggregateParametersInputValidation.validateStatisticOperations(inputDataset, this.params.statistics);
  }

  private void validateGeometryFields(Dataset inputDataset, Dataset polygonDataset) {
    // Existence is checked for both fields before either is fetched, so the getField calls below
    // only receive names the datasets report having.
    if (!inputDataset.hasField(this.params.geometry)) {
      throw InsightsException.invalidParameters("geometry");
    }

    if (!polygonDataset.hasField(this.params.polygonGeometry)) {
      throw InsightsException.invalidParameters("polygonGeometry");
    }

    // input geometry field
    Field geometryField = inputDataset.getField(this.params.geometry);
    // The input geometry may be of any geometry type; only the polygon side is restricted further
    // below.
    if (geometryField.getType() != FieldType.GEOMETRY) {
      throw InsightsException.invalidParameters("geometry");
    }

    // polygon geometry field
    Field polygonField = polygonDataset.getField(this.params.polygonGeometry);
    // The || short-circuits, so the WithGeometry cast is reached only for GEOMETRY fields, and it
    // assumes such fields implement WithGeometry. A geometry field whose type is POINT fails here
    // with "polygonGeometry".
    if (polygonField.getType() != FieldType.GEOMETRY ||
        ((WithGeometry) polygonField).getGeometryType() != GeometryType.POLYGON) {
      throw InsightsException.invalidParameters("polygonGeometry");
    }
  }

  @Override
  public String toString() {
    return "SpatialAggregateParameters{" +
        "params=" + params +
        "} " + super.toString();
  }

  public static class Params {

    private final String dataset;
    private final String geometry;
    private final String polygonDataset;
    private final String polygonGeometry;
    private final List<Statistic> statistics;

    public Params(
        @JsonProperty(
            "dataset") String dataset,
        @JsonProperty(
            "geometry") String geometry,
        @JsonProperty(
            "polygonDataset") String polygonDataset,
        @JsonProperty(
            "polygonGeometry") String polygonGeometry,
        @JsonProperty(
            "statistics") List<Statistic> statistics) {
      this.dataset = dataset;
      this.geometry = geometry;
      this.polygonDataset = polygonDataset;
      this.polygonGeometry = polygonGeometry;

      // Stored through ListUtils.newList, and getStatistics returns another ListUtils.newList
      // result, so callers get that helper's list rather than this field.
      this.statistics = ListUtils.newList(statistics);
    }

    public String getDataset() {
      return dataset;
    }

    public String getGeometry() {
      return geometry;
    }

    public String getPolygonDataset() {
      return polygonDataset;
    }

    public String getPolygonGeometry() {
      return polygonGeometry;
    }

    public List<Statistic> getStatistics() {
      return ListUtils.newList(statistics);
    }

    @Override
    public String toString() {
      return "Params{" +
          "dataset='" + dataset + '\'' +
          ", geometry='" + geometry + '\'' +
          ", polygonDataset='" + polygonDataset + '\'' +
          ", polygonGeometry='" + polygonGeometry + '\'' +
          ", statistics=" + statistics +
          '}';
    }
  }
}
