/*
 * Writes a two-row zipped shapefile with ZipOutputstreamShapefileWriter and reads it back with
 * ZippedShapefileReader, checking the spatial reference, geometry type, extent and row values. The
 * other three tests call DBaseDataType directly on single dBase cells held in ASCII byte buffers.
 */
package com.esri.insights.shapefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.utils.GeometryWkbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZippedShapefileRoundTripTest {
  /**
   * The TemporaryFolder rule gives each test a fresh folder and removes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void polygonWithHoleAndItsProjectionComeBackFromTheZip() throws Exception {
    // a 10 x 10 square with a 6 x 6 hole, in Web Mercator meters
    Polygon polygon = (Polygon) GeometryEngine.jsonToGeometry("{\"rings\":["
        + "[[0,0],[0,10],[10,10],[10,0],[0,0]],[[2,2],[8,2],[8,8],[2,8],[2,2]]]}").getGeometry();
    File zip = tmp.newFile("parcels.zip");
    // The dBase table has one column, NAME, a string 20 characters wide.
    List<ShapefileWriter.Field> fields =
        Collections.singletonList(new ShapefileWriter.Field("NAME", DBaseDataType.JavaType.STRING, 20));
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("parcels.dbf"));
      try (ZipOutputstreamShapefileWriter writer =
               new ZipOutputstreamShapefileWriter(out, "parcels", fields, 2, SpatialReference.create(3857))) {
        writer.write(new Object[] {"lot"}, polygon);
        // The second row has no geometry, so the read-back check can show that it stays null.
        writer.write(new Object[] {"none"}, null);
      }
    }

    // readContents groups the zip's entries by base name, and "parcels" then maps each shapefile
    // extension to its entry.
    Map<ShapefileExtensions, ZipEntry> entries = ZippedShapefileReader.readContents(zip).get("parcels");
    ZippedShapefileReader reader = new ZippedShapefileReader(zip, entries);
    assertEquals(3857, reader.getSpatialReference().getLatestID());
    assertEquals(Geometry.Type.Polygon, reader.getGeometryType());
    // An xmax of 10 comes from the outer square.
    assertEquals(10, reader.getExtent().xmax, 0);

    List<List<Object>> rows;
    try (Stream<List<Object>> stream = reader.read()) {
      rows = stream.collect(Collectors.toList());
    }
    assertEquals(2, rows.size());
    List<Object> first = rows.get(0);
    // The geometry is the last value in each row, stored as WKB bytes.
    Polygon read = (Polygon) GeometryWkbUtils.fromWkbGeometry((byte[]) first.get(first.size() - 1), Geometry.Type.Polygon);
    assertEquals(2, read.getPathCount());
    // The area is 100 for the square minus 36 for the hole, 64. That only holds if the hole came
    // back as a hole rather than as a second filled ring.
    assertEquals(100 - 36, read.calculateArea2D(), 1e-9);
    List<Object> second = rows.get(1);
    // The row written with a null geometry reads back with null in the geometry position.
    assertNull(second.get(second.size() - 1));
  }

  @Test
  public void tenDigitNumberReadsAsLong() {
    // A numeric field 10 digits wide with 0 decimals maps to LONG. The value 4000000000 is larger
    // than Integer.MAX_VALUE, 2147483647.
    ByteBuffer cell = ByteBuffer.wrap("4000000000".getBytes(StandardCharsets.US_ASCII));
    assertEquals(DBaseDataType.JavaType.LONG, DBaseDataType.getJavaType('N', (short) 10, 0));
    // The width 10 and decimal count 0 passed to read are the same as those given to getJavaType
    // above.
    assertEquals(4000000000L, DBaseDataType.read(cell, 'N', 0, 10, 0, StandardCharsets.US_ASCII));
  }

  @Test
  public void floatFieldWithoutDecimalsReadsAsFloat() {
    // The cell is 13 characters wide with the number right-aligned behind spaces. An 'F' field
    // with 0 decimals still reads as a float, 12f.
    ByteBuffer cell = ByteBuffer.wrap("           12".getBytes(StandardCharsets.US_ASCII));
    assertEquals(DBaseDataType.JavaType.FLOAT, DBaseDataType.getJavaType('F', (short) 13, 0));
    assertEquals(12f, DBaseDataType.read(cell, 'F', 0, 13, 0, StandardCharsets.US_ASCII));
  }

  @Test
  public void memoFieldIsNotReadAsAValue() {
    // A memo ('M') cell is expected to throw UnsupportedOperationException instead of returning a
    // value.
    ByteBuffer cell = ByteBuffer.wrap("0000000001".getBytes(StandardCharsets.US_ASCII));
    assertThrows(UnsupportedOperationException.class,
        () -> DBaseDataType.read(cell, 'M', 0, 10, 0, StandardCharsets.US_ASCII));
  }
}
