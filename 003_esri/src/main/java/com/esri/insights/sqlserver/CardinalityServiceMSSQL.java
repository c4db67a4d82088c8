/*
 * Supplies the SQL Server pieces that the generic cardinality service needs. It builds a dataset's
 * source query for an entity type and its fields, and wraps derived SQL in a query specification
 * linked to that source. Queries run through the shared runner, and identifiers are quoted with
 * the SQL Server enquoter.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.List;

public class CardinalityServiceMSSQL extends CardinalityService<SqlServerField, SqlServerDataset, QuerySpecification> {
    public CardinalityServiceMSSQL(SQLRunner sqlRunner) {
        super(sqlRunner, IdentifierEnquoterMSSQL.ENQUOTER);
    }

    @Override
    protected QuerySpecification getSourceQuery(SqlServerDataset dataset, EntityType<SqlServerField> entityType, List<SqlServerField> fields) {
        return dataset.getQuerySpec(entityType, fields);
    }


    @Override
    protected QuerySpecification createQuerySpec(QuerySpecification sourceQuery, String query) {
        return QuerySpecification.newInstance(query, sourceQuery);
    }

    @Override
    protected <T> T query(QuerySpecification query,
                          SQLRunner.ResultSetTransformer<T> resultSetTransformer,
                          CancellationService cancellationService) {
        return sqlRunner.query(query, resultSetTransformer, cancellationService);
    }

    @Override
    protected String createLimitOneQuery(String subQuery) {
        // SQL Server has no LIMIT clause, so the subquery becomes a derived table aliased t and
        // TOP 1 keeps one row; e.g. "SELECT a FROM x" gives "SELECT TOP 1 * FROM (SELECT a FROM x)
        // t".
        return String.format("SELECT TOP 1 * FROM (%s) t", subQuery);
    }
}
