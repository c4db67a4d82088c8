/*
 * Computes area and length properties of a SQL Server shape field for the shared
 * geometric-properties tool. The property values are written into a new random table that holds
 * the key columns plus one column per property, indexed on the keys. The result dataset is the
 * source query left-joined to that table on every key. The geometry field lists the property
 * columns as its children. Shape columns that are not geography are converted to geography before
 * the ST function runs, and values are scaled into the requested linear unit.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerInternalFieldNameService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.tools.GeometricPropertiesToolBase;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class GeometricPropertiesTool extends GeometricPropertiesToolBase<SqlServerField, SqlServerDataset, SpatialReferenceSqlServer, SQLServerSQLRunner, QuerySpecification> {

	/**
	 * Runner used to pick the random property table name and to create and index that table.
	 */
	private final SQLServerSQLRunner sqlRunner;

	public GeometricPropertiesTool(Dataset<? extends Field> inDataset, GeometricPropertiesParameters.Params params, DatasetImporterSqlServer datasetImporter, SQLServerSQLRunner sqlRunner) {
		super(inDataset, params, datasetImporter);
		this.sqlRunner = sqlRunner;
	}

	private static String getShapeSql(SqlServerField fld) {
		// Non-geography shapes are rebuilt as geography from their WKB using the field's latest
		// WKID, or DEFAULT_WKID_GCS when that is 0, and MakeValid is applied so the ST functions
		// can run.
		boolean toGeography = fld.getSqlServerType() != SqlServerType.GEOGRAPHY;
		if (toGeography) {
			int latestWkid = fld.getExtent().getSpatialReference().toCoreSpatialReference().getLatestID();
			latestWkid = latestWkid != 0 ? latestWkid : DEFAULT_WKID_GCS;
			return StringTemplate.format("geography::STGeomFromWKB(${shapeField}.STAsBinary(), ${targetSRID}).MakeValid()")
					.put("shapeField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fld.getInternalName()))
					.put("targetSRID", latestWkid)
					.build();
		} else {
			// Geography columns are measured as they are.
			return StringTemplate.format("${shapeField}")
					.put("shapeField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fld.getInternalName()))
					.build();
		}
	}

	@Override
	protected String getFunctionSql(SqlServerField fld, GeometricPropertyInfo propertyInfo, EsriUnit units) {
		String operator;
		LinearUnit esri2mssql = LinearUnit.from(units);
		// The factor is applied in opposite directions: for FOOT the measured value is multiplied
		// by it, for every other unit divided by it.
		if (esri2mssql == LinearUnit.FOOT) {
			operator = "*";
		} else {
			operator = "/";
		}
		// Area uses the squared conversion factor because it scales with the square of length.
		Number factor = propertyInfo.getRole() == Role.AREA ? esri2mssql.getConversionSquareFactor() :
				esri2mssql.getConversionFactor();
		// Example for an area property in a unit other than FOOT: (<shape sql>).STArea() / <square
		// factor> as <property internal name>.
		return StringTemplate.format("(${shapeFieldSql}).ST${functionName}() ${operator} ${factor} as ${internalName}")
				.put("shapeFieldSql", getShapeSql(fld))
				.put("functionName", propertyInfo.getFunctionName())
				.put("operator", operator)
				.put("factor", factor.toString())
				.put("internalName", IdentifierEnquoterMSSQL.ENQUOTER.enquote(propertyInfo.getPropertyInternalName()))
				.build();
	}

	@Override
	protected QuerySpecification getResultQuery(QuerySpecification sourceSql, CatalogTable geoTable,
														   List<String> internalKeyFieldNames, List<String> internalFieldNames) {
		// The LEFT JOIN keeps every source row; rows with no match get NULL properties. With keys
		// a and b the condition is g.<a> = m.<a> AND g.<b> = m.<b>, and only the property columns
		// are taken from m.
		return QuerySpecification.newInstance(StringTemplate
				.format("SELECT g.*, ${geoPropertyFields} from (${sourceQuery}) g LEFT JOIN ${geometricPropertiesTable} AS m ON ${keyFields}")
				.put("sourceQuery", sourceSql.getTableSource())
				.put("geometricPropertiesTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geoTable))
				.put("geoPropertyFields", internalFieldNames.stream().map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
				.map(x -> "m." + x).collect(Collectors.joining(", ")))
				.put("keyFields", internalKeyFieldNames.stream().map(IdentifierEnquoterMSSQL.ENQUOTER::enquote)
						.map(x -> "g." + x + " = m." + x).collect(Collectors.joining(" AND "))).build());
	}

	@Override
	protected void createGeometricPropertiesTable(List<String> internalKeyFieldNames,
												  List<String> geometricProperties,
												  CatalogTable geoTable, QuerySpecification sourceSql,
												  CancellationService cancellationService) {
		// A random index name keeps repeated runs from colliding on one index name.
		String indexName = SqlServer.generateRandomIdentifier("geo_props_idx_");
		// SELECT INTO creates the table from the query itself, so its columns are the enquoted key
		// fields followed by the property expressions named by getFunctionSql. The index on the
		// same keys serves the join built in getResultQuery.
		String createSql = StringTemplate.format("SELECT * INTO ${targetTableName} FROM (SELECT ${keyFields}, ${geometricProperties} FROM (${sourceQuery}) t) s;" +
				"CREATE INDEX ${index_name} ON ${targetTableName} (${keyFields});")
				.put("targetTableName", IdentifierEnquoterMSSQL.ENQUOTER.enquote(geoTable))
				.put("keyFields", internalKeyFieldNames.stream().map(IdentifierEnquoterMSSQL.ENQUOTER::enquote).collect(Collectors.joining(",")))
				.put("geometricProperties", String.join(",", geometricProperties))
				.put("sourceQuery", sourceSql.getTableSource()).put("index_name", IdentifierEnquoterMSSQL.ENQUOTER.enquote(indexName)).build();
		// Table creation and indexing run as one batch, under the given cancellation service.
		sqlRunner.execute(QuerySpecification.newInstance(createSql, sourceSql),
				cancellationService
		);
	}

	@Override
	protected SqlServerField createField(String internalFldName, GeometricPropertyInfo info, EsriUnit units) {
		// The alias label gets an "sq" prefix for area; trim removes the leading space left for
		// other roles. Example: "<property alias> (sq <unit alias>)" against "<property alias>
		// (<unit alias>)".
		String unit = LinearUnit.from(units).getUnitAlias();
		unit = String.format("%s %s", info.getRole() == Role.AREA ? "sq" : "", unit);
		// Every property is a DOUBLE whose internal name comes from the property info, matching
		// the column alias in getFunctionSql.
		return new SqlServerField.Builder(internalFldName, FieldType.DOUBLE)
				.withInternalName(info.getPropertyInternalName())
				.withAlias(String.format("%s (%s)", info.getPropertyAlias(), unit.trim()))
				.withRole(info.getRole())
				.build();
	}

	@Override
	protected CatalogTable createGeoPropertiesTable() {
		return SqlServer.generateRandomTable(sqlRunner, "geo_props_");
	}

	@Override
	protected String getGeometricFieldInternalName(SqlServerField fld) {
		return fld.getInternalName();
	}

	@Override
	protected GeometricPropertyInfo createPerimeterPropertyInfo(PropertyNameAndTable propertyNameAndTable,
																String perimeterInternalName) {
		// The perimeter is labelled "Length" with Role.LENGTH, so getFunctionSql scales it by the
		// linear factor rather than the squared one and its alias gets no "sq".
		return new GeometricPropertyInfo("Length",
				propertyNameAndTable.getPropertyInternalName(), perimeterInternalName,
				Role.LENGTH);
	}

	@Override
	protected SqlServerField createGeometricFieldWithChildren(SqlServerField geometricField,
															  List<String> geoPropertiesIinternalFieldNames) {
		return new SqlServerField.Builder(geometricField)
				.withChildFields(geoPropertiesIinternalFieldNames)
				.build();
	}

	@Override
	protected List<String> getInternalKeyFieldNames(List<String> keyFields, SqlServerDataset source) {
		// Maps each key name to its internal column name, in the order given.
		return keyFields.stream().map(n -> source.getField(n).getInternalName()).collect(Collectors.toList());
	}

	@Override
	protected InternalFieldNameService getInternalFieldNameService(SqlServerDataset source) {
		return new SqlServerInternalFieldNameService(source.getFields());
	}

	@Override
	protected QuerySpecification getDatasetQuery(SqlServerDataset source) {
		return source.getQuerySpec();
	}

	@Override
	protected QuerySpecification getDatasetQuery(SqlServerDataset sourceDataset,
												 EntityType<SqlServerField> resultEntity,
												 Collection<SqlServerField> fields) {
		return sourceDataset.getQuerySpec(resultEntity, fields);
	}

	@Override
	protected SqlServerDataset createResultDataset(SqlServerDataset source, QuerySpecification resultQuerySpec,
												   List<EntityType<SqlServerField>> entityTypes) {
		// The result query keeps its table source but is rebuilt on the source dataset's
		// specification.
		resultQuerySpec = QuerySpecification.newInstance(resultQuerySpec.getTableSource(), source.getQuerySpec());
		// The column list is the internal names of all fields of all entity types, in order. Name,
		// connector, source items, state and creation time are carried over from the source
		// dataset.
		SqlServerSourceSql sourceSql = new SqlServerSourceSql(resultQuerySpec,
				entityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream)
						.map(SqlServerField::getInternalName).collect(
								Collectors.toList()),
				source.getSource());
		return new SqlServerDataset.Builder().withName(source.getName())
				.withConnectorId(source.getConnectorId())
				.withEntityTypes(entityTypes)
				.withSourceItems(source.getSourceItems())
				.withState(source.getState())
				.withCreated(source.getCreated())
				.withSource(sourceSql)
				.build();
	}
}
