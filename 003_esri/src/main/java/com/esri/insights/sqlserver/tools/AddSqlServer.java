/*
 * Builds a live SQL Server dataset from one catalog table. execute loads the table details and
 * takes its key fields from the first location definition, or else from the table's own keys; when
 * neither gives any and the data is being copied, it adds a ROW_NUMBER() id column as the key.
 * buildFields turns columns into fields: it skips geometry columns that no location definition
 * asks for, adds derived date component fields, and computes geometry extents. getResultEntity
 * then attaches subtype and coded-value domain data. Any field without a catalog id is derived,
 * and its presence makes the source a SQL query that selects the derived expressions next to the
 * table's columns.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.AddDataParameters;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.AdvancedCatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.connectors.FieldNameService;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerCatalogService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.catalog.SqlServerColumn;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.tools.toolutils.DateComponentUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Keeps only the data block of the parameters and two services in final fields, so each call to
 * execute works from the same inputs and stores nothing between calls.
 */
public final class AddSqlServer implements Tool {

  private final AddDataParameters.Data params;

  private final SqlServerCatalogService catalog;

  private final ExtentService extentService;

  public AddSqlServer(AddDataParameters params, SqlServerCatalogService catalog, ExtentService extentService) {
    // Only the nested data block is kept, and the outer parameters object is not held.
    this.params = params.getParams().getData();
    this.catalog = catalog;
    this.extentService = extentService;
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService
  ) {

    // Turns the requested catalog id into a table, then loads that table's columns and keys for
    // all later steps.
    CatalogTable table = catalog.createTableFromUntrustedSource(params.getCatalogId());

    CatalogTableDetails<SqlServerColumn> tableDetails = catalog.getTableDetails(table);

    Set<String> keyFieldIds = new HashSet<>();
    // Only the first location definition supplies key fields. Other definitions matter only in
    // buildFields, where their geo fields select geometry columns. When there are no definitions,
    // the table's own keys are used.
    if (params.getLocationDefinitions().isEmpty()) {
      keyFieldIds.addAll(tableDetails.getKeys());
    } else {
      keyFieldIds.addAll(params.getLocationDefinitions().get(0).getKeyFields());
    }

    // A table with no key can only be added for a copy, where a generated row-number key stands
    // in. Any other request fails with UnsupportedOperationException.
    if (keyFieldIds.isEmpty()) {
      if (!params.isForCopy()) {
        throw new UnsupportedOperationException("AddData empty key fields require forCopy");
      }
      generateSequenceKeyFieldDataset(resultReceiver, table, tableDetails, cancellationService);
    } else {
      List<SqlServerField> fields = buildFields(tableDetails.getColumns(), cancellationService);

      // Fields without a catalog id, the derived ones, are left out of this map. Collectors.toMap
      // throws IllegalStateException if two fields share a catalog id.
      Map<String, SqlServerField> fieldsById = fields
          .stream()
          .filter(f -> f.getCatalogId() != null)
          .collect(Collectors.toMap(f -> f.getCatalogId().getId(), f -> f));
      // Each key id must match a field in fieldsById. An id with no match gives null from get, and
      // getName then throws NullPointerException.
      Collection<String> keyFields = keyFieldIds.stream()
          .map(fieldsById::get)
          .map(AbstractField::getName)
          .collect(Collectors.toList());

      EntityType<SqlServerField> entityType = getResultEntity(table, tableDetails, keyFields, fields);

      // The ", " prefix lets the list follow SELECT * directly. For example, two derived fields
      // give ", expr1 AS quoted1, expr2 AS quoted2", and no derived fields give the empty string.
      StringJoiner joiner = new StringJoiner(", ", ", ", "").setEmptyValue("");
      entityType.getFields().stream().filter(f -> f.getCatalogId()==null)
          .map(f -> f.getExpression() + " AS " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()))
          .forEach(joiner::add);

      // The output columns follow the entity's field order and use internal database names, not
      // display names.
      List<String> finalColumns = entityType
          .getFields()
          .stream()
          .map(SqlServerField::getInternalName)
          .collect(Collectors.toList());

      SourceDatabase<QuerySpecification> source;
      // When every field maps to a real column, the table is read directly with the final column
      // list. Otherwise a SELECT * query adds the derived expressions after the table's columns.
      if(entityType.getFields().stream().noneMatch(f -> f.getCatalogId() == null)) {
        source = new SqlServerSourceTable(table, finalColumns);
      } else {
        StringTemplate template = StringTemplate.format("SELECT * ${dateParts} FROM ${table}")
            .put("table", IdentifierEnquoterMSSQL.ENQUOTER.enquote(table))
            .put("dateParts", joiner.toString());

        // The wrapped source table lists only the physical columns, while finalColumns also holds
        // the derived names.
        List<String> tableColumns = tableDetails.getColumns()
            .stream()
            .map(Column::getName)
            .collect(Collectors.toList());
        SqlServerSourceTable sourceTable = new SqlServerSourceTable(table, tableColumns);
        source = new SqlServerSourceSql(QuerySpecification.newInstance(template.build()), finalColumns, sourceTable);
      }

      SqlServerDataset dataset = new SqlServerDataset
          .Builder()
          .withConnectorId(params.getRelationalCatalogService())
          .withEntityTypes(Collections.singletonList(entityType))
          .withState(State.LIVE)
          .withName(table.getName())
          .withSource(source)
          .build();
      resultReceiver.update(dataset);
    }
  }

  // Builds a dataset whose key is a generated ROW_NUMBER() id column.
  private void generateSequenceKeyFieldDataset(
      ResultReceiver resultReceiver,
      CatalogTable table,
      CatalogTableDetails<SqlServerColumn> tableDetails,
      CancellationService cancellationService
  ) {
    // colNames holds the physical column names, so the generated id name is derived with them in
    // view.
    List<SqlServerColumn> columns = tableDetails.getColumns();
    Set<String> colNames = columns
        .stream()
        .map(Column::getName)
        .collect(Collectors.toSet());

    List<SqlServerField> fields = new ArrayList<>();
    String newColumnId = SqlServer.getValidFieldName("id", colNames);
    // The id field comes first and gets a column-style catalog id. Because of that, the catalogId
    // == null filters below do not treat it as a derived field.
    fields.add(new SqlServerField.Builder(newColumnId, FieldType.INT)
        .withInternalName(newColumnId)
        .withAlias(newColumnId)
        .withCatalogId(CatalogId.createColumn(table.getSchema(), table.getName(), newColumnId))
        .build());
    fields.addAll(buildFields(tableDetails.getColumns(), cancellationService));

    // The generated id is the only key field of the entity.
    EntityType<SqlServerField> entityType = getResultEntity(table, tableDetails, List.of(newColumnId), fields);

    // SQL Server requires an ORDER BY inside OVER for ROW_NUMBER(). ORDER BY (SELECT NULL) meets
    // that without imposing an order, so the ids follow whatever order the server returns rows in.
    String query = new StringTemplate(
        "SELECT ROW_NUMBER() OVER(ORDER BY (SELECT NULL)) AS ${id}, ${columns} FROM ${schemaAndTable}")
        .put("id", IdentifierEnquoterMSSQL.ENQUOTER.enquote(newColumnId))
        .put("columns", columns.stream()
            .map(Column::getName)
            .map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
            .collect(Collectors.joining(",")))
        .put("schemaAndTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(table))
        .build();

    StringJoiner joiner = new StringJoiner(", ", ", ", "").setEmptyValue("");
    entityType.getFields().stream().filter(f -> f.getCatalogId()==null)
        .map(f -> f.getExpression() + " AS " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()))
        .forEach(joiner::add);

    // Only when derived fields exist is the numbered query wrapped as subquery t with their
    // expressions added. Otherwise the query is used as it stands.
    if(!joiner.toString().isEmpty()){
      query = StringTemplate.format("SELECT t.* ${dateParts} FROM (${query}) t")
          .put("query", query)
          .put("dateParts", joiner.toString())
          .build();
    }

    QuerySpecification querySpec = new QuerySpecification(query, Collections.emptySet(), Collections.emptyList());

    List<String> tableColumns = tableDetails.getColumns()
        .stream()
        .map(Column::getName)
        .collect(Collectors.toList());
    // As in execute, the source table lists only the physical columns, while finalColumns also
    // includes the id and any derived fields.
    SqlServerSourceTable sourceTable = new SqlServerSourceTable(table, tableColumns);
    List<String> finalColumns = entityType
        .getFields()
        .stream()
        .map(SqlServerField::getInternalName)
        .collect(Collectors.toList());
    SqlServerSourceSql source = new SqlServerSourceSql(querySpec, finalColumns, sourceTable);
    SqlServerDataset dataset = new SqlServerDataset
        .Builder()
        .withConnectorId(params.getRelationalCatalogService())
        .withEntityTypes(Collections.singletonList(entityType))
        .withState(State.LIVE)
        .withName(table.getName())
        .withSource(source)
        .build();

    resultReceiver.update(dataset);
  }

  /**
   * Builds the entity type. It looks up a subtype field using a map from lower-cased internal
   * names to field names, taken from fields with no role. With subtypes, the fields may gain
   * domains that all subtypes share, and the domains merge column and subtype domains; without
   * subtypes, only the columns' own domains are attached.
   */
  private EntityType<SqlServerField> getResultEntity(
      CatalogTable table,
      CatalogTableDetails<SqlServerColumn> tableDetails,
      Collection<String> keyFields,
      List<SqlServerField> fields
  ) {
    // Locale.ENGLISH keeps the lower-casing independent of the default locale. toMap throws if two
    // fields with no role have internal names that differ only in case.
    Map<String, String> columnFieldNameMap = fields.stream()
        .filter(f -> f.getRole() == null)
        .collect(Collectors.toMap(f -> f.getInternalName().toLowerCase(Locale.ENGLISH), AbstractField::getName));
    String subtypeField = catalog.getSubtypeField(table, columnFieldNameMap);
    // The subtypes are requested only when a subtype field was found. Otherwise the collection
    // stays empty and the plain branch below runs.
    Collection<SubtypeDataset> subtypeDatasets = subtypeField != null ?
        catalog.getSubtypes(table, tableDetails, columnFieldNameMap) : Collections.emptyList();
    if (!subtypeDatasets.isEmpty()) {
      List<SqlServerField> updatedFields = getUpdatedFields(fields, subtypeDatasets);
      Collection<CodedValueDomainDataset> domains = getDomains(subtypeDatasets, tableDetails);
      return new EntityType<>(keyFields, updatedFields, subtypeField, subtypeDatasets, domains);
    }
    Collection<CodedValueDomainDataset> domains =  tableDetails.getColumns()
        .stream()
        .map(AdvancedCatalogColumn::getGdbDomain)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    // At this point subtypeDatasets is empty and no subtype field is set.
    return new EntityType<>(keyFields, fields, null, subtypeDatasets, domains);
  }

  /**
   * Merges the columns' domains with every subtype's domains, drops nulls, and keeps one domain
   * per name. A domain used by both a column and a subtype therefore appears once.
   */
  private static Collection<CodedValueDomainDataset> getDomains(Collection<SubtypeDataset> gdbTypes,
      CatalogTableDetails<SqlServerColumn> tableDetails) {
    Collection<CodedValueDomainDataset> columnDomains = tableDetails.getColumns()
        .stream()
        .map(AdvancedCatalogColumn::getGdbDomain)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    Collection<CodedValueDomainDataset> subtypeDomains = gdbTypes.stream()
        .filter(f -> f.getGdbDomains() != null)
        .map(s -> s.getGdbDomains().values())
        .flatMap(Collection::stream)
        .collect(Collectors.toList());

    return ListUtils.merge(columnDomains, subtypeDomains)
        .stream()
        .filter(Objects::nonNull)
        .filter(StreamUtils.distinctByKey(CodedValueDomainDataset::getName))
        .collect(Collectors.toList());
  }

  /**
   * Gives a field a subtype domain only when every subtype maps that attribute key to a domain of
   * the same name and the field has no domain of its own. Example: with 3 subtypes that all map
   * "status" to a domain named D, count is 3, which equals the size, so the field named status
   * gets D. If one subtype uses another name, count is at most 2 and the field is left unchanged.
   */
  private static List<SqlServerField> getUpdatedFields(List<SqlServerField> fields,
      Collection<SubtypeDataset> subtypeDatasets) {
    Map<String, CodedValueDomainDataset> attributeDomains = subtypeDatasets.stream()
        .map(s -> s.getGdbDomains().entrySet())
        .flatMap(Collection::stream)
        .filter(StreamUtils.distinctByKey(Map.Entry::getKey))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    Map<String, CodedValueDomainDataset> attributesToUpdate = new HashMap<>();
    for(Map.Entry<String, CodedValueDomainDataset> e : attributeDomains.entrySet()){
      long count = subtypeDatasets.stream()
          .map(s -> s.getGdbDomains().entrySet())
          .flatMap(Collection::stream)
          .filter(f -> f.getKey().equals(e.getKey()) && f.getValue().getName().equals(e.getValue().getName())).count();
      if(count == subtypeDatasets.size()) attributesToUpdate.put(e.getKey(), e.getValue());
    }

    return fields.stream().map(f -> {
      // Attribute keys are matched against field display names, not internal names.
      if(attributesToUpdate.containsKey(f.getName()) && f.getGdbDomain() == null){
        return new SqlServerField.Builder(f).withGdbDomain(attributesToUpdate.get(f.getName())).build();
      }
      return f;
    }).collect(Collectors.toList());
  }

  /**
   * Keeps a geometry column only if some location definition names its id as the geo field. A date
   * column without a domain is followed directly by its derived date component fields, and the
   * parent lists those fields as children.
   */
  private List<SqlServerField> buildFields(List<SqlServerColumn> columns, CancellationService cancellationService) {
    List<SqlServerField> fields = new ArrayList<>(columns.size());
    for (SqlServerColumn sqlServerColumn : columns) {
      if (sqlServerColumn.getType() == FieldType.GEOMETRY) {
        boolean requested = params.getLocationDefinitions().stream()
            .map(AddDataParameters.LocDef::getGeoField)
            .anyMatch(geoField -> geoField.equals(sqlServerColumn.getId()));
        if (!requested) continue;
      }

      List<SqlServerField> dateComponentFields = new ArrayList<>();

      // A date field is built twice. The first build is the parent passed to
      // createDateComponentFields, together with the names and internal names already used, and
      // the second build adds the child names. toField sees the same used fields both times, so
      // both builds get the same name.
      SqlServerField field = toField(sqlServerColumn, fields, cancellationService).build();
      if (sqlServerColumn.getType().isDateType() && sqlServerColumn.getGdbDomain() == null) {
        Set<String> names = fields.stream().map(AbstractField::getName).collect(Collectors.toSet());
        Set<String> internalNames = fields.stream().map(SqlServerField::getInternalName).collect(Collectors.toSet());
        dateComponentFields.addAll(DateComponentUtils.createDateComponentFields(field, names, internalNames));
        field = toField(sqlServerColumn, fields, cancellationService)
            .withChildFields(dateComponentFields.stream().map(AbstractField::getName).collect(Collectors.toList()))
            .build();
      }

      fields.add(field);
      fields.addAll(dateComponentFields);
    }

    // The display field is picked only after all fields exist, then set on every geometry field.
    // All other fields pass through unchanged.
    String displayField = FieldUtils.getDisplayField(fields);

    return fields.stream().map(f -> {
      if (f.getType() == FieldType.GEOMETRY) {
        return new SqlServerField.Builder(f).withDisplayField(displayField).build();
      }
      return f;
    }).collect(Collectors.toList());
  }

  private SqlServerField.Builder toField(
      SqlServerColumn column,
      List<SqlServerField> usedFields,
      CancellationService cancellationService
  ) {
    // The field name is made unique against the names already used. The internal name and alias
    // keep the raw column name, so SQL always refers to the real column.
    String fieldName = FieldNameService.getValidUnescapedFieldName(column.getName(),
        usedFields.stream().map(AbstractField::getName).collect(Collectors.toSet()));
    SqlServerField.Builder field = new SqlServerField.Builder(fieldName, column.getType())
        .withInternalName(column.getName())
        .withAlias(column.getName())
        .withCatalogId(column.getCatalogId())
        .withGdbDomain(column.getGdbDomain());
    // Only geometry columns get a geometry type, a server type and an extent, and the extent costs
    // a database query.
    if (column.getType() == FieldType.GEOMETRY) {
      ExtentSqlServer extentSqlServer = getExtent(column, cancellationService);
      field.withGeometryType(column.getGeometryType())
          .withExtent(extentSqlServer)
          .withSqlServerType(SqlServerType.fromString(column.getSqlServerType()));
    }
    return field;
  }

  private ExtentSqlServer getExtent(SqlServerColumn column, CancellationService cancellationService) {
    // The extent is computed over every row of the table named by the column's catalog schema and
    // table. The cancellation service is passed through so the extent service can stop the query.
    String source = new StringTemplate("SELECT * FROM ${source}")
        .put("source",
            IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable(column.getCatalogId().getSchema(),
                column.getCatalogId().getTable())))
        .build();
    SqlServerType geomType = SqlServerType.fromString(column.getSqlServerType());
    String columnName = column.getName();
    SpatialReferenceSqlServer spatialReference = column.getSpatialReference();
    return extentService.calculateExtent(QuerySpecification.newInstance(source), columnName,
        spatialReference, geomType, cancellationService);
  }
}
