// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public class OperatorImportFromJson extends Operator {

  OperatorImportFromJson() {
  }

  public static OperatorImportFromJson local() {
    return (OperatorImportFromJson) OperatorFactoryLocal.getInstance().getOperator(Type.ImportFromJson);
  }

  @Override
  public Type getType() {
    return Type.ImportFromJson;
  }

  /** Reads the JSON; a type other than Unknown must match the geometry found. */
  public MapGeometry execute(Geometry.Type type, String json) {
    MapGeometry mg = EsriJson.read(json);
    if (type != Geometry.Type.Unknown && mg.getGeometry() != null && mg.getGeometry().getType() != type) {
      throw new GeometryException("json geometry is not of type " + type);
    }
    return mg;
  }
}
