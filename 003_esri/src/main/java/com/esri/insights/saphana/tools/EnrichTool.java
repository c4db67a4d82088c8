/*
 * Adds geoenrichment variables to each row of a HANA dataset and returns a new dataset that joins
 * the source rows to a table holding those variables. execute imports the input if needed, counts
 * the rows of the entity type that owns the geometry field, and rejects counts above the
 * configured limit. runEnrich then pages those rows, ordered by key, through the enrich service.
 * Each enriched batch goes to a callback that creates the enrich table on the first batch and
 * inserts every batch. Finally joinEnrichTable builds the result query, and that entity type is
 * extended with the variable fields.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaCardinalityService;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EnrichTool implements Tool {

  /**
   * A value of -1 turns the feature limit off, as the check in execute shows.
   */
  private static final long MAX_INPUT_FEATURES = SettingsProvider.get(SettingsProvider.Setting.ENRICH_MAX_FEATURES);
  /**
   * Page size for reading source rows; the offset in runEnrich advances by this much on each
   * fetch.
   */
  private static final int DB_FETCH_SIZE = 100;
  private final EnrichParameters.Params params;
  private final EnrichServiceFactory enrichServiceFactory;
  private final Dataset<? extends com.esri.insights.api.analysis.Field> dataset;
  private final HanaSQLRunner sqlRunner;
  /**
   * Called with the prefix "enrich_" to produce the name of the table that holds enrichment
   * results.
   */
  private final Function<String, String> tableNameGenerator;
  private final DatasetImporterHana datasetImporterHana;

  public EnrichTool(EnrichParameters.Params parameters,
      EnrichServiceFactory enrichServiceFactory,
      Dataset<? extends com.esri.insights.api.analysis.Field> dataset,
      HanaSQLRunner sqlRunner,
      Function<String, String> tableNameGenerator, DatasetImporterHana hanaDatasetImporter) {
    this.params = parameters;
    this.enrichServiceFactory = enrichServiceFactory;
    this.dataset = dataset;
    this.sqlRunner = sqlRunner;
    this.tableNameGenerator = tableNameGenerator;
    this.datasetImporterHana = hanaDatasetImporter;
  }

  /**
   * Builds SELECT t.*, then the enrich columns, FROM (source) t JOIN the enrich table, matching
   * each key column by equality and joining the conditions with AND. For keys A and B against
   * table E, the ON clause becomes t."A" = "E"."A" AND t."B" = "E"."B". Because this is an inner
   * join, any source row with no enriched row is left out.
   */
  private static HanaQuery joinEnrichTable(HanaDataset dataset,
      List<HanaField> keyFields,
      List<HanaField> variableFields,
      String enrichTableName) {
    return HanaQuery.newInstance(
        new StringTemplate("SELECT t.*,${enrichVariablesSql} FROM (${srcQuery}) t JOIN ${enrichTable} ON ${keyFieldsJoinSql}")
            .put("srcQuery", dataset.getQuery().getTableSource())
            .put("enrichTable", HanaUtils.escapeIdentifier(enrichTableName))
            .put("keyFieldsJoinSql",
                keyFields.stream()
                    .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()))
                    .map(f -> "t." + f + " = " + HanaUtils.escapeIdentifier(enrichTableName) + "." + f)
                    .collect(Collectors.joining(" AND ")))
            .put("enrichVariablesSql", variableFields.stream()
                .map(f -> HanaUtils.quoted(enrichTableName, f.getInternalName()))
                .collect(Collectors.joining(",")))
            .build(),
        dataset.getQuery());
  }

  @Override
  public void execute(ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService) {
    // The cast relies on the importer returning a HanaDataset, either the input itself or a copy
    // imported into HANA.
    HanaDataset inDataset = (HanaDataset) datasetImporterHana.importIfNotOwned(dataset,
        resultReceiver,
        toolServices.getQueryServiceProvider(),
        cancellationService);
    HanaField geometryField = (HanaField) inDataset.getField(params.getGeometryField());
    // Enrichment works on the entity type that owns the geometry field, and the count and paging
    // queries use only that entity type.
    EntityType<HanaField> entityType = inDataset.getEntityTypeForFields(Collections.singleton(geometryField));
    HanaQuery sourceQuery = inDataset.getQuerySpec(entityType, Collections.singletonList(geometryField));

    // Wraps the source query in SELECT COUNT(*) and reads the single row it returns. The count
    // sets the limit check below and tells the enrich service how many features to expect.
    int count = sqlRunner.runQuery(HanaQuery.newInstance(String.format("SELECT COUNT(*) FROM (%s) s", sourceQuery.getTableSource()), sourceQuery), resultSet -> {
      resultSet.next();
      return resultSet.getInt(1);
    });

    // With a limit of 1000, a count of 1000 passes and 1001 throws, passing the limit as the
    // "exceededLimit" value.
    if (MAX_INPUT_FEATURES != -1 && count > MAX_INPUT_FEATURES) {
      throw Errors.ENRICH_MAX_FEATURES.exception("exceededLimit", String.valueOf(MAX_INPUT_FEATURES));
    }

    List<HanaField> keyFields = entityType.getKeyFields(inDataset.getFields());
    // The lambda can capture only effectively final locals, so the table name and the variable
    // field list are held in mutable containers filled during enrichment.
    AtomicReference<String> tableName = new AtomicReference<>(null);
    List<HanaField> variableFields = new ArrayList<>();
    runEnrich(count,
        inDataset,
        geometryField,
        entityType,
        resultReceiver,
        toolServices.getQueryServiceProvider(),
        (fields, enrichedFeatures) -> {
          // The enrich table is created lazily once the first batch reveals the variable fields
          if (tableName.get() == null) {
            // Only the first batch's field list defines the variable columns. Later batches are
            // inserted against these same columns.
            for (com.esri.insights.api.featurelayer.Field variableField : fields) {
              variableFields.add(new HanaField.Builder(variableField.getName(), variableField.getType())
                  .withAlias(variableField.getAlias())
                  .build());
            }
            tableName.set(createTable(keyFields, variableFields, resultReceiver));
          }
          // Runs for every batch, including the first, once the table exists.
          insertEnrichedFeatures(tableName.get(), enrichedFeatures, keyFields, variableFields);
        },
        cancellationService);
    // Matches by reference so that only the enriched entity type is rebuilt with the variable
    // fields appended. Every other entity type passes through unchanged.
    List<EntityType<HanaField>> newEntityTypes = inDataset.getEntityTypes().stream()
        .map(e -> {
          if (e == entityType) {
            List<HanaField> fields = ListUtils.newList(e.getFields());
            fields.addAll(variableFields);
            return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
          }
          return e;
        })
        .collect(Collectors.toList());
    HanaQuery resultSql = joinEnrichTable(inDataset, keyFields, variableFields, tableName.get());

    // The result keeps the input's name and connector. Its state is mixed with STATIC, and its
    // relationships are recomputed for the new entity types.
    resultReceiver.update(new HanaDataset.Builder()
        .withQuery(resultSql)
        .withName(inDataset.getName())
        .withConnectorId(inDataset.getConnectorId())
        .withEntityTypes(newEntityTypes)
        .withState(State.mix(State.STATIC, inDataset.getState()))
        .withRelationships(HanaCardinalityService.getUpdatedRelationships(inDataset, newEntityTypes))
        .build());
  }

  private void runEnrich(int count,
      HanaDataset dataset,
      HanaField geometryField,
      EntityType<HanaField> entityType,
      ResultReceiver resultReceiver,
      QueryServiceProvider queryServiceProvider,
      BiConsumer<List<com.esri.insights.api.featurelayer.Field>, List<EnrichedFeature>> enrichedFeatureConsumer,
      CancellationService cancellationService) {
    // The variables map keeps the order of the request's variables, mapping each analysis variable
    // to its output field name. The geometry extent provides the spatial reference.
    EnrichService enrichService = enrichServiceFactory.create(
        params.getCountry(),
        params.getVariables().stream().collect(StreamUtils.toLinkedMap(EnrichParameters.EnrichVariable::getAnalysisVariable, EnrichParameters.EnrichVariable::getOutField)),
        params.getDistance(),
        params.getUnits(),
        ((HanaExtent) geometryField.getExtent()).getSpatialReference(),
        params.getServiceUrl(),
        params.getToken()
    );
    // Shared by every call of the supplier below. getAndAdd hands out 0, 100, 200 and so on, so
    // each fetch reads the next page.
    AtomicInteger offset = new AtomicInteger(0);
    enrichService.enrich(
        count,
        () -> {
          // Fetches the key fields plus the geometry, ordered by the key fields, so that offset
          // paging returns each row once in a stable order.
          FeatureSet featureSet = queryServiceProvider.create(dataset.getConnectorId()).query(
              dataset,
              ListUtils.merge(entityType.getKeyFieldNames(), Stream.of(geometryField.getName())),
              entityType.getKeyFieldNames().stream()
                  .map(OrderBy::new)
                  .collect(Collectors.toList()),
              offset.getAndAdd(DB_FETCH_SIZE),
              DB_FETCH_SIZE,
              cancellationService);
          return featureSet.getFeatures().stream()
              .map(f -> new FeatureToEnrich(f.getGeometry(), f.getAttributes()))
              .collect(Collectors.toList());
        },
        enrichedFeatureConsumer,
        progress -> resultReceiver.update(new Empty(progress, dataset.getConnectorId()))
    );
  }

  /**
   * Registers the generated table as a reference on the receiver before creating it with the key
   * columns followed by the variable columns.
   */
  private String createTable(List<HanaField> sourceKeyFields, List<HanaField> enrichVariableFields, ResultReceiver resultReceiver) {
    String tableName = tableNameGenerator.apply("enrich_");
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, tableName));
    HanaColumnTableService.createTableWithShapeFields(tableName,
        Stream.concat(sourceKeyFields.stream(), enrichVariableFields.stream()).collect(Collectors.toList()),
        sqlRunner);
    return tableName;
  }

  private void insertEnrichedFeatures(String tableName,
      List<EnrichedFeature> features,
      List<HanaField> sourceKeyFields,
      List<HanaField> enrichVariableFields) {
    // Fixes the column order as keys first, then variables. The column list, the placeholders and
    // each row's values all follow this order.
    List<HanaField> fields = ListUtils.merge(sourceKeyFields.stream(), enrichVariableFields.stream());
    String sql = StringTemplate.format("INSERT INTO ${targetTable} (${fields}) VALUES (${values})")
        .put("targetTable", HanaUtils.escapeIdentifier(tableName))
        .put("fields", fields.stream()
            .map(kf -> HanaUtils.escapeIdentifier(kf.getInternalName()))
            .collect(Collectors.joining(",")))
        .put("values", fields.stream().map(f -> "?").collect(Collectors.joining(",")))
        .build();
    sqlRunner.executeBatch(sql, features.stream()
        .map(f -> {
              // Copies the feature's key map and then overlays its variables, so a variable with
              // the same name as a key replaces it. Values are looked up by field name, and a
              // missing name gives null for that column.
              Map<String, Object> attributes = new HashMap<>(f.getKey());
              attributes.putAll(f.getVariables());
              return fields.stream()
                  .map(field -> attributes.get(field.getName()))
                  .collect(Collectors.toList());
            }
        )
        .collect(Collectors.toList()));
  }
}
