/*
 * Builds PostgreSQL tables from streamed rows and then exposes such a table as an analysis
 * dataset. insert turns each row into CSV text, converting geometry to hex WKB and dates to UTC
 * timestamps, and streams it into a single COPY ... FROM STDIN on one connection.
 * viewTableAsDataset is run against a table that already holds the data. For each geometry column
 * it registers the spatial reference, converts the column to SDE.ST_GEOMETRY when the spatial type
 * is SDE, builds a spatial index and reads the extent. It then adds virtual date-component fields
 * and wraps the table in a SQL source. Both paths let the CancellationService abort the running
 * JDBC work.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.commonfile.operations.csv.CsvGenerator;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresConnector;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.DateComponentUtils;
import com.esri.insights.jdbc.QueryException;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Holds only collaborators set at construction, so one instance can serve several insert and view
 * calls; each database step opens its own connection from dataSource or goes through sqlRunner.
 */
public class PostgresInsertService implements InsertService<PostgresDataset> {
  private static final Logger LOG = LoggerFactory.getLogger(PostgresInsertService.class);

  private final SQLRunner sqlRunner;
  private final DataSource dataSource;
  private final PostgresConnector connector;
  /**
   * Decides how geometry is encoded for COPY, whether an SDE column conversion is needed, and
   * which spatial type is recorded on the resulting fields.
   */
  private final SpatialType spatialType;
  private final SpatialReferenceService srs;

  private final PostgresIndexService indexService;

  public PostgresInsertService(
      SQLRunner sqlRunner,
      DataSource dataSource,
      PostgresConnector connector,
      SpatialType spatialType,
      SpatialReferenceService srs,
      PostgresIndexService indexService) {
    this.sqlRunner = sqlRunner;
    this.dataSource = dataSource;
    this.connector = connector;
    this.spatialType = spatialType;
    this.srs = srs;
    this.indexService = indexService;
  }

  @Override
  public void insert(
      String tableSchema,
      String tableName,
      EntityType<? extends InternalField> entityType,
      QueryService.GeometryFormat geometryFormat,
      Iterator<? extends List<Object>> rowProducer,
      CancellationService cancellationService) {

    final List<? extends InternalField> fields = entityType.getFields();

    final BitSet geoIndexSet = new BitSet(fields.size());
    final BitSet dateIndexSet = new BitSet(fields.size());

    for (int i = 0; i < fields.size(); i++) {
      final Field field = fields.get(i);
      switch (field.getType()) {
      case GEOMETRY:
        geoIndexSet.set(i);
        break;
      case DATE:
      case TIMESTAMP:
      case TIME:
        dateIndexSet.set(i);
        break;
        default:
      }
    }

    // Rows are converted lazily as CsvGenerator pulls them, so the whole input is never held in
    // memory. Each value is matched to the field at the same index, so rows must follow the order
    // of entityType.getFields().
    final Iterator<String[]> rows = Iterators.transform(rowProducer, row -> {
      final String[] csvRow = new String[row.size()];
      for (int i = 0; i < csvRow.length; i++) {
        csvRow[i] = prepareCSVValue(geometryFormat, fields.get(i).getType(), row.get(i));
      }
      return csvRow;
    });

    // The COPY column list and the CSV header are built from the same field list in the same
    // order, which keeps each CSV column aligned with its target column.
    final String copyTableSql = makeCopyStatement(new CatalogTable(tableSchema, tableName), fields);
    final String[] headers = fields.stream().map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName())) .toArray(String[]::new);

    final Stopwatch executeBatch = Stopwatch.createUnstarted();
    executeBatch.start();
    long rowsCopied;
    try (Connection connection = dataSource.getConnection();
        final CsvGenerator source = new CsvGenerator(headers, rows)) {
      // Closing the connection on cancellation makes the blocking copyIn fail, and that failure is
      // then reported through the catch block below.
      cancellationService.subscribe(connection::close);
      CopyManager copyManager = new CopyManager(connection.unwrap(BaseConnection.class));
      // copyIn returns the number of rows the server loaded, which is used only for the trace log.
      rowsCopied = copyManager.copyIn(copyTableSql, source);
    } catch (Exception e) {
      // Checked first so that an aborted copy is reported as a cancellation rather than as a
      // parameter error.
      cancellationService.throwIfCancelled();
      throw InsightsException.invalidParameters("<body>", e);
    }

    executeBatch.stop();
    LOG.trace(String.format("/insert::execute-copy Copying %d rows into %s took %s", rowsCopied, tableName, executeBatch.toString()));
  }

  /**
   * Produces a statement such as COPY <table> (<col1>,<col2>) FROM STDIN CSV HEADER with quote and
   * escape both set to a double quote. HEADER makes the server skip the first line that
   * CsvGenerator writes from the enquoted headers.
   */
  private static String makeCopyStatement(CatalogTable tableId, List<? extends InternalField> fields) {
    final String flds = fields.stream().map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
    return new StringTemplate("COPY ${name} (${fields}) FROM STDIN CSV ${constraints}")
        .put("name", IdentifierEnquoterPostgres.ENQUOTER.enquote(tableId))
        .put("fields", String.join(",", flds))
        .put("constraints", "HEADER DELIMITER ',' QUOTE '\"' ESCAPE '\"' ")
        .build();
  }

  /**
   * Returns the CSV text for one cell. A null value returns null, and non-geometry, non-date
   * values use their toString().
   */
  private String prepareCSVValue(QueryService.GeometryFormat geometryFormat, FieldType fieldType, Object value) {
    if (value == null) {
      return null;
    }
    if (fieldType == FieldType.GEOMETRY) {
      final byte[] geometry;
      switch (geometryFormat) {
      case JAVA_GEOMETRY:
        geometry = GeometryWkbUtils.toWkbGeometry((Geometry) value);
        break;
      case WKB:
        geometry = ((byte[]) value);
        break;
      default:
        throw new IllegalArgumentException("Invalid geometry format");
      }

      // Bytes {0x01,0x02} become "0102" for PostGIS. For other spatial types they become "\x0102",
      // PostgreSQL's hex bytea input form, so the column receives binary WKB instead of text.
      return (SpatialType.isPostGIS(spatialType) ? "" : "\\x") + Hex.encodeHexString(geometry);// ensure that postgresql driver will
                                                                                               // not consider WKB as a String
    } else if (fieldType.isDateType()) {
      // Accepts either a Timestamp or a Number of epoch milliseconds. Any other type fails with a
      // ClassCastException.
      final Instant instant = value instanceof Timestamp
          ? ((Timestamp) value).toInstant()
          : Instant.ofEpochMilli(((Number) value).longValue());
      // The UTC wall-clock time is printed without a zone, so epoch 0 gives "1970-01-01
      // 00:00:00.0" whatever the JVM's default zone.
      return Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC)).toString();
    }
    return value.toString();
  }

  /**
   * Convert an existing DB Table to a Layer Retrieve Layer Meta Data from the existing table
   */
  @Override
  public PostgresDataset viewTableAsDataset(String tableSchema,
      String tableName,
      final EntityType<? extends InternalField> entityType,
      DateFields dateFieldHandling,
      String layerName,
      CancellationService cancellationService) {
    final List<PostgresField> fieldsToLoad = new ArrayList<>();
    final List<? extends InternalField> tableFields = entityType.getFields();
    final CatalogTable table = new CatalogTable(tableSchema, tableName);

    // Non-geometry fields are copied as they are. Each geometry field runs registration, optional
    // conversion, indexing and extent lookup in that order, so the index and the extent are built
    // on the converted column.
    for (InternalField f : tableFields) {
      if (f.getType() != FieldType.GEOMETRY) {
        fieldsToLoad.add(constructPostgresField(f, tableName));
        continue;
      }
      // alter the column if exists and create spatial index
      final GeometryField<? extends Extent> geometryField = (GeometryField<? extends Extent>) f;
      // Finds or registers the field's spatial reference. The returned SDE id is used both in the
      // ALTER statement and in the field's extent.
      final SpatialReferenceSde spatialReferenceSde = srs.ensureSpatialReference(geometryField.getExtent().getSpatialReference());
      if (spatialType == SpatialType.SDE) {
        final Stopwatch alterTable = Stopwatch.createStarted();
        convertTempWKBToGeometry(table, f, spatialReferenceSde, cancellationService);
        alterTable.stop();
        LOG.trace(String.format("/insert::alterTable took %s", alterTable));
      }

      // create spatial index
      indexService.newSpatialIndex(tableName, f.getInternalName(), sqlRunner, cancellationService);
      // Scans the stored geometries, so the extent reflects the data actually in the table rather
      // than the extent declared on the incoming field.
      final Envelope bbox = getGeometryEnvelope(table, f.getInternalName(), cancellationService);

      // register field and geometry field
      final PostgresField pgField = new PostgresField.Builder(f.getName(), FieldType.GEOMETRY)
          .withAlias(f.getAlias())
          .withInternalName(f.getInternalName())
          .withGeometryType(geometryField.getGeometryType())
          .withExtent(new ExtentSde(bbox.getXMin(), bbox.getYMin(), bbox.getXMax(), bbox.getYMax(),
              spatialReferenceSde))
          .withDisplayField(geometryField.getDisplayField() != null ? geometryField.getDisplayField() : getDisplayFieldName(tableFields))
          .withDrawingInfo(geometryField.getDrawingInfo())
          .withSpatialType(spatialType)
          .withTable(table.getName())
          .build();

      fieldsToLoad.add(pgField);
    }
    // Splits the fields into concrete columns (left) and generated date-component fields (right).
    // Date fields are rebuilt to list their components as child fields. Component names are chosen
    // against the names already used, so they do not clash with existing columns.
    final Pair<List<PostgresField>, List<PostgresField>> fields = InsertService.handleDateFields(fieldsToLoad, dateFieldHandling,
        (f, childFields) -> new PostgresField.Builder(f)
            .withChildFields(childFields.stream().map(Field::getName).collect(Collectors.toList())).build(),
        (dateField, usedNames, usedInternalNames) -> DateComponentUtils.createDateComponentFields(dateField.getName(),
            dateField.getInternalName(),
            dateField.getAlias(),
            dateField.getTable(),
            usedNames,
            usedInternalNames, dateField.getType()));
    final List<PostgresField> concreteFields = fields.getLeft();
    final List<PostgresField> virtualFields = fields.getRight();

    // With no virtual fields the query is just select * from the table. Otherwise the
    // date-component SQL expressions are appended after the star.
    final String sqlQuery = new StringTemplate("select *${virtualFields} from ${table}")
        .put("table", IdentifierEnquoterPostgres.ENQUOTER.enquote(table))
        .put("virtualFields", CollectionUtils.isEmpty(virtualFields) ? "" : ("," + DateComponentUtils.createDateComponentsSql(virtualFields)))
        .build();

    final Set<String> keyFieldNames = new HashSet<>(entityType.getKeyFieldNames());
    // Key fields are those named as keys by the incoming entity type plus every OID-typed field,
    // and only concrete fields qualify.
    final List<PostgresField> keyFields = concreteFields
        .stream()
        .filter(f -> keyFieldNames.contains(f.getName()) || f.getType() == FieldType.OID)
        .collect(Collectors.toList());
    List<PostgresField> datasetFields = Lists.newArrayList(Iterables.concat(concreteFields, virtualFields));
    final EntityType<PostgresField> datasetEntityType = new EntityType<>(keyFields.stream().map(Field::getName).collect(Collectors.toList()),
        datasetFields, entityType.getGdbTypeIdField(), entityType.getGdbTypes(), entityType.getGdbDomains());

    final List<String> tableColumns = concreteFields.stream().map(PostgresField::getInternalName).collect(Collectors.toList());
    // The table source knows only the real columns. The SQL source on top of it also exposes the
    // virtual columns produced by sqlQuery.
    final SourceDatabase<PostgresQuerySpec> tableSource = new PostgresSourceTable(table, tableColumns);

    final PostgresQuerySpec querySpec = new PostgresQuerySpec(sqlQuery);
    final List<String> columns = datasetEntityType.getFields().stream().map(PostgresField::getInternalName).collect(Collectors.toList());
    final SourceDatabase<PostgresQuerySpec> source = new PostgresSourceSql(querySpec, columns, tableSource);

    // The dataset is marked STATIC and stamped with the current time as its creation time.
    return new PostgresDataset.Builder()
        .withName(layerName)
        .withConnectorId(connector.getId())
        .withEntityTypes(Collections.singletonList(datasetEntityType))
        .withState(State.STATIC)
        .withCreated(Instant.now().toEpochMilli())
        .withSource(source)
        .build();
  }

  /**
   * Both branches copy the same properties, and a field that implements WithDomains also keeps its
   * geodatabase domain. The tableId argument receives the bare table name.
   */
  private static PostgresField constructPostgresField(InternalField f, String tableId) {
    if(f instanceof WithDomains) {
      return new PostgresField.Builder(f.getName(), f.getType())
          .withInternalName(f.getInternalName())
          .withAlias(f.getAlias())
          .withRole(f.getRole())
          .withChildFields(f.getChildFields())
          .withTable(tableId)
          .withGdbDomain(((WithDomains)f).getGdbDomain())
          .withLength(f.getLength())
          .build();
    }
    return new PostgresField.Builder(f.getName(), f.getType())
        .withInternalName(f.getInternalName())
        .withAlias(f.getAlias())
        .withRole(f.getRole())
        .withChildFields(f.getChildFields())
        .withTable(tableId)
        .withLength(f.getLength())
        .build();
  }

  /**
   * Rewrites the column in place, parsing each stored WKB value with the given SDE spatial
   * reference id. This runs over every row and can take a long time on large tables.
   */
  private void convertTempWKBToGeometry(CatalogTable tableId,
      InternalField geoField,
      SpatialReferenceSde spatialReferenceSde,
      CancellationService cancellationService) {
    final String alterTableSql = new StringTemplate(" ALTER TABLE ${tableName} ALTER COLUMN ${geomCol} TYPE SDE.ST_GEOMETRY USING SDE.ST_GeomFromWKB(${geomCol}, ${srid});")
        .put("tableName", IdentifierEnquoterPostgres.ENQUOTER.enquote(tableId))
        .put("geomCol", IdentifierEnquoterPostgres.ENQUOTER.enquote(geoField.getInternalName()))
        .put("srid", spatialReferenceSde.getSdesrid())
        .build();
    try (Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection.prepareStatement(alterTableSql)) {
      // A query timeout of 0 lets a long table rewrite run to completion, so the only way to stop
      // it is through cancellation.
      ps.setQueryTimeout(0); // 0 means no timeout
      cancellationService.subscribe(ps::cancel);
      ps.execute();
    } catch (SQLException e) {
      // After a cancellation, reports the cancellation instead of the SQL error caused by
      // ps.cancel.
      cancellationService.throwIfCancelled();
      LOG.error("Failed to alter the geometric column", e);
      final InsightsException insightsException = PostgreSQLRunner.toInsightsException(e);
      // Errors that PostgreSQLRunner cannot map to an InsightsException are wrapped in a generic
      // QueryException.
      if (insightsException == null) {
        throw new QueryException(e);
      }
      throw insightsException;
    }
  }

  /**
   * Picks the first STRING field by position, or the first field if there is none. An empty list
   * makes fields.get(0) throw IndexOutOfBoundsException.
   */
  protected static String getDisplayFieldName(List<? extends InternalField> fields) {
    return fields
        .stream()
        .filter(f -> f.getType() == FieldType.STRING)
        .findFirst()
        .map(Field::getName)
        .orElseGet(() -> fields.get(0).getName());
  }

  /**
   * ExtentService receives a query that selects only the geometry column, together with the
   * spatial type, which determines how the bounding box is computed.
   */
  private Envelope getGeometryEnvelope(CatalogTable targetTable, String geomField, CancellationService cancellationService) {
    final String query = new StringTemplate("SELECT ${col} FROM ${table}")
        .put("col", IdentifierEnquoterPostgres.ENQUOTER.enquote(geomField))
        .put("table", IdentifierEnquoterPostgres.ENQUOTER.enquote(targetTable))
        .build();

    final ExtentService extentService = new ExtentService(sqlRunner);
    final ExtentService.BBox box = extentService.queryBBox(query, geomField, this.spatialType, cancellationService);
    return new Envelope(box.getXmin(), box.getYmin(), box.getXmax(), box.getYmax());
  }

}
