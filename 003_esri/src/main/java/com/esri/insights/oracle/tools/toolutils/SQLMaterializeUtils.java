/*
 * Copies a dataset's source query into a new, randomly named Oracle table in the runner's schema.
 * It then tries to add a primary key over the entity type's key fields and a spatial index on the
 * geometry field, and returns the new table's catalog entry. needMaterialization decides from the
 * dataset's shape and SQL text whether such a copy is wanted. dropTablesAndRefs removes tables or
 * views by name together with their spatial index references.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.OracleConnector;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.utils.OracleUtils;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class SQLMaterializeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(SQLMaterializeUtils.class);

    private SQLMaterializeUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static CatalogTable materializeSource(OracleRunner sqlRunner, OracleDataset sourceDataset,
                                                 EntityType<OracleField> sourceEntityType, QuerySpecification sourceQuery,
                                                 OracleField geometryField, OracleIndexService indexService, CancellationService cc) {

        // The name is "T$IN_SP_SRC_TEMP_" plus 16 random characters, 33 in all, trimmed by
        // IdentifierUtils to Oracle's 30-character limit and upper-cased; nothing is created by
        // this call.
        CatalogTable materializeTable = OracleUtils.generateRandomTable(sqlRunner, "SP_SRC_TEMP_");

        // The source query is wrapped as a subquery aliased a, so the new table's columns follow
        // whatever columns that query yields.
        String materializeSQL = StringTemplate.format("CREATE TABLE ${targetTable} AS SELECT * FROM (${sourceQuery}) a ")
                .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(materializeTable))
                .put("sourceQuery", sourceQuery.getTableSource()).build();

        // The CREATE statement is run under a query specification built from the dataset's own
        // one, not as bare SQL like the key statement below.
        sqlRunner.execute(QuerySpecification.newInstance(materializeSQL, sourceDataset.getQuerySpec()), cc);

        // Each key field name is resolved to the dataset's field, then to its internal database
        // name, then quoted; for keys ID and CODE the list is the two quoted internal names joined
        // by a comma. The constraint name is "PK_SRC_TMP_" plus 18 random characters.
        String primaryKeySql = new StringTemplate("ALTER TABLE ${targetTable} ADD CONSTRAINT ${primaryKey} PRIMARY KEY (${keys})")
                .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(materializeTable))
                .put("primaryKey", OracleUtils.generateRandomIdentifier("PK_SRC_TMP_"))
                .put("keys", sourceEntityType.getKeyFieldNames().stream()
                        .map(sourceDataset::getField)
                        .map(OracleField::getInternalName)
                        .map(IdentifierEnquoterOracle.ENQUOTER::enquote)
                        .collect(Collectors.joining(",")))
                .build();

        // Key and index are best effort: both sit in one try, so a failed key also skips the
        // index. Any failure is only logged at trace level, and the table is still returned.
        try {
            sqlRunner.execute(primaryKeySql, cc);

            indexService.newSpatialIndex(geometryField, materializeTable.getName(), false,
                    geometryField.getExtent().getSpatialReference(), cc);
        } catch (Exception e) {
            LOG.trace("Could not PRIMARY KEY CONSTRAINT for SP_SRC_TEMP table. {}", primaryKeySql, e);
        }

        return materializeTable;
    }

    /**
     * The check is true for more than one entity type, an ad hoc query, or source SQL containing
     * LEFT JOIN or RIGHT JOIN as a plain substring, including inside literals. Upper-casing with
     * the English locale keeps the match independent of the default locale.
     */
    public static boolean needMaterialization(OracleDataset dataset) {
        String sourceSQL = dataset.getQuerySpec().getTableSource().toUpperCase(Locale.ENGLISH);
        return dataset.getEntityTypes().size() > 1
                || dataset.getQuerySpec().isAdHoc()
                || sourceSQL.contains("LEFT JOIN")
                || sourceSQL.contains("RIGHT JOIN");
    }

    public static void dropTablesAndRefs(List<Table> catalogTables, SQLRunner sqlRunner) {
        // A null or empty list does nothing. Tables and views are dropped before the spatial index
        // references for the same names.
        if (catalogTables != null && !catalogTables.isEmpty()) {

            List<String> tableNames = catalogTables.stream()
                    .map(Table::getName)
                    .collect(Collectors.toList());

            OracleConnector.dropTablesAndViews(tableNames, sqlRunner);
            OracleConnector.dropSpatialIndexRefs(tableNames, sqlRunner);

        }
    }
}
