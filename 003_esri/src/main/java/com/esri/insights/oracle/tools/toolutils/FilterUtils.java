/*
 * Builds the Oracle SQL pieces that spatial filters use. A filter geometry becomes either a SQL
 * geometry expression or a JGeometry object, and a filter operator becomes either a spatial
 * function call or a relation mask keyword. Each geometry method first takes an SRID from the
 * target field's extent. When that extent has no WKID, it registers the reference through
 * OracleSpatialReferenceService and uses the SRID it returns. It then projects and normalizes the
 * geometry into that reference. Rectangular polygons become compact SDO_GEOMETRY rectangle
 * literals; other shapes go through WKT or WKB.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.Polygon;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.services.OracleSpatialReferenceService;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.spatial.util.WKB;

public final class FilterUtils {

    /**
     * A convenience logger
     */
    private final static Logger LOG = LoggerFactory.getLogger(FilterUtils.class);

    /**
     * Private, since the class holds only static helpers and is never instantiated.
     */
    private FilterUtils() {
    }

    /**
     * Tries to simplify the polygon to a bounding box. If not possible, returns null
     */
    private static String getPolygonExpr(MapGeometry mapGeometry, Integer srid) {
        // A null envelope means the shape is not a single-ring rectangle whose vertices sit on its
        // bounding box, so no rectangle literal can be built.
        Envelope bb = checkRectangularPolygon(mapGeometry.getGeometry());
        if (bb != null) {
            // Type 2003 is a two-dimensional polygon. Element info 1, 1003, 3 marks an exterior
            // ring stored as an optimized rectangle, so the ordinates are just the lower-left and
            // upper-right corners of the envelope.
            return new StringTemplate("SDO_GEOMETRY(2003, ${srid}, NULL, SDO_ELEM_INFO_ARRAY(1, 1003, 3), SDO_ORDINATE_ARRAY(${xmin}, ${ymin}, ${xmax} ,${ymax}))")
                    .put("srid", srid)
                    .put("xmin", bb.getXMin())
                    .put("ymin", bb.getYMin())
                    .put("xmax", bb.getXMax())
                    .put("ymax", bb.getYMax())
                    .build();
        }
        // fromGeometryLiteral falls back to a WKT constructor on this null; fromEnvelope passes it
        // on to its caller.
        return null;
    }

    /**
     * Checks if every vertex of every ring intersects one of the bbox sides
     */
    private static Envelope checkRectangularPolygon(Geometry geometry) {
        // Points, lines and any other non-polygon geometry never count as rectangles and yield
        // null.
        if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            Envelope bbox = new Envelope();
            polygon.queryEnvelope(bbox);
            // The set mixes all four bounding values, so a vertex passes when each of its
            // coordinates equals any one of them.
            Set<Double> coordinates =
                    Stream.of(bbox.getXMin(), bbox.getYMin(), bbox.getXMax(), bbox.getYMax())
                            .collect(Collectors.toSet());
            Set<Point2D> corners = new HashSet<>();
            // A polygon with a hole or several parts fails here, whatever its vertices are.
            boolean rectangular = polygon.getPathCount() == 1;
            for (Point2D p : polygon.getCoordinates2D()) {
                // Once a vertex fails, the flag stays false, but every vertex is still added to
                // the corner set.
                rectangular = rectangular && coordinates.contains(p.x) && coordinates.contains(p.y);
                corners.add(p);
            }
            // The set collapses repeated vertices, so exactly four distinct points are required.
            // For example, the square (0,0),(0,10),(10,10),(10,0) passes. The triangle
            // (0,0),(10,0),(0,10) has every coordinate in {0,10} but only three corners, so it
            // yields null.
            if (rectangular && corners.size() == 4) {
                return bbox;
            }
        }
        return null;
    }

    /**
     * Returns a SQL expression for the literal, with its SRID embedded, in the field's spatial
     * reference.
     */
    public static String fromGeometryLiteral(MapGeometry originalGeometry, SpatialFunctions ogcFunctions, OracleField field,
                                             OracleRunner sqlRunner) {
        SpatialReference sref = field.getExtent().getSpatialReference();
        Integer srid = sref.getWkid();
        if (srid == null) {
            srid = new OracleSpatialReferenceService(sqlRunner).ensureSpatialReference(
                    sref.toCoreSpatialReference()).getSdesrid();
        }
        MapGeometry mapGeometry =
                GeometryUtils.projectAndNormalizeGeometry(originalGeometry, sref.toCoreSpatialReference());
        String wkt = GeometryWktUtils.toWkt(mapGeometry);
        String geometryExpr = null;
        // Only SDO_GEOMETRY fields get the rectangle shortcut; every other spatial type always
        // gets the WKT constructor at the end.
        if (field.getSpatialType() == SpatialType.SDO_GEOMETRY) {
            // A point gets the same WKT expression the fallback would produce, so only non-point
            // geometries reach the rectangle check.
            if (mapGeometry.getGeometry() instanceof Point) {
                geometryExpr = ogcFunctions.ST_GeometryFromWKT(wkt, srid);
            } else {
                geometryExpr = getPolygonExpr(mapGeometry, srid);
            }
        }
        // Null here means either a non-SDO_GEOMETRY field or a polygon that is not a rectangle.
        return geometryExpr != null ? geometryExpr : ogcFunctions.ST_GeometryFromWKT(wkt, srid);
    }

    /**
     * Returns an Oracle JGeometry instead of SQL text, built from WKB with the field's SRID set.
     */
    public static Object fromGeometryLiteral(MapGeometry originalGeometry, OracleField field, OracleRunner sqlRunner) {
        SpatialReference sref = field.getExtent().getSpatialReference();
        Integer srid = sref.getWkid();
        if (srid == null) {
            srid = new OracleSpatialReferenceService(sqlRunner).ensureSpatialReference(
                    sref.toCoreSpatialReference()).getSdesrid();
        }
        MapGeometry mapGeometry =
                GeometryUtils.projectAndNormalizeGeometry(originalGeometry, sref.toCoreSpatialReference());

        final byte[] wkbGeom = GeometryWkbUtils.toWkbGeometry(mapGeometry.getGeometry());
        WKB wkb = new WKB();
        JGeometry jgeom = null;
        try {
            jgeom = wkb.toJGeometry(wkbGeom);
        } catch (GeometryExceptionWithContext e) {
            LOG.error("converting Esri geometry to JGeometry failed", e);
            // WKB that the Oracle parser rejects is logged with its cause and rethrown as an
            // IllegalStateException, so a null geometry never reaches setSRID.
            throw new IllegalStateException("spatial literal filter - corrupted geometry error");
        }
        // Plain WKB carries no SRID, so it is set on the converted object afterwards.
        jgeom.setSRID(srid);
        return jgeom;
    }

    public static String fromEnvelope(MapGeometry originalGeometry, Field field, OracleRunner sqlRunner) {
        // The field must be a GeometryField; the cast throws ClassCastException otherwise.
        SpatialReference sref = ((GeometryField) field).getExtent().getSpatialReference();
        Integer srid = sref.getWkid();
        if (srid == null) {
            srid =
                    new OracleSpatialReferenceService(sqlRunner).ensureSpatialReference(
                            sref.toCoreSpatialReference()).getSdesrid();
        }


        MapGeometry mapGeometry =
                GeometryUtils.projectAndNormalizeGeometry(originalGeometry, sref.toCoreSpatialReference());

        // Unlike fromGeometryLiteral, there is no WKT fallback: a non-rectangular or non-polygon
        // geometry returns null.
        return getPolygonExpr(mapGeometry, srid);
    }

    public static String getSpatialOperator(FilterParams.Spatial.Operator operator, SpatialFunctions ogcFunctions) {
        String sql;
        switch (operator) {
            case INTERSECTS:
            case NOT_INTERSECTS:
                // The negated operators map to the same predicate as their positive form. The
                // ${g1} and ${g2} placeholders stay in the returned SQL for substitution later.
                sql = ogcFunctions.ST_Intersects("${g1}", "${g2}");
                break;
            case WITHIN:
            case NOT_WITHIN:
                sql = ogcFunctions.ST_Within("${g1}", "${g2}");
                break;
            case ENVELOPE_INTERSECTS:
                sql = ogcFunctions.ST_EnvelopeIntersects("${g1}", "${g2}");
                break;
            case CROSSES:
                sql = ogcFunctions.ST_Crosses("${g1}", "${g2}");
                break;
            case TOUCHES:
                sql = ogcFunctions.ST_Touches("${g1}", "${g2}");
                break;
            case CONTAINS:
                sql = ogcFunctions.ST_Contains("${g1}", "${g2}");
                break;
            case OVERLAPS:
                sql = ogcFunctions.ST_Overlaps("${g1}", "${g2}");
                break;
            case INDEX_INTERSECTS:
                sql = ogcFunctions.ST_IndexIntersects("${g1}", "${g2}");
                break;
            default:
                // Any operator not listed, such as one added to the enum later, is rejected rather
                // than given a default.
                throw InsightsException.unknown("Unsupported operator: " + operator);
        }
        return sql;
    }

    public static String getSpatialMask(FilterParams.Spatial.Operator operator) {
        String sql;
        switch (operator) {
            case INTERSECTS:
            case NOT_INTERSECTS:
                // Returns Oracle spatial relation mask keywords. The NOT_ variants share their
                // positive mask here too.
                sql = "ANYINTERACT";
                break;
            case WITHIN:
            case NOT_WITHIN:
                sql = "INSIDE";
                break;
            case ENVELOPE_INTERSECTS:
                // ENVELOPE_INTERSECTS, INDEX_INTERSECTS and INTERSECTS all give ANYINTERACT, so
                // the mask alone does not tell them apart.
                sql = "ANYINTERACT";
                break;
            case CROSSES:
                sql = "OVERLAPBDYDISJOINT";
                break;
            case TOUCHES:
                sql = "TOUCH";
                break;
            case CONTAINS:
                sql = "CONTAINS";
                break;
            case OVERLAPS:
                sql = "OVERLAPBDYINTERSECT";
                break;
            case INDEX_INTERSECTS:
                sql = "ANYINTERACT";
                break;
            default:
                throw InsightsException.unknown("Unsupported operator: " + operator);
        }
        return sql;
    }
}
