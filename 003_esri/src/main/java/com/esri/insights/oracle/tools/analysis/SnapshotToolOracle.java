/*
 * Builds Oracle snapshot tables from a dataset. getDataset imports the input dataset unless it is
 * already owned, keeping only the fields the queries ask for. createSnapshot wraps the dataset's
 * source query in a CREATE TABLE AS SELECT that keeps at most MAX_DISPLAY_FEATURES rows. When any
 * query carries a map geometry, constructFilter adds a spatial filter whose bound parameters are
 * appended after the source query's own. After each table is created, createIndexes builds spatial
 * and attribute indexes on it. The schema, read once in the constructor, is used for the catalog
 * ids of the result fields.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SnapshotToolBase;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialFunctionsSDO;
import com.esri.insights.oracle.SpatialFunctionsSTE;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.Version;
import com.esri.insights.oracle.dataset.CreateTableAsQuerySpec;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.tools.toolutils.FilterUtils;
import com.esri.insights.oracle.utils.OracleUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Holds the dependencies and the schema name that the base class's snapshot steps rely on.
 */
public class SnapshotToolOracle extends SnapshotToolBase<OracleField, OracleDataset, QuerySpecification> {
  private final Dataset<? extends Field> inDataset;
  private final DatasetImporterOracle datasetImporter;
  private final DataSource dataSource;
  private final OracleIndexService indexService;
  /**
   * Passed with each dataset to OracleUtils.getTargetSpatialType to pick between SDO and STE
   * spatial functions when filtering.
   */
  private final SpatialType targetSpatialType;
  private final Version version;
  /**
   * Current schema of the data source, captured at construction so result fields can be given
   * catalog ids without opening another connection.
   */
  private final String schema;

  public SnapshotToolOracle(
          SnapshotParameters params,
          Dataset<? extends Field> dataset,
          OracleRunner runner,
          DatasetImporterOracle datasetImporter,
          DataSource dataSource,
          OracleIndexService indexService,
          SpatialType targetSpatialType,
          Version version
  ) {
    super(params, runner, IdentifierEnquoterOracle.ENQUOTER);
    this.inDataset = dataset;
    this.datasetImporter = datasetImporter;
    this.dataSource = dataSource;
    this.indexService = indexService;
    this.targetSpatialType = targetSpatialType;
    this.version = version;
    // The connection is used only to read the schema and is closed by try-with-resources; a
    // SQLException is rethrown as the runner's insights exception.
    try (Connection conn = this.dataSource.getConnection()) {
      this.schema = conn.getSchema();
    } catch (SQLException e) {
      throw OracleRunner.toInsightsException(e);
    }
  }

  @Override
  protected OracleDataset getDataset(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // Takes the union of every query's out fields, without duplicates; for example, queries with
    // [A, B] and [B, C] give [A, B, C].
    List<String> requiredFields = params.getQueries().stream().map(SnapshotParameters.Query::getOutFields)
            .flatMap(Collection::stream).distinct().collect(Collectors.toList());

    // The import is capped at MAX_DISPLAY_FEATURES, the same setting that caps the rows of the
    // snapshot tables.
    return datasetImporter.importIfNotOwned(
            inDataset, requiredFields, null, resultReceiver,
            toolServices.getQueryServiceProvider(),
            new QueryService.Limit(SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).intValue(), null),
            cancellationService
    );
  }

  @Override
  protected String getColName(OracleField field) {
    return field.getInternalName();
  }

  @Override
  protected CatalogTable generateTable() {
    // Asks the runner for a new table with a random name prefixed by SNAP_, so repeated snapshots
    // get separate tables.
    return OracleUtils.generateRandomTable((OracleRunner) runner, "SNAP_");
  }

  @Override
  protected OracleField createResultField(CatalogTable targetTable, OracleField f, List<String> childFields, String displayField) {
    // Copies the field but points its catalog id at the column of the same internal name in the
    // target table, because the snapshot SQL selects columns under their quoted internal names.
    return new OracleField.Builder(f)
            .withCatalogId(CatalogId.createColumn(schema, targetTable.getName(), f.getInternalName()))
            .withChildFields(childFields)
            .withDisplayField(displayField)
            .build();
  }

  @Override
  protected QuerySpecification createQuerySpec(OracleDataset dataset, String sql) {
    return QuerySpecification.newInstance(sql);
  }

  @Override
  protected OracleSourceTable createSourceTable(CatalogTable table, List<OracleField> fields) {
    return new OracleSourceTable(table, fields.stream().map(OracleField::getInternalName).collect(Collectors.toList()));
  }

  @Override
  protected OracleSourceSql createSourceSql(Source source, List<String> columns, QuerySpecification query) {
    return new OracleSourceSql(query, columns, source);
  }

  @Override
  protected OracleDataset createResultDataset(
          OracleDataset dataset,
          List<EntityType<OracleField>> entityTypes,
          List<Relationship<EntityType<OracleField>>> snapshotRelationships,
          SourceDatabase<QuerySpecification> source) {
    return new OracleDataset.Builder()
            .withName(dataset.getName()).withConnectorId(dataset.getConnectorId())
            .withEntityTypes(entityTypes)
            .withRelationships(snapshotRelationships)
            .withState(State.STATIC)
            .withCreated(Instant.now().toEpochMilli())
            .withSource(source)
            .build();
  }

  @Override
  protected void createSnapshot(ResultReceiver resultReceiver, CatalogTable targetTable, OracleDataset dataset,
                                EntityType<OracleField> entityType, Collection<OracleField> queryFields,
                                List<List<OracleField>> relatedKeyFields, CancellationService cancellationService) {
    // Null when no query has a map geometry; in that case no WHERE clause or extra parameters are
    // added below.
    SqlPart filterPredicate = constructFilter(dataset);

    QuerySpecification sourceQuery = dataset.getQuerySpec(entityType, queryFields);

    // Quoted column list shared by SELECT and GROUP BY, for example "A", "B".
    String internalFieldNames = queryFields.stream().map(OracleField::getInternalName).map(IdentifierEnquoterOracle.ENQUOTER::enquote)
            .collect(Collectors.joining(", "));

    String groupBy = "";
    // In distinct mode, grouping on every selected column collapses duplicate rows before the row
    // cap applies.
    if (params.isReturnDistinctValues()) {
      groupBy = StringTemplate.format("GROUP BY ${fields} ").put("fields", internalFieldNames).build();
    }

    // For fields A and B with a filter and distinct mode, this yields: SELECT "A", "B" FROM
    // (source) s WHERE cond GROUP BY "A", "B"  FETCH FIRST n ROWS ONLY, where n is
    // MAX_DISPLAY_FEATURES. optFilter carries its own leading space.
    String selectFromSource = new StringTemplate(
            "SELECT ${fields} FROM (${source}) s${optFilter} ${groupBy} FETCH FIRST ${numRows} ROWS ONLY"
    )
            .put("fields", internalFieldNames)
            .put("source", sourceQuery.getTableSource())
            .put("optFilter", filterPredicate != null ? " WHERE " + filterPredicate.getSql() : "")
            .put("groupBy", groupBy)
            .put("numRows", SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).longValue())
            .build();

    // The filter's bound parameters follow the source query's, as its markers follow the source.
    CreateTableAsQuerySpec createTableSpec = CreateTableAsQuerySpec.newInstance(targetTable, selectFromSource,
            filterPredicate != null
                    ? QuerySpecification.combine(sourceQuery, new QuerySpecification("", Collections.emptyList(), filterPredicate.getParams(), false))
                    : sourceQuery);

    ((OracleRunner) runner).execute(createTableSpec, cancellationService);

    // The entity type's key fields among the dataset's fields decide which non-geometry columns
    // get attribute indexes when distinct mode is off.
    List<OracleField> keyFields = entityType.getKeyFields(dataset.getFields());
    createIndexes(targetTable, keyFields, queryFields, relatedKeyFields, cancellationService);
  }

  private void createIndexes(
          CatalogTable table,
          Collection<OracleField> sourceKeyFields,
          Collection<OracleField> requiredFields,
          List<List<OracleField>> relatedKeyFields,
          CancellationService cancellationService
  ) {
    // Each geometry field always gets a spatial index and no attribute index. An attribute index
    // is added only for key fields, or for every field in distinct mode.
    for (OracleField field : requiredFields) {
      if (field.getType() == FieldType.GEOMETRY) {
        indexService.newSpatialIndex(field, table.getName(), false, field.getExtent().getSpatialReference(), cancellationService);
        continue;
      }

      if (!params.isReturnDistinctValues() && !sourceKeyFields.contains(field)) {
        continue;
      }

      indexService.newIndex(null, table.getName(), List.of(field.getInternalName()), cancellationService);
    }

    // Related key columns follow the same key-or-distinct rule; this loop has no geometry branch.
    for (List<OracleField> related : relatedKeyFields) {
      for (OracleField field : related) {
        if (!params.isReturnDistinctValues() && !sourceKeyFields.contains(field)) {
          continue;
        }

        indexService.newIndex(null, table.getName(), List.of(field.getInternalName()), cancellationService);
      }
    }
  }

  @Override
  protected void createSnapshotDistinctTable(CatalogTable targetTable, OracleDataset dataset, List<String> fieldNames, CancellationService cancellationService) {
    // Unlike createSnapshot, this always groups, applies no spatial filter, and writes the CREATE
    // TABLE statement itself as one SQL string.
    List<OracleField> fields = fieldNames.stream().map(dataset::getField).collect(Collectors.toList());
    // The entity type is looked up from the requested fields, so all of them are read through a
    // single query spec.
    QuerySpecification sourceQuery = dataset.getQuerySpec(dataset.getEntityTypeForFields(fields), fields);

    String internalFieldNames = fields.stream().map(OracleField::getInternalName).map(IdentifierEnquoterOracle.ENQUOTER::enquote)
            .collect(Collectors.joining(", "));

    String groupBy = StringTemplate.format("GROUP BY ${fields} ").put("fields", internalFieldNames).build();
    String sql = new StringTemplate("CREATE TABLE ${tableName} AS SELECT ${fields} FROM (${source}) s ${groupBy} FETCH FIRST ${numRows} ROWS ONLY")
            .put("tableName", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
            .put("fields", internalFieldNames)
            .put("source", sourceQuery.getTableSource())
            .put("groupBy", groupBy)
            .put("numRows", SettingsProvider.get(SettingsProvider.Setting.MAX_DISPLAY_FEATURES).longValue())
            .build();
    runner.execute(sql, cancellationService);
  }

  @Override
  protected SqlPart constructFilter(OracleDataset dataset) {
    // An SDO_GEOMETRY target selects the SDO function set; any other spatial type selects the STE
    // set.
    SpatialType spatialType = OracleUtils.getTargetSpatialType(dataset, targetSpatialType);

    SpatialFunctions ogcFunctions = spatialType == SpatialType.SDO_GEOMETRY ? SpatialFunctionsSDO.INSTANCE : SpatialFunctionsSTE.INSTANCE;


    StringJoiner joiner = new StringJoiner(" OR ");

    // One template serves every query; each loop pass puts left, right and equals before building,
    // so each condition reflects only its own query.
    StringTemplate filterTemplate = new StringTemplate(ogcFunctions.ST_Intersects("${left}", "${right}") + " = ${equals}");

    List<Object> parameters = new ArrayList<>();

    for (SnapshotParameters.Query query : params.getQueries()) {
      // Queries without a map geometry add no condition.
      if (query.getMapGeometry() != null) {
        // Expects the query's out fields to contain exactly one geometry field, which is the
        // column the filter tests.
        OracleField geometryField = query.getOutFields().stream().map(dataset::getField)
                .filter(f -> f.getType() == FieldType.GEOMETRY).collect(StreamUtils.exactlyOne());

        String geometryLiteralExpr;

        // On a legacy database with SDO geometry, an envelope expression is tried first. If that
        // gives null, a ? marker is used and the geometry literal becomes a bound parameter, added
        // in query order so the parameters line up with the markers in the joined string.
        if (Version.isLegacyDB(version) && geometryField.getSpatialType() == SpatialType.SDO_GEOMETRY) {
          geometryLiteralExpr = FilterUtils.fromEnvelope(query.getMapGeometry(), geometryField, (OracleRunner) runner);

          if (geometryLiteralExpr == null) {
            geometryLiteralExpr = "?";
            parameters.add(FilterUtils.fromGeometryLiteral(query.getMapGeometry(), geometryField, (OracleRunner) runner));
          }
        } else {
          // Otherwise the geometry literal is built inline with the chosen function set, and no
          // parameter is added.
          geometryLiteralExpr = FilterUtils.fromGeometryLiteral(query.getMapGeometry(), ogcFunctions, geometryField, (OracleRunner) runner);
        }

        // The intersect result is compared with 'TRUE' for SDO and with 1 for STE, matching what
        // each function set returns.
        filterTemplate
                .put("left", IdentifierEnquoterOracle.ENQUOTER.enquote(geometryField.getInternalName()))
                .put("right", geometryLiteralExpr)
                .put("equals", spatialType == SpatialType.SDO_GEOMETRY ? "'TRUE'" : "1");

        // Conditions are joined with OR, so a row is kept if it intersects any query's map
        // geometry; two queries give c1 OR c2.
        joiner.add(filterTemplate.build());
      }
    }


    // Returns null when no condition was added, so callers can treat the filter as absent.
    return joiner.length() > 0 ? new SqlPart(joiner.toString(), parameters) : null;
  }
}
