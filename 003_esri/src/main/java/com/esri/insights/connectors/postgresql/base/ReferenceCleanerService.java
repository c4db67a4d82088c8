/*
 * Deletes stored references by type. TABLE references are dropped as views or tables in the
 * current schema of the insights-managed data source, and INSIGHTS_FS references are skipped. Any
 * other type that still has entries makes deleteReferences throw. Existence is looked up first, so
 * only names that are actually present get a DROP statement.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.google.common.collect.Iterables;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class ReferenceCleanerService {
    private static final Logger LOG = LoggerFactory.getLogger(ReferenceCleanerService.class);

    private final DataSource insightsManagedDataSource;
    private final DataSource sdsManagedDataSource;

    public ReferenceCleanerService(DataSource insightsManagedDataSource, DataSource sdsManagedDataSource) {
        this.insightsManagedDataSource = insightsManagedDataSource;
        this.sdsManagedDataSource = sdsManagedDataSource;
    }

    /**
     * Keeps the last dot-separated part and strips double quotes, so schema."Parcels" becomes
     * Parcels. The lookup then uses current_schema() whatever schema the name carried.
     */
    private static String getTableName(String fqTableName) {
        String[] fqIdentifier = fqTableName.split("\\.");
        return fqIdentifier[fqIdentifier.length - 1].replace("\"", "");
    }

    /**
     * One query asks pg_views and pg_tables which of the names exist in the current schema, with
     * the same text array bound to both ANY(?) placeholders. It then batches one DROP VIEW or DROP
     * TABLE with CASCADE per match and runs the batch on the same connection. Names without a
     * match are skipped, and any SQL error is rethrown through InsightsException.propagate.
     */
    private void dropTablesAndViews(Collection<String> tableNames) {
        final List<String> names = tableNames.stream().map(ReferenceCleanerService::getTableName).collect(Collectors.toList());
        final String sqlSelectIsViewOrTable = "SELECT viewname,'v' FROM pg_views WHERE schemaname=current_schema() AND viewname=ANY(?) UNION " +
                "SELECT tablename,'t' FROM pg_tables WHERE schemaname=current_schema() AND tablename=ANY(?)";

        try (
                Connection connection = insightsManagedDataSource.getConnection();
                PreparedStatement ps = connection.prepareStatement(sqlSelectIsViewOrTable);
                Statement stmt = connection.createStatement();
        ) {
            final Array tableNamesArray = connection.createArrayOf("text", Iterables.toArray(names, String.class));
            ps.setArray(1, tableNamesArray);
            ps.setArray(2, tableNamesArray);
            final StringJoiner log = new StringJoiner("; ");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    String type = rs.getString(2);
                    String sql = String.format("DROP %s IF EXISTS %s CASCADE", "v".equals(type) ? "VIEW" : "TABLE", IdentifierEnquoterPostgres.ENQUOTER.enquote(tableName));
                    log.add(sql);
                    stmt.addBatch(sql);
                }
            }
            LOG.trace("Cleaning up: {}", log);
            stmt.executeBatch();
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * groupingBy never creates empty lists, so the final check throws whenever any type other than
     * TABLE or INSIGHTS_FS is present, after the tables have already been dropped. Example: TABLE
     * a plus INSIGHTS_FS b drops a and returns normally.
     */
    public void deleteReferences(Collection<Reference> references) {
        Map<Reference.Type, List<Reference>> referenceByType = references.stream().collect(Collectors.groupingBy(Reference::getType));

        List<Reference> tableReferences = referenceByType.remove(Reference.Type.TABLE);
        if (tableReferences != null) {
            dropTablesAndViews(tableReferences.stream().map(Reference::getName).collect(Collectors.toList()));
        }

        // noop
        referenceByType.remove(Reference.Type.INSIGHTS_FS);

        if (referenceByType.entrySet().stream().anyMatch(e -> !e.getValue().isEmpty())) {
            throw new IllegalStateException("Don't know how to remove remaining references: " + referenceByType);
        }
    }
}
