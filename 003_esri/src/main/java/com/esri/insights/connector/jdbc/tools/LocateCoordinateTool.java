/*
 * Supplies the JDBC-specific steps of the standard-SQL locate-by-coordinates tool, which builds
 * point geometries from an x field and a y field. The inherited base class drives the process and
 * calls back here. It does so to run queries, build extents, point fields and point SQL, clone key
 * fields, create datasets and write a geometry table through the write-back service. A point is a
 * geography only when the dialect supports geography but not geometry, and generatePointField and
 * generatePointExpression must apply that same rule. Only datasets whose connector id equals the
 * cache key are accepted.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters.LocateCoordinateParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.SourceFactoryJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.CardinalityServiceJDBC;
import com.esri.insights.connector.jdbc.services.IndexServiceJDBC;
import com.esri.insights.connector.jdbc.services.InternalFieldNameServiceJDBC;
import com.esri.insights.connector.jdbc.services.WriteBackService;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.tools.LocateCoordinatesTool.ProgressTracker;
import com.esri.insights.jdbc.tools.LocateCoordinatesToolStdSql;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.List;

public class LocateCoordinateTool
  extends LocateCoordinatesToolStdSql<ExtentSde, FieldJDBC, DatasetJDBC, QuerySpecification> {

  private final SQLDialect dialect;
  private final SQLRunnerJDBC sqlRunner;
  private final WriteBackService writeBackService;
  private final ConnectionDetails connectionDetails;
  /**
   * Fetched once from the write-back service in the constructor; every generated point field is
   * tied to this table.
   */
  private final CatalogTable table;
  /**
   * Holds the cache key, which getOrImportDataset compares with a dataset's connector id.
   */
  private final String connectorId;

  public LocateCoordinateTool(Dataset<? extends Field> dataset,
                              LocateCoordinateParameters parameters,
                              SQLDialect dialect,
                              SQLRunnerJDBC sqlRunner,
                              String cacheKey,
                              ConnectionDetails connectionDetails) {
    // The base class gets the dialect's identifier enquoter, plus index, source and cardinality
    // services built on this tool's dialect, runner and cache key.
    super(dataset,
          parameters,
          dialect.getIdentifierEnquoter(),
          new IndexServiceJDBC(dialect, sqlRunner, cacheKey),
          new SourceFactoryJDBC(),
          new CardinalityServiceJDBC(sqlRunner, dialect));
    this.dialect = dialect;
    this.sqlRunner = sqlRunner;
    // Shares the cache key with the index service, and must be assigned before table, which is
    // read from it on the next lines.
    this.writeBackService = new WriteBackService(dialect, sqlRunner, cacheKey);
    this.connectionDetails = connectionDetails;
    this.table = writeBackService.getTable(connectionDetails);
    this.connectorId = cacheKey;
  }

  @Override
  public FieldJDBC cloneKeyField(FieldJDBC sourceKeyField, String aliasFieldName, String aliasColumnName) {
    // Copies the source key field, then replaces its name and internal name while keeping its
    // table, so the alias still refers to the source column's table.
    return new FieldJDBC.Builder<>(sourceKeyField).withName(aliasFieldName)
            .withInternalName(aliasColumnName)
            .withTable(sourceKeyField.getTable())
            .build();
  }

  @Override
  protected InternalFieldNameService<FieldJDBC> createColumnNameService(List<FieldJDBC> fields) {
    return new InternalFieldNameServiceJDBC(fields, dialect);
  }

  @Override
  protected ExtentSde query(QuerySpecification query,
                            SQLRunner.ResultSetTransformer<ExtentSde> resultSetTransformer,
                            CancellationService cancellationService) {
    // Runs the query through the JDBC runner and returns whatever the transformer builds from the
    // result set.
    return sqlRunner.query(query, resultSetTransformer, cancellationService);
  }

  @Override
  protected ExtentSde createExtent(double minX, double minY, double maxX, double maxY, SpatialReference sr) {
    // The spatial reference's ID is passed twice, as the first and the fourth argument, with the
    // latest ID and the text in between.
    SpatialReferenceSde spatialReferenceSde =
      new SpatialReferenceSde(sr.getID(), sr.getLatestID(), sr.getText(), sr.getID());
    return new ExtentSde(minX, minY, maxX, maxY, spatialReferenceSde);
  }

  @Override
  protected GeometryFieldJDBC generatePointField(String targetGeometryFieldName,
                                                 String targetGeometryColumnName,
                                                 ExtentSde extent, String displayField) {
    // A dialect that supports both geography and geometry gets geometry. generatePointExpression
    // uses the same test, so the declared column kind matches the SQL that fills it.
    boolean isGeography = dialect.supportsGeography() && !dialect.supportsGeometry();
    return new GeometryFieldJDBC.Builder(targetGeometryFieldName)
            .withInternalName(targetGeometryColumnName)
            .withExtent(extent)
            .withIsGeography(isGeography)
            .withGeometryType(GeometryType.POINT)
            .withDisplayField(displayField)
            .withTable(table)
            .build();
  }

  @Override
  protected DatasetJDBC createDataset(DatasetJDBC sourceDataset,
                                      SourceJoin<QuerySpecification> finalSource,
                                      String name,
                                      String connectorId,
                                      List<EntityType<FieldJDBC>> entityTypes,
                                      List<Relationship<EntityType<FieldJDBC>>> relationships,
                                      State state) {
    // The name and connector id come from the parameters of the same name.
    return new DatasetJDBC.Builder().withName(name)
            .withConnectorId(connectorId)
            .withEntityTypes(entityTypes)
            .withSource(finalSource)
            .withState(state)
            .withRelationships(relationships)
            .build();
  }

  @Override
  protected DatasetJDBC getOrImportDataset(Dataset<? extends Field> dataset,
                                           ResultReceiver resultReceiver,
                                           ToolServices toolServices,
                                           CancellationService cancellationService) {
    // The dataset is used as it is only when it comes from this connector; a dataset from any
    // other connector fails with the mixed-datasets error rather than being imported.
    if (connectorId.equals(dataset.getConnectorId())) {
      return (DatasetJDBC) dataset;
    }
    throw Errors.INVALID_OPERATIONS_ON_MIXED_DATESETS.exception();
  }

  @Override
  protected CatalogTable generateTable(String prefix) {
    // The prefix is ignored; the table comes from the write-back service for this connection, as
    // in the constructor.
    return writeBackService.getTable(connectionDetails);
  }

  @Override
  protected void executeQuery(QuerySpecification query, CancellationService cancellationService) {
    // Runs the statement through the same runner as query, but without a result transformer.
    sqlRunner.execute(query, cancellationService);
  }

  @Override
  protected void createTableAndIndex(QuerySpecification sourceQuery,
                                     FieldJDBC fieldX,
                                     FieldJDBC fieldY,
                                     FieldJDBC geometryField,
                                     CatalogTable geometryTable,
                                     ExtentSde extent,
                                     Envelope2D bounds,
                                     CancellationService cancellationService,
                                     ResultReceiver resultReceiver, ProgressTracker progressTracker) {

    // Delegates to the inherited createGeometryTable, which takes the same values in a different
    // order.
    createGeometryTable(sourceQuery, fieldX, fieldY, bounds, geometryTable, geometryField, extent,
                        progressTracker, cancellationService, resultReceiver);
  }

  @Override
  protected void createTableAs(QuerySpecification sourceQuery,
                               FieldJDBC targetGeometryField,
                               CatalogTable targetTable,
                               String select,
                               String from, ProgressTracker progressTracker,
                               CancellationService cancellationService,
                               ResultReceiver resultReceiver,
                               FieldJDBC fieldX,
                               FieldJDBC fieldY) {
    // The select and from parts are concatenated as given, so any separating space must already be
    // in one of them; the result is paired with the source query.
    QuerySpecification writeBackQuery = QuerySpecification.newInstance(select + from, sourceQuery);
    // Hands the target table, the query, the x and y fields and the geometry column name to the
    // write-back service, together with the result receiver, progress tracker and cancellation
    // service.
    writeBackService.stash(targetTable,
                           writeBackQuery,
                           List.of(fieldX, fieldY),
                           targetGeometryField.getInternalName(),
                           resultReceiver,
                           progressTracker,
                           cancellationService);
  }

  @Override
  protected QuerySpecification createQuerySpec(String sql) {
    // Makes a standalone query, whereas the overload below ties the new SQL to an existing source
    // query.
    return QuerySpecification.newInstance(sql);
  }

  @Override
  protected QuerySpecification createQuerySpec(QuerySpecification sourceQuery, String query) {
    return QuerySpecification.newInstance(query, sourceQuery);
  }

  @Override
  protected String generatePointExpression(FieldJDBC fieldX, FieldJDBC fieldY, ExtentSde extent) {
    String pointSql;
    // Geography points are made from the enquoted x and y columns alone; geometry points also get
    // the WKID of the extent's spatial reference as a third argument.
    if (dialect.supportsGeography() && !dialect.supportsGeometry()) {
      pointSql = dialect.createSql(SQLFunctionName.MAKE_POINT,
                                   dialect.enquote(fieldX.getInternalName()),
                                   dialect.enquote(fieldY.getInternalName()));
    } else {
      pointSql = dialect.createSql(SQLFunctionName.MAKE_POINT,
                                   dialect.enquote(fieldX.getInternalName()),
                                   dialect.enquote(fieldY.getInternalName()),
                                   extent.getSpatialReference().getWkid());
    }
    return pointSql;
  }
}
