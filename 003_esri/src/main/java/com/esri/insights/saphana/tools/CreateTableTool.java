/*
 * Supplies the HANA-specific steps for CreateTableToolBase: a randomly named target table with a
 * fixed prefix, unique column internal names, the CREATE COLUMN TABLE statement, and running that
 * statement. The statement gives each field a column whose type comes from DBType. Geometry
 * columns also carry the SRID of their field's spatial reference.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.DBType;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.tools.CreateTableToolBase;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public class CreateTableTool extends CreateTableToolBase {

	private final HanaSQLRunner sqlRunner;
	private final HanaSpatialReferenceService spatialReferenceService;

	public CreateTableTool(HanaSQLRunner sqlRunner, CreateTableParameters createTableParameters, HanaSpatialReferenceService spatialReferenceService, String connectorId) {
		super(createTableParameters, connectorId);
		this.sqlRunner = sqlRunner;
		this.spatialReferenceService = spatialReferenceService;
	}

	@Override
	protected CatalogTable generateTargetTable() {
		return HanaUtils.generateRandomTable(sqlRunner, "createtable_");
	}

	@Override
	protected String generateInternalName(String outputName, Set<String> existingColumns) {
		return HanaUtils.getValidFieldName(outputName, existingColumns);
	}

	@Override
	public String createTableSql(CatalogTable targetTable, Collection<BaseField> fields, Collection<String> keyColumnInternalNames) {
		// Each column is the enquoted internal name followed by its DBType, and only geometry
		// columns get a parenthesized SRID; the key columns are enquoted and joined into one
		// PRIMARY KEY clause.
		return new StringTemplate("CREATE COLUMN TABLE ${name} (${fields}, PRIMARY KEY (${pk}))")
				.put("name", IdentifierEnquoterHANA.ENQUOTER.enquote(targetTable))
				.put("fields", fields.stream().map(
						f -> String.format("%s %s%s", IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()), DBType.fromFieldType(f.getType()), f.getType() == FieldType.GEOMETRY ? "(" + getSrid(f) + ")" : ""))
						.collect(Collectors.joining(","))
						)
				.put("pk", keyColumnInternalNames.stream().map(IdentifierEnquoterHANA.ENQUOTER::enquote).collect(Collectors.joining(",")))
				.build();
	}

	private int getSrid(BaseField f) {
		// The SRID is taken from the field extent's spatial reference after mapping it through the
		// HANA spatial reference service.
		HanaSpatialReference outSR = spatialReferenceService.from(f.getExtent().getSpatialReference());
		return outSR.getSdesrid();
	}

	@Override
	public void createTable(String tableSql) {
		// The no-op cancellation means this DDL runs without a caller-controlled cancel.
		sqlRunner.execute(tableSql, CancellationService.noop());
	}
}
