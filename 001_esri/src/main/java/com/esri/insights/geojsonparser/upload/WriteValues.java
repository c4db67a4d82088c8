/*
 * Loads a GeoJSON FeatureCollection into a GeoJsonFileTable by streaming it with Jackson instead
 * of reading the whole document at once. parseZipFile unpacks an archive and sends each file whose
 * base name matches the table's required name through writeValues, which writes a header row and
 * then the feature rows. parseGeoJsonFile checks the top-level "type" and hands the "features"
 * array to addFeaturesToFile, which reads one feature tree at a time and reports progress at most
 * every half second.
 */
package com.esri.insights.geojsonparser.upload;

import com.esri.core.geometry.ogc.OGCGeometry;
import com.esri.insights.api.Errors;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.geojsonparser.model.GeoJsonFileTable;
import com.esri.insights.geojsonparser.model.GeoJsonGeometryType;
import com.esri.insights.geojsonparser.utils.FieldTypeHandler;
import com.esri.insights.geojsonparser.utils.UnzipFileUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

final class WriteValues {

  private static final String FEATURE_COLLECTION = "FeatureCollection";
  private static final String FIELD_TYPE_FEATURES = "features";
  private static final String FIELD_TYPE_PROPERTIES = "properties";
  private static final String FIELD_TYPE_PATH = "type";
  private static final String FIELD_TYPE_GEOMETRY = "geometry";

  private WriteValues() {
  }

  /**
   * The temp directory is deleted when try-with-resources closes the UnzipFile, so each matching
   * file must be fully written inside the loop. Matching ignores the extension, so for a required
   * name "roads" both "roads.geojson" and "roads.json" are written, each with its own header row.
   */
  static void parseZipFile(IWriterProgress writerProgress, File zipFile,
                           GeoJsonFileTable geoJsonFileTable) {
    try (UnzipFileUtils.UnzipFile unzipFile = UnzipFileUtils.unzip(zipFile)) {
      File unZipDir = unzipFile.getTempFile();
      final String requiredFileName = geoJsonFileTable.getRequiredFileName();
      for (File file : Files.fileTreeTraverser().preOrderTraversal(unZipDir)) {
        if (!file.isDirectory() && FilenameUtils.getBaseName(file.getName())
            .equals(requiredFileName)) {
          writeValues(writerProgress, file, geoJsonFileTable);
        }
      }
    }
  }

  static void writeValues(IWriterProgress writerProgress, File file,
                          GeoJsonFileTable geoJsonFileTable) {
    writeHeadersToFile(geoJsonFileTable);
    writeValuesToFile(writerProgress, geoJsonFileTable, file);
  }

  /**
   * The header order is the getTableFields order, which writeFeatures also uses for each row's
   * values.
   */
  private static void writeHeadersToFile(GeoJsonFileTable geoJsonFileTable) {
    List<TableField> tableFields = geoJsonFileTable.getTableFields();
    String[] fieldNames =
        tableFields.stream().map(TableField::getFieldName).toArray(String[]::new);
    geoJsonFileTable.writeValues(fieldNames);
  }

  private static void writeValuesToFile(IWriterProgress writerProgress,
                                        GeoJsonFileTable geoJsonFileTable, File file) {
    // Streams the GeoJSON file and writes its features to the table
    JsonFactory jsonfactory = new JsonFactory();
    try (FileInputStream is = new FileInputStream(file); JsonParser jsonParser = jsonfactory
        .createParser(is)) {
      // readValueAsTree in writeFeatures needs a codec on the parser; without one Jackson cannot
      // build the feature tree.
      jsonParser.setCodec(JsonUtils.INSTANCE.getMapper());
      parseGeoJsonFile(writerProgress, geoJsonFileTable, jsonParser);
    } catch (Exception e) {
      Throwables.propagate(e);
    }
  }

  private static void parseGeoJsonFile(IWriterProgress writerProgress,
                                       GeoJsonFileTable geoJsonFileTable, JsonParser jsonParser)
      throws IOException {
    boolean isCollectionTypeRead = false;
    // Moves onto the root START_OBJECT so the loop reads top-level field names; each non-features
    // value is then stepped onto, and skipChildren jumps past a whole object or array while
    // leaving a scalar as it is.
    jsonParser.nextToken();
    while (jsonParser.nextToken() == JsonToken.FIELD_NAME) {
      String fieldName = jsonParser.getCurrentName();
      if (FIELD_TYPE_FEATURES.equals(fieldName)) {
        // Starts on the "features" field name; addFeaturesToFile ends on the array's END_ARRAY.
        addFeaturesToFile(writerProgress, jsonParser, geoJsonFileTable);
        continue;
      }
      jsonParser.nextToken();
      if (FIELD_TYPE_PATH.equals(fieldName)) {
        String collectionType = jsonParser.getText();
        if (FEATURE_COLLECTION.equals(collectionType)) {
          isCollectionTypeRead = true;
        } else {
          throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
        }
      } else {
        jsonParser.skipChildren();
      }
    }
    // A document with no top-level "type" is rejected as well; if "features" came before "type",
    // its rows are already written when this check fails.
    if (!isCollectionTypeRead) {
      throw Errors.INVALID_GEO_JSON_COLLECTION_TYPE.exception();
    }
  }

  private static void addFeaturesToFile(IWriterProgress writerProgress, JsonParser jsonParser,
                                        GeoJsonFileTable geoJsonFileTable) {

    final int progressPercentile = 100;
    int previousProgress = -1;
    int currentRecord = 0;
    long start = System.currentTimeMillis();
    double totalFeatureCount = geoJsonFileTable.getTotalFeatureCount();

    // The expected geometry comes from the name of the first geometric table field, or null when
    // the table has none.
    GeoJsonGeometryType expectedGeometry = GeoJsonGeometryType.fromString(geoJsonFileTable
        .getTableFields().stream().filter(TableField::isGeometricField)
        .map(TableField::getFieldName).findFirst().orElse(null));

    try {
      // When called from parseGeoJsonFile the parser already sits on the "features" name, so this
      // loop does not move and the next call steps onto the START_ARRAY.
      while (!FIELD_TYPE_FEATURES.equals(jsonParser.getCurrentName())) {
        jsonParser.nextToken();
      }
      jsonParser.nextToken();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        currentRecord++;
        writeFeatures(jsonParser, geoJsonFileTable, expectedGeometry);

        // Percent of features read, rounded up: with 250 features, record 1 gives ceil(0.4) = 1
        // and record 3 gives ceil(1.2) = 2. Dropped features still count, since currentRecord
        // rises for every array element.
        int progress = (int) Math.ceil(currentRecord / totalFeatureCount * 100.0);

        // Progress has changed
        if (previousProgress < progress) {
          // previousProgress advances even when updateProgress sends nothing, so a percent reached
          // inside the half-second window is never reported and a later report carries a higher
          // value.
          previousProgress = progress;
          // time to bump up progress
          start = updateProgress(writerProgress, start, progress);
        }
      }

      //Completes writing of features to the table
      geoJsonFileTable.finishWriteValues();
    } catch (Exception e) {
      Throwables.propagate(e);
    }
  }

  private static void writeFeatures(JsonParser jsonParser, GeoJsonFileTable geoJsonFileTable,
                                   GeoJsonGeometryType expectedGeometry) throws Exception {
    // get returns null for an absent member; an absent property passes null to toStringValue and
    // gives a null cell.
    TreeNode featureNode = jsonParser.readValueAsTree();
    TreeNode geometryNode = featureNode.get(FIELD_TYPE_GEOMETRY);
    TreeNode propertyNode = featureNode.get(FIELD_TYPE_PROPERTIES);

    // only features of the expected geometry type are written
    GeoJsonGeometryType featureGeometry = GeoJsonGeometryType.getGeometryType(featureNode);
    // Features of any other geometry type are skipped without error and produce no row.
    if (featureGeometry == expectedGeometry) {
      List<String> values = Lists.newArrayList();
      for (TableField field : geoJsonFileTable.getTableFields()) {
        if (field.isGeometricField()) {
          OGCGeometry ogcGeometry = OGCGeometry.fromGeoJson(geometryNode.toString());
          values.add(ogcGeometry.asText());
        } else {
          values.add(FieldTypeHandler.toStringValue(propertyNode.get(field.getFieldName())));
        }
      }
      geoJsonFileTable.writeValues(values.toArray(new String[0]));
    }
  }

  /**
   * Returns the new report time only when progress is sent, so the caller's half-second window
   * restarts only on an actual report.
   */
  private static long updateProgress(IWriterProgress writerProgress, long start, int progress) {
    int msec = 500;
    if (System.currentTimeMillis() - start > msec) {
      // time to bump up progress
      start = System.currentTimeMillis();
      writerProgress.updateProgress(progress);
    }
    return start;
  }
}
