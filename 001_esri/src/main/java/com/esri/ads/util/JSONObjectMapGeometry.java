/*
 * Wraps a geometry with its spatial reference, export properties and target format so that
 * org.json serialization embeds it as raw JSON text. Because the class implements JSONString,
 * org.json calls toJSONString when the wrapper sits in a JSONObject or JSONArray, and writes the
 * result unquoted. All state is fixed at construction, and export happens lazily on each
 * serialization.
 */
package com.esri.ads.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToGeoJson;
import com.esri.core.geometry.OperatorExportToJson;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.SpatialReference;

import java.util.Map;

import org.json.JSONString;

public class JSONObjectMapGeometry implements JSONString
{
  private Geometry m_geometry;
  private SpatialReference m_spatialReference;
  private Map<String, Object> m_exportProperties;
  private JSONFormat m_format;

  public JSONObjectMapGeometry(Geometry geometry, SpatialReference spatialReference,
      Map<String, Object> exportProperties, JSONFormat format)
  {
    m_geometry = geometry;
    m_spatialReference = spatialReference;
    m_exportProperties = exportProperties;
    m_format = format;
  }

  // Exports the geometry as Esri JSON or GeoJSON, depending on the format
  public String toJSONString()
  {
    String json = null;
    // A null format throws NullPointerException here, and every non-JSON value takes the GeoJSON
    // branch.
    if( m_format.equals(JSONFormat.JSON) )
    {
      OperatorExportToJson exporter = (OperatorExportToJson) OperatorFactoryLocal.getInstance().getOperator(
          Operator.Type.ExportToJson);
      json = exporter.execute(m_spatialReference, m_geometry, m_exportProperties);
    }
    else
    {
      OperatorExportToGeoJson exporter = (OperatorExportToGeoJson) OperatorFactoryLocal.getInstance().getOperator(
          Operator.Type.ExportToGeoJson);
      // Only the geometry reaches the GeoJSON exporter; the spatial reference and export
      // properties are not passed.
      json = exporter.execute(m_geometry);
    }

    return json;
  }
}
