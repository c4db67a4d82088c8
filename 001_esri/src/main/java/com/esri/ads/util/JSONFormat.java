/*
 * Selects the output encoding for geometry export: Esri JSON or GeoJSON.
 */
package com.esri.ads.util;

public enum JSONFormat
{
  JSON,
  GEOJSON;
}
