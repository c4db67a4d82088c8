/*
 * Reads shapefile datasets stored inside a zip archive. readContents groups the archive's entries
 * into per-dataset maps keyed by extension. The constructor reads one set's optional code page and
 * projection and its DBF and SHP headers, reopening the archive for the work. read opens the
 * archive again and returns a lazy stream that walks DBF and SHP records in lockstep. Each row
 * holds a running row number, the attribute values and, when a projection was found, the geometry
 * as WKB. The reader keeps only the file and the entries, so every call to read opens its own
 * handles, and closing the returned stream releases them.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorImportFromESRIShape;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.SafeZipFile;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ZippedShapefileReader {
    private final DBaseFileHeader dbfHeader;

    private final ShpFileHeader shpHeader;

    /**
     * Null when the set has no PRJ entry; rows then carry no geometry value and the SHP records
     * are never read.
     */
    @Nullable
    private final SpatialReference spatialReference;

    private final ZipEntry dbfEntry;

    private final ZipEntry shpEntry;

    /**
     * Kept so that read can reopen the archive; no zip handle stays open between the constructor
     * and read.
     */
    private final File zipFile;

    /**
     * The map must hold DBF and SHP entries, or requireNonNull throws; CPG and PRJ are optional.
     */
    public ZippedShapefileReader(File zipFile, Map<ShapefileExtensions, ZipEntry> files) throws IOException {
        this.zipFile = zipFile;
        try (SafeZipFile zip = new SafeZipFile(zipFile)) {
            dbfEntry = Objects.requireNonNull(files.get(ShapefileExtensions.DBF));
            shpEntry = Objects.requireNonNull(files.get(ShapefileExtensions.SHP));
            String cpg = readString(zip, files.get(ShapefileExtensions.CPG));
            // The trimmed CPG text picks the charset, with UTF-8 as the default; it is passed to
            // the DBF header and is later fetched again through dbfHeader.getCharset() when field
            // values are decoded.
            Charset charset = cpg != null ? EsriCodePage.parse(cpg.trim()) : StandardCharsets.UTF_8;

            String prj = readString(zip, files.get(ShapefileExtensions.PRJ));
            spatialReference = prj != null ? SpatialReference.create(prj) : null;

            // Each header is read from a fresh entry stream, so the DBF and SHP reads do not
            // disturb each other.
            try (InputStream is = zip.getInputStream(dbfEntry);
                 DataInputStream dis = new DataInputStream(is)) {
                dbfHeader = DBaseFileHeader.read(dis, charset);
            }

            try (InputStream is = zip.getInputStream(shpEntry)) {
                shpHeader = ShpFileHeader.read(is);
            }
        }
    }

    /**
     * Keys are the entry paths with the extension removed, in a case-insensitive TreeMap, so
     * "data/Roads.shp" and "data/roads.dbf" fall into one set under the first spelling seen.
     * Entries whose extension fromString does not recognise are skipped. A later entry with the
     * same extension in a set replaces the earlier one. Sets may lack DBF or SHP, and the
     * constructor rejects those.
     */
    public static Map<String, Map<ShapefileExtensions, ZipEntry>> readContents(File zipFile) throws IOException {
        Map<String, Map<ShapefileExtensions, ZipEntry>> shapefileSets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (SafeZipFile zip = new SafeZipFile(zipFile)) {
            for (ZipEntry zipEntry : zip) {
                ShapefileExtensions ext = ShapefileExtensions.fromString(FilenameUtils.getExtension(zipEntry.getName()));
                if (ext != null) {
                    String withoutExtension = FilenameUtils.removeExtension(zipEntry.getName());
                    shapefileSets.computeIfAbsent(withoutExtension, e -> new EnumMap<>(ShapefileExtensions.class))
                            .put(ext, zipEntry);
                }
            }
        }
        return shapefileSets;
    }

    @Nullable
    private static String readString(SafeZipFile zip, @Nullable ZipEntry zipEntry) throws IOException {
        if (zipEntry != null) {
            try (InputStream is = zip.getInputStream(zipEntry)) {
                return IOUtils.toString(is, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Nullable
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    public Envelope2D getExtent() {
        return shpHeader.extent;
    }

    public Geometry.Type getGeometryType() {
        return shpHeader.type.getNativeType();
    }

    /**
     * Callers get a read-only view and cannot change the header's field list.
     */
    public List<DBaseField> getFields() {
        return Collections.unmodifiableList(dbfHeader.getFields());
    }

    /**
     * Every opened resource is queued in closeables in order. If setup fails, all of them are
     * closed and the exception is rethrown. On success, closing is deferred to the stream's
     * onClose, so the caller must close the returned stream to release the archive.
     */
    public Stream<List<Object>> read() throws IOException {
        Collection<Closeable> closeables = new ArrayDeque<>();
        try {
            SafeZipFile zip = new SafeZipFile(zipFile);
            closeables.add(zip);

            InputStream dbfStream = zip.getInputStream(dbfEntry);
            closeables.add(dbfStream);

            InputStream shpStream = zip.getInputStream(shpEntry);
            closeables.add(shpStream);

            // Positions each stream just past its file header so the first read lands on the first
            // record; a short skip is reported as an invalid file and is not retried.
            long n = dbfStream.skip(dbfHeader.getHeaderLength());
            if (n < dbfHeader.getHeaderLength()) {
                throw new IllegalStateException("Invalid DBF file");
            }

            n = shpStream.skip(ShpFileHeader.HEADER_SIZE);
            if (n < ShpFileHeader.HEADER_SIZE) {
                throw new IllegalStateException("Invalid SHP file");
            }

            // The channels wrap the already positioned streams and are queued for closing as well.
            ReadableByteChannel dbfChannel = Channels.newChannel(dbfStream);
            closeables.add(dbfChannel);

            ReadableByteChannel shpChannel = Channels.newChannel(shpStream);
            closeables.add(shpChannel);

            return getObjectStream(dbfChannel, shpChannel, () -> closeables.forEach(IOUtils::closeQuietly));
        } catch (Exception e) {
            closeables.forEach(IOUtils::closeQuietly);
            throw e;
        }
    }

    /**
     * Builds a sequential stream with unknown size and no characteristics; trySplit returns null,
     * so rows are always produced in file order by one spliterator.
     */
    private Stream<List<Object>> getObjectStream(ReadableByteChannel dbfChannel,
                                                 ReadableByteChannel shpChannel,
                                                 Runnable onclose) {
        List<DBaseFileHeader.FieldDescriptor> fieldDescriptors = dbfHeader.getFieldDescriptors();
        return StreamSupport.stream(
                new Spliterator<List<Object>>() {
                    // Starts at 0 and is raised before every attempt, so the first row is numbered
                    // 1.
                    private int rowNumber;

                    @Override
                    public boolean tryAdvance(Consumer<? super List<Object>> action) {
                        rowNumber++;

                        try {
                            List<Object> values = new ArrayList<>(fieldDescriptors.size() + 2);
                            values.add(rowNumber);  // insert row-number as ObjectID
                            values.addAll(readAttributes());
                            if (spatialReference != null) {
                                values.add(readGeometry());
                            }
                            action.accept(values);

                            return true;
                        } catch (EOFException e) {
                            return false;
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // Reads one whole record into a buffer of the header's record length; a read
                    // that returns fewer bytes throws EOFException, which tryAdvance turns into
                    // the end of the stream.
                    private List<Object> readAttributes() throws IOException {
                        // read DBF file record
                        ByteBuffer recordBuffer = ByteBuffer.allocate(dbfHeader.getRecordLength())
                                .order(ByteOrder.LITTLE_ENDIAN);

                        int read = dbfChannel.read(recordBuffer);
                        if (read < dbfHeader.getRecordLength()) {
                            throw new EOFException();
                        }

                        List<Object> values = new ArrayList<>(fieldDescriptors.size());

                        // The fields follow the flag in descriptor order: with lengths 10 and 8,
                        // the first starts at offset 1 and the second at 11.
                        int offset = 1;  // ignore property-deleted flag (1 byte)
                        for (DBaseFileHeader.FieldDescriptor desc : fieldDescriptors) {
                            Object value = DBaseDataType.read(
                                    recordBuffer,
                                    desc.getType(),
                                    offset,
                                    desc.getLength(),
                                    desc.getDecimalCount(),
                                    dbfHeader.getCharset());

                            values.add(value);

                            offset += desc.getLength();
                        }
                        return values;
                    }

                    @Nullable
                    private byte[] readGeometry() throws IOException {
                        ByteBuffer shpRecordHeader = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
                        int read = shpChannel.read(shpRecordHeader); // record header
                        if (read < 8) {
                            throw new EOFException();
                        }

                        long length = shpRecordHeader.getInt(4) * 2L; // content-length in bytes. shp stores in 16-bit units
                        if (length > 0) {
                            long entrySize = shpEntry.getSize();
                            // Rejects lengths beyond int range or larger than the entry's content
                            // after its file header; getSize returns -1 when the size is unknown,
                            // and then only the int check applies.
                            if (length > Integer.MAX_VALUE || (entrySize >= 0 && length > entrySize - ShpFileHeader.HEADER_SIZE)) {
                                throw new IOException("Invalid SHP file");
                            }
                            ByteBuffer shapeBuffer = ByteBuffer.allocate((int) length).order(ByteOrder.BIG_ENDIAN);

                            // Loops because a single channel read may fill the buffer only partly;
                            // end of stream before the buffer is full throws EOFException.
                            while (shapeBuffer.hasRemaining()) {
                                if (shpChannel.read(shapeBuffer) < 0) {
                                    throw new EOFException();
                                }
                            }
                            // Record headers are big-endian but shape content is little-endian, so
                            // the order is switched before the shape is parsed.
                            shapeBuffer.order(ByteOrder.LITTLE_ENDIAN);

                            // Read the ESRI Shape geometry.
                            Geometry geometry = OperatorImportFromESRIShape.local().execute(0, Geometry.Type.Unknown, shapeBuffer);

                            // Fixes the shape's coordinates to be consistent with ArcGIS.
                            Geometry simplifyGeometry = OperatorSimplify.local().execute(geometry, spatialReference, false, null);
                            // A geometry that simplifies to null or empty is stored as null rather
                            // than as WKB.
                            if (simplifyGeometry != null && !simplifyGeometry.isEmpty()) {
                                // Convert the Geometry to WKB.
                                return OperatorExportToWkb.local().execute(192, simplifyGeometry, null).array();
                            }

                            return null;
                        }
                        return null;
                    }

                    @Override
                    public Spliterator<List<Object>> trySplit() {
                        return null;
                    }

                    @Override
                    public long estimateSize() {
                        return Long.MAX_VALUE;
                    }

                    @Override
                    public int characteristics() {
                        return 0;
                    }
                }, false)
                .onClose(onclose);
    }
}
