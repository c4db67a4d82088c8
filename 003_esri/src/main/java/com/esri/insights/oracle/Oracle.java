/*
 * Static Oracle helpers shared by the connector. They hold constants for the two supported
 * geometry column types and for the schemas and tables to leave out. They map JDBC type codes and
 * Oracle geometry codes or names to Insights field and geometry types, and they build
 * two-dimensional SDO geometry SQL fragments. No method keeps state, and lookup maps are rebuilt
 * on each call. Unmatched input yields null or zero, except in the elem_info check, which throws.
 */
package com.esri.insights.oracle;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.utils.StringTemplate;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class Oracle {
    public static final String MDSYS_SDO_GEOMETRY_TYPE = "MDSYS.SDO_GEOMETRY";
    public static final String ST_GEOMETRY_TYPE = "SDE.ST_GEOMETRY";
    /**
     * Entries carry their own single quotes, so they can go into SQL text as literals without
     * further quoting.
     */
    public static final String[] EXCLUDE_TABLES = {"'%BIN$%'", "'S%_IDX$'", "'S%_PX$'", "'%_IX1_%$'", "'%_RT$%'", "'%RT%$'", "'%XT_%$%'", "'%_SDOLAYER'", "'%_SDODIM'", "'%_SDOGEOM'", "'%_SDOINDEX'", "'%_F%$'", "'%_H%$'", "'DR$%'", "'T$IN_%'"};
    /**
     * Schema names are quoted in the same way as the table patterns but contain no wildcards.
     */
    public static final String[] EXCLUDE_OWNERS = {
            "'AURORA$JIS$UTILITY$'", "'OSE$HTTP$ADMIN'", "'QS'",
            "'QS_CBADM'",
            "'QS_CS'", "'QS_ES'", "'QS_OS'", "'QS_WS'", "'WMSYS'",
            "'XDB'", "'WKSYS'", "'OLAPSYS'", "'RMAN'", "'ODM'",
            "'DMSYS'", "'EXFSYS'", "'WK_TEST'", "'ODM_MRT'", "'SYSMAN'",
            "'SI_INFORMTN_SCHEMA'", "'FLOWS_030000'", "'FLOWS_FILES'",
            "'APPQOSSYS'", "'LBACSYS'", "'OWBSYS'", "'OWBSYS_AUDIT'",
            "'SYS'", "'SYSTEM'", "'ORDSYS'", "'PUBLIC'", "'DBSNMP'",
            "'DVSYS'", "'AUDSYS'", "'OJVMSYS'", "'GSMADMIN_INTERNAL'",
            "'OUTLN'", "'ORDDATA'", "'APEX_030200'", "'APEX_040200'",
            "'TSMSYS'", "'MTSSYS'", "'PERFSTAT'", "'CTXSYS'",
            "'MDSYS'"};

    private static final String PUBLIC_SDO_GEOMETRY_TYPE = "PUBLIC.SDO_GEOMETRY";

    private Oracle() {
    }

    /**
     * Numeric codes are narrowed further by precision and scale, and STRUCT columns count as
     * geometry only when the database type name matches. Any other code, for example Types.BLOB,
     * yields null.
     */
    public static FieldType getEsriFieldTypeForOracle(String type, int sqlType, int precision, int scale) {
        FieldType esriType;

        switch (sqlType) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.ROWID:
            case Types.CHAR:
            case Types.VARCHAR:
                esriType = FieldType.STRING;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                esriType = getEsriFieldTypeReal(precision, scale);
                break;
            case Types.DATE:
                esriType = FieldType.DATE;
                break;
            case Types.TIME:
                esriType = FieldType.TIME;
                break;
            case Types.TIMESTAMP:
                esriType = FieldType.TIMESTAMP;
                break;
            case Types.STRUCT:
                esriType = getEsriFieldTypeGeometry(type);
                break;
            default:
                return null;
        }
        return esriType;
    }

    /**
     * The two pre-increments plus the loop's own increment skip the starting offset of each
     * triple, so index visits 0, 3, 6 and so on. Any listed etype and interpretation pair throws
     * IllegalArgumentException.
     */
    public static void checkInvalidGeometryTypes(int[] elem) {
        for (int index = 0; index < elem.length; index++) {
            // elem_info is a multiple of three: starting offset, etype, interpretation
            int etype = elem[++index];
            int interpretation = elem[++index];
            if (etype == 2 && interpretation == 2 ||
                    ((etype == 1003 || etype == 2003) && (interpretation == 2 || interpretation == 3 || interpretation == 4)) ||
                    ((etype == 1006 || etype == 2006) && (interpretation > 1)) ||
                    etype == 1007 && (interpretation == 1 || interpretation == 3)) {
                throw new IllegalArgumentException("Invalid geometry type: " + etype + " or " + interpretation);
            }
        }
    }

    /**
     * For example, code 3 gives POLYGON, while 4 or any other code missing from the map gives
     * null.
     */
    public static GeometryType getGeometryTypePerfectMatch(int gtype) {
        Map<Integer, String> geometries = new HashMap<>();

        geometries.put(1, "POINT");
        geometries.put(2, "LINESTRING");
        geometries.put(3, "POLYGON");
        geometries.put(5, "MULTIPOINT");
        geometries.put(6, "MULTILINESTRING");
        geometries.put(7, "MULTIPOLYGON");

        Optional<Integer> perfectMatch = geometries.keySet().stream().filter(s -> s.equals(gtype)).findFirst();
        if (perfectMatch.isPresent()) {
            String wkbGeometryType = geometries.get(perfectMatch.get());
            return GeometryType.fromOgc(wkbGeometryType);
        }
        return null;
    }
    public static GeometryType getSTGeometryTypePerfectMatch(String gtype) {
        Map<String, String> geometries = new HashMap<>();

        geometries.put("ST_POINT", "POINT");
        geometries.put("ST_LINESTRING", "LINESTRING");
        geometries.put("ST_POLYGON", "POLYGON");
        geometries.put("ST_MULTIPOINT", "MULTIPOINT");
        geometries.put("ST_MULTILINESTRING", "MULTILINESTRING");
        geometries.put("ST_MULTIPOLYGON", "MULTIPOLYGON");

        // Matching ignores case, so "st_point" gives POINT; a null gtype matches nothing and
        // returns null.
        Optional<String> perfectMatch = geometries.keySet().stream().filter(s -> s.equalsIgnoreCase(gtype)).findFirst();
        if (perfectMatch.isPresent()) {
            String wkbGeometryType = geometries.get(perfectMatch.get());
            return GeometryType.fromOgc(wkbGeometryType);
        }
        return null;
    }

    // two-dimensional SDO_GTYPE codes
    public static int getGeometryType(Geometry geometry ) {
        // Points, polygons and polylines map to 2001, 2007 and 2002. Any other type, such as
        // MultiPoint or Envelope, falls through to 0.
        Geometry.Type type = geometry.getType();
        if (type == Geometry.Type.Point) { return 2001; }
        if (type == Geometry.Type.Polygon) { return 2007;
        }
        if (type == Geometry.Type.Polyline) {
            return 2002;

        }
        return 0;
    }

    /**
     * For a point, returns the SQL text of an SDO_POINT_TYPE built from its x and y with a null
     * third value. For every other geometry type it returns the SQL keyword NULL as a string.
     */
    public static String getPointType(Geometry geometry) {
        Geometry.Type type = geometry.getType();
        if ( type == Geometry.Type.Point ) {
            return new StringTemplate("SDO_POINT_TYPE(${x}, ${y}, NULL)")
                    .put("x", ((Point) geometry).getX())
                    .put("y", ((Point) geometry).getY())
                    .build();
        } else  {return "NULL"; }
    }

    /**
     * Worked cases: precision 10 or 38 with scale 0 gives INT, and precision 12 with scale 0 gives
     * DOUBLE. Precision 5 with scale 2 gives SINGLE, scale -127 with precision 22 gives SINGLE,
     * and precision 8 with scale 2 gives DOUBLE.
     */
    private static FieldType getEsriFieldTypeReal(int precision, int scale) {
        FieldType esriType;
        if (0 == scale &&
                (precision < 11 || precision == 38)) {
            esriType = FieldType.INT;
        } else if ((scale > 0 && precision < 7) ||
                (-127 == scale && precision < 23)) {
            esriType = FieldType.SINGLE;
        } else {
            esriType = FieldType.DOUBLE;
        }
        return esriType;
    }

    private static FieldType getEsriFieldTypeGeometry(String type) {
        // The two SDO names must match exactly, including case, while the ST_GEOMETRY name is
        // compared ignoring case. type must not be null.
        if (type.contentEquals(MDSYS_SDO_GEOMETRY_TYPE) || type.contentEquals(PUBLIC_SDO_GEOMETRY_TYPE)) {
            return FieldType.GEOMETRY;
        } else if (type.equalsIgnoreCase(ST_GEOMETRY_TYPE)) {
            return FieldType.GEOMETRY;
        }
        return null;
    }

}
