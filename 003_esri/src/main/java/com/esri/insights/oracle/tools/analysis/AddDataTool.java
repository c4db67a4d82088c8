/*
 * Publishes one Oracle table as a live dataset with a single entity type. It resolves the catalog
 * id to table details and takes key fields from the first location definition, or else from the
 * table's own keys. It then builds fields (skipping geometry columns that are not requested,
 * computing extents, and adding derived date-component fields) and attaches subtype and
 * coded-value domain information. The source is either a plain table read or a SQL query that adds
 * the derived expressions. When there are no keys and copying is requested, a row-numbered id
 * column is generated instead.
 */
package com.esri.insights.oracle.tools.analysis;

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
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.catalog.OracleColumn;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.services.OracleCatalogService;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.tools.toolutils.DateComponentUtils;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;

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

public class AddDataTool implements Tool {

  private final AddDataParameters.Data params;

  private final OracleCatalogService catalogService;

  private final OracleExtentService extentService;

  public AddDataTool(AddDataParameters toolParameters,
                     OracleCatalogService catalogService,
                     OracleExtentService extentService) {
    this.params = toolParameters.getParams().getData();
    this.catalogService = catalogService;
    this.extentService = extentService;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // The catalog id comes from the request parameters; the resolved details supply the columns,
    // keys and domains used by every later step.
    CatalogTable table = catalogService.createTableFromUntrustedSource(params.getCatalogId());
    CatalogTableDetails<OracleColumn> tableDetails = catalogService.getTableDetails(table);

    final Set<String> keyFieldIds = new HashSet<>();
    // Only the first location definition contributes key fields; any others are used only by
    // buildFields to decide which geometry columns to include.
    if (params.getLocationDefinitions().isEmpty()) {
      keyFieldIds.addAll(tableDetails.getKeys());
    } else {
      keyFieldIds.addAll(params.getLocationDefinitions().get(0).getKeyFields());
    }

    // A keyless table is accepted only for copy, where a synthetic sequence key is made; any other
    // request fails here.
    if (keyFieldIds.isEmpty()) {
      if (!params.isForCopy()) {
        throw new UnsupportedOperationException("AddData empty key fields require forCopy");
      }

      generateSequenceKeyFieldDataset(resultReceiver, table, tableDetails, cancellationService);
      return;
    }

    List<OracleField> fields = buildFields(tableDetails.getColumns(), cancellationService);
    // Derived fields have no catalog id and are left out of the lookup, so every key id must match
    // a real column field, or the following getName mapping fails. toMap throws on a duplicate
    // catalog id.
    Map<String, OracleField> fieldsById = fields.stream()
      .filter(f -> f.getCatalogId() != null)
      .collect(Collectors.toMap(f -> f.getCatalogId().getId(), f -> f));

    Collection<String> keyFields = keyFieldIds.stream()
      .map(fieldsById::get)
      .map(AbstractField::getName)
      .collect(Collectors.toList());

    final EntityType<OracleField> entityType = getResultEntity(table, tableDetails, keyFields, fields);

    List<String> finalColumns = entityType.getFields().stream().map(OracleField::getInternalName).collect(Collectors.toList());

    final SourceDatabase<QuerySpecification> source;
    // A field without a catalog id is a computed expression. If there are none, the table can be
    // read directly using the fields' internal names as columns.
    if (entityType.getFields().stream().noneMatch(f -> f.getCatalogId() == null)) {
      source = new OracleSourceTable(table, finalColumns);
    } else {
      // The ", " prefix lets the expressions follow t.* directly. For example, two expressions
      // produce ", e1 AS x, e2 AS y", and the empty value keeps the SELECT valid when there are
      // none.
      StringJoiner joiner = new StringJoiner(", ", ", ", "").setEmptyValue("");
      entityType.getFields().stream()
        .filter(f -> f.getCatalogId() == null)
        .map(f -> f.getExpression() + " AS " + IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
        .forEach(joiner::add);
      StringTemplate template = StringTemplate.format("SELECT t.* ${dateParts} FROM ${table} t")
        .put("table", IdentifierEnquoterOracle.ENQUOTER.enquote(table))
        .put("dateParts", joiner.toString());

      QuerySpecification querySpec = new QuerySpecification(template.build(), Collections.emptyList());

      List<String> tableColumns = tableDetails.getColumns().stream().map(Column::getName).collect(Collectors.toList());
      // The SQL source still carries a table source listing every physical column, alongside the
      // final field list.
      OracleSourceTable sourceTable = new OracleSourceTable(table, tableColumns);
      source = new OracleSourceSql(querySpec, finalColumns, sourceTable);
    }

    resultReceiver.update(new OracleDataset.Builder()
      .withName(table.getName())
      .withState(State.LIVE)
      .withConnectorId(params.getRelationalCatalogService())
      .withEntityTypes(Collections.singletonList(entityType))
      .withSource(source).build());
  }

  /**
   * Adds an INT key named "id", or a variant that does not clash with any existing column name.
   * Its values come from ROW_NUMBER() OVER(ORDER BY NULL), which numbers rows 1..n in no defined
   * order, so a row's id can change between executions.
   */
  private void generateSequenceKeyFieldDataset(ResultReceiver resultReceiver,
                                               CatalogTable table,
                                               CatalogTableDetails<OracleColumn> tableDetails,
                                               CancellationService cancellationService) {
    List<OracleColumn> columns = tableDetails.getColumns();
    Set<String> colNames = columns.stream().map(Column::getName).collect(Collectors.toSet());
    List<OracleField> fields = new ArrayList<>();

    String newColumnId = OracleUtils.getValidFieldName("id", colNames);

    fields.add(new OracleField.Builder(newColumnId, FieldType.INT)
      .withInternalName(newColumnId)
      .withAlias(newColumnId)
      .withCatalogId(CatalogId.createColumn(table.getSchema(), table.getName(), newColumnId))
      .build());

    fields.addAll(buildFields(tableDetails.getColumns(), cancellationService));

    final EntityType<OracleField> entityType = getResultEntity(table, tableDetails, List.of(newColumnId), fields);

    // All table columns are listed here, including geometry columns that buildFields skipped,
    // because the query reads the table's full column set.
    String query = new StringTemplate(
      "SELECT ROW_NUMBER() OVER(ORDER BY NULL) AS ${id}, ${columns} FROM ${schema}.${table}"
    )
      .put("id", IdentifierEnquoterOracle.ENQUOTER.enquote(newColumnId))
      .put("columns",
        columns.stream()
          .map(Column::getName)
          .map(IdentifierEnquoterOracle.ENQUOTER::enquote)
          .collect(Collectors.joining(",")))
      .put("schema", IdentifierEnquoterOracle.ENQUOTER.enquote(table.getSchema()))
      .put("table", IdentifierEnquoterOracle.ENQUOTER.enquote(table.getName()))
      .build();

    StringJoiner joiner = new StringJoiner(", ", ", ", "").setEmptyValue("");
    entityType.getFields().stream()
      .filter(f -> f.getCatalogId() == null)
      .map(f -> f.getExpression() + " AS " + IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
      .forEach(joiner::add);

    // The query is wrapped only when derived expressions exist, so they are evaluated over the
    // numbered rows and can refer to the original columns.
    if (!joiner.toString().isEmpty()) {
      query = StringTemplate.format("SELECT t.* ${dateParts} FROM (${query}) t")
        .put("query", query)
        .put("dateParts", joiner.toString()).build();
    }

    QuerySpecification querySpec = new QuerySpecification(query, Collections.emptyList());
    List<String> tableColumns = tableDetails.getColumns().stream().map(Column::getName).collect(Collectors.toList());
    OracleSourceTable sourceTable = new OracleSourceTable(table, tableColumns);

    List<String> finalColumns = entityType.getFields().stream().map(OracleField::getInternalName).collect(Collectors.toList());
    OracleSourceSql source = new OracleSourceSql(querySpec, finalColumns, sourceTable);

    resultReceiver.update(new OracleDataset.Builder()
      .withConnectorId(params.getRelationalCatalogService())
      .withEntityTypes(Collections.singletonList(entityType))
      .withState(State.LIVE)
      .withName(table.getName())
      .withSource(source).build());
  }

  /**
   * Keys a lookup by lower-cased internal name for fields without a role; toMap throws if two such
   * fields differ only by case. Subtypes are loaded only when the catalog reports a subtype field,
   * and their domains are then merged with the column domains.
   */
  private EntityType<OracleField> getResultEntity(CatalogTable table,
                                                  CatalogTableDetails<OracleColumn> tableDetails,
                                                  Collection<String> keyFields,
                                                  List<OracleField> fields) {
    Map<String, String> columnFieldNameMap = fields
      .stream()
      .filter(f -> f.getRole() == null)
      .collect(Collectors.toMap(align -> align.getInternalName().toLowerCase(Locale.ENGLISH), AbstractField::getName));

    String subtypeField = catalogService.getSubtypeField(table, columnFieldNameMap);
    Collection<SubtypeDataset> subtypeDatasets = subtypeField != null ? catalogService.getSubtypes(table, tableDetails, columnFieldNameMap) : Collections.emptyList();
    if (!subtypeDatasets.isEmpty()) {
      // Logic for subtype field exist
      List<OracleField> updatedFields = getUpdatedFields(fields, subtypeDatasets);
      Collection<CodedValueDomainDataset> domains = getDomains(subtypeDatasets, tableDetails);

      return new EntityType<>(keyFields, updatedFields, subtypeField, subtypeDatasets, domains);
    }

    // Logic when there is no subtype field
    Collection<CodedValueDomainDataset> domains = tableDetails.getColumns().stream()
      .map(AdvancedCatalogColumn::getGdbDomain)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    return new EntityType<>(keyFields, fields, null, subtypeDatasets, domains);
  }

  /**
   * Column domains come first, then subtype domains. Nulls are dropped and only one domain per
   * name is kept, so a domain reached through several subtypes appears once.
   */
  private static Collection<CodedValueDomainDataset> getDomains(Collection<SubtypeDataset> gdbTypes,
                                                                CatalogTableDetails<OracleColumn> tableDetails) {
    Collection<CodedValueDomainDataset> columnDomains = tableDetails.getColumns().stream()
      .map(AdvancedCatalogColumn::getGdbDomain)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());

    Collection<CodedValueDomainDataset> subtypeDomains = gdbTypes.stream()
      .filter(f -> f.getGdbDomains() != null)
      .map(s -> s.getGdbDomains().values())
      .flatMap(Collection::stream)
      .collect(Collectors.toList());

    return ListUtils.merge(columnDomains, subtypeDomains).stream()
      .filter(Objects::nonNull)
      .filter(StreamUtils.distinctByKey(CodedValueDomainDataset::getName))
      .collect(Collectors.toList());
  }

  /**
   * Attaches a subtype domain to a field only if every subtype maps that attribute to a domain of
   * the same name and the field has no domain of its own. For example, with three subtypes all
   * using StatusCodes for status, the count is 3, which equals the size, so the field gets it. If
   * one subtype differs or omits the attribute, the count is 2 and nothing is attached.
   */
  private static List<OracleField> getUpdatedFields(List<OracleField> fields, Collection<SubtypeDataset> subtypeDatasets) {
    // distinctByKey keeps a single entry per attribute name, so each attribute is checked against
    // just one candidate domain.
    Map<String, CodedValueDomainDataset> attributeDomains = subtypeDatasets.stream()
      .map(s -> s.getGdbDomains().entrySet())
      .flatMap(Collection::stream)
      .filter(StreamUtils.distinctByKey(Map.Entry::getKey))
      .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    Map<String, CodedValueDomainDataset> attributesToUpdate = new HashMap<>();

    for (Map.Entry<String, CodedValueDomainDataset> entry : attributeDomains.entrySet()) {
      // Each subtype's domains form a map with unique keys, so a subtype can match at most once
      // and the count cannot exceed the number of subtypes.
      long count = subtypeDatasets.stream()
        .map(s -> s.getGdbDomains().entrySet())
        .flatMap(Collection::stream)
        .filter(f -> f.getKey().equals(entry.getKey()) && f.getValue().getName().equals(entry.getValue().getName()))
        .count();
      if (count == subtypeDatasets.size()) {
        attributesToUpdate.put(entry.getKey(), entry.getValue());
      }
    }
    return fields.stream()
      .map(f -> {
          if (attributesToUpdate.containsKey(f.getName()) && f.getGdbDomain() == null) {
            return new OracleField.Builder(f)
              .withGdbDomain(attributesToUpdate.get(f.getName()))
              .build();
          }
          return f;
        }
      )
      .collect(Collectors.toList());
  }

  /**
   * Produces fields in column order, with each date column followed directly by its component
   * fields. Each new name is made unique against the fields already added. The display field is
   * chosen only after the whole list exists.
   */
  private List<OracleField> buildFields(List<OracleColumn> columns, CancellationService cancellationService) {
    List<OracleField> fields = new ArrayList<>(columns.size());

    for (OracleColumn column : columns) {
      if (column.getType() == FieldType.GEOMETRY) {
        // A geometry column is kept only if some location definition names it as its geo field.
        boolean requested = params.getLocationDefinitions().stream()
          .map(AddDataParameters.LocDef::getGeoField)
          .anyMatch(geoField -> geoField.equals(column.getId()));

        if (!requested) {
          continue;
        }
      }

      List<OracleField> dateComponentFields = new ArrayList<>();

      // The field is built once without children so createDateComponentFields can derive
      // components from it. It is then rebuilt with the component names as child fields; date
      // columns are not geometry, so the second build computes no extent.
      OracleField field = toField(column, fields, cancellationService).build();

      // Columns that carry a coded-value domain get no date components.
      if (column.getType().isDateType() && column.getGdbDomain() == null) {
        Set<String> names = fields.stream().map(AbstractField::getName).collect(Collectors.toSet());
        Set<String> usedFieldInternalNames = fields.stream()
                .map(OracleField::getInternalName)
          .collect(Collectors.toSet());

        dateComponentFields.addAll(DateComponentUtils.createDateComponentFields(field, names, usedFieldInternalNames));

        field = toField(column, fields, cancellationService)
          .withChildFields(dateComponentFields.stream()
            .map(AbstractField::getName)
            .collect(Collectors.toList()))
          .build();
      }

      fields.add(field);
      fields.addAll(dateComponentFields);
    }

    // The display field is chosen from the completed list and copied onto every geometry field.
    String displayField = FieldUtils.getDisplayField(fields);

    return fields.stream()
      .map(f -> {
        if (f.getType() == FieldType.GEOMETRY) {
          return new OracleField.Builder(f).withDisplayField(displayField).build();
        }

        return f;
      })
      .collect(Collectors.toList());
  }

  /**
   * Makes the field name unique against the names already used, while the internal name and alias
   * keep the raw column name. For geometry it also computes an extent. Views, and tables whose
   * spatial metadata fails validation, get an extent calculated by querying every row of the
   * table. Other tables use the schema/table/column form of calculateExtent.
   */
  private OracleField.Builder toField(OracleColumn column, List<OracleField> usedFields, CancellationService cancellationService) {
    String fieldName = FieldNameService.getValidUnescapedFieldName(column.getName(),
      usedFields.stream().map(AbstractField::getName).collect(Collectors.toSet()));

    OracleField.Builder field = new OracleField.Builder(fieldName, column.getType())
      .withInternalName(column.getName())
      .withAlias(column.getName())
      .withCatalogId(column.getCatalogId())
      .withGdbDomain(column.getGdbDomain());

    if (column.getType() == FieldType.GEOMETRY) {
      ExtentSde extent = null;

      if (catalogService.isTableView(column.getCatalogId().getTable()) || !validCalcExtentfromDBTables(column)) {
        extent = extentService.calculateExtent(column.getSpatialType(), column.getName(), QuerySpecification.newInstance(String.format("SELECT * FROM %s.%s",
                  IdentifierEnquoterOracle.ENQUOTER.enquote(column.getCatalogId().getSchema()),
                  IdentifierEnquoterOracle.ENQUOTER.enquote(column.getCatalogId().getTable()))), column.getSpatialReference(), cancellationService);
      } else {
        extent = extentService.calculateExtent(column.getCatalogId().getSchema(),
          column.getCatalogId().getTable(),
          column.getName(),
          column.getSpatialType(),
          column.getSpatialReference(),
          cancellationService);
      }

      field.withGeometryType(column.getGeometryType())
        .withSpatialType(column.getSpatialType())
        .withExtent(extent);
    }

    return field;
  }

  /**
   * ST_GEOMETRY columns are checked against metadata for the table and column; every other spatial
   * type is checked by table only.
   */
  private boolean validCalcExtentfromDBTables(OracleColumn column) {
    if (column.getSpatialType() == SpatialType.ST_GEOMETRY) {
      return catalogService.validateSTGeomMetada(column.getCatalogId().getTable(), column.getName());
    } else {
      return catalogService.validateSDOGeomMetadata(column.getCatalogId().getTable());
    }
  }
}
