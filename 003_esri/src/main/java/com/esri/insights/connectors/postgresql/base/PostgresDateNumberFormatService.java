/*
 * Plugs PostgreSQL into the shared DateNumberFormatService guessing: the base class asks this
 * subclass for the sampling query, a query spec wrapping it, an expression visitor and the date
 * format tokens. The sampling SQL nests the dataset's own query as a sub-query, and the visitor is
 * built per dataset with this service passed in.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.DatabaseDateFormat;
import com.esri.insights.connectors.DateNumberFormatService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.jdbc.SQLRunner;

/**
 * Guesses the date format or decimal separator of text values from a random sample of up to 500
 * values of the dataset. The default tokens of DatabaseDateFormat are PostgreSQL's to_timestamp
 * tokens.
 */
public class PostgresDateNumberFormatService extends DateNumberFormatService<PostgresDataset, PostgresVisitor, PostgresQuerySpec> {

    public PostgresDateNumberFormatService(SQLRunner sqlRunner, CancellationService cancellationService) {
        super(sqlRunner, cancellationService);
    }

    @Override
    protected PostgresQuerySpec getGuesserQuery(PostgresDataset dataset, String expression) {
        // Wraps the same SQL that getDateFormatQuery builds, so both paths read the same kind of
        // sample.
        return new PostgresQuerySpec(getDateFormatQuery(dataset, expression));
    }

    @Override
    protected String getDateFormatQuery(PostgresDataset dataset, String expression) {
        // ORDER BY random() shuffles every row of the source before LIMIT cuts it, so a 10-row
        // dataset yields all 10 values and a large one is fully scanned per guess.
        return new StringTemplate("SELECT ${expr} AS value FROM (${source}) t ORDER BY random() LIMIT 500")
                .put("expr", expression)
                .put("source", dataset.getQuery())
                .build();
    }

    @Override
    protected String getExpressionSql(PostgresVisitor visitor) {
        return visitor.toSql();
    }

    @Override
    protected PostgresVisitor getExpressionVisitor(PostgresDataset dataset) {
        return new PostgresVisitor(dataset, this);
    }

    @Override
    protected DatabaseDateFormat getDatabaseDateFormat() {
        // Nothing is set on the builder, so each call returns a new instance holding only the
        // default tokens.
        return new DatabaseDateFormat.Builder().build();
    }
}
