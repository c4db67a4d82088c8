/*
 * Deletes the database objects recorded as references, but only references of type TABLE lead to
 * any action. Their names are matched against the catalog TABLES view for the owned schema. Each
 * name that is found gets a DROP TABLE ... CASCADE statement, and all of these are added to one
 * batch that runs on a connection taken from the runner's data source. If an SQL failure occurs,
 * it is logged at debug level and rethrown as an insights exception.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class HanaReferenceCleaner implements ReferenceCleaner {

    private final HanaSQLRunner hanaSQLRunner;
    private final HanaConnectionDetails hanaConnectionDetails;
    private static final Logger LOG = LoggerFactory.getLogger(HanaReferenceCleaner.class);
    public HanaReferenceCleaner(HanaSQLRunner hanaSQLRunner, HanaConnectionDetails hanaConnectionDetails) {
        this.hanaSQLRunner = hanaSQLRunner;
        this.hanaConnectionDetails = hanaConnectionDetails;
    }

    @Override
    public void deleteReferences(List<Reference> references) {

        // groupingBy never creates empty groups, so the TABLE list is either absent or non-empty.
        // References of any other type are left in the map and ignored.
        final var referenceByType = references.stream().collect(Collectors.groupingBy(Reference::getType));

        final var tableReferences = referenceByType.remove(Reference.Type.TABLE);
        if (tableReferences != null) {
            dropTables(tableReferences.stream().map(Reference::getName).collect(Collectors.toList()));

        }
    }

    private void dropTables(Collection<String> tableNames) {

        // Single quotes in a name are doubled so that it stays one SQL string literal. Only names
        // that already exist in the owned schema come back from this query, so names with no
        // matching table are skipped instead of making a DROP fail.
        final String sqlSelectIsTable = new StringTemplate(
                "SELECT TABLE_NAME FROM TABLES WHERE SCHEMA_NAME = '${schemaName}' " +
                        "AND (${whereClause})")
                .put("schemaName", hanaConnectionDetails.getOwnedSchema())
                .put("whereClause", tableNames.stream()
                        .map(name -> String.format("TABLE_NAME = '%s'", name.replace("'", "''")))
                        .collect(Collectors.joining(" OR "))
                ).build();

        try (final var connection = hanaSQLRunner.getDatasource().getConnection()) {
           // The statement is created on the outer connection, not on the query's, and it is only
           // executed after the query callback has returned. This happens inside the try block, so
           // the connection is still open when the batch runs.
           Statement batch = hanaSQLRunner.query(sqlSelectIsTable, resultSet -> {
                final var statement = connection.createStatement();
               while (resultSet.next()) {
                  final var tableName = resultSet.getString(1);
                   // The catalog returns the stored name unquoted, so it is enquoted as an
                   // identifier before it is built into the DROP statement.
                   final var sql = String.format("DROP TABLE %s CASCADE",
                           IdentifierEnquoterHANA.ENQUOTER.enquote(tableName));

                   statement.addBatch(sql);
               }
                return statement;
            }, CancellationService.noop());
            batch.executeBatch();
        } catch (SQLException e) {
            LOG.debug("unable to delete table", e);
            throw HanaSQLRunner.toInsightsException(e);
        }
    }

}
