/*
 * Holds one index's type, ordered column ids, uniqueness flag and name as fixed values for the
 * catalog API; nothing changes them after construction.
 */
package com.esri.insights.connectors.postgresql.metadata;

import com.esri.insights.api.catalog.IndexInfo;
import com.esri.insights.api.utils.ListUtils;

import java.util.Collection;

public class PostgreSQLIndexInfo implements IndexInfo
{
	private final IndexType indexType;
	private final Collection<String> fields;
	private final boolean isUnique;
	private final String name;

	public PostgreSQLIndexInfo(
		IndexType indexType,
		Collection<String> fields,
		boolean isUnique,
		String name
	)
	{
		this.indexType = indexType;
		// The column collection goes through ListUtils.newList when stored and again in
		// getColumnIds, so callers get the helper's list rather than this field.
		this.fields = ListUtils.newList(fields);
		this.isUnique = isUnique;
		this.name = name;
	}

	@Override
	public IndexType getType()
	{
		return indexType;
	}

	@Override
	public Collection<String> getColumnIds()
	{
		return ListUtils.newList(fields);
	}

	@Override
	public boolean isUnique()
	{
		return isUnique;
	}

	@Override
	public String getName()
	{
		return name;
	}
}
