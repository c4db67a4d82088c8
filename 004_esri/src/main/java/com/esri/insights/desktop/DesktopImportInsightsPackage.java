/*
 * Supplies the PostgreSQL and SDE specific steps that the inherited package import calls to quote
 * identifiers, name and create tables, and build the resulting datasets. Fields are copied into a
 * target table by cloneFieldWithNewTable, which keeps internal names unique through a
 * caller-supplied set and registers each geometry field's spatial reference in SDE. Table creation
 * goes through CreateTableTool with SDE spatial storage. Imported data is then wrapped as table or
 * join sources and recorded in a static dataset.
 */
package com.esri.insights.desktop;

import com.esri.insights.Self;
import com.esri.insights.UploadedFile;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.IndexService;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.SdeSpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.connectors.postgresql.base.tools.CreateTableTool;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.ImportInsightsPackage;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class DesktopImportInsightsPackage extends ImportInsightsPackage<PostgresField, PostgresDataset,
        PostgresQuerySpec, SourceDatabase<PostgresQuerySpec>, CatalogTable> {

  public DesktopImportInsightsPackage(DataSource dataSource,
                                      UploadedFile uploadedFile,
                                      Self self,
                                      InsertService<PostgresDataset> insertService,
                                      IndexService<PostgresField, PostgresDataset> indexService,
                                      String connectorId) {
    super(dataSource, uploadedFile, self, insertService, indexService, connectorId);
  }

  @Override
  protected String escapeIdentifier(String string) {
    // Both overloads use the same Postgres enquoter, so plain names and catalog tables are quoted
    // alike.
    return IdentifierEnquoterPostgres.ENQUOTER.enquote(string);
  }

  @Override
  protected String escapeIdentifier(CatalogTable table) {
    return IdentifierEnquoterPostgres.ENQUOTER.enquote(table);
  }

  @Override
  protected String fieldInternalName(PostgresField field) {
    // The internal name is the column name in the database, which can differ from the display name
    // when cloneFieldWithNewTable had to change it.
    return field.getInternalName();
  }

  @Override
  protected CatalogTable generateRandomTable() {
    // Each call makes a fresh generated name with the "_import" prefix in the fixed "insights"
    // schema, so repeated imports do not reuse a table.
    return new CatalogTable("insights", PGUtils.generatePostgresIdentifier("_import"));
  }

  /**
   * The usedInternalNames set is shared across calls and changed here, so every field cloned into
   * one table must get the same set.
   */
  @Override
  protected PostgresField cloneFieldWithNewTable(Field field, Set<String> usedInternalNames, CatalogTable targetTable) {
    // The field name is checked against names already taken. Adding the result to the set at once
    // is what keeps a later field with the same or a clashing name from getting this column name
    // too.
    String internalName = PostgresIdentifierUtils.getValidUnescapedFieldName(field.getName(), usedInternalNames);
    usedInternalNames.add(internalName);
    // The new field keeps the source name, alias, role, child fields and length, but takes the
    // target table's name and the new internal name.
    PostgresField.Builder f = new PostgresField.Builder(field.getName(), field.getType()).
            withInternalName(internalName).
            withAlias(field.getAlias()).
            withRole(field.getRole()).
            withChildFields(field.getChildFields()).
            withLength(field.getLength()).
            withTable(targetTable.getName());

    // Only fields that implement WithDomains carry a geodatabase domain, so other fields are built
    // without one.
    if (field instanceof WithDomains) {
      f.withGdbDomain(((WithDomains) field).getGdbDomain());
    }

    if (field.getType() == FieldType.GEOMETRY) {
      // The cast assumes every field typed GEOMETRY is a GeometryField; any other class with that
      // type would fail here with a ClassCastException.
      GeometryField<? extends Extent> geomField = (GeometryField<?>) field;
      SpatialReference sref = geomField.getExtent().getSpatialReference();

      // Ensure the sref exists on SDE
      SdeSpatialReferenceService srsService = new SdeSpatialReferenceService(dataSource);
      // The returned SDE reference is needed to build the extent below, so the spatial reference
      // must be registered before the extent exists. A new service is made for each geometry
      // field.
      SpatialReferenceSde sdeSref = srsService.ensureSpatialReference(sref);
      // The bounds are copied unchanged; only the spatial reference is replaced by its SDE form.
      ExtentSde extent = new ExtentSde(geomField.getExtent().getXmin(),
              geomField.getExtent().getYmin(),
              geomField.getExtent().getXmax(),
              geomField.getExtent().getYmax(),
              sdeSref);
      // The storage type is always SDE, matching the SpatialType passed to CreateTableTool in
      // createTableWithTool.
      f.withGeometryType(geomField.getGeometryType()).
              withSpatialType(SpatialType.SDE).
              withExtent(extent).
              withDrawingInfo(geomField.getDrawingInfo()).
              withDisplayField(geomField.getDisplayField());
    }

    return f.build();
  }

  @Override
  protected PostgresDataset generateResultDataset(String name, List<EntityType<PostgresField>> entityTypes, List<Relationship<EntityType<PostgresField>>> relationships, String sourceSql, SourceDatabase<PostgresQuerySpec> sourceTable) {
    // The dataset is marked STATIC and stamped with the current time in epoch milliseconds. Its
    // source is the table or join built by createSourceTable or createSourceJoin.
    return new PostgresDataset.Builder().
            withName(name).
            withConnectorId("desktop-connector"). // connectorId
            withEntityTypes(entityTypes).
            withRelationships(relationships).
            withState(State.STATIC).
            withCreated(Instant.now().toEpochMilli()).
            withSource(sourceTable).
            build();
  }

  @Override
  protected void createTableWithTool(CreateTableParameters createTableParameters, CatalogTable newTable, List<PostgresField> keyFields, List<BaseField> fields) {
    CreateTableTool createTableTool = new CreateTableTool(dataSource, SpatialType.SDE, createTableParameters, connectorId);
    // Key fields are reduced to their internal column names. The full field list is passed as
    // given.
    String createTableSql = createTableTool.createTableSql(newTable, fields, keyFields.stream().map(PostgresField::getInternalName).collect(Collectors.toList()));
    // The SQL is built first and then run as a separate step against the tool's data source.
    createTableTool.createTable(createTableSql);
  }

  @Override
  protected List<String> getColumns(List<PostgresField> fields) {
    // The columns keep the order of the fields, giving the internal names that createSourceTable
    // records for the table source.
    return fields.stream().map(PostgresField::getInternalName).collect(Collectors.toList());
  }

  @Override
  protected SourceDatabase<PostgresQuerySpec> createSourceTable(CatalogTable catalogTable, List<String> columns) {
    return new PostgresSourceTable(catalogTable, columns);
  }

  @Override
  protected SourceDatabase<PostgresQuerySpec> createSourceJoin(PostgresQuerySpec querySpec, SourceDatabase<PostgresQuerySpec> leftSource, SourceDatabase<PostgresQuerySpec> rightSource, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> subColumnsToColumns) {
    // The sub-column to column map is passed through unchanged, so the join can resolve columns
    // from both sides.
    return new PostgresSourceJoin(querySpec, leftSource, rightSource, joinType, joinConditions, subColumnsToColumns);
  }

  @Override
  protected PostgresQuerySpec createQuerySpec(String querySpec) {
    return new PostgresQuerySpec(querySpec);
  }
}
