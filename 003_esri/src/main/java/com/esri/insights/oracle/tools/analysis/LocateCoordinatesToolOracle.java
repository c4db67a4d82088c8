/*
 * Supplies the Oracle-specific hooks that the standard-SQL locate-by-coordinates base tool uses to
 * turn X/Y columns into point geometry. Every query, statement, extent lookup and table name goes
 * through the one OracleRunner given at construction, which also backs the cardinality service
 * passed to the base class. The output table is created with a CREATE TABLE ... AS statement built
 * from the base tool's select and from text. The spatial type chosen at construction selects SDO
 * or ST point functions and is stamped on the resulting geometry field. The base tool describes
 * the output with the field and dataset builders here.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.IndexService;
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
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SourceFactoryOracle;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialFunctionsSDO;
import com.esri.insights.oracle.SpatialFunctionsSTE;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.CardinalityServiceOracle;
import com.esri.insights.oracle.services.OracleSpatialReferenceService;
import com.esri.insights.oracle.utils.OracleInternalFieldNameService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;

import java.util.List;

public class LocateCoordinatesToolOracle extends LocateCoordinatesToolStdSql<ExtentSde, OracleField, OracleDataset, QuerySpecification> {
  /**
   * Shared by executeQuery, createTableAs, query, createExtent and generateTable, and by the
   * cardinality service built in the constructor.
   */
  private final OracleRunner sqlRunner;
  private final DatasetImporterOracle datasetImporter;
  /**
   * May be null; generatePointExpression treats null like SDO_GEOMETRY, while generatePointField
   * passes it to the field builder unchanged.
   */
  private final SpatialType spatialType;

  public LocateCoordinatesToolOracle(Dataset<? extends Field> dataset,
                                     LocateParameters.LocateCoordinateParameters locateParameters,
                                     OracleRunner sqlRunner,
                                     IndexService<OracleField, OracleDataset> indexService,
                                     SpatialType spatialType,
                                     DatasetImporterOracle datasetImporter) {
    // Gives the base tool Oracle identifier quoting and an Oracle source factory, and builds a
    // cardinality service over the same runner kept below.
    super(dataset, locateParameters, IdentifierEnquoterOracle.ENQUOTER, indexService, new SourceFactoryOracle(),
            new CardinalityServiceOracle(sqlRunner));
    this.sqlRunner = sqlRunner;
    this.datasetImporter = datasetImporter;
    this.spatialType = spatialType;
  }

  @Override
  protected void executeQuery(QuerySpecification query, CancellationService cancellationService) {
    this.sqlRunner.execute(query, cancellationService);
  }

  @Override
  protected void createTableAs(QuerySpecification sourceQuery, OracleField targetGeometryField, CatalogTable targetTable, String select, String from, LocateCoordinatesTool.ProgressTracker progressTracker, CancellationService cancellationService, ResultReceiver resultReceiver, OracleField fieldX, OracleField fieldY) {
    // Fills the template, e.g. select "SELECT a, b" and from "FROM src" give CREATE TABLE
    // <enquoted table> AS SELECT a, b FROM src. The text is wrapped with newInstance(sql,
    // sourceQuery), the same way createQuerySpec combines a query with a source spec.
    this.sqlRunner.execute(QuerySpecification.newInstance(
            StringTemplate.format("CREATE TABLE ${shapeTable} AS ${select} ${from}")
                    .put("shapeTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
                    .put("select", select)
                    .put("from", from)
                    .build(),
            sourceQuery), cancellationService);
  }

  @Override
  protected QuerySpecification createQuerySpec(String sql) {
    return QuerySpecification.newInstance(sql);
  }

  @Override
  protected QuerySpecification createQuerySpec(QuerySpecification sourceQuery, String query) {
    return QuerySpecification.newInstance(query, sourceQuery);
  }

  @Override
  protected String generatePointExpression(OracleField fieldX, OracleField fieldY, ExtentSde extent) {
    // Any non-null type other than SDO_GEOMETRY uses the ST function set. Either set receives the
    // enquoted X and Y internal column names and the extent's numeric SDE spatial reference id.
    SpatialFunctions ogcFunctions = (spatialType == null || spatialType == SpatialType.SDO_GEOMETRY) ?
            SpatialFunctionsSDO.INSTANCE : SpatialFunctionsSTE.INSTANCE;
    return ogcFunctions.ST_Point(
            IdentifierEnquoterOracle.ENQUOTER.enquote(fieldX.getInternalName()),
            IdentifierEnquoterOracle.ENQUOTER.enquote(fieldY.getInternalName()),
            extent.getSpatialReference().getSdesrid());
  }

  @Override
  protected InternalFieldNameService<OracleField> createColumnNameService(List<OracleField> fields) {
    return new OracleInternalFieldNameService(fields);
  }

  @Override
  protected ExtentSde query(QuerySpecification query, SQLRunner.ResultSetTransformer<ExtentSde> resultSetTransformer, CancellationService cancellationService) {
    return this.sqlRunner.query(query, resultSetTransformer, cancellationService);
  }

  @Override
  protected ExtentSde createExtent(double minX, double minY, double maxX, double maxY, SpatialReference spatialReference) {
    // The incoming reference passes through ensureSpatialReference on a runner-backed service. The
    // extent holds the reference that service returns.
    return new ExtentSde(minX, minY, maxX, maxY,
        new OracleSpatialReferenceService(this.sqlRunner).ensureSpatialReference(spatialReference));
  }

  @Override
  protected OracleField generatePointField(String targetGeometryFieldName, String targetGeometryColumnName, ExtentSde extent, String displayField) {
    // The output field is always of type GEOMETRY with POINT geometry. Its internal name is the
    // generated column and it carries the computed extent.
    return new OracleField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
            .withInternalName(targetGeometryColumnName)
            .withExtent(extent)
            .withGeometryType(GeometryType.POINT)
            .withDisplayField(displayField)
            .withSpatialType(spatialType)
            .build();
  }

  @Override
  protected OracleDataset createDataset(OracleDataset sourceDataset, SourceJoin<QuerySpecification> finalSource, String name, String connectorId, List<EntityType<OracleField>> entityTypes, List<Relationship<EntityType<OracleField>>> relationships, State state) {
    // Only the name, final source, connector, entity types, state and relationships are set on the
    // new dataset.
    return
        new OracleDataset.Builder()
            .withName(name)
            .withSource(finalSource)
            .withConnectorId(connectorId)
            .withEntityTypes(entityTypes)
            .withState(state)
            .withRelationships(relationships)
            .build();
  }

  @Override
  public OracleField cloneKeyField(OracleField sourceKeyField, String aliasFieldName, String aliasColumnName) {
    // Starts from a builder seeded with the source key field and overrides only the name and
    // internal name. This lets a key be carried into the output under an alias.
    return
        new OracleField.Builder(sourceKeyField)
            .withName(aliasFieldName)
            .withInternalName(aliasColumnName)
            .build();
  }

  @Override
  protected OracleDataset getOrImportDataset(Dataset<? extends Field> dataset, ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // Passes the receiver, the tool services' query service provider and cancellation to
    // importIfNotOwned, which returns the Oracle dataset the tool works on.
    return this.datasetImporter.importIfNotOwned(dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
  }

  @Override
  protected CatalogTable generateTable(String prefix) {
    // The table name comes from OracleUtils.generateRandomTable using the shared runner and the
    // fixed prefix LOCATE_.
    return OracleUtils.generateRandomTable(this.sqlRunner, "LOCATE_");
  }
}
