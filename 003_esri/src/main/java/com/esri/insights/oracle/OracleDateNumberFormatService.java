/*
 * Supplies the Oracle SQL that the shared date and number format detection runs: sampling queries
 * over a dataset's table source, an expression visitor and Oracle date format tokens. The version
 * and fuzzyMatch flag given at construction are passed to each visitor it creates.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.DatabaseDateFormat;
import com.esri.insights.connectors.DateNumberFormatService;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;

public class OracleDateNumberFormatService extends DateNumberFormatService<OracleDataset, OracleVisitor, QuerySpecification> {

    private final Version version;
    private final boolean fuzzyMatch;

    public OracleDateNumberFormatService(OracleRunner sqlRunner, Version version, CancellationService cancellationService, boolean fuzzyMatch) {
        super(sqlRunner, cancellationService);
        this.version = version;
        this.fuzzyMatch= fuzzyMatch;
    }

    @Override
    protected QuerySpecification getGuesserQuery(OracleDataset dataset, String expression) {
        // The random order is applied in the inner query, so rownum keeps 500 randomly chosen rows.
        String sql = new StringTemplate("SELECT * FROM (SELECT ${expr} as value FROM (${source}) t ORDER BY DBMS_RANDOM.value) WHERE rownum <= 500")
                .put("source", dataset.getQuerySpec().getTableSource())
                .put("expr", expression)
                .build();
        // The query is tied to the dataset's own specification, while getDateFormatQuery below
        // returns the same sampling SQL as plain text.
        return QuerySpecification.newInstance(sql, dataset.getQuerySpec());
    }

    @Override
    protected String getDateFormatQuery(OracleDataset dataset, String expression) {
        return new StringTemplate("SELECT * FROM (SELECT ${expr} as value FROM (${source}) t ORDER BY DBMS_RANDOM.VALUE) WHERE rownum <= 500")
                .put("source", dataset.getQuerySpec().getTableSource())
                .put("expr", expression)
                .build();
    }

    @Override
    protected String getExpressionSql(OracleVisitor visitor) {
        return visitor.toSql();
    }

    @Override
    protected OracleVisitor getExpressionVisitor(OracleDataset dataset) {
        // A new visitor is made on each call, carrying this service, the database version and
        // fuzzyMatch.
        return new OracleVisitor(dataset, this, version, fuzzyMatch);
    }

    @Override
    protected DatabaseDateFormat getDatabaseDateFormat() {
        // Both year widths map to RRRR and both month forms map to month, so two-digit years and
        // short month names use the same tokens as their long forms.
        return new DatabaseDateFormat.Builder()
                .withYear2Digit("RRRR")
                .withYear4Digit("RRRR")
                .withFullMonth("month")
                .withShortMonth("month")
                .withFractionalSecond("FF").build();
    }
}
