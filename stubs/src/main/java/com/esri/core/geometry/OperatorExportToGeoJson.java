// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public class OperatorExportToGeoJson extends Operator {

  OperatorExportToGeoJson() {
  }

  public static OperatorExportToGeoJson local() {
    return (OperatorExportToGeoJson) OperatorFactoryLocal.getInstance().getOperator(Type.ExportToGeoJson);
  }

  @Override
  public Type getType() {
    return Type.ExportToGeoJson;
  }

  public String execute(SpatialReference spatialReference, Geometry geometry) {
    return GeoJson.write(spatialReference, geometry);
  }

  public String execute(Geometry geometry) {
    return GeoJson.write(null, geometry);
  }
}
