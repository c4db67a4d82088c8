/*
 * Unpacks an uploaded package zip into a new temporary directory when constructed, then reads
 * named files from that directory. It reports whether ERROR.txt is present, parses item.json into
 * a Jackson tree and package.json into an InsightsPackage, and exposes a named MessagePack data
 * file as an iterator of Features. Every lookup scans only the directory's top-level listing, so a
 * file that sits in a subdirectory is not found.
 */
package com.esri.insights;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.msgpack.MessagePackReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InsightsPackageImporter {
  /**
   * Buffer size, in bytes, used when copying each zip entry to disk.
   */
  private static final int PACKAGE_BYTE_LENGTH = 1024;
  private final Path importDirectory;

  public InsightsPackageImporter(UploadedFile uploadedFile) {
    this.importDirectory = unzipInsightsPackage(uploadedFile);
  }

  /**
   * Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked
   * exceptions in a RuntimeException.
   */
  private static Path unzipInsightsPackage(UploadedFile uploadedFile) {
    try {
      // The current epoch milliseconds serve only as part of the directory name prefix.
      String tmpDirectoryName = String.format("import_insightspkg_%s", Instant.now().toEpochMilli());
      Path importDirectory = Files.createTempDirectory(tmpDirectoryName);
      unzipDirectory(importDirectory.toFile(), uploadedFile.getFilePath());
      return importDirectory;
    } catch (Exception e) {
      Throwables.propagate(e);
    }
    throw InsightsException.unknown("com.esri.insights.InsightsPackageImporter could not unzip file");
  }

  private static void unzipDirectory(File dir, String filePath) {
    File file;
    try (ZipFile zipFile = new ZipFile(filePath)) {
      // The trailing separator stops a sibling path such as "/tmp/dir_other" from passing a prefix
      // check against "/tmp/dir". Canonical paths resolve "..", so an entry named "../x" fails the
      // check and ends the import.
      String dirPath = dir.getCanonicalPath() + File.separator;
      Enumeration<?> enu = zipFile.entries();
      while (enu.hasMoreElements()) {
        ZipEntry element = (ZipEntry) enu.nextElement();
        file = new File(dir, element.getName());
        // Entries must not escape the target directory
        if (!file.getCanonicalPath().startsWith(dirPath)) {
          throw new IOException("Zip entry outside of target directory: " + element.getName());
        }
        // Directory entries only create folders; they have no content to copy.
        if (element.isDirectory()) {
          file.mkdirs();
          continue;
        }
        // Parents are created here as well, because a file entry can appear before its directory
        // entry or without one.
        File parent = file.getParentFile();
        if (parent != null)
          parent.mkdirs();
        try (InputStream is = zipFile.getInputStream(element)) {
          try (FileOutputStream fos = new FileOutputStream(file)) {
            byte[] bytes = new byte[PACKAGE_BYTE_LENGTH];
            int length;
            // read returns -1 only at the end of the entry, so every chunk, however short, is
            // written until then.
            while ((length = is.read(bytes)) >= 0)
              fos.write(bytes, 0, length);
          }
        }
      }
    } catch (IOException e) {
      throw InsightsException.unknown("could not import package", e);
    }
  }

  /**
   * The match is on the exact, case-sensitive name among top-level files only.
   */
  public boolean doesErrorFileExist() {
    return Arrays.stream(importDirectory.toFile().listFiles()).anyMatch(f -> "ERROR.txt".equals(f.getName()));
  }

  /**
   * A missing item.json raises IllegalStateException instead of returning null.
   */
  public JsonNode getPackageItemJson() throws IOException {
    File workbookJson = Arrays.stream(importDirectory.toFile().listFiles()).filter(f -> "item.json".equals(f.getName())).findFirst()
      .orElseThrow(() -> new IllegalStateException("com.esri.insights.PackageImporter item.json missing"));

    ObjectMapper mapper = new ObjectMapper();
    return mapper.readTree(workbookJson);
  }

  public InsightsPackage getInsightsPackage() throws IOException {
    File packageJson = Arrays.stream(importDirectory.toFile().listFiles()).filter(f -> "package.json".equals(f.getName())).findFirst()
      .orElseThrow(() -> new IllegalStateException("com.esri.insights.InsightsPackageImporter package.json missing"));

    return JsonUtils.fromJson(new InputStreamReader(new FileInputStream(packageJson), StandardCharsets.UTF_8), InsightsPackage.class);
  }

  /**
   * The whole file is read into memory before the reader starts. The same field list goes to the
   * reader and the iterator, so column i of each row matches fields.get(i).
   */
  public PackageDataIterator getPackageDataIterator(String fileName, List<? extends Field> fields, List<? extends Field> keyFields) throws IOException {
    File datasetDataFile = Arrays.stream(importDirectory.toFile().listFiles()).filter(f -> f.getName().equals(fileName)).findFirst()
      .orElseThrow(() -> new IllegalStateException("com.esri.insights.InsightsPackageImporter missing dataset entityId file" + fileName));
    InputStream inputStream = new ByteArrayInputStream(Files.readAllBytes(datasetDataFile.toPath()));
    MessagePackReader messagePackReader = new MessagePackReader(inputStream, fields);
    return new PackageDataIterator(messagePackReader, fields, keyFields);
  }

  /**
   * Iterator over the features stored in a package data file.
   * Rows with a missing key field value are returned as null.
   */
  public static class PackageDataIterator implements Iterator<Feature> {
    private final MessagePackReader reader;
    private final List<? extends Field> fields;
    private final List<? extends Field> keyFields;

    public PackageDataIterator(MessagePackReader reader, List<? extends Field> fields, List<? extends Field> keyFields) {
      this.reader = reader;
      this.fields = ListUtils.newList(fields);
      this.keyFields = ListUtils.newList(keyFields);
    }

    @Override
    public boolean hasNext() {
      return reader.hasNext();
    }

    @Override
    public Feature next() {
      // Whether more rows remain is decided entirely by the reader.
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      // read the next row
      Object[] row = reader.read();
      // A null row from the reader is passed on as a null Feature.
      if (row == null) {
        return null;
      }
      // create the attributes
      Map<String, Object> attributes = new LinkedHashMap<>();
      Geometry geometry = null;

      // Columns map to fields by position, and attributes keep field order. Geometry columns do
      // not become attributes; if more than one exists, the last one decoded is used.
      for (int i = 0; i < row.length; i++) {
        Field f = fields.get(i);
        // The geometry column holds WKB bytes, which are decoded with the field's declared
        // geometry type.
        if (f.getType() == FieldType.GEOMETRY) {
          Geometry.Type esriType = GeometryType.toEsri(f.getGeometryType());
          geometry = GeometryWkbUtils.fromWkbGeometry((byte[]) row[i], esriType);
        } else {
          attributes.put(f.getName(), row[i]);
        }
      }
      // With keyFields [ID], a row whose ID value is null, or which has no ID attribute, yields
      // null rather than a Feature.
      return keyFields.stream().anyMatch(field -> attributes.get(field.getName()) == null) ? null : new Feature(attributes, geometry);
    }
  }
}
