package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.dialect.impl.postgresql.PostgreSQLFunctions;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.core.geometry.Envelope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/**
 * The extent of a geometry column, known without reading the whole table: from the planner's
 * statistics of the column (ST_EstimatedExtent), or, where PostgreSQL can sample tables, from the
 * geometries of a sample of the table's pages.
 */
public class EstimatedExtent {

    private static final double SAMPLE_PERCENT = 10.0;
    private static final QualifyUtil QUALIFY = new QualifyUtil(new PostgreSQLFunctions());

    private final String schema;
    private final String table;
    private final String column;
    private final boolean tableSample;

    public EstimatedExtent(String schema, String table, String column, boolean tableSample) {
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.tableSample = tableSample;
    }

    /**
     * Returns the bounds as xmin, ymin, xmax and ymax; all null when no extent is known.
     */
    public SQLPart extentOf() {
        CompoundExpression sql = new CompoundExpression()
                .append("SELECT ST_XMin(e) AS xmin, ST_YMin(e) AS ymin, ST_XMax(e) AS xmax, ST_YMax(e) AS ymax FROM (SELECT");
        if (tableSample) {
            sql.append("ST_Extent(").append(QUALIFY.qualify(column)).append("::geometry) AS e FROM")
                    .append(QUALIFY.combineWithDots(schema, table)).append("TABLESAMPLE SYSTEM (")
                    .append(new ValueExpression("?", SAMPLE_PERCENT)).append(")");
        } else {
            sql.append("ST_EstimatedExtent(").append(new ValueExpression("?", schema)).append(",")
                    .append(new ValueExpression("?", table)).append(",").append(new ValueExpression("?", column))
                    .append(") AS e");
        }
        return sql.append(") extent");
    }

    public static Optional<Envelope> handleResultSet(ResultSet resultSet) throws SQLException {
        return ResultSetUtil.firstEnvelope(resultSet);
    }
}
