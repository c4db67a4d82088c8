/*
 * Sets up the "CalculateDensity" geoprocessing run for the shared tool workflow. It turns the
 * density parameters into the request map, with a spatial context taken from the geometry field's
 * extent. It also picks the fields that must stay visible in the published input: the key fields,
 * the geometry field and the optional weight field. Dataset loading and result building are left
 * to subclasses.
 */
package com.esri.insights.gp;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.buffer.DistanceUnit;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class CalcDensityTool<F extends Field> extends GeoprocessingTool<F> {

  protected final Dataset<? extends Field> inDataset;
  protected final CalcDensityParameters.Params parameters;

  public CalcDensityTool(RequestService requestService, Dataset<? extends Field> inDataset, CalcDensityParameters toolParameters) {
    super(requestService);
    this.inDataset = inDataset;
    this.parameters = toolParameters.getParams();
  }

  /**
   * Left empty, so the density tool applies no feature-count check before the dataset is
   * published.
   */
  protected void checkDatasetFeatureLimit(Dataset<? extends Field> dataset, CancellationService cancellationService) {
  }

  protected String getServiceName() {
    return "CalculateDensity";
  }

  @Override
  protected String getResultParamKey() {
    return "resultLayer";
  }


  protected Map<String, Object> getParameters() {
    final Map<String, Object> gpParams = new HashMap<>();
    gpParams.put("field", parameters.getField());
    gpParams.put("radius", parameters.getRadius());
    // The radius unit is passed through DistanceUnit.from and not as the raw parameter value.
    gpParams.put("radiusUnits", DistanceUnit.from(parameters.getRadiusUnits()));
    gpParams.put("numClasses", parameters.getNumClasses());
    // Area units and classification type are optional. They are only sent when set, and then by
    // name.
    if (parameters.getAreaUnits() != null) {
      gpParams.put("areaUnits", parameters.getAreaUnits().getName());
    }
    if (parameters.getClassificationType() != null) {
      gpParams.put("classificationType", parameters.getClassificationType().getName());
    }
    // The named geometry field is cast to GeometryField, so it must be a geometry field or the
    // cast fails. Its extent's spatial reference becomes the processing context.
    final Field geomField = inDataset.getField(parameters.getGeometryField());
    Extent extent = ((GeometryField) geomField).getExtent();
    SpatialReference spatialRef = extent.getSpatialReference();
    SpatialContext sc = new SpatialContext(spatialRef);
    gpParams.put("context", sc);
    return gpParams;
  }

  protected Collection<F> getFieldsToInclude(Dataset<F> dataset) {
    final F geometryField = dataset.getField(parameters.getGeometryField());
    final EntityType<F> entityType = dataset.getEntityTypeForField(geometryField);
    // LinkedHashSet keeps the order of key fields, then the geometry field, then the weight field.
    // It drops a field that is added twice, such as a weight field that is also a key.
    final Set<F> includeFields = new LinkedHashSet<>(entityType.getKeyFields(dataset.getFields()));
    includeFields.add(geometryField);
    if (parameters.getField() != null) {
      includeFields.add(dataset.getField(parameters.getField()));
    }
    return includeFields;
  }
}
