/*
 * Supplies the PostgreSQL-specific pieces that LocateCoordinatesToolStdSql calls into when it
 * builds point geometries from an X and a Y column: query specs, extents, fields, datasets, table
 * names and the SQL statements themselves. Every statement goes through the one SQLRunner given to
 * the constructor, which also backs the CardinalityServicePostgres passed to the base class. Point
 * expressions use the ST_Point of the OGC function set chosen by the configured spatial type, and
 * the result table is created with CREATE TABLE ... AS, optionally UNLOGGED. Input datasets reach
 * the base class through the connector's importer, and extents get their spatial reference
 * resolved through SpatialReferenceService.
 */
package com.esri.insights.connectors.postgresql.base.tools;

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
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SourceFactoryPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.CardinalityServicePostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.jdbc.tools.LocateCoordinatesTool;
import com.esri.insights.jdbc.tools.LocateCoordinatesToolStdSql;
import com.esri.insights.sde.ExtentSde;

import java.util.List;
import java.util.Objects;

public class LocateCoordinatesToolPostgres
  extends LocateCoordinatesToolStdSql<ExtentSde, PostgresField, PostgresDataset, PostgresQuerySpec> {
  /**
   * When true, result tables are created UNLOGGED, which PostgreSQL keeps out of its write-ahead
   * log.
   */
  private final boolean createUnloggedTables;
  private final SpatialType spatialType;
  private final SQLRunner sqlRunner;
  private final SpatialReferenceService spatialReferenceService;
  private final DatasetImporterPostgres datasetImporter;

  public LocateCoordinatesToolPostgres(final Dataset<? extends Field> dataset,
                                       final LocateParameters.LocateCoordinateParameters parameters,
                                       final SQLRunner sqlRunner,
                                       final DatasetImporterPostgres datasetImporter,
                                       final SpatialReferenceService spatialReferenceService,
                                       final SpatialType spatialType,
                                       final PostgresIndexService indexService,
                                       final boolean createUnloggedTables) {
    // The base class receives Postgres identifier quoting and a cardinality service that runs on
    // the same sqlRunner as the statements issued by this subclass.
    super(dataset,
          parameters,
          IdentifierEnquoterPostgres.ENQUOTER,
          indexService,
          new SourceFactoryPostgres(),
          new CardinalityServicePostgres(sqlRunner));
    this.createUnloggedTables = createUnloggedTables;
    this.spatialType = spatialType;
    this.sqlRunner = sqlRunner;
    this.spatialReferenceService = spatialReferenceService;
    this.datasetImporter = datasetImporter;
  }

  @Override
  protected InternalFieldNameService<PostgresField> createColumnNameService(final List<PostgresField> fields) {
    // Fully qualified because the imported InternalFieldNameService with the same simple name is
    // the generic connector type this method must return.
    return new com.esri.insights.connectors.postgresql.InternalFieldNameService(fields);
  }

  @Override
  protected ExtentSde query(final PostgresQuerySpec query,
                            final SQLRunner.ResultSetTransformer<ExtentSde> resultSetTransformer,
                            final CancellationService cancellationService) {
    // Only the SQL text from the spec's table source is run; the supplied transformer turns the
    // result set into the ExtentSde.
    return sqlRunner.query(query.getTableSource(), resultSetTransformer, cancellationService);
  }

  @Override
  protected ExtentSde createExtent(final double minX,
                                   final double minY,
                                   final double maxX,
                                   final double maxY,
                                   final SpatialReference spatialReference) {
    // The spatial reference passes through ensureSpatialReference before the extent is built, so
    // every extent produced here carries the reference that service returns, not necessarily the
    // one passed in.
    return new ExtentSde(minX, minY, maxX, maxY, spatialReferenceService.ensureSpatialReference(spatialReference));
  }

  @Override
  protected PostgresField generatePointField(final String targetGeometryFieldName,
                                             final String targetGeometryColumnName,
                                             final ExtentSde extent,
                                             final String displayField) {
    // The field name is the user-facing name and the internal name is the physical column.
    // Geometry type is always POINT, and the spatial type is the tool's own, which later decides
    // whether the SDE preload in createTableAs runs.
    return new PostgresField.Builder(targetGeometryFieldName, FieldType.GEOMETRY).withInternalName(
        targetGeometryColumnName)
        .withExtent(extent)
        .withGeometryType(GeometryType.POINT)
        .withSpatialType(spatialType)
        .withDisplayField(displayField)
        .build();
  }

  @Override
  protected PostgresQuerySpec createQuerySpec(final PostgresQuerySpec sourceQuery, final String query) {
    // The source query is not consulted; the new spec holds only the given SQL text.
    return new PostgresQuerySpec(query);
  }

  @Override
  protected PostgresQuerySpec createQuerySpec(final String sql) {
    return new PostgresQuerySpec(sql);
  }

  @Override
  protected PostgresDataset createDataset(final PostgresDataset sourceDataset,
                                          final SourceJoin<PostgresQuerySpec> finalSource,
                                          final String name,
                                          final String connectorId,
                                          final List<EntityType<PostgresField>> entityTypes,
                                          final List<Relationship<EntityType<PostgresField>>> relationships,
                                          final State state) {
    // Only the source items come from the source dataset; name, connector, entity types, source,
    // state and relationships all come from the arguments.
    return new PostgresDataset.Builder().withName(name)
        .withConnectorId(connectorId)
        .withEntityTypes(entityTypes)
        .withSource(finalSource)
        .withSourceItems(sourceDataset.getSourceItems())
        .withState(state)
        .withRelationships(relationships)
        .build();
  }

  @Override
  public PostgresField cloneKeyField(final PostgresField sourceKeyField,
                                     final String aliasFieldName,
                                     final String aliasColumnName) {
    // The copy builder keeps every other property of the source key field, so the alias differs
    // only in its field name and column name.
    return new PostgresField.Builder(sourceKeyField).withName(aliasFieldName).withInternalName(aliasColumnName).build();
  }

  @Override
  protected String generatePointExpression(final PostgresField fieldX,
                                           final PostgresField fieldY,
                                           final ExtentSde extent) {
    // requireNonNull fails at once with NullPointerException when PGUtils returns no OGC function
    // set for the configured spatial type, instead of letting a null surface later.
    final OGCFunctions ogcFunctions = Objects.requireNonNull(PGUtils.getOgcFunctions(spatialType));
    // The X and Y column names are quoted as identifiers, and the SRID is read from the extent's
    // spatial reference, so the extent passed in decides the coordinate system of every point.
    return ogcFunctions.ST_Point(IdentifierEnquoterPostgres.ENQUOTER.enquote(fieldX.getInternalName()),
                                 IdentifierEnquoterPostgres.ENQUOTER.enquote(fieldY.getInternalName()),
                                 extent.getSpatialReference().getSdesrid());
  }

  @Override
  protected void executeQuery(final PostgresQuerySpec query, final CancellationService cancellationService) {
    sqlRunner.execute(query.getTableSource(), cancellationService);
  }

  @Override
  protected void createTableAs(final PostgresQuerySpec sourceQuery,
                               final PostgresField targetGeometryField,
                               final CatalogTable targetTable,
                               final String select,
                               final String from,
                               final LocateCoordinatesTool.ProgressTracker progressTracker,
                               final CancellationService cancellationService,
                               final ResultReceiver resultReceiver,
                               final PostgresField fieldX,
                               final PostgresField fieldY) {

    // With createUnloggedTables true and a target table t this gives "CREATE UNLOGGED TABLE
    // <quoted t> AS <select> <from>". With false the placeholder is empty and the text starts
    // "CREATE TABLE". The select and from strings are inserted verbatim, so they must already be
    // complete SQL fragments.
    final String sql = StringTemplate.format("CREATE ${optUnlogged}TABLE ${shapeTable} AS ${select} ${from}")
        .put("optUnlogged", createUnloggedTables ? "UNLOGGED " : "")
        .put("shapeTable", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable))
        .put("select", select)
        .put("from", from)
        .build();

    // Must run before the CREATE statement, because the table creation relies on the spatial
    // reference having been touched first for SDE geometry.
    forceLoadSpatialReference(targetGeometryField, cancellationService);

    sqlRunner.execute(sql, cancellationService);
  }

  private void forceLoadSpatialReference(final PostgresField targetGeometryField,
                                         final CancellationService cancellationService) {
    //makes SDE touch the spatial reference before the table is created
    if (SpatialType.SDE == targetGeometryField.getSpatialType()) {
      try {
        // Builds a throwaway point at 0,0 in the target SRID and discards the result; only the
        // side effect of referencing that SRID matters.
        sqlRunner.execute(String.format("SELECT SDE.ST_POINT(0, 0, %s)",
                                        targetGeometryField.getExtent().getSpatialReference().getSdesrid()),
                          cancellationService);
      } catch (final Exception ex) {
        //failure is ignored
      }
    }
  }

  @Override
  protected PostgresDataset getOrImportDataset(final Dataset<? extends Field> dataset,
                                               final ResultReceiver resultReceiver,
                                               final ToolServices toolServices,
                                               final CancellationService cancellationService) {
    // The base class works only on the PostgresDataset returned here, whether or not the input was
    // already owned by this connector.
    return datasetImporter.importIfNotOwned(dataset,
                                            resultReceiver,
                                            toolServices.getQueryServiceProvider(),
                                            cancellationService);
  }

  @Override
  protected CatalogTable generateTable(final String prefix) {
    // Passing sqlRunner along with the prefix lets PGUtils consult the database while picking the
    // table name.
    return PGUtils.generateRandomTable(sqlRunner, prefix);
  }
}
