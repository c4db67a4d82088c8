/*
 * Reads the type and spatial reference from a stored value rather than from the catalog. The WHERE
 * drops null values and the limit keeps a single row; with no ORDER BY, any non-null row may be
 * the one read. An empty or all-null column returns no row.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry type and spatial reference of the first non-null value of a geometry or geography
 * column, as type, srid, auth_name, auth_srid and srtext. SQL Server spatial reference ids are
 * EPSG codes.
 */
public class SQLServerGeometryTypeSelectQuery extends AbstractSelectQuery {

    private final ICatalogFieldInfo sourceField;

    public SQLServerGeometryTypeSelectQuery(FunctionDialect dialect, ICatalogFieldInfo sourceField) {
        super(dialect);
        this.sourceField = sourceField;
    }

    private SQLPart column() {
        return qualifyUtil.catalogColumnName(sourceField);
    }

    @Override
    public List<SQLPart> columns() {
        List<SQLPart> columns = new ArrayList<>();
        // Each column is the quoted column name followed by a method call; STGeometryType()
        // returns a name such as Point.
        columns.add(new CompoundExpression().append(column().SQL() + ".STGeometryType()").append(SQL.AS).append("type"));
        columns.add(new CompoundExpression().append(column().SQL() + ".STSrid").append(SQL.AS).append("srid"));
        columns.add(new CompoundExpression().append("'EPSG'").append(SQL.AS).append("auth_name"));
        // The SRID doubles as the EPSG authority code. No well-known text is produced, so srtext
        // is NULL.
        columns.add(new CompoundExpression().append(column().SQL() + ".STSrid").append(SQL.AS).append("auth_srid"));
        columns.add(new CompoundExpression().append("NULL").append(SQL.AS).append("srtext"));
        return columns;
    }

    @Override
    public SQLPart from() {
        return qualifyUtil.fullTable(sourceField);
    }

    @Override
    public SQLPart where() {
        return new CompoundExpression().append(column()).append("IS NOT NULL");
    }

    @Override
    public SQLPart limit() {
        return new Expression("1");
    }
}
