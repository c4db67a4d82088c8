/*
 * Enriches the features of a PostgreSQL-backed dataset and returns a new dataset that carries the
 * enrichment variables as extra fields. execute imports the input if needed and counts the rows of
 * the entity type that holds the geometry field, stopping early if the count is over the
 * configured limit. It then feeds pages of key and geometry values to the enrich service. From the
 * first result batch it creates a table holding the key columns and the returned variable columns,
 * and it inserts every batch into that table. Finally it adds a primary key and publishes a
 * dataset whose query joins the source query to that table on the key fields.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EnrichParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.DbType;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.geoenrichment.EnrichService;
import com.esri.insights.geoenrichment.EnrichServiceFactory;
import com.esri.insights.geoenrichment.EnrichedFeature;
import com.esri.insights.geoenrichment.FeatureToEnrich;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EnrichTool implements Tool {
  /**
   * A value of -1 turns the feature limit check in execute off.
   */
  private static final long MAX_INPUT_FEATURES = (long) SettingsProvider.get(SettingsProvider.Setting.ENRICH_MAX_FEATURES);
  /**
   * Page size for reading features to enrich, and also the step by which the shared offset grows
   * after each page.
   */
  private static final int DB_FETCH_SIZE = 100;

  private final EnrichParameters.Params params;
  private final EnrichServiceFactory enrichServiceFactory;
  private final Dataset<? extends Field> inDataset;
  private final SQLRunner sqlRunner;
  private final DatasetImporterPostgres datasetImporter;

  public EnrichTool(
      EnrichParameters.Params parameters,
      EnrichServiceFactory enrichServiceFactory,
      Dataset<? extends Field> dataset,
      SQLRunner sqlRunner,
      DatasetImporterPostgres datasetImporter
  ) {
    this.params = parameters;
    this.enrichServiceFactory = enrichServiceFactory;
    this.inDataset = dataset;
    this.sqlRunner = sqlRunner;
    this.datasetImporter = datasetImporter;
  }

  /**
   * Builds the result SQL by wrapping the source query and joining the enrichment table with
   * USING. This works because createTable names the key columns with the same internal names as
   * the source key fields.
   */
  private static String joinEnrichTable(PostgresDataset dataset, List<PostgresField> keyFields, String enrichTableName) {
    return new StringTemplate("SELECT * FROM (${srcQuery}) t JOIN ${enrichTable} USING (${keyFields})")
        .put("srcQuery", dataset.getQuery())
        .put("enrichTable", PGUtils.escapeIdentifier(enrichTableName))
        .put("keyFields", keyFields.stream().map(PostgresField::getInternalName).map(PGUtils::escapeIdentifier).collect(Collectors.joining(",")))
        .build();
  }

  private static PostgresDataset createResultDataset(
      PostgresDataset dataset,
      EntityType<PostgresField> entityType,
      String resultSql,
      List<PostgresField> variablesFields
  ) {
    // replaces the existing entity type involved into enrichment with the new one with variable fields added
    List<EntityType<PostgresField>> entityTypes =
        dataset.getEntityTypes()
            .stream()
            .map(e -> {
              // Identity comparison is enough because execute takes entityType from this same
              // dataset's entity types.
              if (e == entityType) {
                List<PostgresField> fields = ListUtils.newList(e.getFields());
                fields.addAll(variablesFields);
                return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
              } else {
                return e;
              }
            })
            .collect(Collectors.toList());

    // Relationships are rebuilt against the new list, because the enriched entity type is a new
    // object that replaces the old one.
    List<Relationship<EntityType<PostgresField>>> updatedRelationships = CardinalityService.getUpdatedRelationships(dataset.getRelationships(), entityTypes);

    // The state is mixed with STATIC because the enriched values sit in a table that is written
    // once. The created time is the earlier of the source's and now.
    return new PostgresDataset.Builder()
        .withName(dataset.getName())
        .withConnectorId(dataset.getConnectorId())
        .withEntityTypes(entityTypes)
        .withQuery(resultSql)
        .withSourceItems(dataset.getSourceItems())
        .withState(State.mix(dataset.getState(), State.STATIC))
        .withRelationships(updatedRelationships)
        .withCreated(State.earliest(dataset.getCreated(), Instant.now().toEpochMilli()))
        .build();
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService
  ) {
    // Every query below runs against this PostgreSQL dataset, so a dataset from another connector
    // is imported first.
    PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    PostgresField geometryField = dataset.getField(params.getGeometryField());

    // Only the entity type that owns the geometry field is enriched, and its key fields identify
    // rows in the enrichment table.
    EntityType<PostgresField> entityType = dataset.getEntityTypeForFields(Collections.singleton(geometryField));
    String sourceQuery = dataset.getQuery(entityType, Collections.singletonList(geometryField));

    // COUNT(*) returns exactly one row, so a single next() is enough. The count is also passed to
    // the enrich service as the total.
    int count = sqlRunner.query(String.format("SELECT COUNT(*) FROM (%s) s", sourceQuery), resultSet -> {
      resultSet.next();
      return resultSet.getInt(1);
    }, cancellationService);

    // For example, with a limit of 1000 and 1500 rows, the tool fails here before any call to the
    // enrich service or any table is created.
    if (MAX_INPUT_FEATURES != -1 && count > MAX_INPUT_FEATURES) {
      throw Errors.ENRICH_MAX_FEATURES.exception("exceededLimit", String.valueOf(MAX_INPUT_FEATURES));
    }

    // Each requested analysis variable is mapped to the output field name the service should give
    // it.
    EnrichService enrichService =
        enrichServiceFactory.create(
            params.getCountry(),
            params.getVariables().stream().collect(StreamUtils.toLinkedMap(EnrichParameters.EnrichVariable::getAnalysisVariable, EnrichParameters.EnrichVariable::getOutField)),
            params.getDistance(),
            params.getUnits(),
            geometryField.getExtent().getSpatialReference(),
            params.getServiceUrl(),
            params.getToken()
        );

    List<PostgresField> keyFields = entityType.getKeyFields(dataset.getFields());

    // Shared with the page supplier below; a holder object is needed because the lambda cannot
    // reassign a local variable.
    AtomicInteger offset = new AtomicInteger(0);

    // Stays null until the first result batch arrives, and it doubles as the flag for whether the
    // table exists yet.
    AtomicReference<String> tableName = new AtomicReference<>(null);

    List<PostgresField> variableFields = new ArrayList<>();

    enrichService.enrich(
        count,
        () -> {
          // Each call reads the next page, so offsets run 0, 100, 200 and so on. Sorting by the
          // key fields keeps the paging stable between calls.
          FeatureSet featureSet =
              toolServices.getQueryServiceProvider().create(dataset.getConnectorId()).query(
                  dataset,
                  ListUtils.merge(entityType.getKeyFieldNames(), Stream.of(geometryField.getName())),
                  entityType.getKeyFieldNames().stream().map(OrderBy::new).collect(Collectors.toList()),
                  offset.getAndAdd(DB_FETCH_SIZE),
                  DB_FETCH_SIZE,
                  cancellationService
              );

          return featureSet.getFeatures()
              .stream()
              .map(f -> new FeatureToEnrich(f.getGeometry(), f.getAttributes()))
              .collect(Collectors.toList());
        },
        (fields, enrichedFeatures) -> {

          // Columns are defined only once, from the fields of the first batch, and later batches
          // are assumed to have the same fields.
          if (tableName.get() == null) {
            for (com.esri.insights.api.featurelayer.Field variableField : fields) {
              CodedValueDomainDataset codedValueDomainDataset = variableField.getDomain() != null ? new CodedValueDomainDataset(variableField.getDomain()) : null;

              PostgresField field = new PostgresField.Builder(variableField.getName(), FieldType.fromString(variableField.getType().toString()))
                  .withAlias(variableField.getAlias())
                  .withTable(tableName.get())
                  .withGdbDomain(codedValueDomainDataset)
                  .build();

              variableFields.add(field);
            }

            // The table is created only after the variable fields are known, because its columns
            // depend on what the service returns.
            String targetTable = createTable(keyFields, variableFields, cancellationService);

            // Registers the new table as a reference of this result.
            resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable));

            tableName.set(targetTable);
          }

          // Runs for every batch, the first one included, after the table exists.
          insertEnrichedFeatures(tableName.get(), enrichedFeatures, keyFields, variableFields, cancellationService);
        },
        progress -> resultReceiver.update(new Empty(progress, dataset.getConnectorId())));

    // The primary key is added only after all rows are inserted, so the inserts do not maintain
    // the key while they run.
    createPrimaryKey(tableName.get(), keyFields, cancellationService);

    String resultSql = joinEnrichTable(dataset, entityType.getKeyFields(dataset.getFields()), tableName.get());

    PostgresDataset resultDataset = createResultDataset(dataset, entityType, resultSql, variableFields);

    resultReceiver.update(resultDataset);
  }

  /**
   * Makes the source key fields the primary key of the enrichment table, so each source feature
   * has one row there.
   */
  private void createPrimaryKey(String tableName, List<PostgresField> keyFields, CancellationService cancellationService) {
    String sql = StringTemplate.format("ALTER TABLE ${tableName} ADD PRIMARY KEY (${keyFields})")
        .put("tableName", PGUtils.escapeIdentifier(tableName))
        .put("keyFields", keyFields.stream().map(kf -> PGUtils.escapeIdentifier(kf.getInternalName())).collect(Collectors.joining(",")))
        .build();

    sqlRunner.execute(sql, cancellationService);
  }

  private void insertEnrichedFeatures(String tableName, List<EnrichedFeature> features, List<PostgresField> sourceKeyFields, List<PostgresField> enrichVariableFields, CancellationService cancellationService) {
    // Column order is the key fields followed by the variable fields. The same order drives the
    // column list, the placeholders and each row's values.
    List<PostgresField> fields = ListUtils.merge(sourceKeyFields.stream(), enrichVariableFields.stream());

    // One placeholder per column; for example, 2 keys and 3 variables give five question marks.
    String sql = StringTemplate.format("INSERT INTO ${targetTable} (${fields}) VALUES (${values})")
        .put("targetTable", PGUtils.escapeIdentifier(tableName))
        .put("fields", fields.stream().map(kf -> PGUtils.escapeIdentifier(kf.getInternalName())).collect(Collectors.joining(",")))
        .put("values", fields.stream().map(f -> "?").collect(Collectors.joining(",")))
        .build();

    sqlRunner.executeBatch(
        sql,
        features.stream()
            .map(f -> {
              // Key and variable values are merged by field name, and a variable with the same
              // name as a key overwrites it. Any field missing from both is sent as null.
              Map<String, Object> attributes = new HashMap<>(f.getKey());
              attributes.putAll(f.getVariables());
              return fields.stream().map(field -> attributes.get(field.getName())).collect(Collectors.toList());
            })
            .iterator(), cancellationService);
  }

  private String createTable(List<PostgresField> sourceKeyFields, List<PostgresField> enrichVariableFields, CancellationService cancellationService) {
    // A generated identifier with the enrich_ prefix, so that each run writes to its own table.
    String targetTable = PGUtils.generatePostgresIdentifier("enrich_");

    String sql = StringTemplate.format("CREATE TABLE ${targetTable}(${fields})")
        .put("targetTable", PGUtils.escapeIdentifier(targetTable))
        .put("fields", Stream.concat(sourceKeyFields.stream(), enrichVariableFields.stream())
            .map(kf -> PGUtils.escapeIdentifier(kf.getInternalName()) + " " + DbType.fromFieldType(kf.getType()))
            .collect(Collectors.joining(",")))
        .build();

    sqlRunner.execute(sql, cancellationService);

    return targetTable;
  }
}
