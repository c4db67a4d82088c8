package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.IdentifierUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.jdbc.AbstractIndexService;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates attribute and spatial indexes with the dialect's index clauses, when the dialect
 * supports them. Index names are the dialect's index prefix plus a hash of table and columns, so
 * the same columns always give the same name; each index is attempted once per name (see
 * {@link AbstractIndexService}).
 */
public class IndexServiceJDBC extends AbstractIndexService<FieldJDBC, DatasetJDBC> {

  private final SQLDialect sqlDialect;
  private final SQLRunnerJDBC sqlRunner;

  public IndexServiceJDBC(SQLDialect sqlDialect, SQLRunnerJDBC sqlRunner, String cacheKey) {
    super(cacheKey);
    this.sqlDialect = sqlDialect;
    this.sqlRunner = sqlRunner;
  }

  /**
   * One index over the internal names of the fields.
   */
  public void createIndex(CatalogTable table, List<FieldJDBC> fields, CancellationService cancellationService) {
    if (fields.isEmpty() || !sqlDialect.supportCapability(Capabilities.SUPPORT_ALPHANUMERIC_INDEXES)) {
      return;
    }
    List<String> columns = fields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
    String indexName = indexName(table, columns);
    createIndexCached(indexName, () -> sqlRunner.execute(QuerySpecification.newInstance(sqlDialect.createSql(SQLClause.CREATE_INDEX, Map.of(
        "index", sqlDialect.enquote(indexName),
        "table", sqlDialect.enquote(table),
        "columns", columns.stream().map(sqlDialect::enquote).collect(Collectors.joining(", "))))), cancellationService));
  }

  public void newSpatialIndex(CatalogTable table, String geometryColumnName, CancellationService cancellationService) {
    if (!sqlDialect.supportCapability(Capabilities.SUPPORT_SPATIAL_INDEXES)) {
      return;
    }
    String indexName = indexName(table, List.of(geometryColumnName, "sp"));
    createIndexCached(indexName, () -> sqlRunner.execute(QuerySpecification.newInstance(sqlDialect.createSql(SQLClause.CREATE_SPATIAL_INDEX, Map.of(
        "index", sqlDialect.enquote(indexName),
        "table", sqlDialect.enquote(table),
        "shape", sqlDialect.enquote(geometryColumnName)))), cancellationService));
  }

  /**
   * Fields without a table are skipped; the others get one index per table.
   */
  @Override
  public void newIndex(List<FieldJDBC> indexFields, DatasetJDBC dataset, CancellationService cancellationService) {
    indexFields.stream()
        .filter(f -> f.getTable() != null)
        .collect(Collectors.groupingBy(FieldJDBC::getTable))
        .forEach((table, fields) -> createIndex(table, fields, cancellationService));
  }

  /**
   * The index goes on the named table: the field's own table when it has that name.
   */
  @Override
  public void newSpatialIndex(String tableName, FieldJDBC field, CancellationService cancellationService) {
    CatalogTable table = field.getTable() != null && Objects.equals(field.getTable().getName(), tableName)
        ? field.getTable()
        : new CatalogTable(null, tableName);
    newSpatialIndex(table, field.getInternalName(), cancellationService);
  }

  private String indexName(CatalogTable table, List<String> columns) {
    Hasher hasher = Hashing.murmur3_128().newHasher()
        .putUnencodedChars(StringUtils.defaultString(table.getSchema()))
        .putUnencodedChars(table.getName());
    columns.forEach(hasher::putUnencodedChars);
    String prefix = StringUtils.defaultString(sqlDialect.getIdentifierSetting().getIndexPrefix());
    return IdentifierUtils.trim(prefix + hasher.hash(), sqlDialect.getIdentifierSetting().getMaxLength());
  }
}
