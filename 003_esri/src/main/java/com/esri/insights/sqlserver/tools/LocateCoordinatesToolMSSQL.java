/*
 * Supplies the SQL Server pieces of the generic locate-by-coordinates tool: the inherited
 * LocateCoordinatesToolStdSql logic calls these overrides to build query specifications, point and
 * coordinate SQL, fields, extents, target tables and the output dataset. Every statement and
 * extent query runs through the one SQLServerSQLRunner given to the constructor, which also backs
 * the cardinality service. Column and table names are always quoted with the MSSQL identifier
 * enquoter before they go into SQL text. Input datasets that SQL Server does not own are imported
 * first.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.tools.LocateCoordinatesTool;
import com.esri.insights.jdbc.tools.LocateCoordinatesToolStdSql;
import com.esri.insights.sqlserver.CardinalityServiceMSSQL;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SourceFactoryMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.SqlServerInternalFieldNameService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.util.List;

public class LocateCoordinatesToolMSSQL extends
		LocateCoordinatesToolStdSql<ExtentSqlServer, SqlServerField, SqlServerDataset, QuerySpecification> {
	private final SQLServerSQLRunner sqlRunner;
	private final DatasetImporterSqlServer datasetImporter;

	protected LocateCoordinatesToolMSSQL(Dataset<? extends Field> dataset,
			LocateParameters.LocateCoordinateParameters parameters, SQLServerSQLRunner sqlRunner, DatasetImporterSqlServer datasetImporter,
			SqlServerIndexService indexService) {
		// The cardinality service is built on the same runner as the tool's own queries, so all of
		// them go through one runner.
		super(dataset, parameters, IdentifierEnquoterMSSQL.ENQUOTER, indexService,
				new SourceFactoryMSSQL(), new CardinalityServiceMSSQL(sqlRunner));
		this.sqlRunner = sqlRunner;
		this.datasetImporter = datasetImporter;
	}

	@Override
	protected InternalFieldNameService<SqlServerField> createColumnNameService(List<SqlServerField> fields) {
			return new SqlServerInternalFieldNameService(fields);
	}

	@Override
	protected ExtentSqlServer query(QuerySpecification query,
			SQLRunner.ResultSetTransformer<ExtentSqlServer> resultSetTransformer, CancellationService cancellationService) {
		// The transformer passed in turns the result set into an extent; this method only forwards
		// it, with cancellation, to the SQL Server runner.
		return sqlRunner.query(query, resultSetTransformer, cancellationService);
	}

	@Override
	protected ExtentSqlServer createExtent(double minX, double minY, double maxX, double maxY,
			SpatialReference spatialReference) {
		// The spatial reference is wrapped in SpatialReferenceSqlServer, which supplies
		// getDatabaseSRID when generatePointExpression writes the SRID.
		return new ExtentSqlServer(minX, minY, maxX, maxY, new SpatialReferenceSqlServer(spatialReference));
	}

	@Override
	protected SqlServerField generatePointField(String targetGeometryFieldName, String targetGeometryColumnName,
			ExtentSqlServer extent, String displayField) {
		// The output field keeps the display name apart from its physical column name, and is
		// marked as a point geometry that is stored in a SQL Server geometry column.
		return new SqlServerField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
		.withInternalName(targetGeometryColumnName).withExtent(extent).withGeometryType(GeometryType.POINT)
		.withDisplayField(displayField).withSqlServerType(SqlServerType.GEOMETRY).build();
	}

	@Override
	protected QuerySpecification createQuerySpec(String sql) {
		return QuerySpecification.newInstance(sql);
	}

	@Override
	protected QuerySpecification createQuerySpec(QuerySpecification sourceQuery, String query) {
		// This overload builds the new SQL on top of the source query, not as a standalone
		// statement like the one-argument form.
		return QuerySpecification.newInstance(query, sourceQuery);
	}

	@Override
	protected String generatePointExpression(SqlServerField fieldX, SqlServerField fieldY, ExtentSqlServer extent) {
		// For x column lon, y column lat and an extent whose SRID is 4326, this produces
		// geometry::Point(enquoted lon, enquoted lat, 4326). The coordinate columns are referenced
		// by name, so they must exist in the surrounding query.
		return StringTemplate.format("geometry::Point(${x}, ${y}, ${srid})")
				.put("x", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldX.getInternalName()))
				.put("y", IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldY.getInternalName()))
				.put("srid", extent.getSpatialReference().getDatabaseSRID()).build();
	}

	@Override
	protected String generateXYExpression(SqlServerField fieldX, SqlServerField fieldY) {
		// Each NULL coordinate becomes 0, and the column keeps its own name through the alias, so
		// later SQL can still refer to it. For example, a row with NULL lat gets the value 0 for
		// lat. The positional %1$s and %2$s let each quoted name appear twice from one argument.
		return String.format("ISNULL(%1$s, 0) AS %1$s, ISNULL(%2$s, 0) AS %2$s",
				IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldX.getInternalName()),
				IdentifierEnquoterMSSQL.ENQUOTER.enquote(fieldY.getInternalName()));
	}

	@Override
	protected SqlServerDataset createDataset(SqlServerDataset sourceDataset, SourceJoin<QuerySpecification> finalSource, String name,
			String connectorId, List<EntityType<SqlServerField>> entityTypes,
			List<Relationship<EntityType<SqlServerField>>> relationships, State state) {
		// Source items are copied from the input dataset, so the new dataset keeps track of the
		// same origin data.
		return new SqlServerDataset.Builder().withName(name).withConnectorId(connectorId)
				.withEntityTypes(entityTypes).withSource(finalSource)
				.withSourceItems(sourceDataset.getSourceItems())
				.withState(state)
				.withRelationships(relationships).build();
	}
	
	@Override
	public 
	SqlServerField cloneKeyField(SqlServerField  sourceKeyField, String aliasFieldName, String aliasColumnName) {
		// Builder(sourceKeyField) starts from all of the key field's properties, so the copy
		// differs only in its field name and column name.
		return new SqlServerField.Builder(sourceKeyField).withName(aliasFieldName).withInternalName(aliasColumnName).build();
	}
	
	@Override
	protected void executeQuery(QuerySpecification query,CancellationService cancellationService) {
		sqlRunner.execute(query, cancellationService);
	}
	
	@Override
	protected void createTableAs(QuerySpecification sourceQuery, SqlServerField targetGeometryField,
			CatalogTable targetTable, String select, String from, LocateCoordinatesTool.ProgressTracker progressTracker,
			CancellationService cancellationService,
			ResultReceiver resultReceiver, SqlServerField fieldX,
			SqlServerField fieldY) {
		// SQL Server's SELECT ... INTO creates and fills the target table in one statement, which
		// gives select INTO table from. This means the select text must contain the SELECT list
		// and the from text the FROM clause, in that order.
		sqlRunner.execute(QuerySpecification.newInstance(
				StringTemplate.format("${select} INTO ${shapeTable} ${from}")
				.put("shapeTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetTable))
				.put("select", select)
				.put("from", from)
				.build()), cancellationService);
		
	}

	@Override
	protected
	SqlServerDataset getOrImportDataset(Dataset<? extends Field> dataset, ResultReceiver resultReceiver,
			ToolServices toolServices, CancellationService cancellationService) {
		// Datasets that SQL Server already owns are returned by importIfNotOwned without importing
		// them again.
		return datasetImporter.importIfNotOwned(dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
	}

	@Override
	protected CatalogTable generateTable(String prefix) {
		// The table name is random apart from the given prefix, and the shared runner is passed
		// along with it.
		return SqlServer.generateRandomTable(sqlRunner, prefix);
	}
	
}
