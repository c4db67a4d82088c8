/*
 * Stores query results or feature streams in newly named tables and returns SQL that selects from
 * them. The core stash runs CREATE TABLE AS over a subquery, registers the table with the result
 * receiver and adds a primary key when the dialect allows it. The public stash overloads then add
 * key indexes and spatial indexes through the shared IndexServiceJDBC, each only when the dialect
 * reports that capability. insertData instead creates an empty table from field definitions and
 * streams feature rows into it, and getState combines the states of datasets.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.tools.toolutils.CreateTableUtils;
import com.esri.insights.connector.jdbc.utils.IdentifierGenerator;
import com.esri.insights.jdbc.tools.LocateCoordinatesTool;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * stash persists a result set into a table, potentially with a primary key and
 * requisite indexes.
 * <p>
 * insertData allows a dataset to be persisted to a table.
 */
public class WriteBackService {

  private final SQLDialect sqlDialect;
  private final SQLRunnerJDBC sqlRunner;
  /**
   * Random table names are capped at the dialect's maximum identifier length.
   */
  private final IdentifierGenerator nameGenerator;
  /**
   * Either built here from the cache key or supplied by the caller; it creates both the key
   * indexes and the spatial indexes.
   */
  private final IndexServiceJDBC indexService;

  public WriteBackService(SQLDialect sqlDialect, SQLRunnerJDBC sqlRunner, String cacheKey) {
    this.sqlDialect = sqlDialect;
    this.sqlRunner = sqlRunner;
    this.nameGenerator = new IdentifierGenerator(sqlDialect.getIdentifierSetting().getMaxLength());
    this.indexService = new IndexServiceJDBC(sqlDialect, sqlRunner, cacheKey);

  }

  public WriteBackService(SQLDialect sqlDialect, SQLRunnerJDBC sqlRunner, IndexServiceJDBC indexService) {
    this.sqlDialect = sqlDialect;
    this.sqlRunner = sqlRunner;
    this.indexService = indexService;
    this.nameGenerator = new IdentifierGenerator(sqlDialect.getIdentifierSetting().getMaxLength());

  }

  /**
   * Draws a fresh random table name in the default schema, so each call writes a new table.
   * Indexes are built only after the data and the primary key are in place.
   */
  public QuerySpecification stash(
      ConnectionDetails connectionDetails,
      QuerySpecification query,
      List<FieldJDBC> keys,
      List<GeometryFieldJDBC> geometryFields,
      ResultReceiver resultReceiver,
      CancellationService cancellationService
  ) {
    CatalogTable table = getTable(connectionDetails);
    QuerySpecification spec = stash(table, query, keys, resultReceiver, cancellationService);
    createIndexes(table, keys, cancellationService);
    createSpatialIndexes(table, geometryFields, cancellationService);
    return spec;
  }

  /**
   * Works like the first overload but for a table chosen by the caller and at most one geometry
   * column; a null column name skips the spatial index.
   */
  public QuerySpecification stash(
      CatalogTable table,
      QuerySpecification query,
      List<FieldJDBC> keys,
      String geometryColumnName,
      ResultReceiver resultReceiver,
      CancellationService cancellationService
  ) {
    QuerySpecification spec = stash(table, query, keys, resultReceiver, cancellationService);
    createIndexes(table, keys, cancellationService);
    createSpatialIndexes(table, geometryColumnName, cancellationService);
    return spec;
  }

  /**
   * Each tracker call follows the step it reports: the table is filled, then the key indexes are
   * built, then the spatial index.
   */
  public QuerySpecification stash(
          CatalogTable table,
          QuerySpecification query,
          List<FieldJDBC> keys,
          String geometryColumnName,
          ResultReceiver resultReceiver,
          LocateCoordinatesTool.ProgressTracker progressTracker,
          CancellationService cancellationService
  ) {
    QuerySpecification spec = stash(table, query, keys, resultReceiver, cancellationService);
    progressTracker.createShapeTable();
    createIndexes(table, keys, cancellationService);
    progressTracker.createPrimaryKey();
    createSpatialIndexes(table, geometryColumnName, cancellationService);
    progressTracker.createdSpatialIndex();
    return spec;
  }

  /**
   * Creates no indexes; callers that need them use the overloads above.
   */
  public QuerySpecification stash(
      CatalogTable table,
      QuerySpecification subQuery,
      List<FieldJDBC> keys,
      ResultReceiver resultReceiver,
      CancellationService cancellationService
  ) {
    // The subquery is wrapped as SELECT * FROM (...) s so that any query text works as a derived
    // table, and the dialect supplies the CREATE TABLE AS syntax.
    String sql = sqlDialect.createSql(
        SQLClause.CREATE_TABLE_AS,
        Map.of(
            "name", sqlDialect.enquote(table),
            "sql", String.format("SELECT * FROM (%s) s", subQuery.getTableSource())
        )
    );
    QuerySpecification query = QuerySpecification.newInstance(sql, subQuery);
    sqlRunner.execute(QuerySpecification.newInstance(sql, query), cancellationService);

    // The table is registered right after it is created and before the primary key step, so it is
    // already recorded if adding the key fails.
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, table.getName()));

    // An empty key list, or a dialect without constraint support, leaves the table without a
    // primary key.
    if (sqlDialect.supportCapability(Capabilities.PRIMARY_KEY_CONSTRAINT) && !keys.isEmpty()) {
      String alterTable = sqlDialect.createSql(SQLClause.ALTER_TABLE, Map.of("name",sqlDialect.enquote(table)));
      String addConstraint = sqlDialect.createSql(SQLClause.ADD_CONSTRAINT, Map.of());
      // For a table t1 with keys a and b, this gives the dialect's alter and add-constraint text,
      // then the quoted name PK_t1, then PRIMARY KEY over the quoted internal names of a and b
      // joined by commas.
      sql = new StringTemplate("${alterTable} ${addConstraint} ${primaryKey} PRIMARY KEY (${keys})")
          .put("alterTable", alterTable)
          .put("addConstraint", addConstraint)
          .put("primaryKey", sqlDialect.enquote(String.format("PK_%s", table.getName())))
          .put("keys", keys.stream().map(FieldJDBC::getInternalName).map(sqlDialect::enquote).collect(Collectors.joining(",")))
          .build();
      sqlRunner.execute(QuerySpecification.newInstance(sql, subQuery), cancellationService);
    }

    // Callers read the stored copy through this query instead of running the subquery again.
    return QuerySpecification.newInstance(String.format("SELECT * FROM %s", sqlDialect.enquote(table)), subQuery);
  }

  private void createIndexes(CatalogTable table, List<FieldJDBC> keys, CancellationService cancellationService) {
    if (sqlDialect.supportCapability(Capabilities.SUPPORT_ALPHANUMERIC_INDEXES) && !keys.isEmpty()) {
      // Each key is rebuilt with the new table attached, so the index targets the stashed table.
      List<FieldJDBC> newKeys = keys.stream()
          .map(key -> new FieldJDBC.Builder<>(key).withTable(table).build())
          .collect(Collectors.toList());
      indexService.createIndex(table, newKeys, cancellationService);
    }
  }

  private void createSpatialIndexes(
      CatalogTable table,
      List<GeometryFieldJDBC> geometryFields,
      CancellationService cancellationService) {
    if (sqlDialect.supportCapability(Capabilities.SUPPORT_SPATIAL_INDEXES)) {
      // Creates one spatial index per geometry field, by its internal name; an empty list creates
      // none.
      geometryFields.forEach(geometryField -> indexService.newSpatialIndex(table, geometryField.getInternalName(), cancellationService));
    }
  }

  private void createSpatialIndexes(
          CatalogTable table,
          String columnName,
          CancellationService cancellationService) {
    if (sqlDialect.supportCapability(Capabilities.SUPPORT_SPATIAL_INDEXES) && columnName != null) {
      indexService.newSpatialIndex(table, columnName, cancellationService);
    }
  }

  public CatalogTable getTable(ConnectionDetails connectionDetails) {
    // Each call draws a new random name with the dialect's table prefix.
    return new CatalogTable(connectionDetails.getDefaultSchema(), nameGenerator.newRandomIdentifier(sqlDialect.getIdentifierSetting().getTablePrefix()));
  }

  /**
   * Creates a new table for the entity type, inserts the features into it and
   * returns a query selecting from that table.
   */
  public String insertData(
      EntityType<FieldJDBC> entityType,
      ConnectionDetails connectionDetails,
      InsertServiceJDBC insertService,
      final Iterator<Feature> featureIterator,
      ResultReceiver resultReceiver
  ) {
    // Rows are built in the order of these fields so that they line up with the columns of the
    // created table.
    final List<FieldJDBC> fields = entityType.getFields();
    final CatalogTable table = getTable(connectionDetails);

    // Every step in this method runs with a no-op cancellation service, so it cannot be cancelled.
    sqlRunner.execute(
        CreateTableUtils.createTableSql(sqlDialect, table, fields, entityType.getKeyFieldNames()),
        CancellationService.noop()
    );

    resultReceiver.addReference(new Reference(Reference.Type.TABLE, table.getName()));

    // Rows are produced lazily as the insert consumes the iterator. A geometry field takes the
    // feature's geometry, and other fields are looked up in the attributes by getName rather than
    // the internal name. A null feature maps to a null row.
    Iterator<List<Object>> iter = Iterators.transform(featureIterator, feature -> {
      if (feature != null) {
        List<Object> row = new ArrayList<>();
        for (FieldJDBC f : fields) {
          Object value;
          if (f.getType() == FieldType.GEOMETRY)
            value = feature.getGeometry();
          else
            value = feature.getAttributes().get(f.getName());
          row.add(value);
        }
        return row;
      }
      return null;
    });
    // WKB is the geometry format passed to the insert service along with the rows.
    insertService.insert(table.getSchema(), table.getName(), entityType, QueryService.GeometryFormat.WKB, iter, CancellationService.noop());
    // Spatial indexes are built after the bulk insert, one for each geometry field, and only when
    // the dialect supports them.
    for(FieldJDBC field: fields){
      if(field.getType() == FieldType.GEOMETRY){
        createSpatialIndexes(table, field.getInternalName(), CancellationService.noop());
      }
    }

    // Unlike stash, this returns only the SQL string, with no query specification attached.
    return String.format("SELECT * FROM %s", sqlDialect.enquote(table));
  }

  /**
   * Mixes the states of all input datasets. When the result was stashed, STATIC is mixed in as
   * well.
   */
  public static State getState(List<DatasetJDBC> datasets, boolean stashed) {
    State outState = State.mix(datasets.stream().map(AbstractDataset::getState).collect(Collectors.toList()));
    if (stashed) {
      outState = State.mix(outState, State.STATIC);
    }
    return outState;
  }
}
