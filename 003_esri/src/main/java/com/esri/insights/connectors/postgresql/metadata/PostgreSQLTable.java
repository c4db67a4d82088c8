/*
 * Identifies one table by schema and name, paired with a CatalogId whose encoded form is the
 * table's id.
 */
package com.esri.insights.connectors.postgresql.metadata;

import com.esri.insights.api.catalog.Table;
import com.esri.insights.jdbc.CatalogId;

public class PostgreSQLTable implements Table
{
	private final String schema;
	private final String table;
	private final CatalogId catalogId;

	public PostgreSQLTable(String schema, String table)
	{
		this.schema = schema;
		this.table = table;
		// Builds the id from the same schema and table, so getId always matches getSchema and
		// getName.
		this.catalogId = CatalogId.createTable(schema, table);
	}

	public PostgreSQLTable(String id)
	{
		// Reverse path: decodes a base64 id, then reads schema and table back from it.
		this.catalogId = CatalogId.fromBase64(id);
		this.schema = catalogId.getSchema();
		this.table = catalogId.getTable();
	}

	@Override
	public String getId()
	{
		return catalogId.getId();
	}

	@Override
	public String getSchema()
	{
		return schema;
	}

	@Override
	public String getName()
	{
		return table;
	}
}
