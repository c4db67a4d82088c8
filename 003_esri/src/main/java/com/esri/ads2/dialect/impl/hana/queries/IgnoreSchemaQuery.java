/*
 * Lists the names of the SYS.SCHEMAS rows that are owned by SYS or whose name starts with _SYS, as
 * a one-column select whose three values are all bound as parameters.
 */
package com.esri.ads2.dialect.impl.hana.queries;

import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.AbstractSelectQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The schemas of SAP HANA itself, which the catalog leaves out: those owned by SYS and those
 * whose name starts with _SYS.
 */
public class IgnoreSchemaQuery extends AbstractSelectQuery {

    public IgnoreSchemaQuery(FunctionDialect dialect) {
        super(dialect);
    }

    @Override
    public List<SQLPart> columns() {
        List<SQLPart> columns = new ArrayList<>();
        columns.add(new Expression("SCHEMA_NAME"));
        return columns;
    }

    @Override
    public SQLPart from() {
        return new Expression("SYS.SCHEMAS");
    }

    @Override
    public SQLPart where() {
        // In LIKE an underscore matches any single character, so it is escaped with the backslash
        // that ESCAPE names; without the escape, a schema such as XSYSDATA would also match.
        return new CompoundExpression().append("SCHEMA_OWNER =").append(new ValueExpression("?", "SYS"))
                .append("OR SCHEMA_NAME LIKE").append(new ValueExpression("?", "\\_SYS%"))
                .append("ESCAPE").append(new ValueExpression("?", "\\"));
    }
}
