/*
 * Copies a dataset from any connector into a new PostgreSQL table and describes the copy as a
 * static PostgresDataset. The base importer drives the sequence, and this class supplies the
 * PostgreSQL pieces. It maps each source field to a target column with a distinct name, a SQL type
 * and an output spatial reference, then creates the table and builds the batch insert. After
 * loading it adds a key constraint and GiST indexes, and it rebuilds result fields and sources
 * (table, SQL, join) over the new table. The map from source field to target field is the shared
 * state: the column list, the insert placeholders and the key constraint are all built from it.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DateComponentUtils;
import com.esri.insights.jdbc.DatasetImporter;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

/**
 * The spatial type and the spatial reference service are fixed per instance, so every geometry
 * column this importer creates uses the same storage kind.
 */
public class DatasetImporterPostgres extends DatasetImporter<PostgresField, PostgresDataset,
        SpatialReferenceSde, PostgreSQLRunner, PostgresQuerySpec> {
  /**
   * Chooses the geometry column type and the OGC function set for all imported geometry, whatever
   * the source field's own storage.
   */
  private final SpatialType spatialType;
  /**
   * Supplies the output spatial reference for each imported geometry field.
   */
  private final SpatialReferenceService spatialReferenceService;

  /**
   * isReadOnlyConnector, the runner and the enquoter go to the base importer; only the spatial
   * settings are kept here.
   */
  public DatasetImporterPostgres(Connector<PostgresDataset> connector, boolean isReadOnlyConnector,
                                 PostgreSQLRunner sqlRunner, SpatialType spatialType,
                                 SpatialReferenceService spatialReferenceService) {
    super(connector, isReadOnlyConnector, sqlRunner, ENQUOTER);
    this.spatialType = spatialType;
    this.spatialReferenceService = spatialReferenceService;
  }

  /**
   * Builds the target column for one source field. otherTargetFields holds the columns made so
   * far, and their names are passed as taken, so the order of calls affects the chosen names.
   */
  @Override
  protected <F extends Field> TargetField<SpatialReferenceSde> createTargetField(F sourceField,
                                                                                 Collection<TargetField<SpatialReferenceSde>> otherTargetFields,
                                                                                 boolean crossConnector) {
    String internalName = PGUtils.getValidFieldName(sourceField.getName(),
            otherTargetFields.stream().map(TargetField::getColumnName).collect(Collectors.toSet()));

    // outSR stays null for non-geometry fields. For geometry, the source extent's spatial
    // reference goes to the service along with the crossConnector flag.
    SpatialReferenceSde outSR = null;
    if (sourceField.getType() == FieldType.GEOMETRY) {
      outSR = spatialReferenceService
              .ensureSpatialReferenceCrossConnectors(((GeometryField) sourceField).getExtent()
                      .getSpatialReference(), crossConnector);
    }

    FieldType sourceType = sourceField.getType();
    // A coded value domain is kept only for fields that implement WithDomains; every other field
    // gets null.
    CodedValueDomainDataset codedValueDomainDataset = (sourceField instanceof WithDomains)
            ? ((WithDomains) sourceField).getGdbDomain() : null;

    // The column type text comes from DbType with this importer's spatialType. A floating-point
    // field gives numeric(38,8), and a geometry field gives geometry under PostGIS or
    // sde.st_geometry under SDE.
    return new TargetField<>(internalName,
            DbType.fromFieldType(sourceType, spatialType).toString(),
            codedValueDomainDataset,
            outSR,
            (sourceField instanceof GeometryField) ? ((GeometryField) sourceField).getExtent() : null
    );
  }

  /**
   * The result is marked STATIC, stamped with the current time in epoch milliseconds, tied to this
   * connector's id, and reads its rows from the given source.
   */
  @Override
  protected PostgresDataset createResultDataset(String name,
                                                List<EntityType<PostgresField>> entityTypes,
                                                List<Relationship<EntityType<PostgresField>>> relationships,
                                                SourceDatabase<PostgresQuerySpec> source) {
    return new PostgresDataset.Builder()
            .withName(name)
            .withState(State.STATIC)
            .withCreated(Instant.now().toEpochMilli())
            .withConnectorId(connector.getId())
            .withEntityTypes(entityTypes)
            .withRelationships(relationships)
            .withSource(source)
            .build();
  }

  /**
   * Returns one select-list item per date-part field, with its expression aliased to its internal
   * column, for example EXPR AS <d_year>. Fields whose role is null or not a date part are
   * skipped.
   */
  @Override
  protected Collection<String> createDatePartSql(List<PostgresField> resultFields) {
    return resultFields.stream()
            .filter(f -> f.getRole() != null && f.getRole().isDatePart())
            .map(f -> f.getExpression() + " AS " + ENQUOTER.enquote(f.getInternalName()))
            .collect(Collectors.toList());
  }

  /**
   * Runs after the rows are loaded: it adds the key constraint first, then one GiST index per
   * geometry field.
   */
  @Override
  protected <F extends Field> void finishLoading(CatalogTable targetTable,
                                                 Map<F,
                                                         TargetField<SpatialReferenceSde>> fields,
                                                 List<F> sourceKeyFields,
                                                 boolean keyHasNulls,
                                                 CancellationService cancellationService) {
    String addKeyConstraint;
    // PostgreSQL primary key columns cannot hold nulls, so when any key value is null a UNIQUE
    // constraint, which allows nulls, is added instead. For key fields a and b this gives ALTER
    // TABLE <t> ADD UNIQUE (<a>,<b>).
    if (keyHasNulls) {
      // Key columns are found through the fields map, so every source key field must have a target
      // field there.
      addKeyConstraint = String.format("ALTER TABLE %s ADD UNIQUE (%s)",
              ENQUOTER.enquote(targetTable),
              sourceKeyFields.stream()
                      .map(k -> ENQUOTER.enquote(fields.get(k).getColumnName()))
                      .collect(Collectors.joining(",")));
    } else {
      addKeyConstraint = String.format("ALTER TABLE %s ADD PRIMARY KEY (%s)",
              ENQUOTER.enquote(targetTable),
              sourceKeyFields.stream()
                      .map(k -> ENQUOTER.enquote(fields.get(k).getColumnName()))
                      .collect(Collectors.joining(",")));
    }

    sqlRunner.execute(addKeyConstraint, cancellationService);
    // Creating index
    fields.forEach((field, targetField) -> {
      if (field.getType() == FieldType.GEOMETRY) {
        createSpatialIndex(targetTable.getName(), targetField, cancellationService);
      }
    });
  }

  /**
   * Builds one parameterised INSERT for the whole table. entrySet and values() walk the same map
   * in the same order, so each placeholder lines up with its column. For fields id and shape it
   * gives INSERT INTO <t> (<id>,<shape>) VALUES (?,<WKB conversion using shape's output SRID>).
   */
  @Override
  protected <F extends Field> String createBatchInsertSql(CatalogTable targetTable, Map<F,
          TargetField<SpatialReferenceSde>> fields) {
    String valuesSql = fields.entrySet().stream()
            .map(e -> {
              F f = e.getKey();
              // Geometry values are bound as WKB and converted on the server with the output SRID
              // chosen in createTargetField, so outSR must be non-null here.
              if (f.getType() == FieldType.GEOMETRY) {
                SpatialReferenceSde outSR = e.getValue().getOutSR();
                // Functions follow the importer's spatialType, which matches the column type used
                // when the table was created.
                OGCFunctions ogcFunctions = PGUtils.getOgcFunctionsStrict(spatialType);
                return ogcFunctions.ST_GeometryFromWKB(outSR.getSdesrid());
              } else {
                return "?";
              }
            })
            .collect(Collectors.joining(","));

    String fieldsSql = fields.values().stream()
            .map(t -> ENQUOTER.enquote(t.getColumnName()))
            .collect(Collectors.joining(","));

    return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
            .put("name", ENQUOTER.enquote(targetTable))
            .put("fields", fieldsSql)
            .put("values", valuesSql)
            .build();
  }

  /**
   * Rebuilds a field for the new table. Name, type, alias and role come from the source field, and
   * the internal name comes from the target column.
   */
  @Override
  protected <F extends Field> PostgresField createResultField(F sourceField,
                                                              TargetField<SpatialReferenceSde> targetField,
                                                              List<String> childFields,
                                                              CatalogTable targetTable) {

    PostgresField.Builder builder = new PostgresField.Builder(sourceField.getName(),
            sourceField.getType())
            .withInternalName(targetField.getColumnName())
            .withAlias(sourceField.getAlias())
            .withRole(sourceField.getRole())
            .withChildFields(childFields)
            .withTable(targetTable.getName());

    // The domain is copied only when the source field supports WithDomains.
    if (sourceField instanceof WithDomains) {
      builder.withGdbDomain(((WithDomains) sourceField).getGdbDomain());
    }

    // Geometry fields also take display, drawing and geometry-type info from the source, the
    // importer's spatialType, and an ExtentSde built from the target field's extent and output
    // spatial reference.
    if (sourceField.getType() == FieldType.GEOMETRY) {
      builder
              .withDisplayField(((GeometryField) sourceField).getDisplayField())
              .withDrawingInfo(((GeometryField) sourceField).getDrawingInfo())
              .withSpatialType(spatialType)
              .withGeometryType(((GeometryField) sourceField).getGeometryType())
              .withExtent(new ExtentSde(targetField.getExtent(), targetField.getOutSR()));
    }

    return builder.build();
  }

  /**
   * No key constraint is part of this statement; finishLoading adds it later, choosing PRIMARY KEY
   * or UNIQUE from keyHasNulls.
   */
  @Override
  protected <F extends Field> CatalogTable createTable(Map<F, TargetField<SpatialReferenceSde>> fields,
                                                       CancellationService cancellationService) {
    // The table name is generated through the runner with the prefix import_. Column definitions
    // follow the map's iteration order.
    CatalogTable table = PGUtils.generateRandomTable(sqlRunner, "import_");
    String createTableSql = new StringTemplate("CREATE TABLE ${name} (${fields})")
            .put("name", ENQUOTER.enquote(table))
            .put("fields", fields.values().stream()
                    .map(f -> String.format("%s %s",
                            ENQUOTER.enquote(f.getColumnName()),
                            f.getColumnType()))
                    .collect(Collectors.joining(",")))
            .build();
    sqlRunner.execute(createTableSql, cancellationService);
    return table;
  }

  /**
   * Creates the extra date-component fields for one source field. Every current display name and
   * column name is passed in as already in use.
   */
  @Override
  protected <F extends Field> List<PostgresField> createDatePartFields(F sourceField,
                                                                       TargetField<SpatialReferenceSde> targetField,
                                                                       String targetTable,
                                                                       Map<F,
                                                                               TargetField<SpatialReferenceSde>> fields) {
    Set<String> usedFieldNames = fields.keySet().stream()
            .map(Field::getName)
            .collect(Collectors.toSet());

    Set<String> usedInternalNames = fields.values().stream()
            .map(TargetField::getColumnName)
            .collect(Collectors.toSet());

    return DateComponentUtils.createDateComponentFields(sourceField.getName(),
            targetField.getColumnName(), sourceField.getAlias(), targetTable, usedFieldNames,
            usedInternalNames, sourceField.getType());
  }

  @Override
  protected List<String> getColumns(List<PostgresField> fields) {
    // Columns are listed by internal (database) name, not by display name.
    return fields.stream().map(PostgresField::getInternalName).collect(Collectors.toList());
  }

  @Override
  protected PostgresQuerySpec createQuerySpec(String sql) {
    // The spec wraps only the given SQL text.
    return new PostgresQuerySpec(sql);
  }

  @Override
  protected SourceDatabase<PostgresQuerySpec> createSourceTable(CatalogTable table, List<String> columns) {
    // Creates a table source over the imported table, limited to the given columns.
    return new PostgresSourceTable(table, columns);
  }

  @Override
  protected SourceDatabase<PostgresQuerySpec> createSourceSql(SourceDatabase<PostgresQuerySpec> source,
                                                              List<String> columns, PostgresQuerySpec querySpec) {
    // The arguments are reordered here, because PostgresSourceSql takes querySpec first.
    return new PostgresSourceSql(querySpec, columns, source);
  }

  @Override
  protected SourceDatabase<PostgresQuerySpec> createSourceJoin(PostgresQuerySpec querySpec,
                                                               SourceDatabase<PostgresQuerySpec> leftSource,
                                                               SourceDatabase<PostgresQuerySpec> rightSource,
                                                               JoinParameters.JoinType joinType,
                                                               List<JoinParameters.JoinCondition> joinConditions,
                                                               Map<String, String> renamedColumns) {
    // Everything is passed through unchanged to the join source.
    return new PostgresSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
  }

  /**
   * Adds a GiST index on one geometry column. The table name arrives as a plain string and is
   * quoted here; without an index name, PostgreSQL picks one.
   */
  private void createSpatialIndex(String targetTable,
                                  TargetField<SpatialReferenceSde> targetField,
                                  CancellationService cancellationService) {
    StringTemplate createStmt = new StringTemplate("CREATE INDEX ON ${tableName} USING GIST(${shapeFieldName})")
            .put("tableName", ENQUOTER.enquote(targetTable))
            .put("shapeFieldName", ENQUOTER.enquote(targetField.getColumnName()));


    sqlRunner.execute(createStmt.build(), cancellationService);
  }

}
