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
 * Shape file info helper utility. Provides low level API to read meta data out of a shape file backed by
 * file system abstractions.
 *
 */
class ShapefileInfoUtil {
    private static final String EXT_SHP = ".shp";
    private static final String EXT_DBF = ".dbf";
    private static final String EXT_SHX = ".shx";
    private static final String EXT_CPG = ".cpg";
    private static final String EXT_PRJ = ".prj";

    private String rootPath;
    AbstractFileSystem fs;

    /**
     * Constructs new helper util instance
     *
     * @param fs   VFS implementation
     * @param rootPath shape file root path
     */
    ShapefileInfoUtil(final AbstractFileSystem fs, final String rootPath) {
        this.rootPath = rootPath;
        this.fs = fs;
    }

    /**
     * rootPath carries no extension: "data/roads" becomes "data/roads.shp".
     */
    private String makePath(final String ext) {
        return rootPath + ext;
    }

    /**
     * An I/O error during the existence check counts as the file being absent.
     */
    private boolean checkExtExists(final String ext) {
        try {
            return fs.exists(makePath(ext));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Gets relative path of shape file.
     *
     * @return path of .shp file
     */
    public String shpPath() {
        return makePath(EXT_SHP);
    }


    /**
     * Gets relative path of .dbf file
     *
     * @return path of .dbf file
     */
    public String dbfPath() {
        return makePath(EXT_DBF);
    }

    /**
     * Gets relative path of .shx file
     *
     * @return path of .shx file
     */
    public String shxPath() {
        return makePath(EXT_SHX);
    }

    /**
     * Gets relative path of .prj file
     * @return path of .prj file
     */
    public String prjPath() {
        return makePath(EXT_PRJ);
    }


    /**
     * Tests whether .shx file exists
     *
     * @return {@code true} if .shx file exists
     */
    public boolean shxExists() {
        return checkExtExists(EXT_SHX);
    }

    /**
     * Calculates record count.
     *
     * @return shape file record count calculated based on .shx file size
     * @throws IOException if I/O exception occurs
     */
    public long calcRecordCount() throws IOException {
        // 100-byte file header, then 8 bytes per index record
        return (fs.getFileLength(makePath(EXT_SHX)) - ShpFileHeader.HEADER_SIZE) / 8;
    }

    /**
     * Reads byte offset for given record
     *
     * @param record record for which to get byte offset for
     * @return number of bytes from the beginning of .shp file to specified record start
     * @throws IOException if I/O exception occurs
     */
    public long readByteOffsetFromShx(final long record) throws IOException {

        // Index entry n starts at 100 + 8n. For record 2 that is byte 116, and a stored value of
        // 50 words means byte 100 of the .shp.
        final long shxOffset = ShpFileHeader.HEADER_SIZE + 8 * record;

        try (AbstractDataInputStream shx = fs.open(shxPath())) {
            shx.seek(shxOffset);
            // offsets are stored in 16-bit words
            return shx.readInt() * 2;
        }
    }

    /**
     * Reads shape file extent
     *
     * @return spatial extent of shape file in internal coordinates.
     */
    public Envelope2D readExtent() throws IOException {

       // Each call opens and closes its own reader. Nothing is cached between calls.
       try (ShpFile.Reader reader = new ShpFile.Reader(fs.open(shpPath()))) {
            reader.open();
            return reader.getExtent();
        }
    }

    /**
     * Reads shape file geometry type. Note that shape file is allowed to have no geometry.
     *
     * @return shape file geometry type
     */
    public Geometry.Type readGeometryType() throws IOException {

       // Opens a fresh reader just like readExtent. The type comes from the .shp header only.
       try (ShpFile.Reader reader = new ShpFile.Reader(fs.open(shpPath()))) {
            reader.open();
            return reader.getGeometryType();
        }
    }

    /**
     * Reads shape file schema.
     *
     * @return shape file fields (attributes)
     */
    public List<DBaseField> readSchema() throws IOException {

        // The .dbf is opened only to read field descriptors and is closed on return.
        try (DBaseFile.Reader reader = new DBaseFile.Reader(fs.open(dbfPath()), null)) {
            reader.open();
            return reader.getFields();
        }
    }

    /**
     * Reads shape file code page.
     *
     * @return shape file code page. Defaults to UTF8.
     * @throws IOException                  if an IO error occurs. But defaults to reasonable value when there is no .cpg file specified.
     * @throws UnsupportedCharsetException if code page is not supported
     */
    public Charset readCodePage() throws IOException, UnsupportedCharsetException {
        // Without a .cpg the result is UTF-8. Unlike checkExtExists, an I/O error from exists
        // propagates here.
        if (!fs.exists(makePath(EXT_CPG))) {
            return Charset.forName("UTF-8");
        }

        InputStream stream = fs.open(makePath(EXT_CPG));

        try  {
            StringWriter writer = new StringWriter();
            // This IOUtils.copy overload decodes with the platform default charset.
            IOUtils.copy(stream, writer);
            String charsetString = writer.toString().trim();
            return EsriCodePage.parse(charsetString);
        } finally {
            if(stream != null){
                stream.close();
            }
        }
    }

    /**
     * Reads spatial reference related to shape file.
     *
     * @return spatial reference loaded from .prj file
     */
    public SpatialReference readSpatialReference() throws IOException {
        // A missing .prj yields null rather than an exception.
        if (!fs.exists(makePath(EXT_PRJ))) {
            return null;
        }
        StringBuilder wktext = new StringBuilder();
        // The reader uses the platform default charset. Lines are joined with no separator,
        // producing one WKT string.
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(fs.open(makePath(EXT_PRJ))))) {
            String line;
            while ((line = br.readLine()) != null) {
                wktext.append(line);
            }
        }
        return SpatialReference.create(wktext.toString());
    }

    /**
     * Writes spatial reference to PRJ file under given path
     *
     * @param fs   VFS implementation
     * @param path where to write PRJ file
     * @param sref spatial reference to write; nothing is written if {@code null}
     * @throws IOException if I/O exception occurs
     */
    public void writeSpatialReference(AbstractFileSystem fs, final String path, final SpatialReference sref) throws IOException {
        // A null reference writes nothing, not even an empty file.
        if (sref == null) {
            return;
        }
        // Writes through the fs parameter, not the field, and to path as given rather than one
        // derived from rootPath.
        AbstractDataOutputStream prjStream = fs.create(path);
        try {
            prjStream.writeBytes(sref.getText());
        } finally {
            prjStream.close();
        }
    }
}
