/*
 * Builds the JSON for one feature in a feature-layer response. addGeometry and addAttributes each
 * write one key into a shared JSONObject and return this, so calls can be chained, and
 * getUpdatedFeatureJson returns that object. Geometry is projected, then generalized, then
 * stripped of two vertex attributes, then exported as JSON. A projection transformation can be
 * passed in, or the first addGeometry call can create it; later features on the same instance
 * reuse it.
 */
package com.esri.ads2.utils;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.results.Feature;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorGeneralize;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;

import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

public final class FeatureDetailsUpdate {

  private static final String ATTRIBUTES = "attributes";
  /**
   * Operator instances are looked up once and shared by all instances through static fields.
   */
  private static OperatorFactory operatorFactory = OperatorFactoryLocal.getInstance();
  private static OperatorProject operatorProject =
      (OperatorProject) operatorFactory.getOperator(Operator.Type.Project);
  private static OperatorExportToJson operatorExportJSON = (OperatorExportToJson) OperatorFactoryLocal
      .getInstance().getOperator(Operator.Type.ExportToJson);
  private static OperatorGeneralize operatorGeneralize =(OperatorGeneralize) operatorFactory.getOperator(
      Operator.Type.Generalize);
  private ProjectionTransformation transformation;
  private boolean isProjectionRequired;
  /**
   * Collects the output. A second call of the same add method replaces the earlier value under
   * that key.
   */
  private JSONObject featureJson;

  public FeatureDetailsUpdate(ProjectionTransformation transformation,
      boolean isProjectionRequired) {
    this.transformation = transformation;
    this.isProjectionRequired = isProjectionRequired;
    this.featureJson = new JSONObject();
  }

  public ProjectionTransformation getProjectionTransformation() {
    return transformation;
  }

  public boolean isProjectionRequired() {
    return isProjectionRequired;
  }

  public FeatureDetailsUpdate addGeometry(Feature feature,
      IFeatureLayerParameters parameters,
      IAbstractView view,
      SpatialReference outSR) {
    final Optional<Geometry> optGeometry = feature.geometry;
    Geometry geom = optGeometry.isPresent() ? optGeometry.get() : null;
    // No geometry key is written unless the view has a geometry field, geometry was requested and
    // the feature carries one.
    if (view.getGeometryField() != null && parameters.isReturnGeometry()
        && geom != null) {
      // The transformation is built at most once. If either spatial reference is missing, or the
      // two are equal, the flag is cleared so later calls skip this check, and the geometry is
      // exported unprojected.
      if (isProjectionRequired && transformation == null) {
        final SpatialReference inSR = view
            .getGeometryField()
            .getSpatialReference();
        if (outSR != null && inSR != null && !outSR.equals(inSR)) {
          transformation = ProjectionTransformation.create(inSR, outSR);
        } else {
          isProjectionRequired = false;
        }
      }
      featureJson.put("geometry", getGeometryAsJson(geom, transformation,
          parameters.getGeometryPrecision(),
          parameters.getMaxAllowableOffset()));
    }
    return this;
  }

  public FeatureDetailsUpdate addAttributes(Feature feature) {
    JSONObject attributes = new JSONObject();
    feature.attributes.forEach(
        (key, value) -> attributes.put(key, value == null ? JSONObject.NULL : value));
    featureJson.put(ATTRIBUTES, attributes);
    return this;
  }

  public JSONObject getUpdatedFeatureJson() {
    return featureJson;
  }

  private static JSONObject getGeometryAsJson(
      Geometry geometry,
      ProjectionTransformation transform,
      Integer precision, Double maxAllowableOffset) {
    Map<String, Object> exportProperties = null;
    // Without a precision, the export properties stay null and no rounding option is passed.
    if (precision != null) {
      exportProperties = new Hashtable<>();
      exportProperties.put("numberOfDecimalsXY", precision);
    }
    Geometry current = geometry;
    if (current != null && transform != null) {
      current = operatorProject.execute(current, transform, null);
    }
    // Generalizing after projection means the offset is measured in the projected geometry's
    // coordinate units.
    if (current != null && maxAllowableOffset != null) {
      current = operatorGeneralize.execute(current, maxAllowableOffset, false,
          null);
    }
    // drop the Z and M vertex attributes
    if (current != null) {
      current.dropAttribute(1);
      current.dropAttribute(2);
    }
    return new JSONObject(operatorExportJSON.execute(null,current,exportProperties));
  }
}
