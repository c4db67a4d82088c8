/*
 * Adapts the shared cardinality service to Oracle SQL. The base class is built with the SQL runner
 * and Oracle identifier quoting, and it calls these overrides for four steps: getting a dataset's
 * query for given fields, wrapping a query so it yields at most one row, pairing generated SQL
 * with its source specification, and running the result through the runner.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;

import java.util.List;

public class CardinalityServiceOracle extends CardinalityService<OracleField, OracleDataset, QuerySpecification> {
    
    public CardinalityServiceOracle(SQLRunner sqlRunner) {
        super(sqlRunner, IdentifierEnquoterOracle.ENQUOTER);
    }

    @Override
    protected QuerySpecification getSourceQuery(OracleDataset dataset, EntityType<OracleField> entityType, List<OracleField> fields) {
        return dataset.getQuerySpec(entityType, fields);
    }

    @Override
    protected String createLimitOneQuery(String subQuery) {
        // ROWNUM is numbered as rows leave the wrapped subquery, so ROWNUM < 2 keeps only its
        // first row.
        return String.format("SELECT * FROM (%s) t WHERE ROWNUM < 2", subQuery);
    }

    @Override
    protected QuerySpecification createQuerySpec(QuerySpecification sourceQuery, String query) {
        return QuerySpecification.newInstance(query, sourceQuery);
    }

    @Override
    protected <T> T query(QuerySpecification query, SQLRunner.ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
        return sqlRunner.query(query, resultSetTransformer, cancellationService);
    }
}
