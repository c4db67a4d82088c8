/*
 * Groups a table's primary-key fields, columns and indexes for the catalog API, and adds lookup of
 * a column by its id through a map filled once in the constructor.
 */
package com.esri.insights.connectors.postgresql.metadata;

import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.utils.ListUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostgreSQLTableDetails implements TableDetails<PostgreSQLColumn, PostgreSQLIndexInfo>
{
	private final Collection<String> primaryKeyFields;
	private final Collection<PostgreSQLColumn> columns;
	private final Collection<PostgreSQLIndexInfo> indexInfos;

	/**
	 * Map from column id to column, used only by getColumn; it is never changed after
	 * construction.
	 */
	private final Map<String, PostgreSQLColumn> idToColumn = new HashMap<>();

	public PostgreSQLTableDetails(
		Collection<String> primaryKeyFields,
		Collection<PostgreSQLColumn> columns,
		Collection<PostgreSQLIndexInfo> indexInfos
	)
	{
		this.primaryKeyFields = ListUtils.newList(primaryKeyFields);
		this.columns = ListUtils.newList(columns);
		this.indexInfos = ListUtils.newList(indexInfos);

		// Fills the map from the caller's collection; if two columns share an id, the later one
		// wins here, while both stay in the column list.
		columns.forEach(column -> idToColumn.put(column.getId(), column));
	}

	@Override
	public Collection<String> getKeys()
	{
		return ListUtils.newList(primaryKeyFields);
	}

	@Override
	public Collection<PostgreSQLIndexInfo> getIndexInfo()
	{
		return ListUtils.newList(indexInfos);
	}

	@Override
	public List<PostgreSQLColumn> getColumns()
	{
		return ListUtils.newList(columns);
	}

	@Override
	public PostgreSQLColumn getColumn(String id)
	{
		// An id with no matching column returns null, following HashMap.get.
		return idToColumn.get(id);
	}
}
