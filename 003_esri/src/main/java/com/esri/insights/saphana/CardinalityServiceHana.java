/*
 * Supplies the HANA pieces that the shared cardinality service calls back into. These are how a
 * dataset yields its source query for an entity type and fields, how SQL is wrapped to return at
 * most one row, and how SQL text becomes a HanaQuery linked to its source query. The query is then
 * run through the SQL runner with cancellation.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SQLRunner.ResultSetTransformer;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;

import java.util.List;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static java.lang.String.format;

public class CardinalityServiceHana extends CardinalityService<HanaField, HanaDataset, HanaQuery> {
    public CardinalityServiceHana(SQLRunner sqlRunner) {
        super(sqlRunner, ENQUOTER);
    }

    @Override
    protected HanaQuery getSourceQuery(HanaDataset dataset, EntityType<HanaField> entityType, List<HanaField> fields) {
        return dataset.getQuerySpec(entityType, fields);
    }

    @Override
    protected String createLimitOneQuery(String subQuery) {
        // The subquery becomes a derived table aliased t so that LIMIT applies to the outer
        // select, e.g. SELECT a FROM x becomes SELECT * FROM (SELECT a FROM x) t LIMIT 1.
        return format("SELECT * FROM (%s) t LIMIT 1", subQuery);
    }

    @Override
    protected HanaQuery createQuerySpec(HanaQuery sourceQuery, String query) {
        return HanaQuery.newInstance(query, sourceQuery);
    }

    @Override
    protected <T> T query(HanaQuery query, ResultSetTransformer<T> resultSetTransformer, CancellationService cancellationService) {
        return sqlRunner.query(query, resultSetTransformer, cancellationService);
    }
}
