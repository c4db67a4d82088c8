/*
 * Builds and runs the SQL Server statement that creates a new table for the shared create-table
 * tool. The base class holds the parameters. This class picks a random target table name,
 * sanitizes field names and renders a CREATE TABLE statement with a primary key. It then runs that
 * statement through the SQL runner. Geometry fields are stored as binary columns whose names carry
 * a suffix.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.SqlServerNameSanitizer;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.utils.DbType;
import com.esri.insights.tools.CreateTableToolBase;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Create table
 */
public class CreateTableTool extends CreateTableToolBase {
	/**
	 * A geometry field's binary column is its internal name plus this suffix;
	 * generateInternalGeoName passes the negated length so the sanitized name leaves room for it.
	 */
	public static final String GEO_TEMP_WKB_COLUMN_SUFFIX = "$wkb";
	/**
	 * Its negated length is passed when generating the target table name, leaving room for this
	 * suffix on that name.
	 */
	public static final String INSERTION_TRANSIENT_META_TABLE_SUFFIX = "$meta";

	private final SQLServerSQLRunner sqlRunner;

	public CreateTableTool(SQLServerSQLRunner sqlRunner, CreateTableParameters createTableParameters,
			String connectorId) {
		super(createTableParameters, connectorId);
		this.sqlRunner = sqlRunner;
	}

	@Override
	protected CatalogTable generateTargetTable() {
		return SqlServer.generateRandomTable(sqlRunner, "createtable_", -INSERTION_TRANSIENT_META_TABLE_SUFFIX.length());
	}

	@Override
	protected String generateInternalName(String name, Set<String> usedInternalNames) {
		return SqlServerNameSanitizer.getValidUnescapedFieldName(name, usedInternalNames);
	}

	@Override
	protected String generateInternalGeoName(String name, Set<String> usedInternalNames) {
		return SqlServerNameSanitizer.getValidUnescapedFieldName(name, usedInternalNames,
				-GEO_TEMP_WKB_COLUMN_SUFFIX.length());
	}

	@Override
	public String createTableSql(CatalogTable targetTable, Collection<BaseField> fields, Collection<String> keyFields) {
		// Example: fields a (INT) and shape (GEOMETRY) with key a give CREATE TABLE <name> (<a>
		// <type>,<shape$wkb> VARBINARY(MAX), PRIMARY KEY (<a>)); key names are enquoted as given,
		// so they must already be internal column names.
		return (new StringTemplate("CREATE TABLE ${name} (${fields}, PRIMARY KEY (${pk}))"))
				.put("name", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
				.put("fields", fields.stream()
						.map(f -> String.format("%s %s", getFieldName(f), getFieldDbType(f)))
						.collect(Collectors.joining(",")))
				.put("pk", keyFields.stream().map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
						.collect(Collectors.joining(",")))
				.build();

	}

	private static String getFieldName(BaseField field) {
		if (field.getType() == FieldType.GEOMETRY) {
			return IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName() + GEO_TEMP_WKB_COLUMN_SUFFIX);
		} else {
			return IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName());
		}
	}

	private static String getFieldDbType(BaseField field) {
		if (field.getType() == FieldType.GEOMETRY) {
			return "VARBINARY(MAX)";
		} else {
			// Non-geometry types are mapped by DbType from the field type and its length.
			return DbType.fromFieldType(field.getType(), false, field.getLength()).toString();
		}
	}

	@Override
	public void createTable(String tableSql) {
		// A no-op cancellation service is used, so this statement cannot be cancelled through this
		// call.
		sqlRunner.execute(tableSql, CancellationService.noop());
	}
}
