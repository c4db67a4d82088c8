/*
 * Checks the export path for a dataset that the desktop upload path wrote into the local
 * PostgreSQL database. Before any test runs, a zipped shapefile holding two 10 by 10 squares in
 * spatial reference 4326 is analysed and inserted once, and the resulting table is kept in the
 * static upload result. After all tests, that table is dropped. The test exports the dataset
 * through DatasetExporter into memory and unpacks the zip into a map of entry names to bytes. It
 * re-zips those entries to a file and reads them back with ZippedShapefileReader to check the
 * spatial reference, the row count and the extent.
 */
package com.esri.insights.desktop;

import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.ConnectorStore;
import com.esri.insights.DatasetExporter;
import com.esri.insights.FeatureServicePublisherForFile.DataFile;
import com.esri.insights.UploadedFile;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.connectors.postgresql.PostgreSQLConnector;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PostGISSpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.tools.upload.UploadFile;
import com.esri.insights.desktop.connector.DesktopConnector;
import com.esri.insights.desktop.connector.tools.UploadFileDesktop;
import com.esri.insights.shapefile.DBaseDataType;
import com.esri.insights.shapefile.ShapefileWriter;
import com.esri.insights.shapefile.ZipOutputstreamShapefileWriter;
import com.esri.insights.shapefile.ZippedShapefileReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * A zipped shapefile of two parcels, uploaded into the local PostgreSQL, downloaded as the
 * workbook's dataset download does (DatasetExporter) in each export format.
 */
public class FileDownloadTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared by setup, teardown and export, so all three talk to the same database.
   */
  private static PGSimpleDataSource dataSource;
  private static PostgreSQLConnector connector;
  /**
   * Stays null if setup fails before the insert, which teardown relies on.
   */
  private static UploadFile.Result uploaded;

  @BeforeClass
  public static void uploadParcels() throws Exception {
    dataSource = new PGSimpleDataSource();
    dataSource.setURL("jdbc:postgresql://localhost:5432/insights");
    dataSource.setUser("insights");
    dataSource.setPassword("insights");
    // One connector serves both the insert service here and the exporter's connector store below.
    connector = new PostgreSQLConnector(DesktopConnector.ID, dataSource, SpatialType.POSTGIS, false, null, null);

    File zip = tmp.newFile("parcels.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // The entry is opened before the writer is built. The writer gets the stream, the base name
      // "parcels", one 20-character string field, and a count of 2 that matches the two write
      // calls.
      out.putNextEntry(new ZipEntry("parcels.dbf"));
      try (ZipOutputstreamShapefileWriter writer = new ZipOutputstreamShapefileWriter(out, "parcels",
          Arrays.asList(new ShapefileWriter.Field("NAME", DBaseDataType.JavaType.STRING, 20)), 2, SpatialReference.create(4326))) {
        writer.write(new Object[] {"a"}, square(0));
        // Squares at x=0 and x=20 do not overlap, so the union extent runs from 0 to 30.
        writer.write(new Object[] {"b"}, square(20));
      }
    }
    // The content sits under a generated temporary name, while getFileName reports the original
    // zip name and getFileFormat reports ZIP. This mirrors how the server holds uploads.
    File upload = File.createTempFile("insights_upload_", null, tmp.getRoot());
    FileUtils.copyFile(zip, upload);
    UploadedFile uploadedFile = new UploadedFile() {
      @Override public String getFilePath() { return upload.getAbsolutePath(); }
      @Override public String getFileName() { return zip.getName(); }
      @Override public ImportFileFormat getFileFormat() { return ImportFileFormat.ZIP; }
    };
    // Only the first analysed file is used. The try block closes it after insertValuesToDatabase
    // has consumed its values iterator.
    try (DataFile file = new InsightsFileUploadDesktop(uploadedFile).analyze(CancellationService.noop()).get(0)) {
      uploaded = new UploadFileDesktop(dataSource, new PostGISSpatialReferenceService(dataSource), SpatialType.POSTGIS, DesktopConnector.ID)
          .insertValuesToDatabase(connector.getInsertService(), file.getTable(), file.getGeometryFormat(),
              file.values().iterator(), CancellationService.noop());
    }
  }

  @AfterClass
  public static void dropParcels() throws Exception {
    // Skips the drop when setup failed before a table was created.
    if (uploaded != null) {
      try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
        // The table id is double-quoted so PostgreSQL treats it as a case-sensitive identifier.
        statement.execute("DROP TABLE IF EXISTS \"" + uploaded.tableId + "\"");
      }
    }
  }

  @Test
  public void shapefileDownloadReadsBackAsTheParcels() throws Exception {
    Map<String, byte[]> zip = download(ExportFormat.SHAPEFILE);
    File file = tmp.newFile("download.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (Map.Entry<String, byte[]> entry : zip.entrySet()) {
        out.putNextEntry(new ZipEntry(entry.getKey()));
        out.write(entry.getValue());
      }
    }
    // readContents lists the shapefiles in the zip, and the reader is opened on the one with base
    // name "parcels".
    ZippedShapefileReader reader = new ZippedShapefileReader(file, ZippedShapefileReader.readContents(file).get("parcels"));
    assertEquals(4326, reader.getSpatialReference().getID());
    List<List<Object>> rows;
    try (Stream<List<Object>> stream = reader.read()) {
      rows = stream.collect(Collectors.toList());
    }
    assertEquals(2, rows.size());
    // The second square starts at x=20 and is 10 wide, so the largest x is 30.
    assertEquals(20 + 10, reader.getExtent().xmax, 1e-9);
  }

  private static Polygon square(double x) {
    // Builds a closed ring of five points that ends where it starts. For x=20 the ring is (20,0),
    // (20,10), (30,10), (30,0), (20,0).
    return (Polygon) GeometryEngine.jsonToGeometry("{\"rings\":[[[" + x + ",0],[" + x + ",10],[" + (x + 10) + ",10],["
        + (x + 10) + ",0],[" + x + ",0]]]}").getGeometry();
  }

  private static Map<String, byte[]> download(ExportFormat format) throws Exception {
    // Answers every connector id, and the fallback, with the connector that holds the uploaded
    // table.
    ConnectorStore store = new ConnectorStore() {
      @Override public Connector create(String id) { return connector; }
      @Override public Connector fallback() { return connector; }
    };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The whole export is written into memory, so the zip can be inspected without touching disk.
    new DatasetExporter("parcels", uploaded.dataset, Collections.emptyList(), format, "download failed", store)
        .writeDataToStream(out, CancellationService.noop());
    // Insertion order keeps the zip's entry order when re-zipping. A repeated entry name would
    // keep only the last bytes.
    Map<String, byte[]> entries = new LinkedHashMap<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        // ZipInputStream reports end of stream at the end of the current entry, so this reads
        // exactly one entry's bytes.
        entries.put(entry.getName(), IOUtils.toByteArray(in));
      }
    }
    return entries;
  }
}
