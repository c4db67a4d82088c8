/*
 * Bulk-loads producer rows into an existing SQL Server table, then turns that table into a
 * connector dataset. insert converts each row lazily through prepareValue, streams it via
 * SQLServerStreamingBulkRecord into SQLServerBulkCopy, and writes geometries as WKB into
 * "<internal name>$wkb" columns while growing one envelope per geometry field. After the copy,
 * saveChunkExtents appends those envelopes as one row of the "<table>$meta" table, so repeated
 * insert calls leave one row each. viewTableAsDataset relies on that state: it builds the real
 * GEOMETRY columns from the WKB ones, merges all $meta rows into each field's extent, drops $meta
 * and returns the dataset.
 */
package com.esri.insights.sqlserver;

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
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.KeepConnectionAlive;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.DateComponentUtils;
import com.esri.insights.sqlserver.utils.DbType;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.microsoft.sqlserver.jdbc.ISQLServerBulkData;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.tomcat.jdbc.pool.PooledConnection;

import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;

/**
 * Holds no per-call state; every table-specific value comes in as an argument, and the "$wkb" and
 * "$meta" naming is the only link between insert and viewTableAsDataset.
 */
public class SqlServerInsertService implements InsertService<SqlServerDataset> {
    private static final Logger LOG = LoggerFactory.getLogger(SqlServerInsertService.class);

    /**
     * Given to setBulkCopyTimeout, which counts in seconds.
     */
    private static final int BULK_LOAD_TIMEOUT = 60 * 60; // 1 hour
    /**
     * Number of rows the driver sends per bulk-copy batch, 32768.
     */
    private static final int BATCH_SIZE = 1024 * 32;

    private final SQLServerSQLRunner sqlRunner;
    private final DataSource dataSource;
    private final SqlServerConnector connector;
    private final SqlServerIndexService indexService;

    public SqlServerInsertService(SQLServerSQLRunner sqlRunner,
                                  DataSource dataSource,
                                  SqlServerConnector connector,
                                  SqlServerIndexService indexService) {
        this.sqlRunner = sqlRunner;
        this.dataSource = dataSource;
        this.connector = connector;
        this.indexService = indexService;
    }

    @Override
    public void insert(String tableSchema,
                       String tableName,
                       EntityType<? extends InternalField> entityType,
                       QueryService.GeometryFormat geometryFormat,
                       Iterator<? extends List<Object>> rowProducer,
                       CancellationService cancellationService) {
        // Collect information about fields, type of the geometry, time fields and spatial extent info for geometry fields
        List<? extends InternalField> fields = new ArrayList<>(entityType.getFields());
        // Bit i is set when field i is a geometry; dateIndexSet marks DATE, TIME and TIMESTAMP
        // fields the same way.
        BitSet geoIndexSet = new BitSet(fields.size());
        BitSet dateIndexSet = new BitSet(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            switch (field.getType()) {
                case GEOMETRY: {
                    geoIndexSet.set(i);
                    break;
                }
                case DATE:
                case TIME:
                case TIMESTAMP: {
                    dateIndexSet.set(i);
                    break;
                }
                default:
                    // NOP
                    break;
            }
        }
        // Parallel to fields; only geometry slots get an Envelope, the rest stay null, which is
        // fine because prepareValue only merges into the extent in the GEOMETRY branch.
        Envelope[] extents = new Envelope[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            InternalField f = fields.get(i);
            if (f.getType() == FieldType.GEOMETRY) {
                extents[i] = new Envelope();
            }
        }

        // Use mutable counters, we consume an iterator to avoid buffering the whole db contents and still report total
        // time taken
        LongAdder nrRecords = new LongAdder();

        // Transform java objects to db types
        Iterator<Object[]> dbRows = Iterators.transform(rowProducer, row -> {
            // The transform is lazy, so this runs only when the bulk copy pulls a row, and the
            // count is the number of rows actually sent.
            nrRecords.increment();
            Object[] dbRow = new Object[row.size()];
            for (int i = 0; i < dbRow.length; i++) {
                // Value i is converted by the type of field i, so producer rows must follow the
                // entity type's field order and be no longer than it.
                dbRow[i] = prepareValue(geometryFormat, row.get(i), fields.get(i).getType(), extents[i]);
            }
            return dbRow;
        });

        // The timing covers both the bulk copy and saving the extents.
        Stopwatch executeBatch = Stopwatch.createStarted();

        // The outer try owns the pooled connection; the inner resources close in reverse order
        // (keep-alive, bulk copy, unwrapped connection) before the finally discards it.
        try (Connection connection = dataSource.getConnection()) {
            try (
                    SQLServerConnection sqlServerConnection = connection.unwrap(SQLServerConnection.class);
                    SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(sqlServerConnection);
                    KeepConnectionAlive keepConnectionAlive = new KeepConnectionAlive(connection,
                                                                                      "SELECT 1")) {
                // Started before writeToServer and closed by the try-with-resources when the copy
                // ends or fails.
                keepConnectionAlive.start();

                // On cancellation the bulk copy is closed, which makes writeToServer fail with an
                // SQLException; the catch below then lets cancellationService throw first, so a
                // cancel is not reported as a plain SQL error.
                cancellationService.subscribe(bulkCopy::close);
                SQLServerBulkCopyOptions options = bulkCopy.getBulkCopyOptions();

                // 1 hour
                options.setBulkCopyTimeout(BULK_LOAD_TIMEOUT);
                options.setBatchSize(BATCH_SIZE);
                // Table lock makes SQL Server take a bulk-update lock on the whole target table
                // for the copy instead of row locks.
                options.setTableLock(true);
                bulkCopy.setBulkCopyOptions(options);
                // The destination is the schema-qualified, enquoted table, for example
                // [schema].[table].
                bulkCopy.setDestinationTableName(ENQUOTER.enquote(new CatalogTable(tableSchema,
                                                                                   tableName)));
                // The record pulls from dbRows one row at a time, so conversion happens while the
                // driver reads and the full data set is never buffered in memory.
                SQLServerStreamingBulkRecord record = new SQLServerStreamingBulkRecord(fields,
                                                                                       dbRows);

                bulkCopy.writeToServer(record);
            } finally {
                // Runs whether or not the copy succeeded, so a connection used for bulk copy is
                // never handed back to the pool for reuse.
                closeCopyConnection(connection);
            }
        } catch (SQLException e) {
            cancellationService.throwIfCancelled();
            throw InsightsException.propagate(e);
        }

        // Reached only after a successful copy; on an exception the extents of this call are not
        // written to $meta.
        saveChunkExtents(tableSchema,
                         tableName,
                         fields,
                         extents,
                         cancellationService
                        );

        // The rate is records times 1e9 over elapsed nanoseconds; for example 65536 records in 2e9
        // ns gives 32768 rec/s.
        executeBatch.stop();
        // Report time taken to load the data
        LOG.trace(String.format("/insert::sqlServerExecuteBatch %s took %s for %s records (%.0f rec/s)",
                                tableName,
                                executeBatch.toString(),
                                nrRecords,
                                nrRecords.longValue() * 1e9 / executeBatch.elapsed(TimeUnit.NANOSECONDS)));
    }

    /**
     * Unwraps to the Tomcat pool's connection and marks it discarded; any failure, for example a
     * connection from another pool, is only logged so the insert itself still completes.
     */
    private static void closeCopyConnection(Connection connection) {
        try {
            PooledConnection pooledConnection = connection.unwrap(PooledConnection.class);
            pooledConnection.setDiscarded(true);
        } catch (Exception e) {
            LOG.error("Failed to discard pooled connection", e);
        }
    }

    /**
     * Null passes through for every type; geometries become WKB bytes and widen the field's
     * running extent, DOUBLE and SINGLE become Double, INT, OID and SMALLINT become Integer, date
     * types go through prepareDate, and all other types are returned unchanged.
     */
    private static Object prepareValue(QueryService.GeometryFormat geometryFormat,
                                       final Object value,
                                       final FieldType fieldType,
                                       Envelope extent) {
        if (value == null) {
            return null;
        }

        switch (fieldType) {
            case GEOMETRY: {
                final Geometry geometry = prepareGeometry(geometryFormat,
                                                          value);
                // A WKB value that decodes to null is stored as null and leaves the extent
                // untouched.
                if (geometry == null) {
                    return null;
                }
                // The geometry's bounding box is merged into the shared extent, which after the
                // copy covers every non-null geometry of this call.
                Envelope envelope = new Envelope();
                geometry.queryEnvelope(envelope);
                extent.merge(envelope);
                return GeometryWkbUtils.toWkbGeometry(geometry);
            }
            case DATE:
            case TIME:
            case TIMESTAMP:
                return prepareDate(fieldType,
                                   value);
            case DOUBLE:
            case SINGLE:
                if (value instanceof String) {
                    // Text is parsed, for example "3.5" becomes 3.5; a bad string throws
                    // NumberFormatException and a value that is neither String nor Number throws
                    // ClassCastException, both surfacing during writeToServer.
                    return Double.parseDouble(value.toString());
                }
                return ((Number) value).doubleValue();
            case INT:
            case OID:
            case SMALLINT:
                if (value instanceof String) {
                    // Text such as "42" is parsed; numbers are narrowed with intValue, so a long
                    // 4294967297 becomes 1.
                    return Integer.parseInt(value.toString());
                }
                return ((Number) value).intValue();
            default:
                return value;
        }
    }

    /**
     * JAVA_GEOMETRY values are cast directly, WKB values must be byte arrays decoded with no
     * expected type, and any other format throws IllegalArgumentException.
     */
    private static Geometry prepareGeometry(QueryService.GeometryFormat geometryFormat,
                                            Object value) {
        switch (geometryFormat) {
            case JAVA_GEOMETRY:
                return (Geometry) value;
            case WKB:
                return GeometryWkbUtils.fromWkbGeometry((byte[]) value,
                                                        Geometry.Type.Unknown);
            default:
                throw new IllegalArgumentException("Invalid geometry format");
        }
    }

    /**
     * Accepts a Timestamp or a Number of epoch milliseconds and reads it in UTC; for 86400000 the
     * result is 1970-01-02 for DATE, "00:00" for TIME, and a Timestamp with the wall-clock fields
     * 1970-01-02 00:00 for TIMESTAMP. Other value types throw ClassCastException.
     */
    private static Object prepareDate(FieldType format,
                                      Object value) {
        // Numbers are epoch milliseconds
        final Instant instant = value instanceof Timestamp
                                ? ((Timestamp) value).toInstant()
                                : Instant.ofEpochMilli(((Number) value).longValue());
        LocalDateTime ldt = LocalDateTime.ofInstant(instant,
                                                    ZoneOffset.UTC);
        switch (format) {
            case DATE:
                return java.sql.Date.valueOf(ldt.toLocalDate());
            case TIME:
                // Time values are sent as strings
                return ldt.toLocalTime().toString();
            default:
                return Timestamp.valueOf(ldt);
        }
    }

    /**
     * Expects insert to have run for the same table: each geometry field's "$wkb" column and the
     * "$meta" rows must exist. Geometry fields are converted, measured and indexed one at a time,
     * then $meta is dropped and the dataset is built over a select on the table.
     */
    @Override
    public SqlServerDataset viewTableAsDataset(String tableSchema,
                                               String tableName,
                                               EntityType<? extends InternalField> entityType,
                                               DateFields dateFieldHandling,
                                               String layerName,
                                               CancellationService cancellationService) {
        List<SqlServerField> fieldsToLoad = new ArrayList<>();
        List<? extends InternalField> tableFields = entityType.getFields();
        CatalogTable catalogTable = new CatalogTable(tableSchema,
                                                     tableName);
        for (InternalField f : tableFields) {
            if (f.getType() == FieldType.GEOMETRY) {

                // The SRID chosen here is used both to build the GEOMETRY column and to describe
                // the extent, so the two agree.
                SpatialReferenceSqlServer outSR = getSpatialReferenceServerForField(f);
                // Convert to Geometry
                convertTempWKBToGeometry(catalogTable,
                                         f,
                                         f.getInternalName() + "$wkb",
                                         outSR,
                                         cancellationService);
                // Compute Extent
                ExtentSqlServer extentSqlServer = computeExtent(tableSchema,
                                                                tableName,
                                                                f,
                                                                outSR,
                                                                cancellationService);
                // Geometry fields must be GeometryField instances, otherwise this cast throws
                // ClassCastException.
                GeometryField<? extends Extent> geometryField = (GeometryField<?>) f;
                // When the field has no display field, the first STRING field's name is used, or
                // else the first field's name.
                SqlServerField field = new SqlServerField.Builder(geometryField.getName(),
                                                                  FieldType.GEOMETRY)
                        .withInternalName(f.getInternalName())
                        .withAlias(geometryField.getAlias())
                        .withGeometryType(geometryField.getGeometryType())
                        .withSqlServerType(SqlServerType.GEOMETRY)
                        .withExtent(extentSqlServer)
                        .withDisplayField(geometryField.getDisplayField() != null
                                          ? geometryField.getDisplayField()
                                          : getDisplayFieldName(tableFields))
                        .withDrawingInfo(geometryField.getDrawingInfo())
                        .build();

                // The spatial index is built with a noop cancellation, so it runs to completion
                // once the column exists, even if the caller's cancellation fires.
                fieldsToLoad.add(field);

                // Create new Spatial Index
                indexService.newSpatialIndex(tableName,
                                             field,
                                             CancellationService.noop());
            } else {
                // Non-geometry fields keep their metadata and get a column catalog id built from
                // schema, table and public field name.
                SqlServerField field = new SqlServerField.Builder(f.getName(),
                                                                  f.getType())
                        .withInternalName(f.getInternalName())
                        .withCatalogId(CatalogId.createColumn(tableSchema,
                                                              tableName,
                                                              f.getName()))
                        .withAlias(f.getAlias())
                        .withRole(f.getRole())
                        .withChildFields(f.getChildFields())
                        .withLength(f.getLength())
                        .build();
                fieldsToLoad.add(field);
            }
        }

        // Must come after the loop, because computeExtent reads $meta for every geometry field.
        dropTransientTable(tableSchema,
                           tableName);

        // Create new Connection Dataset
        Pair<List<SqlServerField>, List<SqlServerField>> fields = InsertService.handleDateFields(fieldsToLoad,
                                                                                   dateFieldHandling,
                (f,
                 childFields) ->
                        new SqlServerField.Builder(f)
                                .withChildFields(childFields.stream()
                                                         .map(Field::getName)
                                                         .collect(Collectors.toList()))
                                .build(),
                                                                                   DateComponentUtils::createDateComponentFields);
        // handleDateFields returns stored fields on the left and derived date-component fields on
        // the right; the lambda above rebuilds a date field with the names of its component
        // children.
        List<SqlServerField> concreteFields = fields.getLeft();
        List<SqlServerField> virtualFields = fields.getRight();

        // With no virtual fields this yields "select * from [schema].[table]"; otherwise the
        // date-component expressions are appended after a comma.
        String sqlQuery = new StringTemplate("select *${virtualFields} from ${table}")
                .put("table",
                     ENQUOTER.enquote(catalogTable))
                .put("virtualFields",
                     CollectionUtils.isEmpty(virtualFields)
                     ? ""
                     : ("," + DateComponentUtils.createDateComponentsSql(virtualFields)))
                .build();

        // Key names come from the entity type; OID fields are added below regardless.
        Set<String> keyFieldNames = new HashSet<>(entityType.getKeyFieldNames());

        List<SqlServerField> keyFields = concreteFields.stream()
                .filter(f -> keyFieldNames.contains(f.getName()) ||
                             // OID is always a key field, no matter what analysis might say
                             f.getType() == FieldType.OID)
                .collect(Collectors.toList());
        // Stored fields come first and virtual ones after, and this order fixes the column list
        // built further down.
        List<SqlServerField> datasetFields = Lists.newArrayList(Iterables.concat(concreteFields,
                                                                                 virtualFields));
        EntityType<SqlServerField> datasetEntityType = new EntityType<>(keyFields.stream()
                                                                                .map(Field::getName)
                                                                                .collect(Collectors.toList()),
                                                                        datasetFields);

        // The table source lists only stored columns, while the SQL source below lists stored and
        // virtual columns in dataset order.
        List<String> tableColumns = concreteFields.stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());
        SourceDatabase<QuerySpecification> tableSource = new SqlServerSourceTable(catalogTable,
                                                                                  tableColumns);
        QuerySpecification querySpec = QuerySpecification.newInstance(sqlQuery);
        List<String> columns = datasetEntityType.getFields().stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());
        SourceDatabase<QuerySpecification> source = new SqlServerSourceSql(querySpec,
                                                                           columns,
                                                                           tableSource);
        // The dataset is marked STATIC and stamped with the current time in epoch milliseconds.
        return new SqlServerDataset.Builder()
                .withName(layerName)
                .withConnectorId(connector.getId())
                .withEntityTypes(Collections.singletonList(datasetEntityType))
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withSource(source)
                .build();
    }

    /**
     * Adds a GEOMETRY column under the field's internal name, fills it from the WKB column with
     * the field's SRID, and drops the WKB column in the same batch, so afterwards only the real
     * geometry column remains.
     */
    private void convertTempWKBToGeometry(CatalogTable tableId,
                                          InternalField geoField,
                                          String geometryWKBColumn,
                                          SpatialReferenceSqlServer outSR,
                                          CancellationService cancellationService) {
        String addGeoCol = new StringTemplate("ALTER TABLE ${tableName} ADD ${geometryColumn} GEOMETRY")
                .put("tableName",
                     ENQUOTER.enquote(tableId))
                .put("geometryColumn",
                     ENQUOTER.enquote(geoField.getInternalName()))
                .build();
        sqlRunner.execute(addGeoCol,
                          cancellationService);

        // Convert WKB back to geometry, drop WKB column
        String convertWKBToGeo = new StringTemplate("UPDATE ${tableName} SET ${geometryColumn} = geometry::STGeomFromWKB(${geometryWKBColumn}, ${srid});" +
                                                    "ALTER TABLE ${tableName} DROP COLUMN ${geometryWKBColumn};")
                .put("tableName",
                     ENQUOTER.enquote(tableId))
                .put("geometryColumn",
                     ENQUOTER.enquote(geoField.getInternalName()))
                .put("geometryWKBColumn",
                     ENQUOTER.enquote(geometryWKBColumn))
                .put("srid",
                     outSR.getDatabaseSRID())
                .build();
        sqlRunner.execute(convertWKBToGeo,
                          cancellationService,
                          true,
                          true);
    }

    /**
     * Returns the first STRING field's name, else the first field's name; an empty list throws
     * IndexOutOfBoundsException.
     */
    protected static String getDisplayFieldName(List<? extends Field> fields) {
        return fields.stream()
                .filter(f -> f.getType() == FieldType.STRING)
                .findFirst()
                .map(Field::getName)
                .orElseGet(() -> fields.get(0).getName());
    }

    /**
     * Picks the SRID from wkid, then latestWkid, then 0; for example wkid null and latestWkid 3857
     * gives 3857.
     */
    private static SpatialReferenceSqlServer getSpatialReferenceServerForField(Field f) {
        SpatialReference spatialReferenceFromLocator = ((GeometryField<?>) f).getExtent().getSpatialReference();
        final int sdesrid;
        if (spatialReferenceFromLocator.getWkid() != null) {
            sdesrid = spatialReferenceFromLocator.getWkid();
        } else if (spatialReferenceFromLocator.getLatestWkid() != null) {
            sdesrid = spatialReferenceFromLocator.getLatestWkid();
        } else {
            // no spatialreference set, use default SRID
            sdesrid = 0;
        }

        return new SpatialReferenceSqlServer(spatialReferenceFromLocator.getWkid(),
                                             spatialReferenceFromLocator.getLatestWkid(),
                                             spatialReferenceFromLocator.getWkt(),
                                             sdesrid);
    }

    /**
     * Builds one (enquoted column, value template, envelope WKB) triple per geometry field and
     * inserts them as a single new row of "<table>$meta", so each insert call adds one row with
     * one extent per geometry column.
     */
    private void saveChunkExtents(String tableSchema,
                                  String tableName,
                                  List<? extends InternalField> fields,
                                  Envelope[] extents,
                                  CancellationService cancellationService) {
        // Save extents for geometry fields
        // List of (columnName, valueTemplate, value)
        List<Triple<String, String, byte[]>> geoFields = new LinkedList<>();

        for (int i = 0; i < fields.size(); i++) {
            InternalField f = fields.get(i);
            if (f.getType() == FieldType.GEOMETRY) {
                geoFields.add(ImmutableTriple.of(ENQUOTER.enquote(f.getInternalName()),
                                                 String.format("geometry::STGeomFromWKB(?, %s)",
                                                               getSpatialReferenceServerForField(f).getDatabaseSRID()),
                                                 GeometryWkbUtils.toWkbGeometry(extents[i])));
            }
        }
        // Nothing to do if there are no geomtery fields found
        if (geoFields.isEmpty()) {
            // Tables with no geometry fields get no $meta table at all.
            return;
        }

        // Create table for meta
        CatalogTable newTable = new CatalogTable(tableSchema,
                                                 tableName + "$meta");

        // Create extent fields table with geometry fields referencing all geometry present in the main table inserted
        // above, i.e. location GEOMETRY, location2 GEOMETRY
        String createTableIfNotExists =
                new StringTemplate("IF NOT EXISTS ( SELECT [table_name] FROM INFORMATION_SCHEMA.TABLES WHERE [table_name] = '${tableRaw}') CREATE TABLE ${table} (${geoFields});")
                        .put("tableRaw",
                             (tableName + "$meta").replace("'", "''"))
                        .put("table",
                             ENQUOTER.enquote(newTable))
                        .put("geoFields",
                             geoFields.stream()
                                     .map(f -> f.getLeft() + " GEOMETRY")
                                     .collect(Collectors.joining(",")))
                        .build();
        // The existence check matches the bare "$meta" name in INFORMATION_SCHEMA with quotes
        // doubled, so the column set is fixed by the first call and later calls only append rows.
        sqlRunner.execute(createTableIfNotExists,
                          cancellationService);


        // Values bind by position, so column order and parameter order come from the same list;
        // with two fields a and b and SRID 4326 this gives "INSERT INTO [s].[t$meta] ([a],[b])
        // VALUES (geometry::STGeomFromWKB(?, 4326),geometry::STGeomFromWKB(?, 4326));".
        String insertExtents = new StringTemplate("INSERT INTO ${table} (${geoFields}) VALUES (${valueTemplates});")
                .put("table",
                     ENQUOTER.enquote(newTable))
                .put("geoFields",
                     geoFields.stream()
                             .map(Triple::getLeft)
                             .collect(Collectors.joining(",")))
                .put("valueTemplates",
                     geoFields.stream()
                             .map(Triple::getMiddle)
                             .collect(Collectors.joining(",")))
                .build();
        // The parameter list holds the envelope WKB bytes in the same order as the columns.
        sqlRunner.execute(insertExtents,
                          geoFields.stream()
                                  .map(Triple::getRight)
                                  .collect(Collectors.toList()),
                          cancellationService);
    }

    /**
     * Reads every $meta row for the field and merges their envelopes, so extents from several
     * insert calls combine into one; rows whose WKB does not decode are skipped.
     */
    private ExtentSqlServer computeExtent(String tableSchema,
                                          String tableName,
                                          InternalField f,
                                          SpatialReferenceSqlServer outSR,
                                          CancellationService cancellationService) {
        CatalogTable table = new CatalogTable(tableSchema,
                                              tableName + "$meta");

        String queryExtent = new StringTemplate("SELECT ${field}.STAsBinary() FROM ${table};")
                .put("field",
                     ENQUOTER.enquote(f.getInternalName()))
                .put("table",
                     ENQUOTER.enquote(table))
                .build();
        Envelope extent = new Envelope();
        sqlRunner.queryStream(queryExtent,
                              initRs -> new SQLRunner.ResultExtractor[]{rs -> rs.getBytes(1)},
                              row -> {
                                  Envelope chunkExtent = new Envelope();
                                  Geometry extentGeo = GeometryWkbUtils.fromWkbGeometry((byte[]) row[0],
                                                                                        Geometry.Type.Polygon);
                                  if (extentGeo != null) {
                                      extentGeo.queryEnvelope(chunkExtent);
                                      extent.merge(chunkExtent);
                                  }
                              },
                              cancellationService
                             );
        // When nothing merged, the extent becomes the point box 0,0,0,0 instead of staying empty.
        if (extent.isEmpty()) {
            extent.setXMin(0);
            extent.setYMin(0);
            extent.setXMax(0);
            extent.setYMax(0);
        }

        return new ExtentSqlServer(extent,
                                   outSR);
    }

    /**
     * The arguments are the schema and a bare table name; "$meta" is appended and the name is
     * enquoted with the schema.
     */
    private void dropTransientTable(String tableSchema,
                                    String tableId) {
        // The existence check uses only the table name, and the drop runs with a noop cancellation
        // so it is not interrupted.
        String dropTableIfExists =
                new StringTemplate("IF EXISTS ( SELECT [table_name] FROM INFORMATION_SCHEMA.TABLES WHERE [table_name] = '${tableRaw}') DROP TABLE ${table}")
                        .put("tableRaw",
                             (tableId + "$meta").replace("'", "''"))
                        .put("table",
                             ENQUOTER.enquote(new CatalogTable(tableSchema,
                                                               tableId + "$meta")))
                        .build();
        sqlRunner.execute(dropTableIfExists,
                          CancellationService.noop());
    }

    /**
     * Adapts the lazy row iterator to the driver's bulk-data interface: column metadata is fixed
     * at construction, and rows are handed over one at a time through next and getRowData.
     */
    private static class SQLServerStreamingBulkRecord implements ISQLServerBulkData {
        private final List<String> fields;
        private final List<DbType> dbTypes;
        private final Set<Integer> columnOrdinals;
        private final Iterator<Object[]> rows;
        private Object[] currentRow;

        public SQLServerStreamingBulkRecord(List<? extends InternalField> fields,
                                            Iterator<Object[]> rows) {
            this.fields = new ArrayList<>(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                InternalField f = fields.get(i);
                if (f.getType() == FieldType.GEOMETRY) {
                    // Geometry values are written to the "$wkb" staging column, which
                    // viewTableAsDataset later converts to GEOMETRY.
                    this.fields.add(ENQUOTER.enquote(f.getInternalName() + "$wkb"));
                } else {
                    this.fields.add(ENQUOTER.enquote(f.getInternalName()));
                }
            }
            dbTypes = fields.stream()
                    .map(f -> DbType.fromFieldType(f.getType(),
                                                   false,
                                                   f.getLength()))
                    .collect(Collectors.toList());
            // The driver numbers columns from 1, so three fields give {1, 2, 3} and every getter
            // below subtracts 1 to index the lists.
            columnOrdinals = IntStream.rangeClosed(1,
                                                   fields.size())
                    .boxed()
                    .collect(Collectors.toSet());
            this.rows = rows;
        }

        @Override
        public Set<Integer> getColumnOrdinals() {
            return Collections.unmodifiableSet(
                    columnOrdinals);
        }

        @Override
        public String getColumnName(int i) {
            return fields.get(i - 1);
        }

        @Override
        public int getColumnType(int i) {
            return dbTypes.get(i - 1)
                    .getJdbcInsertionType();
        }

        @Override
        public int getPrecision(int i) {
            return dbTypes.get(i - 1)
                    .getJdbcInsertionPrecision();
        }

        @Override
        public int getScale(int i) {
            return dbTypes.get(i - 1)
                    .getJdbcInsertionScale();
        }

        @Override
        public Object[] getRowData() {
            return currentRow;
        }

        @Override
        public boolean next() throws SQLServerException {
            // Pulling a row runs the lazy conversion in insert, so conversion errors are raised
            // here while writeToServer is reading.
            if (rows.hasNext()) {
                currentRow = rows.next();
                return true;
            } else {
                return false;
            }
        }
    }
}
