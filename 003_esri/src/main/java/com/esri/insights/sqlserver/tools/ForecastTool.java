/*
 * Supplies the SQL Server pieces for the shared forecast tool. It builds result fields and wraps a
 * result table as a dataset. It also names the numeric type used for floats and quotes
 * identifiers. Its remaining members give SQL fragments for date parts and for turning epoch
 * milliseconds into timestamps. The forecast itself is driven by the base class through these
 * overrides.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.DateComponentUtils;
import com.esri.insights.tools.ForecastToolBase;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class ForecastTool extends ForecastToolBase<SqlServerField, SqlServerDataset, SQLServerSQLRunner> {

	public ForecastTool(Dataset<? extends Field> inDataset, ForecastParameters params, SQLServerSQLRunner sqlRunner,
			String connectorId) {
		super(inDataset, params, sqlRunner, connectorId);
	}

	@Override
	protected SqlServerDataset createDataset(String originalDsName, EntityType<SqlServerField> entityType,
			String tableName, String name, String connectorId) {
		// The result reads exactly the entity's internal field names from the table; it is a
		// static dataset stamped with the current time and named by appending name to the original
		// dataset name.
		List<String> columns = entityType.getFields().stream().map(SqlServerField::getInternalName)
				.collect(Collectors.toList());
		SqlServerSourceSql source = new SqlServerSourceSql(QuerySpecification.newInstance(tableName), columns, null);
		return new SqlServerDataset.Builder().withName(originalDsName + name)
				.withEntityTypes(Collections.singletonList(entityType)).withConnectorId(connectorId).withSource(source)
				.withCreated(Instant.now().toEpochMilli()).withState(State.STATIC).build();
	}

	@Override
	protected List<SqlServerField> buildDataSetFields(String[] vars, FieldType[] fieldTypes) {
		List<SqlServerField> resultFields = new ArrayList<>();
		for (int i = 0; i < vars.length; i++) {
			String var = vars[i];
			FieldType fieldType = fieldTypes[i];
			if (fieldType.isDateType()) {
				// Each name is sanitized against a new empty set, so names are not checked against
				// one another here.
				SqlServerField field = new SqlServerField.Builder(var, fieldType)
						.withInternalName(SqlServer.getValidFieldName(var, Sets.newHashSet())).build();
				// A date field is followed in the list by its component fields, and the parent is
				// rebuilt to list their names as children; for vars [d, v] with d a date the
				// result is [d, d's components..., v].
				List<SqlServerField> datePartFields = DateComponentUtils.createDateComponentFields(field,
						Sets.newHashSet(), Sets.newHashSet());
				field = new SqlServerField.Builder(field).withChildFields(
						datePartFields.stream().map(AbstractField::getName).collect(Collectors.toList())).build();
				resultFields.add(field);
				resultFields.addAll(datePartFields);
			} else {
				SqlServerField field = new SqlServerField.Builder(var, fieldType)
						.withInternalName(SqlServer.getValidFieldName(var, Sets.newHashSet())).build();
				resultFields.add(field);
			}
		}
		return resultFields;
	}

	@Override
	protected String getFloatType() {
		// Fixed precision: 38 digits in all, 8 of them after the decimal point.
		return "NUMERIC(38,8)";
	}

	@Override
	protected IdentifierEnquoter getEnquoter() {
		return IdentifierEnquoterMSSQL.ENQUOTER;
	}

	@Override
	protected String createDatePartsSql(List<SqlServerField> dateParts) {
		return DateComponentUtils.createDateComponentsSql(dateParts);
	}

	@Override
	protected String getTimestampFromMillisFunc() {
		// Adds whole minutes to 1970-01-01 and then the leftover milliseconds, which keeps each
		// DATEADD number within int range; for ts=90500, 90500/60000.0 is truncated to 1 minute
		// and 90500%60000 adds 30500 ms, giving 00:01:30.500.
		return "DATEADD(ms, ${ts}%60000, DATEADD(mi, ${ts}/60000.0, '19700101'))";
	}
}
