// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.util.Map;

public class OperatorExportToJson extends Operator {

  OperatorExportToJson() {
  }

  public static OperatorExportToJson local() {
    return (OperatorExportToJson) OperatorFactoryLocal.getInstance().getOperator(Type.ExportToJson);
  }

  @Override
  public Type getType() {
    return Type.ExportToJson;
  }

  public String execute(SpatialReference spatialReference, Geometry geometry) {
    return EsriJson.write(spatialReference, geometry, -1);
  }

  /** The property numberOfDecimalsXY, when given, rounds x and y to that many decimals. */
  public String execute(SpatialReference spatialReference, Geometry geometry, Map<String, Object> exportProperties) {
    Object decimals = exportProperties == null ? null : exportProperties.get("numberOfDecimalsXY");
    return EsriJson.write(spatialReference, geometry, decimals == null ? -1 : ((Number) decimals).intValue());
  }
}
