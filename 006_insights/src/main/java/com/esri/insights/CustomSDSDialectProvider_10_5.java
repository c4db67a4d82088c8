/*
 * Registers a PostgreSQL spatial dialect for ST_Geometry columns and supplies the query builders
 * it overrides or adds. The outer provider reports the supported type names, product name and
 * versions, and hands out a new CustomSDSDialect for each getDialect call. The dialect changes
 * paged spatial queries ordered by the id field into a WITH query and otherwise defers to
 * EsriPostgresDialect. It also adds a binning query: executeGenerateBin groups rows into a square
 * grid with an SQL GROUP BY. It binds an optional filter geometry through performQuery and turns
 * each result row into a polygon feature through createGenerateBinOutput.
 */
package com.esri.insights;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToWkb;
import com.esri.core.geometry.OperatorFactory;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorProject;
import com.esri.core.geometry.ProgressTracker;
import com.esri.core.geometry.ProjectionTransformation;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.SQLUtils;
import com.esri.sds.SpatialDialect;
import com.esri.sds.SpatialDialectProvider;
import com.esri.sds.postgres.PostgresDialectProvider;
import com.esri.sds.postgres.stgeom.EsriPostgresDialect;
import com.esri.sds.util.JSONFormat;
import com.esri.sds.util.JSONObjectMapGeometry;
import com.esri.sds.util.JavaSDSException;
import com.esri.sds.util.SDSErrorCodes;
import com.esri.sds.util.SQLUtil;
import com.esri.sds.util.WKBType;
import com.esri.sds.util.XSSPrevention;

import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSDSDialectProvider_10_5 extends PostgresDialectProvider implements SpatialDialectProvider {

    /**
     * Lower-case ST_Geometry type names this provider reports through
     * getSupportedSpatialDataTypes; the same mutable set is returned to every caller.
     */
    private static Set<String> SQL_TYPE_NAMES = new HashSet<>(Arrays.asList(
            "st_geometry",
            "st_geometrycollection",
            "st_linestring",
            "st_multilinestring",
            "st_multipoint",
            "st_multipolygon",
            "st_point",
            "st_polygon"));
    private static String DBMS_NAME = "PostgreSQL";
    private static String[] DBMS_VERSIONS = new String[]{"8.x"};

    @Override
    public SpatialDialect getDialect() {
        return new CustomSDSDialect();
    }

    /**
     * Gives the fully qualified name of the nested dialect class, the same class that getDialect
     * instantiates.
     */
    public String getSupportedDialect() {
        return CustomSDSDialect.class.getCanonicalName();
    }

    @Override
    public final Set<String> getSupportedSpatialDataTypes()
    {
        return SQL_TYPE_NAMES;
    }

    @Override
    public String getSupportedDatabaseProductName() {
        return DBMS_NAME;
    }

    public String[] getSupportedDatabaseProductVersions() {
        return DBMS_VERSIONS;
    }

    public Set<WKBType> getGeometryTypes(Connection conn, String tableCatalog, String tableSchema, String tableName, String geometryFieldName) throws SQLException {
        return null;
    }

    public Map<String, Double> getExtent(Connection conn, String tableCatalog, String tableSchema, String tableName, String geometryColumnName) throws SQLException {
        return null;
    }

    static public class CustomSDSDialect extends EsriPostgresDialect {

        /**
         * For paged spatial queries ordered by the id field, selects the ids of the requested page
         * in a WITH subquery first and then fetches the output fields and geometry for those ids.
         * All other queries use the default implementation.
         */
        @Override
        public PreparedStatement formQueryStatement(Connection conn,
                                                    String userName,
                                                    String creatorFieldName,
                                                    JSONArray outFieldsNames,
                                                    String idFieldName,
                                                    String geometryFieldName,
                                                    Map<String, Object> srids,
                                                    boolean returnGeometry,
                                                    String tableName,
                                                    String objectOrGlobalIds,
                                                    String queryDefinition,
                                                    String where,
                                                    String spatialRel,
                                                    Set<WKBType> filterGeometryTypes,
                                                    boolean returnDistinctValues,
                                                    String orderByFields,
                                                    String timeExpression,
                                                    JSONArray outStatistics,
                                                    JSONArray groupByFieldsForStatistics,
                                                    int resultOffset, int resultRecordCount) throws SQLException, JSONException {

            // The WITH form is used only when every condition holds: geometry is returned, there
            // is a spatial filter, the order is exactly the id field name, and a non-zero page
            // size is given. There must also be no distinct, grouping, statistics, definition, id
            // list, time or creator filter. For example, orderByFields "objectid ASC" with
            // idFieldName "objectid" fails the equals test and goes to the superclass.
            if (returnGeometry && !(geometryFieldName == null) && !(spatialRel == null) && !(orderByFields == null)
                    && orderByFields.equals(idFieldName) && resultRecordCount != 0 && !returnDistinctValues
                    && !(groupByFieldsForStatistics != null && groupByFieldsForStatistics.length() != 0)
                    && queryDefinition == null && objectOrGlobalIds == null && timeExpression == null
                    && !(outStatistics != null && outStatistics.length() != 0)
                    && !(userName != null && creatorFieldName != null)) {

                // The inner query pages over ids only, so offset and limit are applied before any
                // output fields or geometry are read.
                StringBuilder sql = new StringBuilder("WITH t AS (SELECT ");
                sql.append(idFieldName).append(" FROM ").append(tableName).append(" WHERE ");

                // A caller where clause is joined with AND because the spatial relation that
                // follows always completes the WHERE.
                if (where != null)
                    sql.append(where).append(" AND ");

                sql.append(getSpatialRelation(spatialRel, geometryFieldName, srids))
                        .append(" ORDER BY ").append(orderByFields)
                        .append(getOffsetClause(resultOffset)).append(getLimitClause(resultRecordCount))
                        .append(") SELECT ");

                // Every output field is followed by a comma, so the geometry expression appended
                // next is always the last selected column.
                for (int i = 0; i < outFieldsNames.length(); ++i) {
                    sql.append(outFieldsNames.getString(i)).append(",");
                }

                sql.append(getWKBFromGeometryFunction(geometryFieldName));

                // The outer query sorts again because the IN filter does not keep the order of the
                // ids chosen in t.
                sql.append(" FROM ").append(tableName)
                        .append(" WHERE ").append(idFieldName)
                        .append(" IN (SELECT ").append(idFieldName).append(" FROM t)")
                        .append(" ORDER BY ").append(orderByFields);

                return conn.prepareStatement(sql.toString());

            } else {
                return super.formQueryStatement(conn, userName, creatorFieldName, outFieldsNames, idFieldName,
                        geometryFieldName, srids, returnGeometry, tableName, objectOrGlobalIds, queryDefinition,
                        where, spatialRel, filterGeometryTypes, returnDistinctValues, orderByFields, timeExpression,
                        outStatistics, groupByFieldsForStatistics, resultOffset, resultRecordCount);
            }
        }


        /**
         * Counts rows per square cell of side boxSize, with cells taken from floor(st_x/boxSize)
         * and floor(st_y/boxSize). Optional avg, sum, min or max columns are added per cell. The
         * result is built as polygon features with Count, a row-number object id, the statistics
         * and gridX/gridY. A non-null geometry adds an intersects filter bound by performQuery; a
         * non-zero transferLimit caps the features and sets exceededTransferLimit.
         */
        public JSONObject executeGenerateBin(Connection conn, String tableName, String objectIdFieldName,
                                             String geometryFieldName, Geometry geometry, Map<String, Object> srids, JSONObject fieldInfos,
                                             SpatialReference outSpRef, SpatialReference tableSpRef, String where,
                                             String outStatistics, SpatialDialect dialect, double boxSize, int transferLimit)
                throws JavaSDSException, SQLException {

            ResultSet rs = null;
            PreparedStatement queryPreparedStatement = null;
            JSONObject queryResult = null;

            String outCount = "Count";

            JSONObject outFieldInfos = new JSONObject();
            JSONArray outFieldNames = new JSONArray();
            outFieldNames.put(outCount);
            // The output field order set here must match the order of the selected columns,
            // because createGenerateBinOutput reads the columns by position in this order.
            outFieldNames.put(objectIdFieldName);

            String xCol = "gridX";
            String yCol = "gridY";

            JSONObject fieldInfo = new JSONObject();
            fieldInfo.put("name", outCount);
            fieldInfo.put("alias", outCount);
            fieldInfo.put("sqlTypeCode", Types.BIGINT);
            fieldInfo.put("type", SQLUtil.getEsriFieldTypeName(Types.BIGINT));
            outFieldInfos.put(outCount, fieldInfo);
            // The object id reuses the input field's metadata even though its values come from
            // ROW_NUMBER, not from the table.
            outFieldInfos.put(objectIdFieldName, fieldInfos.getJSONObject(objectIdFieldName));

            // ROW_NUMBER() OVER () numbers the grouped cells in result order, so object ids are
            // sequential per response and not stable across queries.
            StringBuilder queryForGeometry = new StringBuilder(String.format(
                    "SELECT COUNT(*) AS %s, CAST(ROW_NUMBER() OVER () as INT) AS %s, ",
                    SQLUtils.escapeIdentifier(outCount), SQLUtils.escapeIdentifier(objectIdFieldName)));

            // outStatistics is a JSON array string whose entries must give outStatisticFieldName,
            // onStatisticField and statisticType. Entries with any other statistic type are
            // skipped without error and add neither a column nor a field.
            if (outStatistics != null && !outStatistics.isEmpty()) {
                JSONArray outStatisticsJSON = new JSONArray(outStatistics);
                for (int i = 0; i < outStatisticsJSON.length(); i++) {
                    JSONObject stats = outStatisticsJSON.getJSONObject(i);
                    String outStatisticFieldName = stats.getString("outStatisticFieldName");
                    String onStatisticField = stats.getString("onStatisticField");
                    String statisticType = stats.getString("statisticType");

                    if (statisticType.equals(esriStatisticType.avg.name())
                            || statisticType.equals(esriStatisticType.sum.name())
                            || statisticType.equals(esriStatisticType.min.name())
                            || statisticType.equals(esriStatisticType.max.name())) {

                        // An output name is rejected if it is empty or already used by Count, the
                        // object id or an earlier statistic, or if it equals gridX or gridY, since
                        // those keys would clash in the attributes.
                        if (outStatisticFieldName == null
                                || outStatisticFieldName.isEmpty()
                                || outFieldInfos.has(outStatisticFieldName)
                                || outStatisticFieldName.equals(xCol)
                                || outStatisticFieldName.equals(yCol)) {
                            throw new JavaSDSException(SDSErrorCodes.OUT_STATISTIC_FIELD_NAME_INVALID.getCode(),
                                    "OUT_STATISTIC_FIELD_NAME_INVALID", null);
                        }

                        // The sanitized name is only the SQL alias; the JSON keeps the caller's
                        // name. This works because the results are read by column position, not by
                        // alias.
                        String sanitizedOutStatisticFieldName =
                                PostgresSanitizer.getSanitizedFieldName(outStatisticFieldName);
                        outFieldNames.put(outStatisticFieldName);

                        fieldInfo = new JSONObject();
                        fieldInfo.put("name", outStatisticFieldName);
                        fieldInfo.put("alias", outStatisticFieldName);
                        // The result type depends on both the statistic and the source column's
                        // SQL type, so onStatisticField must have an entry in fieldInfos.
                        JSONObject types = dialect.getStatisticsFunctionType(statisticType,
                                fieldInfos.getJSONObject(onStatisticField).getInt("sqlTypeCode"));
                        fieldInfo.put("sqlTypeCode", types.getInt("sqlTypeCode"));
                        fieldInfo.put("type", types.getString("type"));
                        outFieldInfos.put(outStatisticFieldName, fieldInfo);

                        // Each statistic ends with a comma because the gridX column is always
                        // appended after the statistics.
                        queryForGeometry.append(String.format(" %s(%s) AS %s, ", statisticType,
                                SQLUtils.escapeIdentifier(onStatisticField), SQLUtils.escapeIdentifier(sanitizedOutStatisticFieldName)));
                    }
                }
            }


            // Locale.ROOT keeps a dot as the decimal separator in the SQL whatever the default
            // locale, and 20 decimals keep small box sizes from rounding away. floor sends
            // negative coordinates to the lower cell: x = -50 with boxSize 100 gives -0.5, so the
            // cell is -1.
            queryForGeometry.append(String.format(Locale.ROOT, " floor(sde.st_x(%s)/%.20f) AS %s, ",
                    SQLUtils.escapeIdentifier(geometryFieldName), boxSize, xCol))
                    .append(String.format(Locale.ROOT, " floor(sde.st_y(%s)/%.20f) AS %s ",
                            SQLUtils.escapeIdentifier(geometryFieldName), boxSize, yCol))
                    .append(String.format(" FROM %s ", tableName))
                    .append(" WHERE ");

            if (where != null)
                queryForGeometry.append(where).append(" AND ");

            // Without a filter geometry, 1 = 1 completes the WHERE, so a caller where clause
            // ending in AND still forms valid SQL. The GROUP BY repeats the exact column
            // expressions, not the aliases.
            queryForGeometry.append(geometry == null ? " 1 = 1 " : String.format(" SDE.ST_Intersects(%s, SDE.ST_GeomFromWKB(?, ?)) ",
                    SQLUtils.escapeIdentifier(geometryFieldName)))
                    .append(String.format(Locale.ROOT, " GROUP BY floor(sde.st_x(%s)/%.20f), floor(sde.st_y(%s)/%.20f) ",
                            SQLUtils.escapeIdentifier(geometryFieldName), boxSize,
                            SQLUtils.escapeIdentifier(geometryFieldName), boxSize));

            try {
                queryPreparedStatement = conn.prepareStatement(queryForGeometry.toString());
                // One row beyond the limit is fetched so that an overflow can be detected: with
                // transferLimit 1000, a 1001st row marks the result as exceeded and is then
                // dropped.
                if (transferLimit != 0)
                    queryPreparedStatement.setMaxRows(transferLimit + 1);
                rs = geometry == null ? queryPreparedStatement.executeQuery() : performQuery(conn, queryPreparedStatement, geometry, srids);

                ProjectionTransformation transform = null;
                OperatorProject projectOp = null;
                // Bins are projected only when both references are given and differ; otherwise the
                // polygons stay in table coordinates.
                if (outSpRef != null && tableSpRef != null && !outSpRef.equals(tableSpRef)) {
                    OperatorFactory factory = OperatorFactoryLocal.getInstance();
                    projectOp = (OperatorProject) factory.getOperator(Operator.Type.Project);
                    transform = SpatialDialect.getProjectionTransformation(tableSpRef, outSpRef);
                }

                JSONObject queryOutput = createGenerateBinOutput(rs, transform, projectOp, outFieldNames,
                        outFieldInfos, boxSize, transferLimit, xCol, yCol);

                queryResult = createQueryResult(objectIdFieldName, null, "esriGeometryPolygon",
                        outSpRef, queryOutput.getJSONArray("jSONFeatures"),
                        queryOutput.getBoolean("exceededTransferLimit"), outFieldNames,
                        outFieldInfos, JSONFormat.JSON);

            } catch (Exception ex) {
                // Any failure, including SQL and JSON errors, is rethrown as a general
                // JavaSDSException, while finally still closes the result set and statement.
                throw new JavaSDSException(SDSErrorCodes.GENERAL_ERROR.getCode(), ex.getMessage(), ex);
            } finally {
                if (rs != null)
                    rs.close();
                if (queryPreparedStatement != null)
                    queryPreparedStatement.close();
            }

            return queryResult;
        }

        /**
         * Walks the rows in SQL column order, first the fields of outFieldsNames that have field
         * infos, then gridX and gridY. It turns each row into a feature with a polygon for its
         * cell.
         */
        private JSONObject createGenerateBinOutput(ResultSet rs,
                                                   ProjectionTransformation transform,
                                                   OperatorProject projectOp,
                                                   JSONArray outFieldsNames, JSONObject fieldInfos,
                                                   Double boxSize,
                                                   int transferLimit, String xField, String yField) throws SQLException, JSONException {
            JSONObject result = new JSONObject();
            JSONArray jSONFeatures = new JSONArray();
            Map<String, Object> exportProperties = null;
            XSSPrevention preventXSS = new XSSPrevention();

            while (rs.next()) {
                int fldIdx = 1;  // column index in resultset starting with 1;
                JSONObject feature = new JSONObject();
                JSONObject attributes = new JSONObject();
                for (int j = 0; j < outFieldsNames.length(); ++j) {
                    String outFieldName = outFieldsNames.getString(j);
                    if (fieldInfos.has(outFieldName)) {
                        int outFieldSqlType = fieldInfos.getJSONObject(outFieldName).getInt("sqlTypeCode");
                        Object value = SQLUtil.getValue(rs, fldIdx, outFieldSqlType);
                        attributes.put(outFieldName, (value == null) ? JSONObject.NULL : value);
                        fldIdx++;
                    }
                }

                // The cell indexes are read as BIGINT and converted to double through their string
                // form, since the grid columns always follow the output fields.
                Double xVal = Double.parseDouble(SQLUtil.getValue(rs, fldIdx, Types.BIGINT).toString());
                fldIdx++;
                Double yVal = Double.parseDouble(SQLUtil.getValue(rs, fldIdx, Types.BIGINT).toString());
                fldIdx++;
                attributes.put(xField, xVal);
                attributes.put(yField, yVal);
                feature.put("attributes", attributes);

                // create polygon for the bin
                Double xMin = xVal * boxSize;
                // Cell (3, -2) with boxSize 100 spans x from 300 to 400 and y from -200 to -100.
                Double yMin = yVal * boxSize;
                Double xMax = (xVal + 1) * boxSize;
                Double yMax = (yVal + 1) * boxSize;
                // %f writes six decimals, so the polygon corners are rounded to six decimal
                // places. The ring repeats the first corner to close it.
                String envelope = String.format(Locale.ROOT, "polygon((%f %f, %f %f, %f %f, %f %f, %f %f))",
                        xMin, yMin, xMax, yMin, xMax, yMax,
                        xMin, yMax, xMin, yMin);

                Geometry geometry = GeometryEngine.geometryFromWkt(envelope, 0, Geometry.Type.Polygon);
                if (transform != null)
                    geometry = projectOp.execute(geometry, transform, (ProgressTracker) null);

                // The geometry carries no spatial reference here; the output reference is attached
                // once for the whole result in createQueryResult.
                feature.put("geometry", new JSONObjectMapGeometry(geometry, (SpatialReference) null,
                        exportProperties, JSONFormat.JSON));

                jSONFeatures.put(feature);
            }

            // Only the extra row fetched through setMaxRows(transferLimit + 1) can push the count
            // over the limit, so removing one feature brings it back to transferLimit.
            if (transferLimit != 0 && jSONFeatures.length() > transferLimit) {
                jSONFeatures.remove(jSONFeatures.length() - 1);
                result.put("exceededTransferLimit", true);
            } else {
                result.put("exceededTransferLimit", false);
            }

            result.put("jSONFeatures", jSONFeatures);
            return result;
        }

        /**
         * Binds the filter geometry as WKB to the first parameter and the table srid to the
         * second, then runs the query. The result set is returned open and the caller must close
         * it, while the blob created for binding is freed before returning.
         */
        public ResultSet performQuery(Connection conn, PreparedStatement wkbQueryStmt, Geometry geom,
                                      Map<String, Object> srids) throws SQLException {
            byte[] wkbGeom = null;
            Blob blob = null;
            ResultSet rs = null;
            try {
                OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();
                OperatorExportToWkb operatorExport = (OperatorExportToWkb) factory
                        .getOperator(Operator.Type.ExportToWkb);
                // The first argument 0 passes no export flags, so the geometry is written as plain
                // WKB.
                ByteBuffer byteBuffer = operatorExport.execute(0, geom, null);
                wkbGeom = byteBuffer.array();
                // Parameter 1 is the first placeholder in ST_GeomFromWKB(?, ?) built by
                // executeGenerateBin.
                blob = setGeometry(conn, wkbQueryStmt, 1, wkbGeom);
                // The srid comes from the srids map under the key stsrid and is bound only when
                // that entry is present.
                if (srids != null && srids.get("stsrid") != null){
                    wkbQueryStmt.setInt(2, (Integer) srids.get("stsrid"));
                }
                rs = wkbQueryStmt.executeQuery();
            } catch (SQLException ex) {
                throw ex;
            } finally {
                if (blob != null)
                    blob.free();
            }
            return rs;
        }
    }
}
