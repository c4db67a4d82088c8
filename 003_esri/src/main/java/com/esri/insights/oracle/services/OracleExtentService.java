/*
 * Computes bounding extents of Oracle spatial columns, either by aggregating the shapes a query
 * returns or by reading a whole column's stored extent from database metadata. Each path branches
 * on whether the column is SDO_GEOMETRY or ST_GEOMETRY. Each runs SQL through the OracleRunner and
 * reads four coordinates into a BBox. The public methods wrap that box in an ExtentSde, with the
 * spatial reference taken either from the field's existing extent or from the caller.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.sql.Struct;

import oracle.spatial.geometry.JGeometry;

public class OracleExtentService {

    private final OracleRunner runner;

    public OracleExtentService(OracleRunner runner) {
        this.runner = runner;
    }

    /**
     * Any spatial type other than ST_GEOMETRY, null included, takes the SDO path.
     */
    private BBox queryBBox(OracleField shapeField, QuerySpecification sourceQuery, CancellationService cancellationService) {
        if (shapeField.getSpatialType() == SpatialType.ST_GEOMETRY) {
            return querySTBBox(shapeField.getInternalName(), sourceQuery, cancellationService);
        } else {
            return querySDOBBox(shapeField.getInternalName(), sourceQuery, cancellationService);
        }
    }
    private BBox queryBBox(SpatialType spatialType, String shapeColumnName, QuerySpecification sourceQuery, CancellationService cancellationService){
        if (spatialType == SpatialType.ST_GEOMETRY){
            return querySTBBox(shapeColumnName, sourceQuery, cancellationService);
        }
        else{
            return querySDOBBox(shapeColumnName, sourceQuery, cancellationService);
        }
    }
    /**
     * SDO_AGGR_MBR folds every shape in the source query into one bounding geometry, and the outer
     * select reads its ordinates for dimensions 1 (x) and 2 (y). When that geometry comes back as
     * a point (gtype 1), max reuses the min ordinates, giving a zero-size box at the point.
     */
    private BBox querySDOBBox(String shapeColumnName, QuerySpecification sourceQuery, CancellationService cancellationService){
        String sql = new StringTemplate("SELECT SDO_GEOM.SDO_MIN_MBR_ORDINATE(MBR, 1) AS XMIN," +
                "SDO_GEOM.SDO_MIN_MBR_ORDINATE(MBR, 2) AS YMIN," +
                "CASE ENV.MBR.GET_GTYPE() " +
                "WHEN 1 THEN SDO_GEOM.SDO_MIN_MBR_ORDINATE(MBR, 1) " +
                "ELSE SDO_GEOM.SDO_MAX_MBR_ORDINATE(MBR, 1) END AS XMAX," +
                "CASE ENV.MBR.GET_GTYPE() " +
                "WHEN 1 THEN SDO_GEOM.SDO_MIN_MBR_ORDINATE(MBR, 2) " +
                "ELSE SDO_GEOM.SDO_MAX_MBR_ORDINATE(MBR, 2)" +
                "END AS YMAX " +
                "FROM (" +
                "  SELECT SDO_AGGR_MBR(C.${shapeName}) AS MBR " +
                " FROM (${sourceQuery}) C" +
                ") ENV")
                .put("shapeName", IdentifierEnquoterOracle.ENQUOTER.enquote(shapeColumnName))
                .put("sourceQuery", sourceQuery.getTableSource())
                .build();
        return runner.runQuery(QuerySpecification.newInstance(sql, sourceQuery), rs -> {
            if (rs != null && rs.next()) {
                return new BBox(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4));
            }
            throw InsightsException.unknown("SDO extent query empty result");
        }, cancellationService);
    }
    /**
     * Takes the smallest per-shape minimum and the largest per-shape maximum over all rows of the
     * query, using the SDE envelope functions on each shape.
     */
    private BBox querySTBBox(String shapeColumnName, QuerySpecification query, CancellationService cancellationService){
            StringTemplate template = new StringTemplate("SELECT " +
                    "MIN(SDE.ST_MINX(${shapeName})) AS XMIN," +
                    "MIN(SDE.ST_MINY(${shapeName})) AS YMIN," +
                    "MAX(SDE.ST_MAXX(${shapeName})) AS XMAX," +
                    "MAX(SDE.ST_MAXY(${shapeName})) AS YMAX " +
                    "FROM (${query}) C")
            .put("shapeName", IdentifierEnquoterOracle.ENQUOTER.enquote(shapeColumnName)).put("query", query.getTableSource());
            // MIN and MAX over no rows still return one row of NULLs, which getDouble reads as 0,
            // so an empty query yields a 0,0,0,0 box rather than the error below.
            return runner.runQuery(QuerySpecification.newInstance(template.build(), query), rs -> {
                if (rs != null && rs.next()) {
                    return new BBox(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4));
                }
                throw InsightsException.unknown("ST extent query empty result");
            }, cancellationService);
    }
    /**
     * For SDO the table is schema-qualified when a schema is given, e.g. schema GIS and table
     * ROADS become GIS.ROADS. ST keeps schema and table apart because they filter the metadata by
     * OWNER and TABLE_NAME. Any type but SDO_GEOMETRY takes the ST path.
     */
    public BBox getBBoxForColumn(String schema, String table, String column, SpatialType type, CancellationService cancellationService){
        if (type == SpatialType.SDO_GEOMETRY){
            return getBBoxForSDOColumn(schema == null || schema.isEmpty() ? table : schema + "." + table, column, cancellationService);
        }
        else{
            return getBBoxForSTColumn(schema, table, column, cancellationService);
        }
    }
    /**
     * SDO_TUNE.EXTENT_OF returns the column's extent as a geometry object, decoded through
     * JGeometry; the first four MBR entries are read as xmin, ymin, xmax, ymax.
     */
    private BBox getBBoxForSDOColumn(String table, String column, CancellationService cancellationService){
        String query = new StringTemplate("SELECT SDO_TUNE.EXTENT_OF('${table}', '${column}') FROM DUAL")
                .put("table", escapeLiteral(table))
                .put("column", escapeLiteral(column))
                .build();
        return runner.query(query, rs -> {
            if (rs != null && rs.next()) {
                Struct struct = (Struct) rs.getObject(1);
                JGeometry geom = OracleUtils.loadJGeom(struct);
                double[] mbr = geom.getMBR();
                return new BBox(mbr[0], mbr[1], mbr[2], mbr[3]);
            }
            throw InsightsException.unknown("SDO column extent empty result");
        }, cancellationService);
    }
    /**
     * Reads the extent recorded for the column in the ST_GEOMETRY index metadata, matching owner,
     * table and column exactly as given.
     */
    private BBox getBBoxForSTColumn(String schema, String table, String column, CancellationService cancellationService){
        final String query = new StringTemplate("SELECT MINX, MINY, MAXX, MAXY FROM SDE.ST_GEOMETRY_INDEX WHERE OWNER = '${schema}' AND TABLE_NAME = '${table}' AND COLUMN_NAME = '${column}'")
                .put("schema", escapeLiteral(schema))
                .put("table", escapeLiteral(table))
                .put("column", escapeLiteral(column))
                .build();
        var boundBox = runner.query(query, rs1 -> {
            if (rs1 != null && rs1.next()) {
                return new BBox(rs1.getDouble(1), rs1.getDouble(2), rs1.getDouble(3), rs1.getDouble(4));
            }
            throw InsightsException.unknown("ST column extent empty result");
        }, cancellationService);
        // BBox hands back boxed Doubles, so the zero test uses compareTo against 0d; only a box
        // with all four values zero triggers the fallback.
        Double xmin = boundBox.getXmin();
        Double ymin = boundBox.getYmin();
        Double xmax = boundBox.getXmax();
        Double ymax = boundBox.getYmax();
        // An all-zero index extent means it is not populated; fall back to the layer registry
        if (xmin.compareTo(0d) == 0 && ymin.compareTo(0d) == 0 && xmax.compareTo(0d) == 0 && ymax.compareTo(0d) == 0){
            // SDE.LAYERS names the column SPATIAL_COLUMN; if this lookup finds no row, the call
            // fails rather than returning the zero box.
            final String extentQuery = new StringTemplate("SELECT MINX, MINY, MAXX, MAXY FROM SDE.LAYERS WHERE OWNER = '${schema}' AND TABLE_NAME = '${table}' AND SPATIAL_COLUMN = '${column}'")
                    .put("schema", escapeLiteral(schema))
                    .put("table", escapeLiteral(table))
                    .put("column", escapeLiteral(column))
                    .build();
            return runner.query(extentQuery, rs -> {
                if (rs != null && rs.next()) {
                    return new BBox(rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4));
                }
                throw InsightsException.unknown("ST column extent empty result");
            }, cancellationService);
        }
        return boundBox;
    }
    /**
     * Doubles each single quote so the value stays inside its quoted SQL literal, e.g. A'B becomes
     * A''B; null passes through as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    /**
     * Extent from the rows of the given query, keeping the spatial reference of the field's
     * existing extent.
     */
    public ExtentSde forField(OracleField field, QuerySpecification query, CancellationService cancellationService) {
        final BBox bbox = queryBBox(field, query, cancellationService);
        return new ExtentSde(bbox.getXmin(), bbox.getYmin(), bbox.getXmax(), bbox.getYmax(), field.getExtent().getSpatialReference());
    }

    /**
     * Extent from column metadata rather than a scan of the rows; the caller supplies the spatial
     * reference.
     */
    public ExtentSde calculateExtent(String schema, String table, String column, SpatialType type, SpatialReferenceSde spatialReference, CancellationService cancellationService){
        BBox bbox = getBBoxForColumn(schema, table, column, type, cancellationService);
        return new ExtentSde(bbox.getXmin(), bbox.getYmin(), bbox.getXmax(), bbox.getYmax(), spatialReference);
    }
    /**
     * Query-based extent for a shape column known only by name and spatial type, with a
     * caller-supplied spatial reference.
     */
    public ExtentSde calculateExtent(SpatialType spatialType, String shapeColumnName, QuerySpecification query, SpatialReferenceSde spatialReference, CancellationService cancellationService) {
        final BBox bbox = queryBBox(spatialType, shapeColumnName, query, cancellationService);
        return new ExtentSde(bbox.getXmin(), bbox.getYmin(), bbox.getXmax(), bbox.getYmax(), spatialReference);
    }
}
