/*
 * Derives a geometry column for a source dataset by matching its rows against a second dataset
 * that carries geometry, all inside one JDBC database, by filling in the database-specific hooks
 * of the generic append-geometry base class. Both inputs must report the same connector id, and
 * they are then used directly as DatasetJDBC. createBridgeTable stores one append-side key per
 * distinct set of source key values that matches on the join fields. generateResultSql then
 * left-joins the source query to that table and on to the append query to pull the geometry.
 * Scratch tables go in the configured schema under random, length-limited names, and field names
 * stay within the dialect's identifier length.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.AppendGeometryParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceJoinJDBC;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dataset.source.SourceTableJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.services.IndexServiceJDBC;
import com.esri.insights.connector.jdbc.services.InternalFieldNameServiceJDBC;
import com.esri.insights.connector.jdbc.services.WriteBackService;
import com.esri.insights.connector.jdbc.tools.toolutils.AppendGeometryUtils;
import com.esri.insights.connector.jdbc.utils.IdentifierGenerator;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.AppendGeometryToolBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppendGeometryTool
    extends AppendGeometryToolBase<FieldJDBC, DatasetJDBC, SpatialReferenceSde, SQLRunnerJDBC,
    QuerySpecification> {

  private final SQLRunnerJDBC sqlRunner;
  private final SQLDialect dialect;
  private final String schemaName;
  private final WriteBackService writeBackService;
  private final IdentifierGenerator identifierGenerator;

  public AppendGeometryTool(
      Dataset<? extends Field> dataset, Dataset<? extends Field> appendDataset,
      AppendGeometryParameters parameters, SQLRunnerJDBC sqlRunner,
      SQLDialect dialect, String schemaName, IndexServiceJDBC indexService) {

    super(dataset, appendDataset, parameters, null);
    this.sqlRunner = sqlRunner;
    this.dialect = dialect;
    this.schemaName = schemaName;
    // The write-back service uses the same dialect and runner as the SQL built in this class, so
    // tables it stashes are read back by that SQL.
    this.writeBackService = new WriteBackService(dialect, sqlRunner, indexService);
    // Random identifiers are capped at the dialect's maximum identifier length, so generated
    // scratch table names do not exceed it.
    this.identifierGenerator = new IdentifierGenerator(dialect.getIdentifierSetting().getMaxLength());
  }

  @Override
  protected void createBridgeTable(CatalogTable bridgeTable, FieldJDBC newKeyField, QuerySpecification sourceQuery,
      QuerySpecification appendQuery, ResultReceiver resultReceiver, CancellationService cancellationService) {

    // The bridge table maps each source key to the lowest matching append key. It is stored under
    // the new key column's name, so generateResultSql can join on it.
    FieldJDBC appendKeyField = getAppendKeyField();
    // The source key fields become both the GROUP BY columns and the bridge table's leading
    // columns, so the bridge holds one row per distinct combination of source key values.
    List<FieldJDBC> sourceKeyFields = getSourceKeyFields();

    // Each join field becomes a condition that matches equal values or two NULLs, and for join
    // fields region and year the two conditions are joined by AND. Source rows with no match drop
    // out of this inner join. MIN keeps a single append key when several append rows match, so
    // matches on append keys 7 and 3 give 3.
    String sql = StringTemplate.format("SELECT ${sourceKeys}" +
        ",MIN(t.${appendKey}) as ${newKey} " +
        "FROM (${sourceQuery}) s " +
        "JOIN (${appendQuery}) t " +
        "ON ${joinFields} GROUP BY ${sourceKeys}")
        .put("sourceQuery", sourceQuery.getTableSource())
        .put("appendQuery", appendQuery.getTableSource())
        .put("sourceKeys", sourceKeyFields.stream()
            .map(f -> "s." + dialect.enquote(f.getInternalName()))
            .collect(Collectors.joining(",")))
        .put("appendKey", dialect.enquote(appendKeyField.getInternalName()))
        .put("newKey", dialect.enquote(newKeyField.getInternalName()))
        .put("joinFields", params.getJoinFields().stream()
            .map(f -> String.format("(s.%1$s=t.%2$s OR (s.%1$s IS NULL AND t.%2$s IS NULL))", // include NULL values from source
                dialect.enquote(sourceDataset.getField(f).getInternalName()),
                dialect.enquote(geometryDataset.getField(f).getInternalName())))
            .collect(Collectors.joining(" AND ")))
        .build();

    // The column list is the source keys followed by the new key, the same order as the SELECT
    // above, and the source query's specification is passed along with the SQL.
    writeBackService.stash(bridgeTable, QuerySpecification.newInstance(sql, sourceQuery),
        Stream.concat(sourceKeyFields.stream(), Stream.of(newKeyField)).collect(Collectors.toList()),
        resultReceiver, cancellationService);
  }

  @Override
  protected void importDatasetsIfNotOwned(
      ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

    // Objects.equals lets two null connector ids pass. Differing ids stop the tool before any SQL
    // is built, since every query here embeds both datasets in one statement.
    if (!Objects.equals(inDataset.getConnectorId(), inGeometryDataset.getConnectorId())) {
      throw InsightsException.unknown("input datasets are not from the same connector");
    }
    // Nothing is copied here: the inputs are used as they are, and the casts throw
    // ClassCastException if either is not a DatasetJDBC.
    this.sourceDataset = (DatasetJDBC) inDataset;
    this.geometryDataset = (DatasetJDBC) inGeometryDataset;
  }

  @Override
  protected QuerySpecification getDatasetQuery(DatasetJDBC dataset) {
    return getDatasetQueryForFields(dataset, dataset.getFields());
  }

  @Override
  protected QuerySpecification getDatasetQueryForFields(DatasetJDBC dataset, List<FieldJDBC> fields) {
    // The query is built for the entity type the dataset reports for these fields, with the given
    // field list.
    EntityType<FieldJDBC> requestedEntity = dataset.getEntityTypeForFields(fields);
    return dataset.getQuerySpecification(requestedEntity, fields, dialect);
  }

  @Override
  protected QuerySpecification generateResultSql(CatalogTable bridgeTable, FieldJDBC newKeyField,
      FieldJDBC newShapeField, QuerySpecification sourceQuery, QuerySpecification appendQuery) {

    FieldJDBC appendKeyField = getAppendKeyField();
    FieldJDBC appendGeometryField = geometryDataset.getField(params.getGeometryField());

    List<FieldJDBC> sourceKeyFields = getSourceKeyFields();

    // Parameters and CTEs of both inner queries are gathered because both are embedded as
    // subqueries in the single statement below.
    QuerySpecification combined = QuerySpecification.gatherParamsAndCTEs(sourceQuery, appendQuery);
    // Both joins are LEFT joins, so every source row is kept, and a row with no bridge entry gets
    // NULL for both the new key and the new shape. The new key is referenced without an alias; the
    // bridge table stores it under that name, and the geometry comes from the append row whose key
    // equals it.
    return QuerySpecification.newInstance(
        StringTemplate.format("SELECT s.*,${newKey},t.${appendGeometry} as ${newShape} " +
            " FROM (${sourceQuery}) s" +
            " LEFT JOIN ${bridgeTable} b ON ${sourceKeys}" +
            " LEFT JOIN (${appendQuery}) t " +
            "  ON t.${appendKey}=${newKey}")
            .put("bridgeTable", dialect.enquote(bridgeTable))
            .put("newKey", dialect.enquote(newKeyField.getInternalName()))
            .put("newShape", dialect.enquote(newShapeField.getInternalName()))
            .put("appendKey", dialect.enquote(appendKeyField.getInternalName()))
            .put("appendGeometry", dialect.enquote(appendGeometryField.getInternalName()))
            .put("sourceQuery", sourceQuery.getTableSource())
            .put("appendQuery", appendQuery.getTableSource())
            .put("sourceKeys", sourceKeyFields.stream()
                .map(f -> dialect.enquote(f.getInternalName()))
                .map(f -> "s." + f + " = b." + f)
                .collect(Collectors.joining(" AND ")))
            .build(),
        combined);
  }

  @Override
  protected DatasetJDBC createResultDataset(
      QuerySpecification resultSql, FieldJDBC newKeyField,
      FieldJDBC newShapeField,
      DatasetJDBC sourceDataset, SourceJoin<QuerySpecification> source,
      CancellationService cancellationService) {

    List<FieldJDBC> sourceKeyFields = getSourceKeyFields();
    // The join-field names from the parameters are looked up on the source dataset. The entity
    // type covering them is handed to AppendGeometryUtils together with the fields, the key fields
    // and the result SQL.
    List<FieldJDBC> sourceJoinFields = params.getJoinFields().stream()
        .map(sourceDataset::getField)
        .collect(Collectors.toList());

    EntityType<FieldJDBC> sourceEntityType = sourceDataset.getEntityTypeForFields(sourceJoinFields);

    // The new shape field is cast to GeometryFieldJDBC, so the field passed in must be one or the
    // cast throws. The empty list and the normalize flag are passed through unchanged.
    return AppendGeometryUtils.createResultDataset(
        sqlRunner, sourceDataset, sourceEntityType,
        sourceJoinFields, newKeyField, sourceKeyFields,
        resultSql, source, (GeometryFieldJDBC) newShapeField, new ArrayList<>(),
        params.isNormalize(), dialect, cancellationService
    );
  }

  @Override
  protected QuerySpecification getQueryWithMatchingExistingPoints(DatasetJDBC sourceDataset,
      DatasetJDBC appendDataset, ResultReceiver resultReceiver, CancellationService cancellationService) {

    FieldJDBC appendKeyField = getAppendKeyField();
    // The append dataset is first copied into a new table in the configured schema, named with the
    // append_shape_ prefix plus a random part, with the append key as its key field list. This
    // copy is what the update below changes, not the append data itself.
    CatalogTable shapeTable = new CatalogTable(schemaName, identifierGenerator.newRandomIdentifier("append_shape_"));
    writeBackService.stash(shapeTable, appendDataset.getQuerySpecification(dialect.getIdentifierEnquoter()),
        List.of(appendKeyField), resultReceiver, cancellationService);

    GeometryFieldJDBC appendGeometry = appendDataset.getGeometryField(params.getGeometryField());
    List<FieldJDBC> joinFields = params.getJoinFields().stream()
        .map(sourceDataset::getField)
        .collect(Collectors.toList());

    // The utility updates the key field in the stashed table, given the source dataset, the join
    // fields and the append geometry's spatial reference and column name. The table must already
    // have been stashed for this call to find it.
    AppendGeometryUtils.updateKeyFieldInShapeTableToMatchExistingPoints(sourceDataset,
        appendGeometry.getExtent().getSpatialReference(), appendGeometry.getInternalName(),
        appendKeyField, joinFields, shapeTable, sqlRunner, dialect, cancellationService);

    String finalSql = StringTemplate.format("SELECT * FROM ${shapeTable}")
        .put("shapeTable", dialect.enquote(shapeTable))
        .build();
    // The plain SELECT over the stashed copy carries the append dataset's specification, just as
    // createBridgeTable passes the source query's.
    return QuerySpecification.newInstance(finalSql,
        appendDataset.getQuerySpecification(dialect.getIdentifierEnquoter()));
  }

  @Override
  protected FieldJDBC cloneFieldWithName(DatasetJDBC dataset, FieldJDBC field, String name) {
    // The name service is built over the dataset's current fields and the dialect, so the internal
    // name it generates is derived with those fields in view.
    InternalFieldNameServiceJDBC internalNameService = new InternalFieldNameServiceJDBC(dataset.getFields(), dialect);
    // The display name is made unique against every existing field name in the dataset and bounded
    // by the dialect's identifier length. A requested name that is already taken comes back as a
    // different name.
    String newFieldName = getValidFieldName(name,
        dataset.getFields().stream().map(AbstractField::getName).collect(Collectors.toUnmodifiableSet()));
    // Geometry fields are rebuilt with the geometry builder so the copy keeps its
    // geometry-specific settings, and other fields use the generic builder. Both start from the
    // given field and replace only the name and the internal name.
    if (field instanceof GeometryFieldJDBC) {
      return new GeometryFieldJDBC.Builder((GeometryFieldJDBC) field)
          .withName(newFieldName)
          .withInternalName(internalNameService.generateInternalName(newFieldName))
          .build();
    } else {
      return new FieldJDBC.Builder<>(field)
          .withName(newFieldName)
          .withInternalName(internalNameService.generateInternalName(newFieldName))
          .build();
    }
  }

  @Override
  protected String getValidFieldName(String fieldName, Set<String> otherNames) {
    // The length bound is the dialect's maximum identifier length, the same bound the identifier
    // generator uses for table names.
    return FieldUtils.getUniqueName(fieldName, otherNames, dialect.getIdentifierSetting().getMaxLength());
  }

  @Override
  protected SourceDatabase<QuerySpecification> buildSourceTable(CatalogTable table, List<String> columns) {
    return new SourceTableJDBC(table, columns);
  }

  @Override
  protected SourceJoin<QuerySpecification> buildSourceJoin(QuerySpecification querySpec,
      SourceDatabase<QuerySpecification> leftSource, SourceDatabase<QuerySpecification> rightSource,
      JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> renamedColumns) {

    return new SourceJoinJDBC(querySpec, leftSource, rightSource, joinType, joinConditions, renamedColumns);
  }

  @Override
  protected SourceDatabase<QuerySpecification> buildSourceSql(Source source, List<String> columns, QuerySpecification querySpec) {
    return new SourceSqlJDBC(querySpec, columns, source);
  }

  @Override
  protected CatalogTable generateCatalogTable(String prefix) {
    // The prefix is followed by a random part, and the whole name is bounded by the generator's
    // length limit. The table is placed in the configured schema.
    String tableName = identifierGenerator.newRandomIdentifier(prefix);
    return new CatalogTable(schemaName, tableName);
  }
}
