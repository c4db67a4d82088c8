/*
 * Serves SQL Server catalog metadata: it lists tables, describes one table, checks whether a table
 * or column exists, wraps a query in a row limit, and reads geodatabase subtype information from
 * XML item definitions. Each geodatabase query is a template. Its schema placeholder is filled
 * with the schema that DBUtils.schemaOfSDETables finds before the query runs. The fully qualified
 * table name, built with help from the current-database query in DB_SQL, is the value the item
 * lookups match on. Table listing and table details are delegated to the fetcher classes, and
 * subtype assembly to SharedCatalogServiceUtil, all over the inherited sqlRunner.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.metadata.TableList;
import com.esri.insights.api.metadata.WithSubTypes;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.AbstractCatalogService;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.connectors.SharedCatalogServiceUtil;
import com.esri.insights.sqlserver.catalog.SqlServerColumn;
import com.esri.insights.sqlserver.catalog.TableDetailsFetcher;
import com.esri.insights.sqlserver.catalog.TableFetcher;
import com.esri.insights.sqlserver.db.DBUtils;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class SqlServerCatalogService extends AbstractCatalogService<SqlServerColumn> implements WithSubTypes<SqlServerColumn> {

  private static final String DB_SQL = "SELECT DB_NAME();";

  /**
   * Returns one row per DomainInDataset relationship whose origin item has the bound name;
   * getSubtypes only tests whether any row comes back.
   */
  private static final String CHECK_DOMAIN_IN_DATASET_SQL = "SELECT reltypes.name AS type, origin_items.name AS origin_name, dest_items.name AS dest_name " +
      "FROM ${sdeTablesSchema}.GDB_ITEMS AS origin_items, ${sdeTablesSchema}.GDB_ITEMRELATIONSHIPS AS relationships, ${sdeTablesSchema}.GDB_ITEMS AS dest_items, " +
      "${sdeTablesSchema}.GDB_ITEMRELATIONSHIPTYPES AS reltypes " +
      "WHERE origin_items.UUID = relationships.originid " +
      "AND dest_items.UUID = relationships.destid " +
      "AND relationships.type = reltypes.UUID " +
      "AND reltypes.name = 'DomainInDataset' " +
      "AND origin_items.name = ?";

  /**
   * Shreds the item's XML Definition into one row per GPFieldInfoEx node, each with the field's
   * name and its field type.
   */
  private static final String ATTRIBUTE_FIELDTYPE_SQL = "SELECT Child.value('Name[1]', 'nvarchar(max)') as attribute_name,Child.value('FieldType[1]', 'nvarchar(max)') as fieldType" +
      " FROM ${sdeTablesSchema}.GDB_ITEMS as items" +
      " CROSS APPLY items.Definition.nodes('/*/GPFieldInfoExs/GPFieldInfoEx') AS N(Child)" +
      " WHERE items.Name = ?";

  /**
   * Selects the Name of the field whose ModelName equals the feature class's SubtypeFieldName,
   * taking only the first match.
   */
  private static final String SUBTYPE_ATTRIBUTE_SQL = "SELECT items.Definition.value('(//GPFieldInfoEx[ModelName/text()=/DEFeatureClassInfo/SubtypeFieldName]/Name)[1]','nvarchar(max)') AS attribute_name " +
      "FROM ${sdeTablesSchema}.GDB_ITEMS AS items INNER JOIN ${sdeTablesSchema}.GDB_ITEMTYPES AS itemtypes ON items.Type = itemtypes.UUID " +
      "WHERE items.Name = ?";

  /**
   * Yields one row per Subtype element of the item's definition, with its code read as a bigint
   * and its name.
   */
  private static final String SUBTYPE_CODE_VALUE_SQL = "SELECT subtype.value('SubtypeCode[1]', 'bigint') AS Code, subtype.value('SubtypeName[1]', 'nvarchar(max)') AS SubtypeName " +
      "FROM ${sdeTablesSchema}.GDB_ITEMS AS items INNER JOIN ${sdeTablesSchema}.GDB_ITEMTYPES AS itemtypes ON items.Type = itemtypes.UUID " +
      "CROSS APPLY items.Definition.nodes('/DEFeatureClassInfo/Subtypes/Subtype') AS Subtypes(subtype) " +
      "WHERE items.Name = ?";

  /**
   * Unlike the other templates, subtypeName and tableName are placeholders spliced into the text
   * rather than bound parameters. Only sdeTablesSchema is filled in this class, so the string
   * passed to getSubtypesCollection still carries those two. The XPath keeps only subtype field
   * infos whose DomainName is non-empty.
   */
  private static final String SUBTYE_DOMAINS_SQL = "SELECT subtypeFieldInfo.value('FieldName[1]', 'nvarchar(max)') AS attributeName," +
      "subtypeFieldInfo.value('DomainName[1]', 'nvarchar(max)') AS domainName " +
      "FROM ${sdeTablesSchema}.GDB_ITEMS AS items INNER JOIN ${sdeTablesSchema}.GDB_ITEMTYPES AS itemtypes ON items.Type = itemtypes.UUID " +
      "CROSS APPLY items.Definition.nodes('/DEFeatureClassInfo/Subtypes/Subtype[SubtypeName/text()=\"${subtypeName}\"]/FieldInfos/SubtypeFieldInfo[DomainName/text()!=\"\"]') AS FieldInfos(subtypeFieldInfo) " +
      "WHERE items.Name = '${tableName}'";

  /**
   * Lists the name and code pairs of a coded value domain item; code is read as nvarchar whatever
   * its stored form.
   */
  private static final String CODE_VALUE_SQL = "SELECT codedValue.value('Name[1]','nvarchar(max)') AS name, codedValue.value('Code[1]', 'nvarchar(max)') AS code " +
      "FROM ${sdeTablesSchema}.GDB_ITEMS AS items INNER JOIN ${sdeTablesSchema}.GDB_ITEMTYPES AS itemtypes ON items.Type = itemtypes.UUID " +
      "CROSS APPLY items.Definition.nodes ('/GPCodedValueDomain2/CodedValues/CodedValue') AS CodedValues(codedValue) " +
      "WHERE itemtypes.Name = 'Coded Value Domain' AND items.Name = ?";

  /**
   * The catalog builds its own SQLServerSQLRunner over the given data source and uses the SQL
   * Server identifier enquoter.
   */
  public SqlServerCatalogService(DataSource dataSource, boolean hasWritePermission) {
    super(new SQLServerSQLRunner(dataSource), dataSource, hasWritePermission, IdentifierEnquoterMSSQL.ENQUOTER);
  }

  @Override
  public TableList<CatalogTable> getTables() {
    return new TableList<>(new TableFetcher(sqlRunner).fetchAll());
  }

  @Override
  public String getSubtypeField(Table table, Map<String, String> columnFieldNameMap) {
    // Without the required SDE tables there is no subtype metadata to read, so null is returned
    // and no query runs.
    if (DBUtils.hasRequiredSDETables(sqlRunner)) {
      String sdeTablesSchema = DBUtils.schemaOfSDETables(sqlRunner);
      String subtypeAttributeSql =
          new StringTemplate(SUBTYPE_ATTRIBUTE_SQL)
              .put("sdeTablesSchema", sdeTablesSchema)
              .build();

      // The resolved name, not the bare table name, is what GDB_ITEMS.Name is matched against in
      // the subtype query.
      String fullyQualifiedTableName = SharedCatalogServiceUtil.getFullyQualifiedTableName(sqlRunner, DB_SQL, table);
      return SharedCatalogServiceUtil.getSubtypeFieldName(sqlRunner, subtypeAttributeSql, fullyQualifiedTableName, columnFieldNameMap);
    } else {
      return null;
    }
  }

  @Override
  public Collection<SubtypeDataset> getSubtypes(Table table, TableDetails<SqlServerColumn> tableDetails,
                                                Map<String, String> columnFieldNameMap) {
    // The name and schema are resolved once and reused by every query below.
    String fullyQualifiedTableName = SharedCatalogServiceUtil.getFullyQualifiedTableName(sqlRunner, DB_SQL, table);
    String sdeTablesSchema = DBUtils.schemaOfSDETables(sqlRunner);
    String checkDomainSql = new StringTemplate(CHECK_DOMAIN_IN_DATASET_SQL)
        .put("sdeTablesSchema", sdeTablesSchema)
        .build();

    // the table name is bound as a parameter rather than spliced into the SQL
    boolean hasDomains = sqlRunner.query(checkDomainSql, Collections.singletonList(fullyQualifiedTableName),
        ResultSet::next, CancellationService.noop());

    // With no DomainInDataset row, the four subtype queries are skipped and an empty list is
    // returned.
    if (hasDomains) {
      String subtypeCodeValueSql =
          new StringTemplate(SUBTYPE_CODE_VALUE_SQL)
              .put("sdeTablesSchema", sdeTablesSchema)
              .build();
      // Subtype codes paired with their names, read through SUBTYPE_CODE_VALUE_SQL for this table.
      Map<Long, String> subtypesCodeValue = SharedCatalogServiceUtil.getSubtypesCodeValue(sqlRunner, subtypeCodeValueSql, fullyQualifiedTableName);
      String attributeFieldTypeSql =
          new StringTemplate(ATTRIBUTE_FIELDTYPE_SQL)
              .put("sdeTablesSchema", sdeTablesSchema)
              .build();
      // Field names paired with field types from the item definition, for use when building each
      // subtype dataset.
      Map<String, String> attributeFieldTypeMap = SharedCatalogServiceUtil.getAttributeFieldType(sqlRunner, attributeFieldTypeSql, fullyQualifiedTableName);
      String subtypeDomainsSql = new StringTemplate(SUBTYE_DOMAINS_SQL)
          .put("sdeTablesSchema", sdeTablesSchema)
          .build();
      String codeValueSql =
          new StringTemplate(CODE_VALUE_SQL)
              .put("sdeTablesSchema", sdeTablesSchema)
              .build();
      return SharedCatalogServiceUtil.getSubtypesCollection(sqlRunner, subtypeDomainsSql, codeValueSql, fullyQualifiedTableName,
          subtypesCodeValue, attributeFieldTypeMap, columnFieldNameMap);
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public CatalogTableDetails<SqlServerColumn> getTableDetails(Table table) {
    return new TableDetailsFetcher(sqlRunner, table).fetch();
  }

  @Override
  protected String queryWithLimit(String query, List<SqlServerColumn> columns, int limit) {
    // The derived table needs an alias in SQL Server, hence t; for example, limit 5 and query
    // SELECT a FROM x give SELECT TOP 5 * FROM (SELECT a FROM x) t.
    return String.format("SELECT TOP %s * FROM (%s) t", limit, query);
  }

  @Override
  public boolean columnExists(String schemaName, String tableName, String columnName) {
    // ResultSet::next is true when at least one row matches, so the query serves purely as an
    // existence test; the three names are bound parameters.
    return sqlRunner.query("SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=? AND TABLE_NAME=? AND COLUMN_NAME=?",
        List.of(schemaName, tableName, columnName), ResultSet::next, CancellationService.noop());
  }

  @Override
  public boolean tableOrViewExists(String schemaName, String tableName) {
    return sqlRunner.query("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA=? AND TABLE_NAME=?",
        List.of(schemaName, tableName), ResultSet::next, CancellationService.noop());
  }

}
