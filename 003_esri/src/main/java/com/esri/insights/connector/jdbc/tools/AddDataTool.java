/*
 * Turns a catalog table into a live JDBC dataset and passes it to the result receiver. execute
 * resolves the table and its details through the catalog service. It takes key fields from the
 * first location definition, or else from the table's own keys. With keys, the table is exposed
 * directly. Without keys, which is allowed only for copies, the table is wrapped in a SELECT that
 * adds a ROW_NUMBER id column. Both paths build fields through createFields, which drops geometry
 * columns that are not requested, adds date component fields, keeps names unique, and sets a
 * display field on geometry fields.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.AddDataParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.connector.jdbc.catalog.ColumnJDBC;
import com.esri.insights.connector.jdbc.catalog.GeometryColumnJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dataset.source.SourceTableJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.CatalogServiceJDBC;
import com.esri.insights.connector.jdbc.services.ExtentServiceJDBC;
import com.esri.insights.connector.jdbc.utils.DateComponentGenerator;
import com.esri.insights.connectors.FieldNameService;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.sde.ExtentSde;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class AddDataTool implements Tool {

  /**
   * Supplies the catalog id, the location definitions, the copy flag and the connector id given to
   * every built dataset.
   */
  private final AddDataParameters.Data parameters;
  private final SQLDialect sqlDialect;
  private final CatalogServiceJDBC catalogService;
  private final ExtentServiceJDBC extentService;

  public AddDataTool(AddDataParameters.Data parameters, SQLDialect sqlDialect, CatalogServiceJDBC catalogService, ExtentServiceJDBC extentService) {
    this.parameters = parameters;
    this.sqlDialect = sqlDialect;
    this.catalogService = catalogService;
    this.extentService = extentService;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // The catalog id from the parameters is resolved into a table first, because its column and
    // key details are read from that table object.
    CatalogTable table = catalogService.createTableFromUntrustedSource(parameters.getCatalogId());

    CatalogTableDetails<ColumnJDBC> tableDetails = catalogService.getTableDetails(table);
    Set<String> keyFieldIds = new HashSet<>();

    // Only the first location definition supplies key fields, and later ones do not affect keys
    // here. createFields still checks every definition to decide which geometry columns to keep.
    if (parameters.getLocationDefinitions().isEmpty()) {
      keyFieldIds.addAll(tableDetails.getKeys());
    } else {
      keyFieldIds.addAll(parameters.getLocationDefinitions().get(0).getKeyFields());
    }

    // With no key fields, a generated id becomes the key. That is accepted only for copies, and
    // the dialect must support window functions because the id comes from ROW_NUMBER, so the
    // capability is checked before any query is built.
    if (keyFieldIds.isEmpty()) {
      if (!parameters.isForCopy()) {
        throw new UnsupportedOperationException("AddData empty key fields require forCopy");
      }
      sqlDialect.assertCapabilities(List.of(Capabilities.WINDOW_FUNCTIONS));
      generateSequenceKeyFieldDataset(resultReceiver, table, tableDetails);
    } else {
      generateResultDataset(resultReceiver, keyFieldIds, table, tableDetails);
    }
  }

  /**
   * Puts an INT id field first and makes it the only key. Its name is made valid and distinct from
   * every column name, so a table that already has a column "id" gets a different name from
   * FieldNameService.
   */
  private void generateSequenceKeyFieldDataset(ResultReceiver resultReceiver, CatalogTable table, CatalogTableDetails<ColumnJDBC> tableDetails) {
    List<ColumnJDBC> columns = tableDetails.getColumns();
    Set<String> colNames = columns.stream().map(Column::getName).collect(Collectors.toSet());
    List<FieldJDBC> fields = new ArrayList<>();
    String idColumnName = FieldNameService.getValidUnescapedFieldName("id", colNames);
    fields.add(new FieldJDBC.Builder<>(idColumnName, FieldType.INT)
            .withInternalName(idColumnName)
            .withAlias(idColumnName)
            .withTable(new CatalogTable(table.getSchema(), table.getName())).build());
    // An empty key set is passed, so no table column is recorded as a key and only the generated
    // id field is one.
    fields.addAll(createFields(columns, Collections.emptySet()).getRight());
    EntityType<FieldJDBC> entityType = new EntityType<>(List.of(idColumnName), fields);
    IdentifierEnquoter enquoter = sqlDialect.getIdentifierEnquoter();
    // The ROW_NUMBER argument lists only the non-geometry columns, while the select list includes
    // every column, geometry too. Both lists come from sets, so their column order follows set
    // iteration order rather than table order.
    Set<String> colNamesExcludingShape = tableDetails.getColumns().stream().filter(c -> c.getType() != FieldType.GEOMETRY).map(Column::getName).collect(Collectors.toUnmodifiableSet());
    String columnsSqlRowNum = colNamesExcludingShape.stream().map(enquoter::enquote).collect(Collectors.joining(","));
    String columnsSql = colNames.stream().map(enquoter::enquote).collect(Collectors.joining(","));
    String rownum = sqlDialect.createSql(SQLFunctionName.ROW_NUMBER, columnsSqlRowNum);
    // For a table t with columns a and b, this yields SELECT <row number over a,b> AS <enquoted
    // id>, a,b FROM t, with every identifier enquoted by the dialect.
    String query = new StringTemplate("SELECT ${rn} AS ${id}, ${columns} FROM ${table}")
            .put("rn", rownum)
            .put("id", enquoter.enquote(idColumnName))
            .put("columns", columnsSql)
            .put("table", enquoter.enquote(table)).build();
    QuerySpecification querySpec = QuerySpecification.newInstance(query);
    // The SQL source wraps a plain table source over all column names. Its own column list is the
    // entity's internal names, with the id first.
    SourceTableJDBC sourceTable = new SourceTableJDBC(table, new ArrayList<>(colNames));
    List<String> finalColumns = entityType.getFields().stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
    SourceSqlJDBC source = new SourceSqlJDBC(querySpec, finalColumns, sourceTable);
    resultReceiver.update(new DatasetJDBC.Builder()
            .withName(table.getName())
            .withConnectorId(parameters.getRelationalCatalogService())
            .withEntityTypes(Collections.singletonList(entityType))
            .withState(State.LIVE)
            .withSource(source)
            .build());
  }

  /**
   * Exposes the table directly, with no wrapping query. The table source lists only the kept
   * fields' internal names, so geometry columns that createFields skipped are not part of the
   * source.
   */
  private void generateResultDataset(ResultReceiver resultReceiver, Set<String> keyFieldIds, CatalogTable table, CatalogTableDetails<ColumnJDBC> tableDetails) {
    Pair<List<String>, List<FieldJDBC>> fieldInfo = createFields(tableDetails.getColumns(), keyFieldIds);
    EntityType<FieldJDBC> entity = new EntityType<>(fieldInfo.getLeft(), fieldInfo.getRight());
    List<String> internalNames = entity.getFields().stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
    SourceTableJDBC sourceTable = new SourceTableJDBC(table, internalNames);

    resultReceiver.update(new DatasetJDBC.Builder()
            .withName(table.getName())
            .withConnectorId(parameters.getRelationalCatalogService())
            .withEntityTypes(List.of(entity))
            .withSource(sourceTable)
            .withState(State.LIVE)
            .build());
  }

  /**
   * Walks the columns in order and names each field uniquely against the fields built so far. It
   * returns the key field names and the field list with display fields applied. A key name is the
   * possibly renamed field name of a column whose id is in keyFieldIds.
   */
  private Pair<List<String>, List<FieldJDBC>> createFields(List<ColumnJDBC> columns, Set<String> keyFieldIds) {
    List<FieldJDBC> fields = new ArrayList<>();
    List<String> keyFieldNames = new ArrayList<>();
    for (ColumnJDBC column : columns) {
      String fieldName = getName(column.getName(), fields);
      final FieldJDBC field;
      if (column.getType() == FieldType.GEOMETRY) {
        // A geometry column is kept only when some location definition names its id as the geo
        // field. Otherwise continue skips it entirely, including the key check below.
        boolean requested = parameters.getLocationDefinitions().stream().map(AddDataParameters.LocDef::getGeoField).anyMatch(geoField -> geoField.equals(column.getId()));
        if (!requested) {
          continue;
        }
        // A geometry-typed column is cast to GeometryColumnJDBC, and the extent service computes
        // an extent for each kept geometry column.
        GeometryColumnJDBC geometryColumn = (GeometryColumnJDBC) column;
        ExtentSde extent = extentService.calculateExtent(geometryColumn);
        field = new GeometryFieldJDBC.Builder(fieldName)
                .withInternalName(column.getName())
                .withAlias(column.getName())
                .withGeometryType(geometryColumn.getGeometryType())
                .withExtent(extent)
                .withIsGeography(geometryColumn.isGeography())
                .withTable(new CatalogTable(geometryColumn.getCatalogId().getSchema(), geometryColumn.getCatalogId().getTable()))
                .build();
      } else {
        final List<FieldJDBC> dateComponents;
        if (column.getType().isDateType()) {
          // Date component names must avoid both the names and the internal names of earlier
          // fields, including components added for earlier date columns.
          Set<String> usedFieldNames = fields.stream().map(Field::getName).collect(Collectors.toSet());
          Set<String> usedFieldInternalNames = fields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toSet());
          dateComponents = DateComponentGenerator.generateFields(sqlDialect, fieldName, column.getName(), column.getName(), usedFieldNames, usedFieldInternalNames, column.getType());
        } else {
          dateComponents = new ArrayList<>();
        }
        field = new FieldJDBC.Builder<>(fieldName, column.getType())
                .withInternalName(column.getName())
                .withAlias(column.getName())
                .withChildFields(dateComponents.stream().map(AbstractField::getName).collect(Collectors.toList()))
                .withTable(new CatalogTable(column.getCatalogId().getSchema(), column.getCatalogId().getTable()))
                .build();
        // The components go into the list before their parent field, so each parent follows its
        // children and they all count as taken names for later columns.
        fields.addAll(dateComponents);
      }
      fields.add(field);
      // Key matching uses the column id, while the recorded key is the field name, which may
      // differ after deduplication.
      if (keyFieldIds.contains(column.getId())) {
        keyFieldNames.add(fieldName);
      }
    }
    return Pair.of(keyFieldNames, addDisplayField(fields));
  }

  /**
   * Picks a single display field from the whole list and rebuilds only the geometry fields with
   * it. Other fields are returned unchanged, and the order is kept.
   */
  private static List<FieldJDBC> addDisplayField(List<FieldJDBC> fields) {
    String displayField = FieldUtils.getDisplayField(fields);
    return fields.stream().map(f -> {
      if (f instanceof GeometryFieldJDBC) {
        return new GeometryFieldJDBC.Builder((GeometryFieldJDBC) f)
                .withDisplayField(displayField)
                .build();
      } else {
        return f;
      }
    }).collect(Collectors.toList());
  }

  /**
   * Makes the column name valid and unique against the names of the fields already in the list.
   */
  String getName(String columnName, List<FieldJDBC> fields) {
    return FieldNameService.getValidUnescapedFieldName(columnName, fields.stream().map(AbstractField::getName).collect(Collectors.toSet()));
  }

}
