/*
 * Copies a dataset's source query into a new randomly named SQL Server table, so that later
 * spatial queries read a physical table instead of a nested query. After the copy, it tries to
 * make the key columns NOT NULL, add a clustered primary key over them and build a spatial index
 * on the geometry column. needMaterialization decides whether a dataset qualifies, and
 * materializeSource makes the copy and returns the new table, whose name it also registers with
 * the result receiver.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.utils.DbType;

import java.util.Locale;
import java.util.stream.Collectors;

public final class SQLMaterializeUtils {

  private static final Logger LOG = LoggerFactory.getLogger(SQLMaterializeUtils.class);

  /**
   * Throwing here means the class cannot be instantiated, even through reflection.
   */
  private SQLMaterializeUtils() {
    throw new IllegalStateException("Utility class");
  }

  public static CatalogTable materializeSource(SQLServerSQLRunner sqlRunner,
                                          ResultReceiver resultReceiver,
                                          SqlServerDataset sourceDataset,
                                          EntityType<SqlServerField> sourceEntityType,
                                          QuerySpecification sourceQuery,
                                          SqlServerField geometryField,
                                          SqlServerIndexService indexService,
                                          CancellationService cancellationService) {
    CatalogTable materializeTable = SqlServer.generateRandomTable(sqlRunner, "spatial_tmp_");
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, materializeTable.getName()));

    // The source query is wrapped as a derived table aliased a, because SQL Server requires an
    // alias on a subquery in FROM, and SELECT INTO creates the target table with the subquery's
    // columns.
    String materializeSQL = StringTemplate.format("SELECT * INTO ${targetTable} FROM (${sourceQuery}) a;")
            .put("targetTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(materializeTable))
            .put("sourceQuery", sourceQuery.getTableSource())
            .build();

    sqlRunner.execute(QuerySpecification.newInstance(materializeSQL, sourceDataset.getQuerySpec()), cancellationService);

    // A primary key column must be NOT NULL, so each key column is redeclared with its mapped
    // DbType. Keys [id, sub] give two ALTER statements joined by a space.
    String alterNotNullSql =sourceEntityType.getKeyFieldNames().stream()
            .map(sourceDataset::getField)
            .map(f -> String.format(" ALTER TABLE %s ALTER COLUMN %s %s NOT NULL;", IdentifierEnquoterMSSQL.ENQUOTER.enquote(materializeTable), IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()), DbType.fromFieldType(f.getType(), false).toString())
            )
            .collect(Collectors.joining(" "));

    // The constraint name is randomized from PK_ plus the table name so that repeated runs do not
    // collide, and the key columns appear in entity key order.
    String primaryKeySql=new StringTemplate(" ALTER TABLE ${targetTable} ADD CONSTRAINT ${primaryKey}  PRIMARY KEY CLUSTERED ( ${keys} );")
            .put("targetTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(materializeTable))
            .put("primaryKey", SqlServer.generateRandomIdentifier("PK_" + materializeTable.getName()))
            .put("keys", sourceEntityType.getKeyFieldNames().stream()
                    .map(sourceDataset::getField)
                    .map(SqlServerField::getInternalName)
                    .map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
                    .collect(Collectors.joining(",")))
            .build();

    // Order matters: the primary key needs the NOT NULL columns first. If any step throws, the
    // later steps are skipped and only a trace entry is logged, so the copy is still returned,
    // possibly without a key or spatial index.
    try {
      sqlRunner.execute(alterNotNullSql, cancellationService);
      sqlRunner.execute(primaryKeySql, cancellationService);
      indexService.newSpatialIndex(materializeTable.getName(), geometryField, cancellationService);
    } catch (Exception e) {
      LOG.trace("Could not PRIMARY KEY CLUSTERED for locate {}", primaryKeySql,e.getMessage());
    }

    return materializeTable;
  }

  /**
   * A query such as "a inner join b" becomes "A INNER JOIN B" and matches " JOIN ". A dataset with
   * two entity types qualifies whatever its SQL.
   */
  public static boolean needMaterialization(SqlServerDataset dataset) {
    final String sourceSQL = dataset.getQuerySpec().getTableSource().toUpperCase(Locale.ENGLISH);
    return dataset.getEntityTypes().size() > 1 || sourceSQL.contains(" JOIN ");
  }
}
