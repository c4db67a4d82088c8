/*
 * Turns a catalog entry for one PostgreSQL table into a live dataset and hands it to the result
 * receiver. execute looks up the table and its column details, then settles on the key fields.
 * createFields builds the field list: date columns become a parent field plus date part fields,
 * and only the requested geometry column is kept. getResultEntity then attaches subtype and coded
 * value domain data. A keyless table added for a copy gets a generated row number key instead, and
 * the source is either the table itself or a SQL query that adds date part expressions.
 */
package com.esri.insights.connectors.postgresql.tools;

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
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.PostgreSQLCatalogService;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.AddDataUtils;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DateComponentUtils;
import com.esri.insights.connectors.postgresql.metadata.PostgreSQLColumn;
import com.esri.insights.jdbc.SourceDatabase;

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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AddPostgres implements Tool {

  private AddDataParameters.Data parameters;
  private PostgreSQLCatalogService catalogService;
  private ExtentService extentService;

  public AddPostgres(AddDataParameters parameters, PostgreSQLCatalogService catalogService, ExtentService extentService) {
    this.parameters = parameters.getParams().getData();
    this.catalogService = catalogService;
    this.extentService = extentService;
  }

  /**
   * Returns SELECT * over the quoted schema and table, with the fields' date part SQL added as
   * extra select columns, for example SELECT *, <expr> FROM "schema"."table"; with no date part
   * SQL it falls back to selectAll.
   */
  private static String createQuery(CatalogTable table, List<PostgresField> fields) {
    Collection<String> datePartSql = AddDataUtils.createSQLforDateFields(fields);
    if (ListUtils.isEmpty(datePartSql)) {
      return selectAll(table);
    } else {
      return String.format("SELECT *, %s FROM %s.%s",
              StringUtils.join(datePartSql, ", "),
              IdentifierEnquoterPostgres.ENQUOTER.enquote(table.getSchema()),
              IdentifierEnquoterPostgres.ENQUOTER.enquote(table.getName()));
    }
  }

  /**
   * Schema and table go through the Postgres enquoter so their names are kept exactly as written;
   * createSpatialField also passes this query to the extent calculation.
   */
  private static String selectAll(CatalogTable table) {
    return String.format("SELECT * FROM %s.%s",
            IdentifierEnquoterPostgres.ENQUOTER.enquote(table.getSchema()),
            IdentifierEnquoterPostgres.ENQUOTER.enquote(table.getName()));
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                      CancellationService cancellationService) {
    // The table is looked up from the request's catalog id, and its details supply the columns and
    // key columns used by every later step.
    CatalogTable table = catalogService.createTableFromUntrustedSource(parameters.getCatalogId());
    CatalogTableDetails<PostgreSQLColumn> tableDetails = catalogService.getTableDetails(table);

    Set<String> keyFieldIds = new HashSet<>();
    // The table's own keys are used only when no location is requested; otherwise the key fields
    // of the first location definition win and any further definitions are ignored.
    if (parameters.getLocationDefinitions().isEmpty()) {
      keyFieldIds.addAll(tableDetails.getKeys());
    } else {
      keyFieldIds.addAll(parameters.getLocationDefinitions().get(0).getKeyFields());
    }

    // A keyless table can only be added for a copy, where a generated row number becomes the key;
    // any other keyless request fails with UnsupportedOperationException.
    if (keyFieldIds.isEmpty()) {
      if (parameters.isForCopy()) {
        generateSequenceKeyFieldDataset(resultReceiver, table, tableDetails, cancellationService);
      } else {
        throw new UnsupportedOperationException("AddData empty key fields require forCopy");
      }
    } else {
      List<PostgresField> fields = createFields(table, tableDetails, cancellationService);
      // Key ids are column ids, so each is resolved to its column, then to its name, then
      // sanitized; ids that end in the same sanitized name collapse into one entry of the set.
      Set<String> keyFields = keyFieldIds
              .stream()
              .map(tableDetails::getColumn)
              .map(Column::getName)
              .map(PostgresIdentifierUtils::getSanitizedFieldName)
              .collect(Collectors.toSet());
      EntityType<PostgresField> entity = getResultEntity(table, tableDetails, keyFields, fields);

      // The query uses the entity's fields, which may carry domains added by getResultEntity, and
      // is used only in the branch with date fields.
      String query = createQuery(table, entity.getFields());
      List<String> finalColumns = entity.getFields().stream().map(PostgresField::getInternalName).collect(Collectors.toList());
      SourceDatabase<PostgresQuerySpec> source;

      // Without date fields the table is read directly with the final columns; with one, the date
      // part query is wrapped in a SQL source that still refers to the table and all of its
      // columns.
      if (fields.stream().noneMatch(f -> f.getType().isDateType())) {
        source = new PostgresSourceTable(table, finalColumns);
      } else {
        List<String> tableColumns = tableDetails.getColumns().stream().map(Column::getName).collect(Collectors.toList());
        PostgresSourceTable sourceTable = new PostgresSourceTable(table, tableColumns);
        source = new PostgresSourceSql(new PostgresQuerySpec(query), finalColumns, sourceTable);
      }

      resultReceiver.update(new PostgresDataset.Builder()
              .withName(table.getName())
              .withConnectorId(parameters.getRelationalCatalogService())
              .withEntityTypes(Collections.singletonList(entity))
              .withState(State.LIVE)
              .withSource(source)
              .build());
    }
  }

  /**
   * Builds the dataset for a keyless copy: an INT field is put ahead of the column fields and made
   * the only key, and ROW_NUMBER() in the query fills it with 1, 2, 3 and so on.
   */
  private void generateSequenceKeyFieldDataset(ResultReceiver resultReceiver, CatalogTable table,
                                               CatalogTableDetails<PostgreSQLColumn> tableDetails,
                                               CancellationService cancellationService) {
    List<PostgreSQLColumn> columns = tableDetails.getColumns();
    Set<String> colNames = columns.stream().map(Column::getName).collect(Collectors.toSet());
    List<PostgresField> fields = new ArrayList<>();
    // The name starts from "id" and is checked against the existing column names; the same value
    // serves as field name, internal name, alias and query alias, so the key and the query column
    // match.
    String newColumnId = PGUtils.getValidFieldName("id", colNames);
    fields.add(new PostgresField.Builder(newColumnId, FieldType.INT)
            .withInternalName(newColumnId)
            .withAlias(newColumnId)
            .withTable(String.format("%s.%s", table.getSchema(), table.getName()))
            .build());
    fields.addAll(createFields(table, tableDetails, cancellationService));
    EntityType<PostgresField> entityType = getResultEntity(table, tableDetails, List.of(newColumnId), fields);

    // The select lists every table column, including geometry columns that createFields may leave
    // out; the source gets the narrower final column list separately.
    String query = new StringTemplate("SELECT ROW_NUMBER() OVER() AS ${id}, ${columns} FROM ${schema}.${table}")
            .put("id", IdentifierEnquoterPostgres.ENQUOTER.enquote(newColumnId))
            .put("columns", columns.stream().map(Column::getName).map(IdentifierEnquoterPostgres.ENQUOTER::enquote).collect(Collectors.joining(",")))
            .put("schema", IdentifierEnquoterPostgres.ENQUOTER.enquote(table.getSchema()))
            .put("table", IdentifierEnquoterPostgres.ENQUOTER.enquote(table.getName()))
            .build();
    // With date fields, the numbered query becomes subquery t and the date part expressions come
    // after t.*, so the row number and the table columns stay in front.
    if (fields.stream().anyMatch(f -> f.getType().isDateType())) {
      Collection<String> datePartSql = AddDataUtils.createSQLforDateFields(fields);
      query = StringTemplate.format("SELECT t.*, ${dateParts} FROM (${query}) t")
              .put("query", query)
              .put("dateParts", StringUtils.join(datePartSql, ", "))
              .build();
    }

    // Unlike execute, this path always uses a SQL source, because the row number column exists
    // only in the query.
    List<String> tableColumns = tableDetails.getColumns().stream().map(Column::getName).collect(Collectors.toList());
    PostgresSourceTable sourceTable = new PostgresSourceTable(table, tableColumns);
    List<String> finalColumns = entityType.getFields().stream().map(PostgresField::getInternalName).collect(Collectors.toList());
    PostgresSourceSql source = new PostgresSourceSql(new PostgresQuerySpec(query), finalColumns, sourceTable);

    resultReceiver.update(new PostgresDataset.Builder()
            .withName(table.getName())
            .withConnectorId(parameters.getRelationalCatalogService())
            .withEntityTypes(Collections.singletonList(entityType))
            .withState(State.LIVE)
            .withSource(source)
            .build());
  }

  /**
   * Subtype lookup gets a map from lower-cased internal name to field name, built only from fields
   * with no role; two such fields whose internal names differ only in case make toMap throw
   * IllegalStateException. Subtypes are fetched only when the catalog reports a subtype field.
   */
  private EntityType<PostgresField> getResultEntity(CatalogTable table,
                                                    CatalogTableDetails<PostgreSQLColumn> tableDetails,
                                                    Collection<String> keyFields, List<PostgresField> fields) {
    Map<String, String> columnFieldNameMap = fields.stream()
            .filter(f -> f.getRole() == null)
            .collect(Collectors.toMap(f -> f.getInternalName().toLowerCase(Locale.ENGLISH), AbstractField::getName));
    String subtypeField = catalogService.getSubtypeField(table, columnFieldNameMap);
    Collection<SubtypeDataset> subtypeDatasets = subtypeField != null
            ? catalogService.getSubtypes(table, tableDetails, columnFieldNameMap) : Collections.emptyList();

    // With subtypes, fields can gain domains shared by every subtype, and domains are merged from
    // columns and subtypes; without subtypes only column domains are used and the subtype field is
    // null.
    if (!subtypeDatasets.isEmpty()) {
      List<PostgresField> updatedFields = getUpdatedFields(fields, subtypeDatasets);
      Collection<CodedValueDomainDataset> domains = getDomains(subtypeDatasets, tableDetails);
      return new EntityType<>(keyFields, updatedFields, subtypeField, subtypeDatasets, domains);
    } else {
      Collection<CodedValueDomainDataset> domains = tableDetails
              .getColumns()
              .stream()
              .map(AdvancedCatalogColumn::getGdbDomain)
              .filter(Objects::nonNull)
              .collect(Collectors.toList());
      return new EntityType<>(keyFields, fields, null, subtypeDatasets, domains);
    }
  }

  /**
   * Collects the column domains plus the domains of each subtype that has a domain map, drops
   * nulls and keeps the first domain seen for each name, so a shared domain appears once.
   */
  private static Collection<CodedValueDomainDataset> getDomains(Collection<SubtypeDataset> gdbTypes,
                                                                CatalogTableDetails<PostgreSQLColumn> tableDetails) {
    Collection<CodedValueDomainDataset> columnDomains = tableDetails
            .getColumns()
            .stream()
            .map(AdvancedCatalogColumn::getGdbDomain)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());

    Collection<CodedValueDomainDataset> subtypeDomains = gdbTypes
            .stream()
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
   * Gets the domains from the subtypes and updates the fields for getting a domain set per field instead of
   * a domain set per subtype per field.
   */
  private static List<PostgresField> getUpdatedFields(
          List<PostgresField> fields, Collection<SubtypeDataset> subtypeDatasets) {
    // Keeps the first domain found for each attribute across the subtypes; distinctByKey removes
    // later entries for the same attribute, so toMap never meets a duplicate key.
    Map<String, CodedValueDomainDataset> attributeDomains = subtypeDatasets
            .stream()
            .map(s -> s.getGdbDomains().entrySet())
            .flatMap(Collection::stream)
            .filter(StreamUtils.distinctByKey(Map.Entry::getKey))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    Map<String, CodedValueDomainDataset> attributesToUpdate = new HashMap<>();
    for (Map.Entry<String, CodedValueDomainDataset> entry : attributeDomains.entrySet()) {
      // Each subtype map holds an attribute at most once, so the count equals the number of
      // subtypes only if all of them use a domain of the same name for it. With three subtypes all
      // using one domain name, the count is 3 and the domain is moved onto the field; if one
      // subtype uses another name or lacks the attribute, the count is 2 and nothing changes.
      long count = subtypeDatasets
              .stream()
              .map(s -> s.getGdbDomains().entrySet())
              .flatMap(Collection::stream)
              .filter(f -> f.getKey().equals(entry.getKey()) &&
                      f.getValue().getName().equals(entry.getValue().getName()))
              .count();

      if (count == subtypeDatasets.size()) {
        attributesToUpdate.put(entry.getKey(), entry.getValue());
      }
    }

    return fields
            .stream()
            .map(f -> {
              // Fields are matched by field name, and a domain that a field already has is never
              // replaced.
              if (attributesToUpdate.containsKey(f.getName()) && f.getGdbDomain() == null) {
                return new PostgresField.Builder(f).withGdbDomain(attributesToUpdate.get(f.getName())).build();
              } else {
                return f;
              }
            })
            .collect(Collectors.toList());
  }

  /**
   * Fields are built in column order. usedInternalNames starts with every column name and
   * usedFieldNames gathers the chosen field names; both are given to DateComponentUtils when it
   * names the date part fields.
   */
  private List<PostgresField> createFields(CatalogTable table, CatalogTableDetails<PostgreSQLColumn> tableDetails,
                                           CancellationService cancellationService) {
    List<PostgresField> fields = new ArrayList<>();
    String schemaAndTable = String.format("%s.%s", table.getSchema(), table.getName());
    Set<String> usedFieldNames = new HashSet<>();
    Set<String> usedInternalNames = tableDetails.getColumns().stream().map(Column::getName).collect(Collectors.toSet());
    boolean requestsGeometry = !parameters.getLocationDefinitions().isEmpty();
    for (PostgreSQLColumn column : tableDetails.getColumns()) {
      String columnName = column.getName();
      // The name is checked against the names of the fields built so far, including date part
      // fields already generated.
      String fieldName = PostgresIdentifierUtils.getValidUnescapedFieldName(columnName,
              fields.stream().map(AbstractField::getName).collect(Collectors.toSet()));
      usedFieldNames.add(fieldName);
      // A date column that has a domain falls through to the plain field branch below, so it keeps
      // its domain and gets no date part fields.
      if (column.getType().isDateType() && column.getGdbDomain() == null) {
        FieldType dateFieldType = column.getType();
        // date is represented by a listing of "virtual" date part fields
        // created once per date field
        // a date field can be associated with a virtual field
        List<PostgresField> datePartFields = DateComponentUtils.createDateComponentFields(fieldName, columnName, columnName, table.getName(), usedFieldNames, usedInternalNames, dateFieldType);
        List<String> childFields = datePartFields.stream().map(PostgresField::getName).collect(Collectors.toList());
        PostgresField dateField = new PostgresField.Builder(fieldName, column.getType())
                .withInternalName(columnName)
                .withAlias(columnName)
                .withChildFields(childFields)
                .withTable(schemaAndTable)
                .build();
        // The parent date field goes in before its date part fields, whose names it lists as child
        // fields.
        fields.add(dateField);
        fields.addAll(datePartFields);
      } else if (column.getType() != FieldType.GEOMETRY) {
        fields.add(new PostgresField.Builder(fieldName, column.getType()).withInternalName(columnName).withAlias(columnName)
                .withTable(schemaAndTable)
                .withGdbDomain(column.getGdbDomain())
                .build());
      } else if (requestsGeometry && parameters.getLocationDefinitions().get(0).getGeoField().equals(column.getId())) {
        //todo: handle multiple geometries?
        fields.add(createSpatialField(table, tableDetails, schemaAndTable, cancellationService));
      }
    }
    // Geometry columns are kept only when a location is requested and the column id equals the
    // first location's geo field; all others are dropped. The display field is chosen from the
    // finished list and set only on geometry fields, through a builder copy.
    String displayField = FieldUtils.getDisplayField(fields);
    return fields.stream().map(f -> {
      if (f.getType() == FieldType.GEOMETRY) {
        return new PostgresField.Builder(f).withDisplayField(displayField).build();
      } else {
        return f;
      }
    }).collect(Collectors.toList());
  }

  /**
   * Expects exactly one column with the requested id. Its name is only sanitized, not checked
   * against the other field names. The extent is computed over selectAll, so it covers the whole
   * table, and the cancellation service is passed along.
   */
  private PostgresField createSpatialField(CatalogTable table,
                                           CatalogTableDetails<PostgreSQLColumn> tableDetails,
                                           String schemaAndTable, CancellationService cancellationService) {
    String requestedGeoField = parameters.getLocationDefinitions().get(0).getGeoField();
    PostgreSQLColumn spatialColumn = tableDetails.getColumns().stream()
            .filter(col -> col.getId().equals(requestedGeoField))
            .collect(StreamUtils.exactlyOne());
    String fieldName = PostgresIdentifierUtils.getSanitizedFieldName(spatialColumn.getName());
    PostgresField.Builder builder = new PostgresField.Builder(fieldName, spatialColumn.getType())
            .withAlias(spatialColumn.getName())
            .withInternalName(spatialColumn.getName())
            .withTable(schemaAndTable)
            .withSpatialType(spatialColumn.getSpatialType());
    builder.withGeometryType(spatialColumn.getGeometryType())
            .withExtent(extentService.calculateExtent(selectAll(table),
                    spatialColumn.getName(),
                    spatialColumn.getSpatialReference(),
                    spatialColumn.getSpatialType(),
                    spatialColumn.getGeometryType(),
                    cancellationService));
    return builder.build();
  }

}
