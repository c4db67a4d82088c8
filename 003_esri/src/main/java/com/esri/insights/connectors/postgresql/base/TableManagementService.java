/*
 * Builds DROP TABLE IF EXISTS and CREATE TABLE AS statements from a template, with the table name
 * enquoted, and runs them through the SQLRunner.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.jdbc.SQLRunner;

/**
 * Data mutation service
 */
public class TableManagementService {

    private final SQLRunner sqlRunner;

    public TableManagementService(SQLRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    public void dropTable(String tableName) {
        String dropTableSql = new StringTemplate("DROP TABLE IF EXISTS ${tableName}")
                .put("tableName", IdentifierEnquoterPostgres.ENQUOTER.enquote(tableName)).build();
        // Runs with a no-op cancellation service, so a drop cannot be cancelled.
        sqlRunner.execute(dropTableSql, CancellationService.noop());
    }

    /**
     * @return number of affected rows
     */
    public int createTable(String tableName, String sourceQuery, CancellationService cancellationService) {
        // sourceQuery goes in verbatim, unlike the enquoted table name, so the caller must pass a
        // complete query.
        StringTemplate createStatement = new StringTemplate("CREATE TABLE ${tableName} AS ${sourceQuery}")
                .put("tableName", IdentifierEnquoterPostgres.ENQUOTER.enquote(tableName))
                .put("sourceQuery", sourceQuery);

        return sqlRunner.executeUpdate(createStatement.build(), cancellationService);
    }
}
