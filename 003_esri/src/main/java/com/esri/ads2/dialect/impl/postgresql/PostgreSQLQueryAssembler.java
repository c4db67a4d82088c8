package com.esri.ads2.dialect.impl.postgresql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.dialect.impl.postgresql.queries.FeatureServiceMaterializeQuery;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.AbstractQueryAssembler;

/**
 * Builds SELECT statements in PostgreSQL syntax: LIMIT and OFFSET at the end, and CREATE TABLE
 * ... AS ahead of a materializing select. Only the top-most query also emits the WITH list and
 * footers.
 */
public class PostgreSQLQueryAssembler extends AbstractQueryAssembler {

    @Override
    protected void prefix(AbstractSelectQuery ctx, SQLPart statement) {
        if (ctx instanceof FeatureServiceMaterializeQuery) {
            statement.append("CREATE TABLE").append(((FeatureServiceMaterializeQuery) ctx).into()).append(SQL.AS);
        }
    }
}
