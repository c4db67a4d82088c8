/*
 * Builds one SELECT whose derived table aggregates all of the column's values in the table into a
 * single envelope, while the outer query reads that envelope's corners. handleResultSet turns the
 * one row into an Envelope.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.utils.ResultSetUtil;
import com.esri.core.geometry.Envelope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/**
 * The extent of a geometry or geography column on SQL Server, from the envelope aggregate of its
 * values read as geometry, as xmin, ymin, xmax and ymax. Identifiers are quoted by the given
 * qualifier.
 */
public class EnvelopSample {

    private final QualifyUtil qualifyUtil;
    private final String schema;
    private final String table;
    private final String column;
    private final String dataType;

    public EnvelopSample(FunctionDialect dialect, QualifyUtil qualifyUtil, String schema, String table, String column, String dataType) {
        this.qualifyUtil = qualifyUtil;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.dataType = dataType;
    }

    public SQLPart generate() {
        String value = qualifyUtil.qualify(column).SQL();
        // Geography values are converted through their binary and SRID because
        // geometry::EnvelopeAggregate takes geometry. Any other data type, matched
        // case-insensitively, is used as is.
        String geometry = "geography".equalsIgnoreCase(dataType)
                ? "geometry::STGeomFromWKB(" + value + ".STAsBinary(), " + value + ".STSrid)" : value;
        // Points 1 and 3 of the envelope polygon are its lower-left and upper-right corners. SQL
        // Server requires an alias on a derived table, which is why it is named extent.
        return new CompoundExpression()
                .append("SELECT env.STPointN(1).STX AS xmin, env.STPointN(1).STY AS ymin, env.STPointN(3).STX AS xmax, env.STPointN(3).STY AS ymax")
                .append("FROM (SELECT geometry::EnvelopeAggregate(" + geometry + ") AS env FROM")
                .append(qualifyUtil.combineWithDots(schema, table))
                .append(") extent");
    }

    public static Optional<Envelope> handleResultSet(ResultSet resultSet) throws SQLException {
        return ResultSetUtil.firstEnvelope(resultSet);
    }
}
