// Stand-in for JGeometry of Oracle's spatial Java API (oracle.spatial.geometry, not served by any
// registry): an MDSYS.SDO_GEOMETRY value (SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO,
// SDO_ORDINATES) read from and written to the database as a JDBC Struct.
package oracle.spatial.geometry;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;

import oracle.jdbc.OracleConnection;

public class JGeometry {

    private final int gtype;
    private int srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    /**
     * @param gtype     full SDO_GTYPE, e.g. 2003 (dimensions, LRS dimension, 2-digit type)
     * @param srid      0 when the geometry has none
     * @param point     SDO_POINT x, y, z (z NaN when absent), or null
     * @param elemInfo  SDO_ELEM_INFO triplets (ordinate offset from 1, element type, interpretation)
     * @param ordinates SDO_ORDINATES
     */
    public JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /** The geometry type: 1 point, 2 line, 3 polygon, 4 collection, 5-7 multi point/line/polygon. */
    public int getType() {
        return gtype % 100;
    }

    public int getDimensions() {
        return gtype / 1000;
    }

    /** The dimension (1-based) that holds the measure; 0 for none. */
    public int getLRMDimension() {
        return (gtype / 100) % 10;
    }

    public int getSRID() {
        return srid;
    }

    public void setSRID(int srid) {
        this.srid = srid;
    }

    public boolean isPoint() {
        return getType() == 1;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public double[] getOrdinatesArray() {
        return ordinates;
    }

    /** SDO_POINT as x, y, z, or null when the geometry keeps its vertices in the ordinates. */
    public double[] getPoint() {
        return point;
    }

    /**
     * The minimum bounding rectangle: the minimum of each dimension, then the maximum of each.
     */
    public double[] getMBR() {
        int dims = Math.max(getDimensions(), 2);
        double[] mbr = new double[dims * 2];
        Arrays.fill(mbr, 0, dims, Double.POSITIVE_INFINITY);
        Arrays.fill(mbr, dims, dims * 2, Double.NEGATIVE_INFINITY);
        double[] values = ordinates != null && ordinates.length > 0 ? ordinates : point;
        int stride = values == point ? values.length : dims;
        for (int i = 0; values != null && i + 1 < values.length; i += stride) {
            for (int d = 0; d < Math.min(dims, values.length - i); d++) {
                if (!Double.isNaN(values[i + d])) {
                    mbr[d] = Math.min(mbr[d], values[i + d]);
                    mbr[dims + d] = Math.max(mbr[dims + d], values[i + d]);
                }
            }
        }
        return mbr;
    }

    /**
     * A copy with only x and y of every vertex, tagged with the given SRID. The flag is not used.
     */
    public static JGeometry make_2d(JGeometry geometry, boolean flag, int srid) {
        int dims = geometry.getDimensions();
        if (dims <= 2) {
            return new JGeometry(geometry.gtype, srid, geometry.point, geometry.elemInfo, geometry.ordinates);
        }
        double[] point = geometry.point == null ? null : new double[]{geometry.point[0], geometry.point[1], Double.NaN};
        int[] elemInfo = null;
        if (geometry.elemInfo != null) {
            elemInfo = geometry.elemInfo.clone();
            for (int i = 0; i < elemInfo.length; i += 3) {
                elemInfo[i] = (elemInfo[i] - 1) / dims * 2 + 1;
            }
        }
        double[] ordinates = null;
        if (geometry.ordinates != null) {
            ordinates = new double[geometry.ordinates.length / dims * 2];
            for (int v = 0; v < ordinates.length / 2; v++) {
                ordinates[v * 2] = geometry.ordinates[v * dims];
                ordinates[v * 2 + 1] = geometry.ordinates[v * dims + 1];
            }
        }
        return new JGeometry(2000 + geometry.getType(), srid, point, elemInfo, ordinates);
    }

    /**
     * Reads an MDSYS.SDO_GEOMETRY struct.
     */
    public static JGeometry loadJS(Struct struct) throws SQLException {
        Object[] attributes = struct.getAttributes();
        int gtype = ((Number) attributes[0]).intValue();
        int srid = attributes[1] == null ? 0 : ((Number) attributes[1]).intValue();
        double[] point = null;
        if (attributes[2] != null) {
            Object[] xyz = ((Struct) attributes[2]).getAttributes();
            point = new double[]{toDouble(xyz[0]), toDouble(xyz[1]), xyz.length > 2 ? toDouble(xyz[2]) : Double.NaN};
        }
        int[] elemInfo = null;
        if (attributes[3] != null) {
            Object[] values = (Object[]) ((Array) attributes[3]).getArray();
            elemInfo = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                elemInfo[i] = ((Number) values[i]).intValue();
            }
        }
        double[] ordinates = null;
        if (attributes[4] != null) {
            Object[] values = (Object[]) ((Array) attributes[4]).getArray();
            ordinates = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                ordinates[i] = toDouble(values[i]);
            }
        }
        return new JGeometry(gtype, srid, point, elemInfo, ordinates);
    }

    /**
     * Builds the MDSYS.SDO_GEOMETRY struct for a statement parameter.
     */
    public static Struct storeJS(JGeometry geometry, Connection connection) throws SQLException {
        OracleConnection oracle = connection.unwrap(OracleConnection.class);
        Object point = null;
        if (geometry.point != null) {
            point = oracle.createStruct("MDSYS.SDO_POINT_TYPE", new Object[]{
                toNumber(geometry.point[0]), toNumber(geometry.point[1]),
                geometry.point.length > 2 ? toNumber(geometry.point[2]) : null});
        }
        Object elemInfo = null;
        if (geometry.elemInfo != null) {
            Integer[] values = new Integer[geometry.elemInfo.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = geometry.elemInfo[i];
            }
            elemInfo = oracle.createOracleArray("MDSYS.SDO_ELEM_INFO_ARRAY", values);
        }
        Object ordinates = null;
        if (geometry.ordinates != null) {
            BigDecimal[] values = new BigDecimal[geometry.ordinates.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = toNumber(geometry.ordinates[i]);
            }
            ordinates = oracle.createOracleArray("MDSYS.SDO_ORDINATE_ARRAY", values);
        }
        return oracle.createStruct("MDSYS.SDO_GEOMETRY", new Object[]{
            BigDecimal.valueOf(geometry.gtype),
            geometry.srid == 0 ? null : BigDecimal.valueOf(geometry.srid),
            point, elemInfo, ordinates});
    }

    public static Struct storeJS(Connection connection, JGeometry geometry) throws SQLException {
        return storeJS(geometry, connection);
    }

    private static double toDouble(Object value) {
        return value == null ? Double.NaN : ((Number) value).doubleValue();
    }

    private static BigDecimal toNumber(double value) {
        return Double.isNaN(value) ? null : BigDecimal.valueOf(value);
    }
}
