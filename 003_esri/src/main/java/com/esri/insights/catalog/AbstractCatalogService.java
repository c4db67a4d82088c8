/*
 * Shared catalog logic for JDBC-backed connectors: finding columns that could act as a unique key,
 * previewing a table, testing a chosen key and validating table ids sent by clients. Queries run
 * through the SQLRunner with a cancellation service, and the enquoter quotes identifiers.
 * Subclasses supply table details, existence checks and the dialect-specific row-limit wrapper.
 * Key analysis filters columns by type, drops any column that holds a null, then compares each
 * column's distinct count to the table's row count.
 */
package com.esri.insights.catalog;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.metadata.CatalogService;
import com.esri.insights.api.metadata.TablePreview;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public abstract class AbstractCatalogService<C extends CatalogColumn> implements CatalogService<C> {

  protected final boolean hasWritePermission;
  protected final IdentifierEnquoter enquoter;
  protected final SQLRunner sqlRunner;
  protected final DataSource dataSource;

  protected AbstractCatalogService(SQLRunner sqlRunner, DataSource dataSource, boolean hasWritePermission, IdentifierEnquoter enquoter) {
    this.sqlRunner = sqlRunner;
    this.dataSource = dataSource;
    this.hasWritePermission = hasWritePermission;
    this.enquoter = enquoter;
  }

  @Override
  public List<String> getSchemas() {
    throw new UnsupportedOperationException("listing schemas is not supported in core connectors");
  }

  @Override
  public Json getMetaData() {
    try (Connection connection = dataSource.getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();
      return new Json()
          .put("productname", metaData.getDatabaseProductName())
          .put("version", metaData.getDatabaseProductVersion());
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }


  @Override
  public KeyCandidates getCandidateKeyColumns(Table table, CancellationService cancellationService) {
    List<C> candidates = getCandidateKeyColumns(getTableDetails(table));
    return new KeyCandidates(analyzeCandidates(table, candidates, cancellationService));
  }

  /**
   * Only integer, text and date-like columns qualify, and this same filtered list also decides
   * which columns the preview shows.
   */
  public List<C> getCandidateKeyColumns(TableDetails<C> tableDetails) {
    List<C> columns = tableDetails.getColumns();
    return columns.stream().filter(f -> (f.getType().isInteger() || f.getType().isText() || f.getType().isDateType())).collect(Collectors.toList());
  }

  /**
   * Returns column id mapped to uniqueness, in candidate order. The row count is fetched lazily,
   * with -1 marking not yet counted, so a table with no null-free candidate needs no COUNT(*)
   * query. Example: a total of 100 and COUNT(DISTINCT col) of 100 gives true, while 97 gives
   * false. A column holding a null is left out of the map.
   */
  private Map<String, Boolean> analyzeCandidates(Table table, List<C> candidates, CancellationService cancellationService) {
    Map<String, Boolean> candidateColumns = new java.util.LinkedHashMap<>();
    long total = -1;

    for (C candidate : candidates) {
      if (hasNulls(table, candidate, cancellationService)) {
        continue;
      }

      if (total == -1) {
        total = getCount(String.format("SELECT COUNT(*) FROM %s", enquoter.enquote(table)), cancellationService);
      }

      long distinct = getCount(String.format("SELECT COUNT(DISTINCT %s) FROM %s", enquoter.enquote(candidate), enquoter.enquote(table)), cancellationService);
      candidateColumns.put(candidate.getId(), distinct == total);
    }

    return candidateColumns;
  }

  private boolean hasNulls(Table table, C column, CancellationService cancellationService) {
    // %1$s is the table and %2$s the column, which is used twice. Limiting the query to one row
    // stops it at the first null, and true just means such a row exists.
    String sql = queryWithLimit(String.format("SELECT %2$s FROM %1$s WHERE %2$s IS NULL", enquoter.enquote(table), enquoter.enquote(column)), List.of(column), 1);
    return sqlRunner.query(sql, ResultSet::next, cancellationService);
  }

  private long getCount(String sql, CancellationService cancellationService) {
    // Expects a single-row result and reads column 1 as a long. An empty result counts as a broken
    // query, not as zero.
    return sqlRunner.query(sql, resultSet -> {
      if (resultSet.next()) {
        return resultSet.getLong(1);
      } else {
        throw new IllegalStateException("COUNT query should always return 1 row");
      }
    }, cancellationService);
  }

  @Override
  public TablePreview getTablePreview(Table table, CancellationService cancellationService) {
    FeatureSet featureSet = getSampleData(table, cancellationService);
    long total = getCount(String.format("SELECT COUNT(*) FROM %s", enquoter.enquote(table)), cancellationService);
    return new TablePreview(featureSet, total);
  }

  /**
   * Samples up to 100 rows, reading only columns of the key-candidate types, so other columns
   * never appear in the preview. With no such columns, no query runs and an empty feature set is
   * returned.
   */
  private FeatureSet getSampleData(Table table, CancellationService cancellationService) {
    int limit = 100;
    TableDetails<C> tableDetails = getTableDetails(table);
    List<C> columns = getCandidateKeyColumns(tableDetails);
    List<Field> fields = columns.stream().map(c -> new Field(c.getId(), c.getName(), c.getType().toEsriFieldType())).
        collect(Collectors.toList());

    if (fields.isEmpty()) {
      return new FeatureSet(false, fields, null, null, null, List.of());
    }

    String sql = queryWithLimit(String.format("SELECT * FROM %s", enquoter.enquote(table)), columns, limit);

    return sqlRunner.query(sql, resultSet -> {
      List<Feature> features = new ArrayList<>();
      while (resultSet.next()) {
        Map<String, Object> attributes = new HashMap<>();
        for (C column : columns) {
          Object value;
          // Temporal types use the typed JDBC getters, so each value is a java.util.Date subclass
          // that the next step turns into epoch milliseconds.
          if (column.getType() == FieldType.TIME) {
            value = resultSet.getTime(column.getName());
          } else if (column.getType() == FieldType.TIMESTAMP) {
            value = resultSet.getTimestamp(column.getName());
          } else if (column.getType() == FieldType.DATE) {
            value = resultSet.getDate(column.getName());
          } else {
            value = resultSet.getObject(column.getName());
          }

          if (value instanceof Date) {
            // transform dates to long
            value = ((Date) value).getTime();
          }

          // Attributes are keyed by column id to match the Field ids built above, while values are
          // read by column name.
          attributes.put(column.getId(), value);
        }
        features.add(new Feature(attributes));
      }
      return new FeatureSet(false, fields, null, null, null, features);
    }, cancellationService);
  }

  protected abstract String queryWithLimit(String sql, List<C> columns, int limit);

  @Override
  public boolean testKeyFieldIds(Table table, Set<String> candidates, boolean guaranteedNoNulls, CancellationService cancellationService) {
    TableDetails<C> tableDetails = getTableDetails(table);
    // Candidate ids that match no column of the table are ignored. If none match, the result is
    // false and no query runs.
    List<C> columns = tableDetails.getColumns().stream().filter(col -> candidates.contains(col.getId())).collect(Collectors.toList());
    if (columns.isEmpty()) {
      return false;
    }

    if (!guaranteedNoNulls) {
      for (C column : columns) {
        if (hasNulls(table, column, cancellationService)) {
          return false;
        }
      }
    }

    // Any group with more than one row means the column combination repeats, so the key holds only
    // when this query returns no rows.
    String sqlDistinct = String.format("SELECT 1 FROM %s GROUP BY %s HAVING COUNT(1) > 1", enquoter.enquote(table),
        columns.stream().map(Column::getName).map(enquoter::enquote).collect(Collectors.joining(",")));

    return sqlRunner.query(sqlDistinct, resultSet -> !resultSet.next(), cancellationService);
  }

  @Override
  public final CatalogTable createTableFromUntrustedSource(String tableId) {
    // The id must decode to exactly a schema and a table with no column. A one-part id has a null
    // schema and is rejected, as is a column id.
    CatalogId id = CatalogId.fromBase64(tableId);
    if (id.getSchema() == null || id.getTable() == null || id.getColumn() != null) {
      throw new IllegalArgumentException("Not a valid catalog id");
    }
    if (!tableOrViewExists(id.getSchema(), id.getTable())) {
      throw new IllegalArgumentException("Table does not exist: " + id.getSimpleId());
    }
    return new CatalogTable(id);
  }

}
