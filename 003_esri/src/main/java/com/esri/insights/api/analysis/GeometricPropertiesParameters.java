/*
 * Carries the inputs of the geometric-properties tool: an output dataset id, and a Params naming a
 * source dataset, a geometry field in it, a unit and an OutFields pair of output names for area
 * and length. getInputIds reports the one source dataset. validate resolves that dataset through
 * the ResultProvider and then checks three things in order: the named field exists, its type is
 * GEOMETRY, and its geometry type is neither POINT nor MULTIPOINT. Each failed check throws an
 * invalid-parameters exception keyed by the field name. The parameters are therefore usable only
 * once the dataset can be resolved.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.featurelayer.Extent;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

@JsonDeserialize(as = GeometricPropertiesParameters.class)
@ToolType(name = GeometricPropertiesParameters.NAME)
public class GeometricPropertiesParameters extends ToolParameters {

  public static final String NAME = "geometric-properties";

  /**
   * Also used by validate and getInputIds, so both require a non-null params.
   */
  private final Params params;

  public GeometricPropertiesParameters(@JsonProperty("outDataset") String outDataset,
                                       @JsonProperty("params") Params params) {
    super(outDataset);
    this.params = params;
  }

  public Params getParams() {
    return params;
  }

  @Override
  public List<String> getInputIds() {
    return Lists.newArrayList(params.getDataset());
  }

  @Override
  public String toString() {
    return "GeometricPropertiesParameters{params=" + params + "} " + super.toString();
  }

  public static class Params {
    private final String dataset;
    private final String field;
    private final EsriUnit unit;
    private final OutFields outFields;

    public Params(@JsonProperty("dataset") String dataset,
                  @JsonProperty("field") String field,
                  @JsonProperty("unit") EsriUnit unit,
                  @JsonProperty("outFields") OutFields outFields) {
      this.dataset = dataset;
      this.field = field;
      this.unit = unit;
      this.outFields = outFields;
    }

    public EsriUnit getUnit() {
      return unit;
    }

    public String getDataset() {
      return dataset;
    }

    public String getField() {
      return field;
    }

    public OutFields getOutFields() {
      return outFields;
    }

    @Override
    public String toString() {
      return "Params{" +
          "dataset='" + dataset + '\'' +
          ", field='" + field + '\'' +
          ", unit=" + unit +
          ", outFields=" + outFields +
          '}';
    }
  }

  public static class OutFields {
    private final String areaName;
    private final String lengthName;

    /**
     * Only the area name is marked nullable; the length name carries no such marking.
     */
    public OutFields(@Nullable @JsonProperty("area") String areaName,
                     @JsonProperty("length") String lengthName) {
      this.areaName = areaName;
      this.lengthName = lengthName;
    }

    public String getAreaName() {
      return areaName;
    }

    public String getLengthName() {
      return lengthName;
    }

    @Override
    public String toString() {
      return "OutFields{" +
          "areaName='" + areaName + '\'' +
          ", lengthName='" + lengthName + '\'' +
          '}';
    }
  }

  @Override
  public void validate(ResultProvider resultProvider) {
    // The lookup goes through the ResultProvider, so the input dataset must already be available
    // as a Dataset result when validation runs.
    Dataset<? extends Field> dataset = resultProvider.get(params.getDataset(), Dataset.class);
    validateGeometryField(dataset, params.getField());
  }

  /**
   * The checks run in a fixed order, and each one relies on the one before it: getField runs only
   * after hasField succeeds, and the cast runs only after the type is known to be GEOMETRY.
   */
  private static void validateGeometryField(Dataset<? extends Field> dataset, String geometryField) {
    if (!dataset.hasField(geometryField)) {
      throw InsightsException.invalidParameters(geometryField, "field does not exist");
    }
    Field inGeometryField = dataset.getField(geometryField);
    if (inGeometryField.getType() != FieldType.GEOMETRY) {
      throw InsightsException.invalidParameters(geometryField, "invalid field type");
    }
    // The cast is guarded by the GEOMETRY type check above; the code assumes that such fields
    // implement GeometryField.
    GeometryField<? extends Extent> field = (GeometryField<? extends Extent>) inGeometryField;
    // Multipoint fields are rejected under the same POINT message as single points, since both
    // lack an area or a length.
    if (field.getGeometryType() == GeometryType.POINT || field.getGeometryType() == GeometryType.MULTIPOINT) {
      throw InsightsException.invalidParameters(geometryField, "geometry type POINT not supported");
    }
  }
}
