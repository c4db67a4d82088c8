/*
 * Finds whether a table column has a coded value domain in the geodatabase system tables under a
 * given schema, and if so reads its name and coded values. fetch runs up to three queries in
 * order. The first checks whether the table has any DomainInDataset relationship. The second reads
 * the domain name recorded for the column in the table's field definition XML, and the third reads
 * that domain's coded values. Each later query runs only when the earlier one found something, and
 * all of them run through one SQLRunner with no cancellation.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.connectors.SharedCatalogServiceUtil;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class AttributeDomainMetadataFetcher {
  private final SQLRunner runner;

  public AttributeDomainMetadataFetcher(SQLRunner runner) {
    this.runner = runner;
  }

  public AttributeDomainMetaData fetch(String catalog,
                                       CatalogId catalogId,
                                       FieldType type,
                                       String sdeTablesSchema) {
    String domainName = null;
    List<CodedValue> codedValues = new ArrayList<>();
    // Geodatabase items are matched by their full name catalog.schema.table. For catalog "db",
    // schema "dbo" and table "Parcels" this gives "db.dbo.Parcels".
    String id = catalog+"."+catalogId.getSchema()+"."+catalogId.getTable();

    String checkDomainInDataset =
        new StringTemplate("SELECT reltypes.name AS type, origin_items.name AS origin_name, dest_items.name AS dest_name " +
            "FROM ${sdeTablesSchema}.GDB_ITEMS AS origin_items, ${sdeTablesSchema}.GDB_ITEMRELATIONSHIPS AS relationships, " +
            "${sdeTablesSchema}.GDB_ITEMS AS dest_items, ${sdeTablesSchema}.GDB_ITEMRELATIONSHIPTYPES AS reltypes " +
            "WHERE origin_items.UUID = relationships.originid AND dest_items.UUID = relationships.destid AND relationships.type = reltypes.UUID " +
            "AND reltypes.name = 'DomainInDataset' " +
            "AND origin_items.name = '${tableName}'")
            .put("sdeTablesSchema", sdeTablesSchema)
            .put("tableName", escapeLiteral(id)).build();

    // The relationship query only needs to know whether a row exists, so the first call to next()
    // is the answer.
    boolean hasDomain = this.runner.query(checkDomainInDataset, ResultSet::next, CancellationService.noop());

    if (hasDomain) {
      domainName = getDomainName(catalogId, id, sdeTablesSchema);
      // hasDomain reflects the table-level relationship, so it can be true while domainName is
      // null when this column names no domain. The coded values then stay an empty list.
      if (domainName != null) {
        codedValues = getCodedValues(type, domainName, sdeTablesSchema);
      }
    }

    return new AttributeDomainMetaData(hasDomain, domainName, codedValues);
  }

  private List<CodedValue> getCodedValues(FieldType type,
                                          String domainName,
                                          String sdeTablesSchema) {
    // Each CodedValue node of the domain's XML definition becomes one row with its Name and Code
    // as text. Converting the codes to the field's type is left to SharedCatalogServiceUtil.
    String codeValueSql =
        new StringTemplate("SELECT codedValue.value('Name[1]','nvarchar(max)') AS name, codedValue.value('Code[1]', 'nvarchar(max)') AS code "
            + "FROM ${sdeTablesSchema}.GDB_ITEMS AS items INNER JOIN ${sdeTablesSchema}.GDB_ITEMTYPES AS itemtypes ON items.Type = itemtypes.UUID "
            + "CROSS APPLY items.Definition.nodes ('/GPCodedValueDomain2/CodedValues/CodedValue') AS CodedValues(codedValue) "
            + "WHERE itemtypes.Name = 'Coded Value Domain' AND items.Name = '${domainName}'")
        .put("sdeTablesSchema", sdeTablesSchema)
        .put("domainName", escapeLiteral(domainName))
        .build();

    return this.runner.query(codeValueSql, rs -> SharedCatalogServiceUtil.getCVFromResultSet(type, rs), CancellationService.noop());
  }

  private String getDomainName(CatalogId catalogId, String id, String sdeTablesSchema) {
    // The inner query splits every field entry of the table's definition XML into name and domain
    // pairs, and the outer query keeps only the pair for this column.
    String domainNameSql =
        new StringTemplate("SELECT * FROM ("
            + "SELECT Child.value('Name[1]', 'nvarchar(max)') as attribute_name, Child.value('DomainName[1]', 'nvarchar(max)') as domainName "
            + "FROM ${sdeTablesSchema}.GDB_ITEMS as items "
            + "CROSS APPLY items.Definition.nodes('/*/GPFieldInfoExs/GPFieldInfoEx') AS N(Child) "
            + "WHERE items.Name = '${tableName}') t "
            + "WHERE attribute_name = '${columnName}'")
            .put("sdeTablesSchema", sdeTablesSchema)
            .put("tableName", escapeLiteral(id))
            .put("columnName", escapeLiteral(catalogId.getColumn())).build();

    String domainName = this.runner.query(domainNameSql, rs -> {
      // Only the first matching row is read, and column 2 is domainName. A column with no field
      // entry yields null.
      if (rs.next()) {
        return rs.getString(2);
      } else {
        return null;
      }
    }, CancellationService.noop());

    return domainName;
  }

  // Doubles single quotes so the value can be placed inside a SQL string literal
  private static String escapeLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }
}
