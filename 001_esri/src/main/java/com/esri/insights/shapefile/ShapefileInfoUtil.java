/*
 * Builds each member path of a shapefile set from a root path plus an extension and answers
 * metadata questions about the set. Every method that opens a file reads what it needs and closes
 * it again, so none holds a file open between calls.
 */
package com.esri.insights.shapefile;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * A util class to handle all the logic surrounding shapefile metadata.
 */
class ShapefileInfoUtil {
    private static final String EXT_SHP = ".shp";
    private static final String EXT_DBF = ".dbf";
    private static final String EXT_SHX = ".shx";
    private static final String EXT_CPG = ".cpg";
    private static final String EXT_PRJ = ".prj";

    private String rootPath;
    AbstractFileSystem fs;

    ShapefileInfoUtil(AbstractFileSystem fs, String rootPath) {
        this.rootPath = rootPath;
        this.fs = fs;
    }

    private String makePath(String ext) {
        return rootPath + ext;
    }

    /**
     * An IOException from the file system is treated as absence, so shxExists returns false rather
     * than failing.
     */
    private boolean checkExtExists(String ext) {
        try {
            return fs.exists(makePath(ext));
        } catch (IOException e) {
            return false;
        }
    }

    public String shpPath() {
        return makePath(EXT_SHP);
    }

    public String dbfPath() {
        return makePath(EXT_DBF);
    }

    public String shxPath() {
        return makePath(EXT_SHX);
    }

    public String prjPath() {
        return makePath(EXT_PRJ);
    }

    public boolean shxExists() {
        return checkExtExists(EXT_SHX);
    }

    // The .shx file has a 100-byte header followed by one 8-byte entry per record.
    public long calcRecordCount() throws IOException {
        // With the 100-byte header, a 300-byte index gives (300 - 100) / 8 = 25 records.
        return (fs.getFileLength(makePath(EXT_SHX)) - ShpFileHeader.HEADER_SIZE) / 8L;
    }

    // Offsets in the .shx file are stored in 16-bit words.
    public long readByteOffsetFromShx(long record) throws IOException {
        // Each index entry is 8 bytes, and the int at its start is the record's offset in 16-bit
        // words. Record 3 is read at the header size plus 24, and a stored 60 becomes byte offset
        // 120. The index is reopened on every call.
        long shxOffset = ShpFileHeader.HEADER_SIZE + 8 * record;
        try (AbstractDataInputStream shx = fs.open(shxPath())) {
            shx.seek(shxOffset);
            return 2 * shx.readInt();
        }
    }

    public Envelope2D readExtent() throws IOException {
        try (ShpFile.Reader reader = new ShpFile.Reader(fs.open(shpPath()))) {
            reader.open();
            return reader.getExtent();
        }
    }

    public Geometry.Type readGeometryType() throws IOException {
        try (ShpFile.Reader reader = new ShpFile.Reader(fs.open(shpPath()))) {
            reader.open();
            return reader.getGeometryType();
        }
    }

    public List<DBaseField> readSchema() throws IOException {
        // A null charset is passed because only the field list is taken from the reader, not
        // record text.
        try (DBaseFile.Reader reader = new DBaseFile.Reader(fs.open(dbfPath()), null)) {
            reader.open();
            return reader.getFields();
        }
    }

    public Charset readCodePage() throws IOException, UnsupportedCharsetException {
        // Without a .cpg file the text is taken to be UTF-8. With one, the result may be null when
        // EsriCodePage cannot resolve its contents.
        if (!fs.exists(makePath(EXT_CPG))) {
            return Charset.forName("UTF-8");
        }
        InputStream stream = fs.open(makePath(EXT_CPG));
        try {
            StringWriter writer = new StringWriter();
            // The whole file is decoded with the platform default charset; surrounding whitespace,
            // such as a trailing newline, is trimmed.
            IOUtils.copy(stream, writer);
            String charsetString = writer.toString().trim();
            return EsriCodePage.parse(charsetString);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    public SpatialReference readSpatialReference() throws IOException {
        if (!fs.exists(makePath(EXT_PRJ))) {
            return null;
        }
        StringBuilder wktext = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(makePath(EXT_PRJ))))) {
            String line;
            // Lines are joined without any separator, and the reader decodes with the platform
            // default charset.
            while ((line = br.readLine()) != null) {
                wktext.append(line);
            }
        }
        return SpatialReference.create(wktext.toString());
    }

    public void writeSpatialReference(AbstractFileSystem fs, String path, SpatialReference sref) throws IOException {
        // A null reference writes nothing, so no .prj file is created.
        if (sref == null) {
            return;
        }
        AbstractDataOutputStream prjStream = fs.create(path);
        try {
            // writeBytes keeps only the low byte of each character, and the stream is closed even
            // if the write fails.
            prjStream.writeBytes(sref.getText());
        } finally {
            prjStream.close();
        }
    }
}
