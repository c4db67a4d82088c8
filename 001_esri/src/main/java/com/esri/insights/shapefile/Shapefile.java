/*
 * Opens one shapefile set from the path of its .shp file and reads or writes its geometry and
 * attribute records together. The constructor strips the extension to get a root path and hands it
 * to ShapefileInfoUtil for every path and metadata query. When an .shx index exists, it also
 * computes the record count from that index. FeatureReader and FeatureWriter are inner classes
 * that open the .shp and .dbf files as a pair and advance or write them in lockstep; each must be
 * opened before use and closed afterwards.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

/**
 * An interface to reading and writing shapefiles: reading metadata reading SHP
 * (geometry) reading DBF (tabular data)
 */
public class Shapefile {
    private String rootPath;
    AbstractFileSystem fs;
    ShapefileInfoUtil info;
    private boolean shxExists = false;
    private long recordCount = -1;

    /**
     * Assumes shpPath ends in a four-character extension, which get() checks, so "data/roads.SHP"
     * gives the root "data/roads".
     */
    Shapefile(AbstractFileSystem fs, String shpPath) throws IOException {
        this.rootPath = shpPath.substring(0, shpPath.length() - ".shp".length());
        this.fs = fs;
        this.info = new ShapefileInfoUtil(fs, this.rootPath);
        this.init();
    }

    private String makePath(String ext) {
        return rootPath + ext;
    }

    private boolean checkExtExists(String ext) throws IOException {
        return fs.exists(makePath(ext));
    }

    private void init() throws IOException {
        // Check for the index file, set flag accordingly.
        shxExists = info.shxExists();
        if (shxExists) {
            recordCount = info.calcRecordCount();
        }
    }

    /**
     * Opens a shape file set (.shp, .shx, .dbf, .prj). The path provided must
     * be the .shp file of the shapefile set, otherwise an IOException is
     * thrown.
     */
    public static Shapefile get(AbstractFileSystem fs, String shpPath) throws IOException {
        // The check ignores case, but the paths returned later are rebuilt with lowercase
        // extensions, so "a/roads.SHP" is reported as "a/roads.shp".
        if (!shpPath.toLowerCase().endsWith(".shp")) {
            throw new IOException("Not a shape file");
        }
        return new Shapefile(fs, shpPath);
    }

    /**
     * Returns the path to the .shp file.
     */
    public String getPath() {
        return info.shpPath();
    }

    public String getDBFPath() {
        return info.dbfPath();
    }

    public String getShxPath() {
        return info.shxPath();
    }

    public String getPrjPath() {
        return info.prjPath();
    }

    /**
     * Returns the number of records in the shape file, or -1 if the index
     * does not exist.
     */
    public long getRecordCount() {
        return recordCount;
    }

    /**
     * True only when the .shx index was found at construction. FeatureReader.seekToRecord, and any
     * start record above zero, depend on it.
     */
    public boolean canSplit() {
        return shxExists;
    }

    public Envelope2D readExtent() throws IOException {
        return info.readExtent();
    }

    public Geometry.Type readGeometryType() throws IOException {
        return info.readGeometryType();
    }

    public List<DBaseField> readSchema() throws IOException {
        return info.readSchema();
    }

    public Charset readCodePage() throws IOException, UnsupportedCharsetException {
        return info.readCodePage();
    }

    public SpatialReference readSpatialReference() throws IOException {
        return info.readSpatialReference();
    }

    public void writeSpatialReference(SpatialReference sref) throws IOException {
        info.writeSpatialReference(fs, getPrjPath(), sref);
    }

    // ==================================================================================
    // FeatureReader operations
    // ==================================================================================

    public FeatureReader createFeatureReader() {
        return new FeatureReader(fs);
    }

    public FeatureReader createFeatureReader(int recordStart, int numRecordsToRead) {
        return new FeatureReader(fs, recordStart, numRecordsToRead);
    }

    public class FeatureReader implements Closeable {
        private ShpFile.Reader shpReader;
        private DBaseFile.Reader dbfReader;
        private AbstractFileSystem fs;

        /**
         * A recordStart of 0 means reading from the first record without seeking, and a
         * numRecordsToRead of -1 means no limit. recordsRead counts the records next() has
         * returned.
         */
        private int recordStart = 0;
        private int numRecordsToRead = -1;
        private int recordsRead = 0;

        private FeatureReader(AbstractFileSystem fs) {
            this.fs = fs;
        }

        private FeatureReader(AbstractFileSystem fs, int recordStart, int numRecordsToRead) {
            this.fs = fs;
            this.recordStart = recordStart;
            this.numRecordsToRead = numRecordsToRead;
        }

        private void ensureOpen() throws IOException {
            if (shpReader == null) {
                throw new IOException("FeatureReader is not open");
            }
        }

        public void open() throws IOException {
            // The .shp reader is created and opened first and the .dbf reader second. A failure
            // while setting up the .dbf reader closes the .shp reader, and the .dbf reader if it
            // was created, before rethrowing.
            shpReader = new ShpFile.Reader(fs.open(getPath()));
            shpReader.open();
            try {
                dbfReader = new DBaseFile.Reader(fs.open(getDBFPath()), readCodePage());
                dbfReader.open();
                dbfReader.verifyDbfFileSize(fs.getFileLength(getDBFPath()));
            } catch (IOException e) {
                shpReader.close();
                if (dbfReader != null) {
                    dbfReader.close();
                }
                throw e;
            }
            // A start record above zero needs the .shx index, so opening such a reader on a set
            // without one throws UnsupportedOperationException.
            if (recordStart > 0) {
                seekToRecord(recordStart);
            }
        }

        public void seekToRecord(int record) throws IOException {
            if (!canSplit()) {
                throw new UnsupportedOperationException("Shape file is missing index file (.shx)");
            }
            // The .shp file is positioned by the byte offset read from the index, while the .dbf
            // reader takes the record number itself.
            shpReader.seek(info.readByteOffsetFromShx(record));
            dbfReader.seekToRecord(record);
        }

        public boolean next() throws IOException {
            ensureOpen();
            // Stops once the limit is reached, without touching either file. For example, a reader
            // made with (10, 5) seeks to record 10 on open and returns true at most five times.
            if (numRecordsToRead >= 0 && recordsRead >= numRecordsToRead) {
                return false;
            }
            // Both readers advance on every call, so a file with more records than the other is
            // detected on the first call where their answers differ.
            boolean hasMoreGeometries = shpReader.next();
            boolean hasMoreAttributes = dbfReader.next();
            if (hasMoreAttributes != hasMoreGeometries) {
                throw new IOException("DBF length does not match SHP length.");
            }
            if (hasMoreAttributes && hasMoreGeometries) {
                recordsRead++;
                return true;
            }
            return false;
        }

        @Override
        public void close() {
            if (shpReader != null) {
                shpReader.close();
            }
            if (dbfReader != null) {
                dbfReader.close();
            }
        }

        public int getAttributeCount() {
            return dbfReader.getFieldCount();
        }

        public Geometry getGeometry() {
            return shpReader.getGeometry();
        }

        public byte[] getGeometryBytes() {
            return shpReader.getGeometryBytes();
        }

        /**
         * These getters read from the readers as the last next() left them and do not call
         * ensureOpen, so they need open() to have run first.
         */
        public Object getAttribute(int i) {
            return dbfReader.getValue(i);
        }

        public void queryAttributes(Object[] values) {
            dbfReader.queryAllValues(values);
        }

        /**
         * Allocates a new array sized to the field count on each call; queryAttributes lets a
         * caller reuse one array across records.
         */
        public Object[] getAttributes() {
            Object[] values = new Object[dbfReader.getFieldCount()];
            dbfReader.queryAllValues(values);
            return values;
        }

        /**
         * This count comes from the .dbf reader, not from the .shx index used by
         * Shapefile.getRecordCount.
         */
        public int getRecordCount() {
            return dbfReader.getRecordCount();
        }
    }

    // ==================================================================================
    // FeatureWriter operations
    // ==================================================================================

    public FeatureWriter createFeatureWriter(int recordCount) {
        return createFeatureWriter(null, recordCount);
    }

    public FeatureWriter createFeatureWriter(Charset charset, int recordCount) {
        return new FeatureWriter(fs, charset, recordCount);
    }

    public class FeatureWriter implements Closeable {
        private final int recordCount;
        private ShpFile.Writer shpWriter;
        private DBaseFile.Writer dbfWriter;
        private Charset charset;
        private AbstractFileSystem fs;

        private FeatureWriter(AbstractFileSystem fs, Charset charset, int recordCount) {
            this.fs = fs;
            this.charset = (charset == null) ? StandardCharsets.UTF_8 : charset;
            this.recordCount = recordCount;
        }

        public void open() throws IOException {
            try {
                // Creates the .shp and .shx outputs together, then the .dbf output with the
                // charset and the expected record count. Any exception closes whatever was created
                // and is then rethrown.
                shpWriter = new ShpFile.Writer(fs.create(getPath()), fs.create(getShxPath()));
                shpWriter.open();
                dbfWriter = new DBaseFile.Writer(fs.create(getDBFPath()), this.charset, recordCount);
                dbfWriter.open();
            } catch (Exception e) {
                close();
                throw e;
            }
        }

        public Charset getCharset() {
            return charset;
        }

        public void addField(String name, DBaseDataType.JavaType javaType) {
            // dbfWriter exists only after open(), so fields can be added only once the writer is
            // open.
            dbfWriter.addField(name, javaType);
        }

        public void addField(String name, DBaseDataType.JavaType javaType, int length) {
            dbfWriter.addField(name, javaType, length);
        }

        public void write(Object[] attributes, Geometry geometry) throws IOException {
            // Geometry is written before attributes for each record, which keeps the .shp/.shx and
            // .dbf entries aligned by position.
            shpWriter.write(geometry);
            dbfWriter.write(attributes);
        }

        @Override
        public void close() throws IOException {
            if (shpWriter != null) {
                shpWriter.close();
            }
            if (dbfWriter != null) {
                dbfWriter.close();
            }
        }
    }
}
