/*
 * Turns index metadata rows (one row per index column) into catalog index descriptions for one
 * table. An index is returned only if every one of its columns belongs to the given set of valid
 * column ids.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.catalog.IndexInfo;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogIndexInfo;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexInfoMapper implements SQLRunner.ResultSetTransformer<Collection<CatalogIndexInfo>>
{
    private final Table table;

    private final Set<String> validColumnIds;

    public IndexInfoMapper(Table table, Set<String> validIds)
    {
        this.table = table;
        // Copied so later changes to the caller's set do not affect filtering.
        this.validColumnIds = new HashSet<>(validIds);
    }

    @Override
    public Collection<CatalogIndexInfo> get(ResultSet resultSet) throws SQLException
    {
        Map<String, CatalogIndexInfo> indexMap = new HashMap<>();
        Map<String, List<String>> columnMap = new HashMap<>();
        Set<String> invalidNames = new HashSet<>();
        while (resultSet.next())
        {
            String name = resultSet.getString("INDEX_NAME");
            IndexInfo.IndexType indexType = IndexInfo.IndexType.fromString(resultSet.getString("TYPE"));
            boolean isUnique = resultSet.getInt("IS_UNIQUE") == 1;
            String column = resultSet.getString("COLUMN_NAME");
            CatalogId catalogId = CatalogId.createColumn(table.getSchema(), table.getName(), column);
            // The id is built from the table's schema and name plus the row's column, so it must
            // match the format of the ids in validColumnIds.
            if (validColumnIds.contains(catalogId.getId()))
            {
                List<String> columns = columnMap.computeIfAbsent(name, k -> new ArrayList<>());
                columns.add(catalogId.getId());
                // Each valid row replaces the index entry with a fresh snapshot of its columns in
                // result-set order; type and uniqueness come from the last valid row.
                CatalogIndexInfo info = new CatalogIndexInfo(indexType, List.copyOf(columns), isUnique, name);
                indexMap.put(name, info);
            } else
            {
                invalidNames.add(name);
            }
        }
        // Drops every index that had any invalid column: an index on valid a and invalid b is
        // removed entirely.
        indexMap.keySet()
                .removeAll(invalidNames);
        return new HashSet<>(indexMap.values());
    }
}
