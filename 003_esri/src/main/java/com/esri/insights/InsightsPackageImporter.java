/*
 * Extracts an uploaded zip package into a temporary directory when the resource opens, deletes
 * that directory when it closes, and reads the package's top-level files from it in between. Each
 * accessor calls ensureOpen before it lists the directory. A missing item.json, package.json or
 * requested dataset file raises IllegalStateException, while a missing connections.json yields
 * null. Dataset files are read as MessagePack rows through PackageDataIterator, which turns each
 * row into a Feature keyed by field name and returns null for rows whose key fields are null.
 */
package com.esri.insights;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.resources.StatefulResource;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.msgpack.MessagePackReader;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class InsightsPackageImporter extends StatefulResource {

    private final UploadedFile uploadedPackageZip;
    /**
     * Null until doOpen creates the temporary directory; every accessor and doClose rely on it
     * being set.
     */
    private Path importDirectory;

    public InsightsPackageImporter(UploadedFile uploadedFile) {
        this.uploadedPackageZip = uploadedFile;
    }

    @Override
    protected void doOpen() throws Exception {
        // If extraction fails partway, the partly filled directory is deleted before the exception
        // is rethrown, so no extracted files are left behind; the null check covers
        // createTempDirectory itself failing.
        try {
            importDirectory = Files.createTempDirectory("import_insightspkg");
            unzip(importDirectory, uploadedPackageZip.getFilePath());
        } catch (Exception e) {
            if (importDirectory != null) {
                FileUtils.deleteDirectory(importDirectory.toFile());
            }
            throw e;
        }
    }

    @Override
    protected void doClose() throws Exception {
        // Deletes the whole extracted tree, including dataset files that open PackageDataIterator
        // streams may still be reading.
        FileUtils.deleteDirectory(importDirectory.toFile());
    }

    private static void unzip(Path dir, String zipPath) throws IOException {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry element = entries.nextElement();

                // Normalizing removes ".." segments before the containment check, so an entry
                // named "a/../../evil.txt" resolves to a sibling of dir and fails startsWith.
                Path extractedEntryPath = dir.resolve(Paths.get(element.getName())).normalize();
                // Reject entries that would be extracted outside the target directory
                if (!extractedEntryPath.startsWith(dir.normalize())) {
                    throw new IOException("Zip entry outside of target directory: " + element.getName());
                }
                if (element.isDirectory()) {
                    Files.createDirectories(extractedEntryPath);
                    continue;
                }
                // Parent directories are created for each file because an archive may omit
                // directory entries or list a file before its directory. Files.copy runs without
                // REPLACE_EXISTING, so a second entry with the same name throws
                // FileAlreadyExistsException.
                Files.createDirectories(extractedEntryPath.getParent());
                try (InputStream zippedFileContents = zipFile.getInputStream(element)) {
                    Files.copy(zippedFileContents, extractedEntryPath);
                }
            }
        }
    }

    public boolean doesErrorFileExist() {
        ensureOpen();
        // listFiles returns only direct children, so an ERROR.txt inside a subfolder is not found;
        // the name match is case-sensitive.
        return Arrays.stream(importDirectory.toFile().listFiles())
                .anyMatch(f -> "ERROR.txt".equals(f.getName()));
    }

    public JsonNode getPackageItemJson() throws IOException {
        ensureOpen();
        // Only the top level of the extracted package is searched, and findFirst takes the single
        // exact-name match.
        File workbookJson = Arrays.stream(importDirectory.toFile().listFiles())
                .filter(f -> "item.json".equals(f.getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("com.esri.insights.PackageImporter item.json missing"));
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(workbookJson);
    }

    public JsonNode getPackageConnectionJson() throws IOException {
        ensureOpen();
        File connectionsJson = Arrays.stream(importDirectory.toFile().listFiles())
                .filter(f -> "connections.json".equals(f.getName()))
                .findFirst()
                .orElse(null);
        // connections.json is optional, so its absence returns null to the caller instead of
        // throwing.
        if (connectionsJson == null) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(connectionsJson);
    }

    public InsightsPackage getInsightsPackage() throws IOException {
        ensureOpen();
        File packageJson = Arrays.stream(importDirectory.toFile().listFiles())
                .filter(f -> "package.json".equals(f.getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("com.esri.insights.InsightsPackageImporter package.json missing"));
        // The mapper is shared. The flag is turned off only on a reader made for this call, so the
        // mapper's own setting never changes.
        ObjectMapper objectMapper = JsonUtils.INSTANCE.getMapper();
        // The file is decoded explicitly as UTF-8 rather than with the platform default charset.
        return objectMapper.readerFor(InsightsPackage.class)
                .without(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY)
                .readValue(new InputStreamReader(new FileInputStream(packageJson), StandardCharsets.UTF_8));
    }

    public PackageDataIterator createPackageDataIterator(String fileName,
                        List<? extends Field> fields,
                        List<? extends Field> keyFields) throws IOException {
        ensureOpen();
        // fileName must exactly equal the name of a top-level file in the extracted package.
        File datasetDataFile = Arrays.stream(importDirectory.toFile().listFiles())
                .filter(f -> f.getName().equals(fileName))
                .findFirst()
                .orElseThrow(
                        () -> new IllegalStateException(
                                "com.esri.insights.InsightsPackageImporter missing dataset entityId file" + fileName));
        // The stream is handed to the reader and not closed here; closing the returned iterator
        // closes the reader.
        InputStream inputStream = new FileInputStream(datasetDataFile);
        MessagePackReader messagePackReader = new MessagePackReader(inputStream, fields);
        return new PackageDataIterator(messagePackReader, fields, keyFields);
    }

    /**
     * Iterates a MessagePack dataset and builds one Feature per row, matching row values to fields
     * by position.
     */
    public static class PackageDataIterator implements Iterator<Feature>, AutoCloseable {
        private final MessagePackReader reader;
        private final List<? extends Field> fields;
        private final Set<String> keyFields;

        public PackageDataIterator(MessagePackReader reader,
                                   List<? extends Field> fields,
                                   List<? extends Field> keyFields) {
            this.reader = reader;
            this.fields = ListUtils.newList(fields);
            // Key fields are kept only as a set of names, which next uses both to fill null STRING
            // keys and to test for nulls.
            this.keyFields = keyFields.stream().map(Field::getName).collect(Collectors.toSet());
        }

        @Override
        public boolean hasNext() {
            return reader.hasNext();
        }

        @Override
        public Feature next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            // Values in row line up by index with fields, so column i is interpreted with the type
            // of fields.get(i).
            Object[] row = reader.read();
            if (row == null) {
                // A null row returns null instead of throwing, so callers must handle null
                // elements even while hasNext is true.
                return null;
            }
            Map<String, Object> attributes = new LinkedHashMap<>();
            Geometry geometry = null;
            for (int i = 0; i < row.length; i++) {
                Field f = fields.get(i);
                // The geometry column is decoded from WKB bytes into the Feature's geometry and
                // never added to attributes; with several geometry fields, the last one wins.
                if (f.getType() == FieldType.GEOMETRY) {
                    Geometry.Type esriType = GeometryType.toEsri(((GeometryField<?>) f).getGeometryType());
                    geometry = GeometryWkbUtils.fromWkbGeometry((byte[]) row[i], esriType);
                } else if (keyFields.contains(f.getName()) && f.getType() == FieldType.STRING &&
                        row[i] == null) {
                    // Null STRING key values become empty strings
                    attributes.put(f.getName(), "");
                } else {
                    attributes.put(f.getName(), row[i]);
                }
            }

            // Example with key fields {id, name}: if only name is null and it is a STRING, it
            // becomes "" and a Feature is built; if id is null the row yields null. A key name
            // that matches no field always reads as null here, so every row yields null.
            return keyFields.stream().anyMatch(field -> attributes.get(field) == null) ?
                    // records with a null in any of the key fields yield null
                    null :
                    new Feature(attributes, geometry);
        }

        @Override
        public void close() throws Exception {
            reader.close();
        }
    }
}
