package com.esri.insights.fgdbparser.upload;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorImportFromESRIShape;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.fgdbparser.model.FgdbTable;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.regex.Matcher;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reads tables and records from zipped file geodatabases
 */
public class UploadFgdbWriter extends UploadFileWriter {

    private static final Logger LOG = LoggerFactory.getLogger(UploadFgdbWriter.class);

    public UploadFgdbWriter(File file,
                            IWriterProgress writerProgress,
                            IWriterError errorUpdate,
                            CancellationService cancellationService) {
        super(file, writerProgress, errorUpdate, cancellationService);
    }

    @Override
    public List<CommonTable> getCommonTables() {
        // Failures while extracting or reading are logged inside getTablesFromZipFile and give an
        // empty list. An IOException reaching this catch comes from deleting the extracted
        // directory.
        final CancellationService cancellationService = getCancellationService();
        List<CommonTable> commonTables;
        try {
            commonTables = getTablesFromZipFile(getFile(), cancellationService);
            // Removes entries in place, so the list must be mutable.
            filterTables(commonTables);
        } catch (IOException e) {
            LOG.error("Error extracting tables from file based geodatabase", e);
            throw Errors.INVALID_FGDB.exception(e.getMessage());
        }
        return commonTables;
    }

    @Override
    public Stream<List<Object>> openRecordStream(CommonTable commonTable) {
        // Tables that are not FgdbTable produce an empty stream.
        if (commonTable instanceof FgdbTable) {
            FgdbTable fgdbTable = (FgdbTable) commonTable;
            try {
                return openZippedFgdbRecordStream(getFile().getAbsolutePath(), fgdbTable);
            } catch (Exception ex) {
                throw InsightsException.propagate(ex);
            }
        }
        return Stream.empty();
    }

    /**
     * Transforms the shape provided by the fgdb library to an esri geometry, and simplifies the geometry
     * in the spatial reference of the geometry field's extent.
     *
     * @param shape The ESRI shape returned by the fgdb library
     * @param table The fgdb table associated with this shape
     * @return The shape transformed into an esri geometry, or null if the table has no geometry field
     */
    public static Geometry transformGeometry(byte[] shape, CommonTable table) {
        // Only the first geometry field, in field order, is used.
        Optional<TableField> geometryField = table.getTableFields().stream()
                .filter(tableField -> tableField.getFieldType() == FieldType.GEOMETRY).findFirst();
        return geometryField.map(geoField -> {
            // The first argument passes no import flags.
            Geometry geometry = OperatorImportFromESRIShape
                    .local().execute(0, geoField.getGeometryType().esriType(), ByteBuffer.wrap(shape));
            // Simplification is forced (true), with no progress tracker.
            return OperatorSimplify.local().execute(geometry,
                    geoField.getExtent().asMapGeometry().getSpatialReference(), true, null);
        }).orElse(null);
    }


    /**
     * Filters out tables with only 1 field and the error and dirty area tables.
     *
     * @param commonTables all the tables in the fgdb
     */
    private static void filterTables(List<CommonTable> commonTables) {
        // Tables are collected first and removed after the loop, because removing during the
        // for-each would throw ConcurrentModificationException. A table matching both rules is
        // added twice, which removeAll tolerates.
        List<CommonTable> tablesToRemove = new ArrayList<>();
        for (CommonTable table : commonTables) {
            // Remove tables that only contain a single field
            if (table.getTableFields().size() == 1) {
                tablesToRemove.add(table);
            }

            // Remove the error and dirty area tables
            String tableName = table.getTableName();
            // These names are matched exactly and case-sensitively.
            if ("T_1_PolyErrors".equals(tableName) || "T_1_PointErrors".equals(tableName) ||
                    "T_1_LineErrors".equals(tableName) || "T_1_DirtyAreas".equals(tableName)) {
                tablesToRemove.add(table);
            }
        }
        commonTables.removeAll(tablesToRemove);
    }


    /**
     * Gets the row objects from the table that's contained in the zip
     *
     * @param zipFilePath     the path to the zip containing the fgdb
     * @param fgdbTable       The fgdb table that has the schema of the table to be read
     * @return A {@link Stream} representing objects in each row of the table.
     */
    private static Stream<List<Object>> openZippedFgdbRecordStream(String zipFilePath, FgdbTable fgdbTable) {
        // The archive is extracted beside the zip, into its parent directory.
        File unzipDir = new File(new File(zipFilePath).getParent());
        ZipFile zipFile;
        ZipFile openedZip = null;
        File extractedFgdb = null;

        try {
            // On success the zip stays open, and the stream's close handler owns it.
            zipFile = new ZipFile(zipFilePath);
            openedZip = zipFile;
            File fgdb = constructFgdbFromZip(zipFile, unzipDir);
            extractedFgdb = fgdb;
            if (fgdb != null) {
                // Every failure in this try block, including a failed native open or a library
                // load error, is caught below. It is logged, the zip is closed, the extracted
                // directory is deleted, and the failure is rethrown.
                if (!FgdbInterface.tryOpenTableForReading(fgdb.getAbsolutePath(), fgdbTable)) {
                    throw InsightsException.unknown("Could not open FGDB for reading");
                }
                Iterator<List<Object>> recordIterator = constructRecordIterator(zipFilePath, fgdbTable);
                // NONNULL holds because next() never returns null. It either throws or returns an
                // empty list.
                int characteristics = Spliterator.NONNULL;
                Spliterator<List<Object>> spliterator = Spliterators.spliteratorUnknownSize(recordIterator, characteristics);
                // The stream is sequential because the native reader is a single cursor per table.
                Stream<List<Object>> recordStream = StreamSupport.stream(spliterator, false);
                // This runs only when the caller closes the stream. The native table is closed
                // before its extracted directory is deleted.
                return recordStream.onClose(() -> {
                            Resource.closeUnchecked(zipFile);
                            try {
                                FgdbInterface.closeTableForReading(fgdbTable);
                                FileUtils.deleteDirectory(fgdb);
                            } catch (IOException ex) {
                                LOG.error("Exception occurred while deleting fgdb unzipped folder after reading records: " + zipFilePath, ex);
                            }
                        }
                );
            }
        } catch (Exception e) {
            LOG.error("Exception occurred while getting records from table: " + fgdbTable.getPath()
                    + " in database " + zipFilePath, e);
            discardExtraction(openedZip, extractedFgdb);
            throw InsightsException.propagate(e);
        }
        discardExtraction(openedZip, extractedFgdb);
        return Stream.empty();
    }

    private static void discardExtraction(ZipFile zipFile, File fgdb) {
        if (zipFile != null) {
            Resource.closeUnchecked(zipFile);
        }
        if (fgdb != null) {
            FileUtils.deleteQuietly(fgdb);
        }
    }


    /**
     * Creates an iterator over the records of an fgdb table that has been opened for reading.
     * @param zipFilePath path to the zipped esri fgdb
     * @param fgdbTable the fgdb table that we will get the records from
     * @return an iterator for the rows in the fgdb
     */
    private static Iterator<List<Object>> constructRecordIterator(String zipFilePath,
            FgdbTable fgdbTable) {
        return new Iterator<List<Object>>() {
            // An IOException ends iteration instead of propagating.
            @Override
            public boolean hasNext() {
                try {
                    return FgdbInterface.hasNextRecord(fgdbTable);
                } catch (IOException e) {
                    LOG.error("Exception occurred while checking if fgdb has another record: "
                            + zipFilePath + " table: " + fgdbTable.getPath(), e);
                    return false;
                }
            }

            @Override
            public List<Object> next() {
                try {
                    // A null from native code means there is no record. Per the Iterator contract,
                    // that becomes NoSuchElementException.
                    List<Object> nextRecord = FgdbInterface.nextRecord(fgdbTable);

                    if (nextRecord == null) {
                        throw new NoSuchElementException("Exception occurred while getting fgdb record: "
                                + zipFilePath + " table: " + fgdbTable.getPath());
                    }
                    return nextRecord;

                } catch (IOException e) {
                    LOG.error("Exception occurred while getting fgdb record: "
                            + zipFilePath + " table: " + fgdbTable.getPath(), e);
                    // A row that fails to read becomes an empty list, and iteration continues.
                    return Collections.emptyList();
                }
            }
        };
    }

    /**
     * Extracts the zipped esri file geodatabase and reads the metadata of its tables.
     *
     * @param zipPath an absolute path to the zipped esri file geodatabase
     * @return tables within this geodatabse
     * @throws IOException if io errors occur
     */
    private static List<CommonTable> getTablesFromZipFile(File zipPath, CancellationService cancellationService) throws IOException {
        // Any failure while opening, extracting or reading is logged, and the tables gathered so
        // far are returned. Only the deletion in finally can throw.
        List<CommonTable> tables = Lists.newArrayList();

        File unzipDir = new File(zipPath.getParent());
        File fgdb = null;
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            // Cancelling closes the zip, so an extraction in progress fails and is caught below.
            cancellationService.subscribe(zipFile::close);
            fgdb = constructFgdbFromZip(zipFile, unzipDir);
            if (fgdb != null) {
                tables.addAll(FgdbInterface.tryGetTables(fgdb.getAbsolutePath()));
            }
        } catch (Exception ex) {
            LOG.error("Exception while getting tables from: " + zipPath.getName(), ex);
        } finally {
            // Only metadata is needed here, so the extracted .gdb directory is removed. Records
            // are extracted again when a stream is opened.
            if (fgdb != null ) {
                FileUtils.deleteDirectory(fgdb);
            }
        }

        return tables;
    }

    /**
     * Extract the fgdb zip to the unzipDirectory
     * @param zipFile The zip that contains the fgdb
     * @param unzipDir The directory the fgdb will be unzipped to
     * @return the extracted .gdb directory, or null if none was found
     * @throws IOException if io errors occur
     */
    private static File constructFgdbFromZip(ZipFile zipFile, File unzipDir) throws IOException {

        File fgdb = null;

        // Every file entry is written out, not only those inside the .gdb. If several .gdb
        // directories hold files, the last one seen is returned.
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Any entry whose name contains ".." anywhere aborts the whole extraction.
            if (entry.getName().contains("..")) {
                throw new SecurityException("Zip entry is trying to leave the target dir");
            }
            String entryName = entry.getName().replace("/", Matcher.quoteReplacement(File.separator));
            entryName = entryName.replace("\\", Matcher.quoteReplacement(File.separator));
            final String destPath = unzipDir.getAbsolutePath() + File.separator + entryName;

            // Copy all the files, not the directories
            if (!entry.isDirectory() && !destPath.contains("__MACOSX")) {
                // Only the direct parent of a file counts. For example,
                // "data.gdb/a00000001.gdbtable" yields data.gdb.
                File file = examineParentFile(destPath, unzipDir);
                if (file != null) {
                    fgdb = file;
                }

                writeZipToOutput(zipFile, entry, destPath);
            }
        }
        return fgdb;
    }

    /**
     * Creates the entry's parent directories and returns the parent if its name ends in ".gdb".
     * Files directly in unzipDir never count. A mkdirs failure is only logged, and the later write
     * then fails.
     */
    private static File examineParentFile(String destPath, File unzipDir) {
        File fgdb = null;
        File parentFile = new File(destPath).getParentFile();
        // create the parent directory structure if needed
        if (!parentFile.getAbsolutePath().equals(unzipDir.getAbsolutePath())) {
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                LOG.error("Could not make parent directory {}", parentFile.getAbsolutePath());
            }

            String name = parentFile.getName();
            if (name.endsWith(".gdb")) {
                fgdb = parentFile;
            }

        }
        return fgdb;
    }

    private static void writeZipToOutput(ZipFile zipFile, ZipEntry entry, String destinationPath) throws IOException {

        // Confirm the destination path is not outside the unzip directory
        String canonicalDirPath = new File(destinationPath).getParentFile().getCanonicalPath();
        String canonicalDestPath = new File(destinationPath).getCanonicalPath();
        if (!canonicalDestPath.startsWith(canonicalDirPath + File.separator)) {
            throw new SecurityException("Zip entry is trying to leave the target dir");
        }

        // Both streams are closed even if the copy fails. An existing file at the destination is
        // truncated and overwritten.
        try (InputStream inputStream = zipFile.getInputStream(entry);
             FileOutputStream outputStream = new FileOutputStream(destinationPath)) {
            IOUtils.copy(inputStream, outputStream);
        }
    }
}
