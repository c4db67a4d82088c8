/*
 * Enriches each feature of a SQL Server dataset with variables from a geoenrichment service and
 * returns a dataset that joins those variables onto the source rows. execute first imports the
 * input if needed and counts the rows behind the geometry field's entity type. It rejects the run
 * when that count is over the configured limit. runEnrich then reads key and geometry values from
 * the database in pages and passes them to the enrich service. The first enriched batch defines
 * the variable columns and creates a holding table, and every batch is inserted into that table.
 * Finally the entity type is widened with the variable fields, and the result query joins the
 * holding table back to the source on the key fields.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Errors;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EnrichParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.geoenrichment.EnrichService;
import com.esri.insights.geoenrichment.EnrichServiceFactory;
import com.esri.insights.geoenrichment.EnrichedFeature;
import com.esri.insights.geoenrichment.FeatureToEnrich;
import com.esri.insights.sqlserver.CardinalityService;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IndexService;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.utils.OidNameGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EnrichTool implements Tool {

  /**
   * Read once when the class loads; a value of -1 turns off the count check in execute.
   */
  private static final long MAX_INPUT_FEATURES =
      SettingsProvider.get(SettingsProvider.Setting.ENRICH_MAX_FEATURES);

  /**
   * Page size for reading features to enrich; runEnrich moves its offset forward by this amount on
   * each supplier call.
   */
  private static final int DB_FETCH_SIZE = 100;
  private final EnrichParameters.Params params;
  private final EnrichServiceFactory enrichServiceFactory;
  private final Dataset<? extends Field> inDataset;
  private final SQLServerSQLRunner sqlRunner;
  private final DatasetImporterSqlServer datasetImporter;
  private final IndexService indexService;

  public EnrichTool(EnrichParameters.Params params, EnrichServiceFactory enrichServiceFactory,
                    Dataset<? extends Field> inDataset, SQLServerSQLRunner sqlRunner,
                    DatasetImporterSqlServer datasetImporter, IndexService indexService) {
    this.params = params;
    this.enrichServiceFactory = enrichServiceFactory;
    this.inDataset = inDataset;
    this.sqlRunner = sqlRunner;
    this.datasetImporter = datasetImporter;
    this.indexService = indexService;
  }

  /**
   * Wraps the source dataset's table source as alias t and joins it to the enrich table on
   * equality of every key field. It selects all source columns plus each variable column,
   * qualified by the enrich table name. For key fields a and b the join condition reads t.a =
   * enrich.a AND t.b = enrich.b, with each name passed through SqlServer.quoted. The source query
   * specification is given to newInstance together with the new SQL text.
   */
  private static QuerySpecification joinEnrichTable(SqlServerDataset dataset,
          List<SqlServerField> keyFields, List<SqlServerField> variableFields,
          String enrichTableName) {
    return QuerySpecification.newInstance(new StringTemplate(
                    "SELECT t.*,${enrichVariablesSql} " +
                    "FROM (${srcQuery}) t " +
                    "JOIN ${enrichTable} ON ${keyFieldsJoinSql}")
            .put("srcQuery", dataset.getQuerySpec().getTableSource())
            .put("enrichTable", SqlServer.quoted(enrichTableName))
            .put("keyFieldsJoinSql", keyFields.stream()
                    .map(f -> SqlServer.quoted(f.getInternalName()))
                    .map(f -> "t." + f + " = " + SqlServer.quoted(enrichTableName) + "." + f)
                    .collect(Collectors.joining(" AND ")))
            .put("enrichVariablesSql", variableFields.stream()
                    .map(f -> SqlServer.quoted(enrichTableName) + "." +
                            SqlServer.quoted(f.getInternalName()))
                    .collect(Collectors.joining(",")))
            .build(),
            dataset.getQuerySpec());
  }

  public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
      CancellationService cancellationService) {

    // Casts to SqlServerDataset, so the importer must return a SQL Server dataset for the inputs
    // it handles.
    SqlServerDataset dataset = (SqlServerDataset) datasetImporter
            .importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(),
                    cancellationService);

    SqlServerField geometryField = (SqlServerField) dataset.getField(params.getGeometryField());
    // The entity type that owns the geometry field; its key fields fix the paging order, the
    // holding table's columns and the join condition.
    EntityType<SqlServerField> entityType = dataset
        .getEntityTypeForFields(Collections.singleton(geometryField));
    QuerySpecification sourceQuery =
            dataset.getQuerySpec(entityType, Collections.singletonList(geometryField));

    // Counts the geometry entity's rows with COUNT_BIG but reads the value with getInt. The count
    // also tells the enrich service how many features to expect.
    int count = sqlRunner.query(QuerySpecification.newInstance(String
                    .format("SELECT COUNT_BIG(*) FROM (%s) s", sourceQuery.getTableSource()),
            sourceQuery), rs -> {
      rs.next();
      return rs.getInt(1);
    });

    // For example, with a limit of 1000, a count of 1000 passes and a count of 1001 throws.
    if (MAX_INPUT_FEATURES != -1 && count > MAX_INPUT_FEATURES) {
      throw Errors.ENRICH_MAX_FEATURES.exception("exceededLimit", String.valueOf(MAX_INPUT_FEATURES));
    }

    List<SqlServerField> keyFields = entityType.getKeyFields(dataset.getFields());
    // A reference holder and a mutable list are used because the lambda below can only capture
    // effectively final locals. Both stay empty until the first batch arrives.
    AtomicReference<String> tableName = new AtomicReference<>(null);
    //get from first enriched response: we assume that all responses have the same set of
    //variables
    List<SqlServerField> variableFields = new ArrayList<>();

    runEnrich(count, dataset, geometryField, entityType, resultReceiver,
            toolServices.getQueryServiceProvider(),
            (fields, enrichedFeatures) -> {
              // Only the first batch creates the table and fills variableFields, so later batches
              // reuse the same table and column order. If no batch ever arrives, tableName stays
              // null and variableFields stays empty when the result query is built.
              if (tableName.get() == null) {
                for (com.esri.insights.api.featurelayer.Field variableField : fields) {
                  variableFields.add(new SqlServerField.Builder(
                          variableField.getName(), variableField.getType())
                          .withAlias(variableField.getAlias()).build());
                }
                tableName.set(createTable(keyFields, variableFields, indexService,
                        resultReceiver));
              }
              // Each batch from the service becomes one JDBC batch insert.
              insertEnrichedFeatures(tableName.get(), enrichedFeatures, keyFields,
                      variableFields);
            }, cancellationService);

    // Matches the geometry's entity type by identity and rebuilds only that one, appending the
    // variable fields after its existing fields. Every other entity type is passed through
    // unchanged.
    List<EntityType<SqlServerField>> newEntityTypes = dataset.getEntityTypes().stream().map(e -> {
      if (e == entityType) {
        List<SqlServerField> fields = ListUtils.newList(e.getFields());
        fields.addAll(variableFields);
        return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
      }
      return e;
    }).collect(Collectors.toList());

    QuerySpecification resultSql = joinEnrichTable(dataset, keyFields, variableFields,
            tableName.get());

    // The result keeps the source name, connector and source items. Its state is combined with
    // STATIC, and its relationships are recomputed for the new entity types.
    resultReceiver.update(
            new SqlServerDataset.Builder()
            .withQuerySpec(resultSql)
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(newEntityTypes)
            .withSourceItems(dataset.getSourceItems())
            .withState(State.mix(dataset.getState(), State.STATIC))
            .withRelationships(
                    CardinalityService.getUpdatedRelationships(dataset, newEntityTypes))
            .build());
  }

  private void runEnrich(int count, SqlServerDataset dataset,
                         SqlServerField geometryField, EntityType<SqlServerField> entityType,
                         ResultReceiver resultReceiver,
                         QueryServiceProvider queryServiceProvider, BiConsumer<List<com.esri
          .insights.api.featurelayer.Field>, List<EnrichedFeature>> enrichedFeatureConsumer,
                         CancellationService cancellationService) {
    // The variable map goes from analysis variable to output field name, and a linked map keeps
    // the order of the parameters. The service is also given the country, distance, units, the
    // geometry field's spatial reference, the service URL and the token.
    EnrichService enrichService =
        enrichServiceFactory.create(params.getCountry(),
            params.getVariables().stream().collect(StreamUtils.toLinkedMap(
                EnrichParameters.EnrichVariable::getAnalysisVariable,
                EnrichParameters.EnrichVariable::getOutField)), params.getDistance(),
            params.getUnits(),
            ((ExtentSqlServer) geometryField.getExtent()).getSpatialReference(),
            params.getServiceUrl(), params.getToken());

    // Shared by successive supplier calls. getAndAdd returns the current offset before advancing
    // it by 100, so pages start at 0, 100, 200 and so on. The last argument to enrich turns each
    // progress value into an Empty update on the receiver.
    AtomicInteger offset = new AtomicInteger(0);
    enrichService.enrich(count, () -> {
      // Each page reads the key fields plus the geometry, ordered by the key fields so that offset
      // paging walks rows in a consistent order.
      FeatureSet featureSet = queryServiceProvider.create(dataset.getConnectorId())
          .query(dataset, ListUtils.merge(entityType.getKeyFieldNames(), Stream.of(geometryField
                  .getName())),
              entityType.getKeyFieldNames().stream().map(OrderBy::new)
                  .collect(Collectors.toList()), offset.getAndAdd(DB_FETCH_SIZE),
              DB_FETCH_SIZE, cancellationService);

      // The attributes, which hold the key field values, travel with each geometry so that
      // enriched results can be matched back to source rows.
      return featureSet.getFeatures().stream()
          .map(f -> new FeatureToEnrich(f.getGeometry(), f.getAttributes()))
          .collect(Collectors.toList());
    }, enrichedFeatureConsumer, progress -> resultReceiver
            .update(new Empty(progress, dataset.getConnectorId())));
  }

  /**
   * The holding table gets a random name with the prefix enrich_ and an identity primary key
   * column whose name comes from a UUID. It then has one column per source key field and per
   * variable, each typed by SqlServerType.of. The name is registered as a reference on the
   * receiver before the CREATE statement runs.
   */
  private String createTable(List<SqlServerField> sourceKeyFields,
                             List<SqlServerField> enrichVariableFields, IndexService indexService,
                             ResultReceiver resultReceiver) {
    String tableName = SqlServer.generateRandomTableIdentifier("enrich_");
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, tableName));
    String sql = StringTemplate.
            format("CREATE TABLE ${targetTable} (${newKeyField} INT NOT NULL IDENTITY PRIMARY " +
                            "KEY,${fields});")
            .put("targetTable", SqlServer.quoted(tableName))
            .put("newKeyField", SqlServer.quoted(OidNameGenerator.getUUID()))
            .put("fields", Stream.concat(sourceKeyFields.stream(), enrichVariableFields.stream()
                    )
                    .map(kf -> SqlServer.quoted(kf.getInternalName()) + " " + SqlServerType.of(kf))
                    .collect(Collectors.joining(","))).build();
    sqlRunner.execute(sql);

    //create indexes
    for (SqlServerField keyField : sourceKeyFields) {
      // Null entries in the key list are skipped; each remaining key field gets an index through
      // its catalog id.
      if (keyField != null) {
        indexService.newIndex(keyField.getCatalogId(), resultReceiver);
      }
    }

    return tableName;
  }

  /**
   * The column list is the key fields followed by the variable fields, with one ? placeholder per
   * column. For example, two keys and three variables give five columns and five placeholders.
   */
  private void insertEnrichedFeatures(String tableName,
                                      List<EnrichedFeature> features,
                                      List<SqlServerField> sourceKeyFields,
                                      List<SqlServerField> enrichVariableFields) {
    List<SqlServerField> fields = ListUtils.merge(sourceKeyFields.stream(), enrichVariableFields.stream());
    String sql = StringTemplate.format("INSERT INTO ${targetTable} (${fields}) VALUES (${values})")
            .put("targetTable", SqlServer.quoted(tableName))
            .put("fields", fields.stream()
                    .map(kf -> SqlServer.quoted(kf.getInternalName()))
                    .collect(Collectors.joining(",")))
            .put("values", fields.stream()
                    .map(f -> "?")
                    .collect(Collectors.joining(",")))
            .build();

    try (Connection connection = sqlRunner.getConnection()) {
      try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
        for (EnrichedFeature f : features) {
          // Merges the feature's key map and variable map into one lookup, so a variable
          // overwrites a key entry with the same name. Values are looked up by getName, not by
          // internal name, and a missing value is bound as null through setObject.
          Map<String, Object> attributes = new HashMap<>(f.getKey());
          attributes.putAll(f.getVariables());
          for (int i = 0; i < fields.size(); i++) {
            Object o = attributes.get(fields.get(i).getName());
            // JDBC parameter indexes are 1-based, hence i + 1; strings go through setString and
            // everything else through setObject.
            if (o instanceof String) {
              pstmt.setString(i + 1, (String) o);
            } else {
              pstmt.setObject(i + 1, o);
            }
          }
          pstmt.addBatch();
        }
        // All rows of the call go in one executeBatch; an empty features list runs an empty batch.
        pstmt.executeBatch();
      }
    } catch (SQLException e) {
      // Converts the SQLException into the tool's exception type, together with the SQL text.
      throw SQLServerSQLRunner.toInsightsException(e, sql);
    }
  }
}
