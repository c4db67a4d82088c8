/*
 * Checks that each kind of upload is analysed the way the desktop server does it and can then be
 * written into the local PostgreSQL database. Each test builds a source file in a fresh temporary
 * folder: a zipped shapefile, a zipped file geodatabase made with ogr2ogr, GeoJSON, CSV, or a zip
 * holding only text. It then runs analyze, which copies the file under a generated name before
 * analysing it, and checks the field types. publish inserts one analysed file into a new table,
 * runs an aggregate in which {field} placeholders become the table's internal column names, and
 * drops the table in every case. The rejection test expects an InsightsException carrying the
 * unknown-extension error code.
 */
package com.esri.insights.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.FeatureServicePublisherForFile.DataFile;
import com.esri.insights.UploadedFile;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.connectors.postgresql.PostgreSQLConnector;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PostGISSpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.upload.UploadFile;
import com.esri.insights.desktop.connector.DesktopConnector;
import com.esri.insights.desktop.connector.tools.UploadFileDesktop;
import com.esri.insights.shapefile.DBaseDataType;
import com.esri.insights.shapefile.ShapefileWriter;
import com.esri.insights.shapefile.ZipOutputstreamShapefileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Each upload kind analysed as the desktop server's upload does (InsightsFileUploadDesktop), then
 * written into the local PostgreSQL by the desktop upload handler.
 */
public class FileUploadTest {
  /**
   * Two features: a point at (1,2) with amount 1.5, and a 4 by 4 polygon with amount 2. Some tests
   * replace the polygon with a point at (3,4).
   */
  private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
      + "{\"type\":\"Feature\",\"properties\":{\"name\":\"a\",\"amount\":1.5},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}},"
      + "{\"type\":\"Feature\",\"properties\":{\"name\":\"b\",\"amount\":2},\"geometry\":{\"type\":\"Polygon\","
      + "\"coordinates\":[[[0,0],[4,0],[4,4],[0,4],[0,0]]]}}]}";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void zippedShapefileIsAnalysedAndPublished() throws Exception {
    // A square with side 10, so its area is 100, which the assertion below checks.
    Polygon square = (Polygon) GeometryEngine.jsonToGeometry(
        "{\"rings\":[[[0,0],[0,10],[10,10],[10,0],[0,0]]]}").getGeometry();
    File zip = tmp.newFile("parcels.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("parcels.dbf"));
      try (ZipOutputstreamShapefileWriter writer = new ZipOutputstreamShapefileWriter(out, "parcels",
          Arrays.asList(new ShapefileWriter.Field("NAME", DBaseDataType.JavaType.STRING, 20)), 1, SpatialReference.create(4326))) {
        writer.write(new Object[] {"lot"}, square);
      }
    }
    List<DataFile> files = analyze(zip);
    assertEquals(1, files.size());
    // The geometry column is looked up by the lower-case name "shape".
    assertEquals(FieldType.GEOMETRY, types(files.get(0)).get("shape"));
    assertEquals(100, publish(files.get(0), "sum(ST_Area({shape}))").doubleValue(), 1e-6);
  }

  @Test
  public void zippedFileGeodatabaseIsAnalysedAndPublished() throws Exception {
    // A value passed on the command line wins; otherwise the native library directory under target
    // is used.
    if (System.getProperty("fgdb.library.path") == null) {
      System.setProperty("fgdb.library.path", new File("target/native").getAbsolutePath());
    }
    File geojson = tmp.newFile("places.geojson");
    // After the replacement both features are points, at (1,2) and (3,4).
    Files.write(geojson.toPath(), GEOJSON.replace("Polygon\",\"coordinates\":[[[0,0],[4,0],[4,4],[0,4],[0,0]]]",
        "Point\",\"coordinates\":[3,4]").getBytes(StandardCharsets.UTF_8));
    File gdb = new File(tmp.getRoot(), "places.gdb");
    // ogr2ogr must be on the PATH. It writes an OpenFileGDB directory whose layer is named
    // "places", and inheritIO passes its output to the test console.
    Process ogr2ogr = new ProcessBuilder("ogr2ogr", "-f", "OpenFileGDB", gdb.getPath(), geojson.getPath(), "-nln", "places")
        .inheritIO().start();
    // Stops the test here if the conversion failed, before the zip is built.
    assertEquals("ogr2ogr exit code", 0, ogr2ogr.waitFor());
    File zip = tmp.newFile("places.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // listFiles does not recurse, so only the files directly inside the .gdb directory are
      // zipped, each under the "places.gdb/" prefix.
      for (File f : gdb.listFiles()) {
        out.putNextEntry(new ZipEntry("places.gdb/" + f.getName()));
        out.write(Files.readAllBytes(f.toPath()));
      }
    }
    List<DataFile> files = analyze(zip);
    assertEquals(1, files.size());
    Map<String, FieldType> types = types(files.get(0));
    // Unlike the shapefile case, the geodatabase column names are checked in upper case.
    assertEquals(FieldType.OID, types.get("OBJECTID"));
    assertEquals(FieldType.GEOMETRY, types.get("SHAPE"));
    // The two points give (1+2) + (3+4) = 10.
    assertEquals(10, publish(files.get(0), "sum(ST_X({shape}) + ST_Y({shape}))").doubleValue(), 1e-9);
  }

  @Test
  public void geoJsonNumberColumnKeepsWholeValues() throws Exception {
    File geojson = tmp.newFile("places.geojson");
    Files.write(geojson.toPath(), GEOJSON.replace("Polygon\",\"coordinates\":[[[0,0],[4,0],[4,4],[0,4],[0,0]]]",
        "Point\",\"coordinates\":[3,4]").getBytes(StandardCharsets.UTF_8));
    List<DataFile> files = analyze(geojson);
    // With values 1.5 and 2 the column is typed DOUBLE. The sum of 3.5 shows that the whole value
    // 2 was stored unchanged.
    assertEquals(FieldType.DOUBLE, types(files.get(0)).get("amount"));
    assertEquals(3.5, publish(files.get(0), "sum({amount})").doubleValue(), 1e-9);
  }

  @Test
  public void csvWithBlankLineBeforeHeaderIsPublished() throws Exception {
    File csv = tmp.newFile("sales.csv");
    // The leading blank line comes before the header. The values 1 and 2 are both whole, so the
    // column is expected as INT with a sum of 3.
    Files.write(csv.toPath(), "\nname,amount\na,1\nb,2\n".getBytes(StandardCharsets.UTF_8));
    List<DataFile> files = analyze(csv);
    assertEquals(FieldType.INT, types(files.get(0)).get("amount"));
    assertEquals(3, publish(files.get(0), "sum({amount})").intValue());
  }

  @Test
  public void zipWithoutShapefileOrGeodatabaseIsRejected() throws Exception {
    File zip = tmp.newFile("notes.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("notes.txt"));
      out.write("hello".getBytes(StandardCharsets.UTF_8));
    }
    try {
      analyze(zip);
      // Reached only if analyze returns normally instead of throwing.
      fail("an unsupported upload was accepted");
    } catch (InsightsException e) {
      // Compares error codes, not messages.
      assertEquals(Errors.UNKNOWN_FILE_EXTENSION.getCode(), e.getError().getCode());
    }
  }

  /** Copies the file to a temporary name without extension, as the server's UploadedFileImpl does. */
  private List<DataFile> analyze(File file) throws Exception {
    File upload = File.createTempFile("insights_upload_", null, tmp.getRoot());
    FileUtils.copyFile(file, upload);
    UploadedFile uploadedFile = new UploadedFile() {
      @Override public String getFilePath() { return upload.getAbsolutePath(); }
      @Override public String getFileName() { return file.getName(); }
      // The format comes from the original name's extension, for example "csv" for sales.csv, not
      // from the temporary copy.
      @Override public ImportFileFormat getFileFormat() { return ImportFileFormat.fromExtension(FilenameUtils.getExtension(file.getName())); }
    };
    return new InsightsFileUploadDesktop(uploadedFile).analyze(CancellationService.noop());
  }

  private static Map<String, FieldType> types(DataFile file) {
    // Collectors.toMap throws IllegalStateException if two fields share a name.
    return file.getTable().getTableFields().stream()
        .collect(Collectors.toMap(TableField::getFieldName, TableField::getFieldType));
  }

  /** Writes the data file into a new table, returns the aggregate over it and drops the table. */
  private static Number publish(DataFile file, String aggregate) throws Exception {
    PGSimpleDataSource dataSource = new PGSimpleDataSource();
    dataSource.setURL("jdbc:postgresql://localhost:5432/insights");
    dataSource.setUser("insights");
    dataSource.setPassword("insights");
    UploadFile.Result result;
    // Closes the DataFile passed in once the insert is done, so each analysed file can be
    // published only once.
    try (DataFile f = file) {
      result = new UploadFileDesktop(dataSource, new PostGISSpatialReferenceService(dataSource), SpatialType.POSTGIS, DesktopConnector.ID)
          .insertValuesToDatabase(new PostgreSQLConnector(DesktopConnector.ID, dataSource, SpatialType.POSTGIS, false, null, null).getInsertService(),
              f.getTable(), f.getGeometryFormat(), f.values().iterator(), CancellationService.noop());
    }
    String sql = aggregate;
    // Rewrites placeholders to quoted column names, for example sum({amount}) becomes
    // sum("<internal name of amount>"). A placeholder that matches no field stays as written, and
    // the query then fails.
    for (PostgresField field : result.dataset.getFields()) {
      sql = sql.replace("{" + field.getName() + "}", "\"" + field.getInternalName() + "\"");
    }
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      // An aggregate without GROUP BY yields exactly one row, which the next line requires.
      try (ResultSet rows = statement.executeQuery("SELECT " + sql + " FROM \"" + result.tableId + "\"")) {
        assertTrue(rows.next());
        return (Number) rows.getObject(1);
      } finally {
        // Runs even when the query or the assertion fails, so no table is left behind.
        statement.execute("DROP TABLE IF EXISTS \"" + result.tableId + "\"");
      }
    }
  }
}
