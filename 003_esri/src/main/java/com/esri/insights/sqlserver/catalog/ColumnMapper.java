/*
 * Converts rows from an INFORMATION_SCHEMA.COLUMNS query into SqlServerColumn objects. For each
 * row it maps the SQL Server data type to a field type and looks up a coded value domain when SDE
 * tables are present. For geometry columns it also asks GeometryColumnMetadataFetcher for the
 * geometry type and spatial reference. Columns with an unmapped type, and geometry columns without
 * spatial metadata, are left out. Each row can trigger further queries through the fetchers.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.featurelayer.CodedValue;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.SqlServer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ColumnMapper implements SQLRunner.ResultSetTransformer<List<SqlServerColumn>> {
  private final static Logger LOG = LoggerFactory.getLogger(ColumnMapper.class);
  /**
   * When false, no domain lookup is made and every column gets a null domain.
   */
  private boolean hasSDETables;
  private final String sdeTableSchema;
  private final GeometryColumnMetadataFetcher geometryColumnMetadataFetcher;
  private final AttributeDomainMetadataFetcher attributeDomainMetadataFetcher;

  public ColumnMapper(boolean hasSdeTables,
                      String sdeTableSchema,
                      GeometryColumnMetadataFetcher geometryColumnMetadataFetcher,
                      AttributeDomainMetadataFetcher attributeDomainMetadataFetcher) {
    this.hasSDETables = hasSdeTables;
    this.sdeTableSchema = sdeTableSchema;
    this.geometryColumnMetadataFetcher = geometryColumnMetadataFetcher;
    this.attributeDomainMetadataFetcher = attributeDomainMetadataFetcher;
  }

  @Override
  public List<SqlServerColumn> get(final ResultSet rs) throws SQLException {
    final List<SqlServerColumn> columns = new ArrayList<>();

    // A result set with no rows is neither before the first row nor on one. An empty column list,
    // including one for a table that does not exist, is therefore reported as missing permission
    // rather than returned empty.
    if (!rs.isBeforeFirst() && rs.getRow() == 0) {
      throw  Errors.DATABASE_MISSING_PERMISSION.exception("Insufficient permissions.");
    }
    while (rs.next()) {
      String catalog = rs.getString("TABLE_CATALOG");
      String schema = rs.getString("TABLE_SCHEMA");
      String table = rs.getString("TABLE_NAME");
      String column = rs.getString("COLUMN_NAME");
      String dataType = rs.getString("DATA_TYPE");
      String nullable = rs.getString("IS_NULLABLE");

      CatalogId columnCatalogId = CatalogId.createColumn(schema, table, column);
      FieldType fieldType = SqlServer.getFieldType(dataType);
      // A null field type means the column is skipped without any log entry.
      if (fieldType != null) {
        CodedValueDomainDataset codedValueDomainDataset = getCodedValueDomainDataset(catalog, columnCatalogId, fieldType);

        // Nullability is true only for the exact string "YES". Any other value, including null,
        // gives false.
        final SqlServerColumn.Builder builder = new SqlServerColumn.Builder(columnCatalogId)
            .withSqlServerType(dataType)
            .withNullable("YES".equals(nullable))
            .withType(fieldType)
            .withDomain(codedValueDomainDataset);
        if (fieldType == FieldType.GEOMETRY) {
          GeometryColumnMetadata fetched = geometryColumnMetadataFetcher.fetch(columnCatalogId);
          // A null result drops the column, leaving only a debug log entry.
          if (fetched != null) {
            builder.withGeometryType(fetched.getGeometryType())
                .withSpatialReference(fetched.getSpatialReference());
            columns.add(builder.build());
          } else {
            LOG.debug("could not determine spatial metadata for {}.{}.{}", schema, table, column);
          }
        } else {
          columns.add(builder.build());
        }
      }
    }
    return columns;
  }

  private CodedValueDomainDataset getCodedValueDomainDataset(String catalog,
                                                             CatalogId columnCatalogId,
                                                             FieldType fieldType) {
    CodedValueDomainDataset cvdDataset = null;

    // Runs for geometry columns too, because the domain lookup happens before the geometry check.
    if (hasSDETables) {
      AttributeDomainMetaData attributeDomainMetaData =
          attributeDomainMetadataFetcher.fetch(catalog, columnCatalogId, fieldType, sdeTableSchema);

      // A domain is attached only when the table has one, the column names it and at least one
      // coded value was read. Otherwise the column's domain is null.
      if (attributeDomainMetaData.isHasDomain() && attributeDomainMetaData.getDomainName() != null
          && !attributeDomainMetaData.getCodedValues().isEmpty()) {
        String domainName = attributeDomainMetaData.getDomainName();
        List<CodedValue> codedValues = attributeDomainMetaData.getCodedValues();
        cvdDataset = !codedValues.isEmpty() ? new CodedValueDomainDataset(domainName, codedValues) : null;
      }
    }
    return cvdDataset;
  }
}
