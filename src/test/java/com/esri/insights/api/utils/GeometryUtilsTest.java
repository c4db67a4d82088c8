/*
 * Tests three geometry helpers: projecting a WGS84 point to Web Mercator, projecting with
 * normalization of a polygon that lies past the 180th meridian, and a WKB write and read of a
 * two-path polyline, where unreadable bytes give null.
 */
package com.esri.insights.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;

import org.junit.Test;

public class GeometryUtilsTest {
  private static final SpatialReference WGS84 = SpatialReference.create(4326);
  private static final SpatialReference WEB_MERCATOR = SpatialReference.create(3857);

  @Test
  public void projectsALongitudeLatitudeToWebMercatorMeters() {
    // A longitude and latitude pair in degrees is projected, and both coordinates must match to
    // within a centimeter.
    Point p = (Point) GeometryUtils.projectGeometry(new MapGeometry(new Point(-122.4194, 37.7749), WGS84), WEB_MERCATOR);
    assertEquals(-13627665.27, p.getX(), 0.01);
    assertEquals(4547675.35, p.getY(), 0.01);
  }

  @Test
  public void normalizingFoldsAPolygonPastTheDatelineBackIntoTheWorld() {
    // one degree square east of the dateline (x 181..182)
    MapGeometry square = new MapGeometry(GeometryUtils.createPolygon(181, 0, 182, 1), WGS84);
    // Normalizing shifts the square by one world width, so x 181..182 becomes -179..-178 degrees.
    Geometry normalized = GeometryUtils.projectAndNormalizeGeometry(square, WEB_MERCATOR).getGeometry();
    Envelope2D env = new Envelope2D();
    normalized.queryEnvelope2D(env);
    // lands at x -179..-178 degrees, in meters
    assertEquals(-179 * 20037508.342789244 / 180, env.xmin, 0.01);
    assertEquals(-178 * 20037508.342789244 / 180, env.xmax, 0.01);
    // A ratio of 1 shows that the folded square keeps its whole one-degree area and is not cut at
    // the meridian.
    assertEquals(1, normalized.calculateArea2D() / (20037508.342789244 / 180 * 111325.14), 0.001);
  }

  @Test
  public void wkbKeepsEveryPathOfAPolylineAndBadBytesGiveNull() {
    Polyline line = (Polyline) GeometryEngine.jsonToGeometry("{\"paths\":[[[0,0],[1,1]],[[5,5],[6,7],[8,8]]]}").getGeometry();
    // The polyline is written to WKB and read back as a polyline.
    Polyline read = (Polyline) GeometryWkbUtils.fromWkbGeometry(GeometryWkbUtils.toWkbGeometry(line), Geometry.Type.Polyline);
    assertEquals(2, read.getPathCount());
    // The second path holds the points (5,5), (6,7) and (8,8).
    assertEquals(3, read.getPathSize(1));
    assertEquals(line.calculateLength2D(), read.calculateLength2D(), 1e-12);
    // Point indices run across all paths: 0 and 1 belong to the first path, so index 3 is (6,7),
    // the second point of the second path.
    assertTrue(read.getXY(3).equals(line.getXY(3)));
    // Three bytes are not a readable geometry, and the result is null rather than an exception.
    assertNull(GeometryWkbUtils.fromWkbGeometry(new byte[] {1, 2, 3}, Geometry.Type.Polyline));
  }
}
