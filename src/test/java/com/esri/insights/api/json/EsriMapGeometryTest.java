/*
 * An Esri JSON polygon with a hole goes through the shared Jackson mapper three times (read,
 * written, read again), with the spatial reference, ring count and area checked along the way.
 */
package com.esri.insights.api.json;

import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Polygon;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

public class EsriMapGeometryTest {

  @Test
  public void polygonWithHoleAndItsSpatialReferenceSurviveAJsonRoundTrip() throws Exception {
    ObjectMapper mapper = JsonUtils.INSTANCE.getMapper();
    // A 10 by 10 outer ring with a 6 by 6 inner ring gives an area of 100 - 36 = 64 only when the
    // inner ring is kept as a hole.
    String json = "{\"rings\":[[[0,0],[0,10],[10,10],[10,0],[0,0]],[[2,2],[8,2],[8,8],[2,8],[2,2]]],"
        + "\"spatialReference\":{\"wkid\":4326}}";

    MapGeometry read = mapper.readValue(json, MapGeometry.class);
    assertEquals(4326, read.getSpatialReference().getID());
    assertEquals(64, read.getGeometry().calculateArea2D(), 0);

    // The written JSON is read back as a tree so that single fields can be checked without
    // depending on text layout.
    JsonNode written = mapper.readTree(mapper.writeValueAsString(read));
    assertEquals(4326, written.path("spatialReference").path("wkid").asInt());
    JsonNode rings = written.get("rings");
    assertEquals(2, rings.size());
    // rings are written closed
    assertEquals(rings.get(1).get(0), rings.get(1).get(4));

    // The written output must itself parse back to the same polygon.
    Polygon again = (Polygon) mapper.readValue(written.toString(), MapGeometry.class).getGeometry();
    assertEquals(2, again.getPathCount());
    assertEquals(64, again.calculateArea2D(), 0);
  }
}
