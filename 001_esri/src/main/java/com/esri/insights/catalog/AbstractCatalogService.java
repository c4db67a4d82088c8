/*
 * Finds columns of a table that can serve as key candidates. It keeps integer and text columns,
 * then runs one aggregate query that counts all rows and the non-null values of each candidate.
 * Only columns whose count matches the row count, meaning they hold no nulls, are kept. Subclasses
 * supply identifier escaping for their SQL dialect. Each call opens its own connection from the
 * shared DataSource and closes it when the query is done.
 */
package com.esri.insights.catalog;

import com.esri.insights.api.Errors;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.catalog.IndexInfo;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.metadata.CatalogService;
import com.esri.insights.api.utils.StreamUtils;
import com.google.common.base.Throwables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Base implementation of catalog service providing methods for analyzing data, and extracting record counts.
 *
 * @param <T> table type
 * @param <C> table column info type
 * @param <I> table index info type
 * @param <D> table details type
 */
public abstract class AbstractCatalogService<T extends Table, C extends Column, I extends IndexInfo, D extends TableDetails<C, I>>
    implements CatalogService<T, D> {

    /**
     * Source of connections for the count query; set once in the constructor.
     */
    protected final DataSource dataSource;

    protected AbstractCatalogService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Set<String> getKeyCandidateCatalogIds(final Table table, final D tableDetails, final Integer maxNumColsPerIdx) {
        final List<C> columns = tableDetails.getColumns();

        // Only integer and text columns qualify. If there are none, the method fails before any
        // query is run.
        final List<C> candidates = columns.stream().filter(f -> f.getType().isInteger() || f.getType().isText()).collect(Collectors.toList());
        if (candidates.isEmpty()) {
            throw Errors.NO_KEY_FIELDS.exception("table", table.getName());
        }

        // Builds one COUNT per candidate, in candidate order. COUNT of a column counts only its
        // non-null values.
        final String counts = candidates.stream().map(c -> String.format("COUNT(%s)", escapeIdentifier(c.getName()))).collect(Collectors.joining(","));
        // Example: candidates id and name on table s.t give SELECT COUNT(*),COUNT(id),COUNT(name)
        // FROM s.t, with identifiers escaped. Result column 1 is the row count, and candidate i
        // sits in column i+2.
        final String sql = String.format("SELECT COUNT(*),%s FROM %s.%s", counts, escapeIdentifier(table.getSchema()), escapeIdentifier(table.getName()));

        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement(sql);
             ResultSet resultSet = stmt.executeQuery()) {

            //pick candidates where count(*) == count(column) running from the last to the first
            if (resultSet.next()) {
                final int totalRecords = resultSet.getInt(1);
                // Walks backwards so that removing index i does not shift the entries still to be
                // checked.
                for (int i = candidates.size() - 1; i >= 0; i--) {
                    if (totalRecords != resultSet.getInt(i + 2)) {
                        candidates.remove(i);
                    }
                }
            }
        } catch (SQLException e) {
            // Rethrows the checked SQLException unchecked, so callers see a runtime exception.
            throw Throwables.propagate(e);
        }
        // Every candidate had at least one null, so the table has no usable key.
        if (candidates.isEmpty()) {
            throw Errors.NO_KEY_FIELDS.exception("table", table.getName());
        }

        // A null limit means no limit. Otherwise the first maxNumColsPerIdx qualifying columns, in
        // column order, are kept; the LinkedHashSet preserves that order.
        if (maxNumColsPerIdx != null) {
            return candidates.stream().limit(maxNumColsPerIdx).map(Column::getId).collect(StreamUtils.toLinkedHashSet());
        }
        return candidates.stream().map(Column::getId).collect(StreamUtils.toLinkedHashSet());
    }

    /**
     * Quotes a schema, table or column name for this dialect's SQL.
     */
    protected abstract String escapeIdentifier(String identifier);
}
