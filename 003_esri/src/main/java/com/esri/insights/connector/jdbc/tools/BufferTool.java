/*
 * Produces a new dataset that adds a polygon buffer around a chosen geometry field, written as SQL
 * over the input dataset's query. execute gets the buffer SQL from createBufferView. That method
 * either computes the buffer inline or, when the connection may write and the dialect supports
 * write-back, stores the key columns and buffers in a table and joins them back by key.
 * getBufferProjected and getBufferExpression build the buffer expression: the geometry is moved to
 * a geographic target reference when the SRIDs differ, buffered by a distance in meters, and moved
 * back. The result keeps the source entity's keys and non-geometry fields, with the buffer as its
 * only geometry field.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.ConnectionDetails;
import com.esri.insights.connector.jdbc.SQLRunnerJDBC;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.ExtentServiceJDBC;
import com.esri.insights.connector.jdbc.services.WriteBackService;
import com.esri.insights.jdbc.DBUtils;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BufferTool implements Tool {

  /**
   * This SRID is the buffer target unless the geometry's reference is projected and its geographic
   * system reports a non-zero latest id.
   */
  public static final int DEFAULT_WKID = 4326;

  private final SQLDialect sqlDialect;
  private final SQLRunnerJDBC sqlRunner;
  private final IdentifierEnquoter enquoter;
  private final ConnectionDetails connectionDetails;
  private final DatasetJDBC dataset;
  private final BufferParameters.Params bufferParameters;
  private final ExtentServiceJDBC extentService;
  private final String cacheKey;

  public BufferTool(SQLDialect sqlDialect, SQLRunnerJDBC sqlRunner, ConnectionDetails connectionDetails,
      ExtentServiceJDBC extentService, DatasetJDBC dataset, BufferParameters.Params parameters, String cacheKey) {
    this.sqlDialect = sqlDialect;
    this.sqlRunner = sqlRunner;
    this.connectionDetails = connectionDetails;
    this.enquoter = sqlDialect.getIdentifierEnquoter();
    this.extentService = extentService;
    this.dataset = dataset;
    this.bufferParameters = parameters;
    this.cacheKey = cacheKey;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    String bufferFieldName = bufferParameters.getGeometryField();
    GeometryFieldJDBC bufferField = dataset.getGeometryField(bufferFieldName);
    EntityType<FieldJDBC> sourceEntity = dataset.getEntityTypeForFields(Collections.singletonList(bufferField));

    // Both conditions must hold to stash. Otherwise the buffer is computed inline, and
    // writeBackService and table stay null because only the stash path uses them.
    boolean stashIntermediateTables = connectionDetails.hasWritePermission()
        && sqlDialect.supportCapability(Capabilities.WRITE_BACK);
    WriteBackService writeBackService = null;
    CatalogTable table = null;

    if (stashIntermediateTables) {
      writeBackService = new WriteBackService(sqlDialect, sqlRunner, cacheKey);
      table = writeBackService.getTable(connectionDetails);
    }

    // The column name comes from the requested output field name, sanitized against the dataset's
    // existing fields.
    String bufferColumnName = DBUtils.generateSanitizedColumnName(bufferParameters.getOutField(), dataset.getFields());
    String bufferViewSQL = createBufferView(
        bufferColumnName, sourceEntity,
        stashIntermediateTables, writeBackService, table,
        resultReceiver, cancellationService
    );

    // The extent query and the result source both run this SQL, and it embeds the dataset's query,
    // so that query's parameters and CTEs are gathered in.
    QuerySpecification querySpec = QuerySpecification.newInstance(bufferViewSQL,
        QuerySpecification.gatherParamsAndCTEs(
            dataset.getQuerySpecification(enquoter)));

    // Geometry fields of the source entity are dropped here, so the buffer added below is the
    // result's only geometry field.
    List<FieldJDBC> fields = dataset.getRelatedFields(sourceEntity).stream()
        .filter(f -> f.getType() != FieldType.GEOMETRY)
        .collect(Collectors.toList());

    // The extent is computed by querying the buffer column in the source spatial reference, which
    // is the reference the buffer expression transforms back to.
    ExtentSde extent = extentService.calculateExtent(bufferColumnName,
        bufferField.getGeometryType(),
        bufferField.getExtent().getSpatialReference(),
        querySpec);
    // The field's name is the requested output name while its column is the sanitized name. Its
    // table is null unless the buffers were stashed.
    GeometryFieldJDBC outputBufferField = new GeometryFieldJDBC.Builder(bufferParameters.getOutField())
        .withInternalName(bufferColumnName)
        .withExtent(extent)
        .withAlias("Location")
        .withGeometryType(GeometryType.POLYGON)
        .withIsGeography(bufferField.isGeography())
        .withTable(table)
        .build();
    fields.add(outputBufferField);

    // The new entity keeps the source entity's key field names, so its rows are identified by the
    // same keys.
    EntityType<FieldJDBC> entityType = new EntityType<>(sourceEntity.getKeyFieldNames(), fields);

    List<String> columns = entityType.getFields().stream()
        .map(FieldJDBC::getInternalName)
        .collect(Collectors.toList());
    // The column list is the internal names of the entity's fields in order, with the buffer last.
    SourceSqlJDBC source = new SourceSqlJDBC(querySpec, columns,
        dataset.getSource());

    State outState = dataset.getState();
    // When buffers were stashed, the state is mixed with STATIC. The created time is the earlier
    // of the dataset's own and now.
    DatasetJDBC result = new DatasetJDBC.Builder()
        .withName(dataset.getName())
        .withConnectorId(dataset.getConnectorId())
        .withEntityTypes(Collections.singletonList(entityType))
        .withState(stashIntermediateTables ? State.mix(outState, State.STATIC) : outState)
        .withCreated(State.earliest(dataset.getCreated(), Instant.now().toEpochMilli()))
        .withSource(source)
        .build();

    resultReceiver.update(result);
  }

  private String createBufferView(String bufferColumnName, EntityType<FieldJDBC> sourceEntityType,
      boolean stashIntermediateTables, WriteBackService writeBackService, CatalogTable table,
      ResultReceiver resultReceiver, CancellationService cancellationService) {

    GeometryFieldJDBC geometryField = dataset.getGeometryField(bufferParameters.getGeometryField());
    // Key columns are collected into a Set, so their order in the SELECT and ON clauses follows
    // the set's iteration order rather than field order.
    Set<String> keys = sourceEntityType.getKeyFields(dataset.getFields()).stream()
        .map(FieldJDBC::getInternalName)
        .collect(Collectors.toSet());
    // The source SQL is limited to the fields related to the source entity.
    String source = dataset.getQuerySpecification(sourceEntityType,
        dataset.getRelatedFields(sourceEntityType),
        sqlDialect).getTableSource();

    if (stashIntermediateTables) {
      String sql = getView(bufferColumnName, source,
          keys.stream().map(sqlDialect::enquote).collect(Collectors.joining(",")),
          geometryField);

      QuerySpecification spec = QuerySpecification.newInstance(sql,
          QuerySpecification.gatherParamsAndCTEs(
              dataset.getQuerySpecification(enquoter)));

      // Only the key columns and the buffer are stored, and stash returns the specification used
      // to read the stored table back.
      spec = writeBackService.stash(table, spec, sourceEntityType.getKeyFields(dataset.getFields()), bufferColumnName,
          resultReceiver, cancellationService);

      // Each source row is joined to its stored buffer on every key column, so keys a and b give
      // s.a = b.a AND s.b = b.b with dialect quoting. This is an inner join, so a source row
      // without a stored buffer row is dropped.
      return new StringTemplate("SELECT s.*, b.${buffer} FROM (${source}) s JOIN (${bufferView}) b ON (${keys})")
          .put("buffer", sqlDialect.enquote(bufferColumnName))
          .put("source", source)
          .put("bufferView", spec.getTableSource())
          .put("keys", keys.stream().map(sqlDialect::enquote)
              .map(field -> String.format("s.%1$s = b.%1$s", field)).collect(Collectors.joining(" AND ")))
          .build();
    } else {
      // The inline path keeps every source column through d.* and computes the buffer in the same
      // SELECT.
      return getView(bufferColumnName, source, "d.*", geometryField);
    }
  }

  public String getView(String bufferColumnName, String source, String fields, GeometryFieldJDBC geometryField) {
    return new StringTemplate("SELECT ${fields}, ${bufferExpression} AS ${buffer} FROM (${source}) d")
        .put("source", source).put("fields", fields)
        .put("bufferExpression", getBufferProjected(geometryField))
        .put("buffer", sqlDialect.enquote(bufferColumnName)).build();
  }

  public String getBufferProjected(GeometryFieldJDBC geometryField) {
    SpatialReferenceSde sref = geometryField.getExtent().getSpatialReference();
    SpatialReference coreSref = sref.toCoreSpatialReference();
    // For example, a projected reference whose geographic system's latest id is 4269 gets target
    // 4269, while a geographic reference keeps 4326.
    int targetSrid = DEFAULT_WKID;
    if (coreSref.getCoordinateSystemType() == SpatialReference.Type.Projected) {
      int latestId = coreSref.getGCS().getLatestID();
      if (latestId != 0) {
        targetSrid = latestId;
      }
    }

    String projectedGeometry = sqlDialect.enquote(geometryField.getInternalName());
    // The geometry is transformed only when its SRID differs from the target; one already in the
    // target SRID is buffered as it is.
    if (sref.getSdesrid() != targetSrid) {
      projectedGeometry = sqlDialect.getFunction(SQLFunctionName.ST_TRANSFORM).translate(projectedGeometry, targetSrid);
    }
    return getBufferExpression(projectedGeometry, sref, targetSrid);
  }

  public String getBufferExpression(String projectedGeometry, SpatialReferenceSde sref, int targetSrid) {
    // The distance is converted from the parameter's unit to meters, so ST_BUFFER always receives
    // a value in meters.
    double distanceInMeters = LinearUnit.from(bufferParameters.getUnit())
        .convertDistanceToMeters(bufferParameters.getDistance());
    String stBuffer = sqlDialect.getFunction(SQLFunctionName.ST_BUFFER)
        .translate(projectedGeometry, distanceInMeters);
    // The buffer goes back to the source SRID only when the SRIDs differ. A projected source with
    // target 4326 is transformed to 4326, buffered, then transformed back, while a 4326 source is
    // only buffered.
    if (targetSrid == sref.getSdesrid()) {
      return stBuffer;
    } else {
      return sqlDialect.getFunction(SQLFunctionName.ST_TRANSFORM).translate(stBuffer, sref.getSdesrid());
    }
  }
}
