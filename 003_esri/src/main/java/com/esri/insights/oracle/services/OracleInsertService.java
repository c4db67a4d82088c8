/*
 * Writes rows into an Oracle table in JDBC batches and wraps an existing table as a dataset.
 * insert classifies fields once (geometry or date-like) and builds one INSERT statement. It then
 * converts each row's values through prepareValue and flushes every 1000 rows, plus a final
 * partial batch. viewTableAsDataset turns the entity type's fields into OracleFields, computing
 * each geometry column's extent and creating its spatial index. It then splits date component
 * fields into concrete and virtual ones and returns a static dataset backed by a SELECT over the
 * table. Geometry values are written as SDO_GEOMETRY tagged with the SDE srid that the spatial
 * reference service returns.
 */
package com.esri.insights.oracle.services;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.OracleConnector;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.tools.toolutils.DateComponentUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Date;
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

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.GeometryExceptionWithContext;
import oracle.spatial.util.WKB;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class OracleInsertService implements InsertService<OracleDataset> {

    /**
     * Number of rows sent per executeBatch call.
     */
    protected static final int BATCH_SIZE = 1000;
    private final OracleRunner sqlRunner;
    private final OracleConnector connector;
    private final OracleSpatialReferenceService spatialReferenceService;
    private final OracleIndexService indexService;

    public OracleInsertService(OracleRunner sqlRunner, OracleConnector connector, OracleSpatialReferenceService spatialReferenceService, OracleIndexService indexService) {
        this.sqlRunner = sqlRunner;
        this.connector = connector;
        this.spatialReferenceService = spatialReferenceService;
        this.indexService = indexService;
    }

    @Override
    public void insert(final String tableSchema, final String tableName, final EntityType<? extends InternalField> entityType, final QueryService.GeometryFormat geometryFormat, Iterator<? extends List<Object>> rowProducer, CancellationService cancellationService) {
        // geometry fields and the spatial reference used to store the field in the table
        // date fields need to be transformed depending on if they are date, time or timestamp
        final List<? extends InternalField> fields = entityType.getFields();
        // These three arrays are indexed by field position, so each row's values must follow the
        // order of entityType.getFields().
        final BitSet geoIndexSet = new BitSet(fields.size());
        final BitSet dateIndexSet = new BitSet(fields.size());
        // Entries stay null except at geometry positions.
        final SpatialReferenceSde[] outSR = new SpatialReferenceSde[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            final InternalField field = fields.get(i);
            // Types other than GEOMETRY, DATE, TIME and TIMESTAMP leave both bits clear, and their
            // values pass through unchanged.
            switch (field.getType()) {
                case GEOMETRY:
                    geoIndexSet.set(i);
                    // ensureSpatialReference runs once per geometry field here rather than once
                    // per row.
                    outSR[i] = spatialReferenceService.ensureSpatialReference(((GeometryField<?>) field).getExtent().getSpatialReference().toCoreSpatialReference());
                    break;
                case DATE:
                    // fall through
                case TIME:
                    // fall through
                case TIMESTAMP:
                    dateIndexSet.set(i);
                    break;
            }
        }

        // create the insert statement for a batch of rows
        final String statement = getBatchStatement(tableSchema, tableName, fields);

        // we collect a batch of rows to insert and then execute the batch
        List<List<Object>> batch = new ArrayList<>();
        while (rowProducer.hasNext()) {
            // collect inputData into batch
            final List<?> row = rowProducer.next();
            // The loop bound is the row's own size, and each value is matched by position to the
            // field arrays.
            final int size = row.size();
            final List<Object> values = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // The converted values fill a fresh list, so clearing the batch later does not
                // touch earlier rows.
                values.add(prepareValue(outSR[i], geometryFormat, row.get(i), geoIndexSet.get(i), dateIndexSet.get(i), fields.get(i)));
            }
            batch.add(values);

            // batch size reached?
            if (batch.size() == BATCH_SIZE) {
                // execute the batch
                sqlRunner.executeBatch(statement, batch.iterator(), cancellationService);

                // clear the batch for next use
                batch.clear();
            }
        }

        // insert all the remaining elements
        if (!batch.isEmpty()) {
            // Flushes the leftover rows; 2500 rows run as 1000, 1000, then 500 here, and an empty
            // producer runs no SQL at all.
            sqlRunner.executeBatch(statement, batch.iterator(), cancellationService);
        }
    }

    /**
     * Prepares the data to be inserted in the database.
     */
    private static Object prepareValue(SpatialReferenceSde outSR, QueryService.GeometryFormat geometryFormat, Object value, boolean isGeo, boolean isDate, InternalField field) {
        // A null in a geometry column becomes the runner's null SDO geometry constant; other nulls
        // stay plain null.
        if (value == null) {
            return isGeo ? OracleRunner.NULL_SDO_GEOMETRY : null;
        } else if (isGeo) {
            final JGeometry jgeometry;
            try {
                // JAVA_GEOMETRY values are first encoded to WKB and WKB values are parsed
                // directly; any other format throws IllegalArgumentException.
                switch (geometryFormat) {
                    case JAVA_GEOMETRY:
                        jgeometry = new WKB().toJGeometry(GeometryWkbUtils.toWkbGeometry((Geometry) value));
                        break;
                    case WKB:
                        jgeometry = new WKB().toJGeometry((byte[]) value);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid geometry format");
                }
            } catch (GeometryExceptionWithContext e) {
                // Parse failures are rethrown as IllegalArgumentException, which ends the whole
                // insert.
                throw new IllegalArgumentException("Corrupted geometry", e);
            }
            // Uses the SDE srid of the spatial reference ensured for this field.
            jgeometry.setSRID(outSR.getSdesrid());
            return jgeometry;
        } else if (isDate && (value instanceof Number)) {
            /* convert milliseconds since epoch (UTC) to SQL date and time values */
            final Instant instant = Instant.ofEpochMilli(((Number) value).longValue());
            // Timestamp and date are both built from the same UTC wall-clock fields, so their
            // millisecond difference is the time of day.
            final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
            final Date date = Date.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC).toLocalDate());
            Object converted;
            // For 90061000 ms (1970-01-02T01:01:01Z), DATE gives 1970-01-02. TIME gives 90061000 −
            // 86400000 = 3661000 ms, shown as 1970-01-01 01:01:01. TIMESTAMP gives 1970-01-02
            // 01:01:01.
            if (field.getType() == FieldType.DATE) {
                // Date: date at midnight
                converted = date;
            } else if (field.getType() == FieldType.TIME) {
                // Time: timestamp - date
                long timeStampEpoc = timestamp.toInstant().toEpochMilli();
                long dateEpoc = date.getTime();
                converted = Timestamp.valueOf(LocalDateTime.ofInstant(Instant.ofEpochMilli(timeStampEpoc - dateEpoc), ZoneOffset.UTC));
            } else {
                // Timestamp:
                converted = timestamp;
            }
            return converted;
        } else {
            // Everything else passes through unchanged, including date values that are not
            // Numbers.
            return value;
        }
    }

    /**
     * Returns the insert statement to use for a list of fields.
     */
    protected String getBatchStatement(final String tableSchema, final String tableName, final List<? extends InternalField> fields) {
        // One placeholder per field, in field order, matching the value order built in insert.
        final String vals = fields.stream().map(f -> "?").collect(Collectors.joining(","));
        // Columns use each field's internal name, enquoted, so names such as mixed case survive.
        final String flds = fields.stream().map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
        // Define INSERT statement with placeholders for each value
        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
                .put("name", IdentifierEnquoterOracle.ENQUOTER.enquote(new CatalogTable(tableSchema, tableName)))
                .put("fields", flds)
                .put("values", vals)
                .build();
    }


    /**
     * No data is copied; the returned dataset reads the table in place.
     */
    @Override
    public OracleDataset viewTableAsDataset(final String tableSchema,
                                            final String tableName,
                                            final EntityType<? extends InternalField> entityType,
                                            DateFields dateFieldHandling,
                                            String layerName,
                                            CancellationService cancellationService) {
        final List<OracleField> fieldsToLoad = new ArrayList<>();
        final List<? extends InternalField> tableFields = entityType.getFields();
        final CatalogTable catalogTable = new CatalogTable(tableSchema, tableName);
        for (InternalField f : tableFields) {
            // Non-geometry fields are copied with their name, type, internal name, alias, role and
            // child fields.
            if (f.getType() != FieldType.GEOMETRY) {
                final OracleField oracleField = new OracleField.Builder(f.getName(), f.getType())
                        .withInternalName(f.getInternalName())
                        .withAlias(f.getAlias())
                        .withRole(f.getRole())
                        .withChildFields(f.getChildFields())
                        .build();
                fieldsToLoad.add(oracleField);
            } else {
                final GeometryField<? extends Extent> geometryField = (GeometryField<?>) f;
                // create and add a new spatial index
                final SpatialReferenceSde outSR = spatialReferenceService.ensureSpatialReference(geometryField.getExtent().getSpatialReference().toCoreSpatialReference());
                // The extent comes from scanning the whole column. With no display field set, it
                // falls back to getDisplayFieldName over all table fields.
                final OracleField oracleField = new OracleField.Builder(geometryField.getName(), FieldType.GEOMETRY)
                        .withInternalName(f.getInternalName())
                        .withAlias(geometryField.getAlias())
                        .withGeometryType(geometryField.getGeometryType())
                        .withSpatialType(SpatialType.SDO_GEOMETRY)
                        .withExtent(getGeometryExtentSde(catalogTable, f.getInternalName(), outSR, cancellationService))
                        .withDisplayField(geometryField.getDisplayField() != null ? geometryField.getDisplayField() : getDisplayFieldName(tableFields))
                        .withDrawingInfo(geometryField.getDrawingInfo())
                        .build();
                fieldsToLoad.add(oracleField);
                // Indexes the unqualified table name as known 2D, and each geometry column gets
                // its own index.
                indexService.newSpatialIndex(f.getInternalName(), catalogTable.getName(), true, geometryField.getGeometryType(), outSR, SpatialType.SDO_GEOMETRY, cancellationService);
            }
        }

        // The left list becomes the real table columns; the right list holds virtual
        // date-component fields computed in SQL.
        final Pair<List<OracleField>, List<OracleField>> fields = InsertService.handleDateFields(fieldsToLoad, dateFieldHandling,
                (f, childFields) -> new OracleField.Builder(f)
                        .withChildFields(childFields.stream().map(Field::getName).collect(Collectors.toList()))
                        .build(),
                DateComponentUtils::createDateComponentFields
        );
        final List<OracleField> concreteFields = fields.getLeft();
        List<OracleField> virtualFields = fields.getRight();

        // With no virtual fields the query is just "select t.* from <table> t"; otherwise the
        // date-component expressions follow t.*.
        final String sqlQuery = new StringTemplate("select t.*${virtualFields} from ${table} t")
                .put("table", IdentifierEnquoterOracle.ENQUOTER.enquote(catalogTable))
                .put("virtualFields", CollectionUtils.isEmpty(virtualFields) ? "" : "," + DateComponentUtils.createDateComponentsSql(virtualFields))
                .build();

        final Set<String> keyFieldNames = new HashSet<>(entityType.getKeyFieldNames());
        // Key fields are the entity type's named keys plus every OID-typed field, taken only from
        // concrete fields.
        final List<OracleField> keyFields = concreteFields.stream()
                .filter(f -> keyFieldNames.contains(f.getName()) || f.getType() == FieldType.OID).collect(Collectors.toList());

        // Dataset fields list the concrete fields first, then the virtual ones.
        final List<OracleField> datasetFields = Lists.newArrayList(Iterables.concat(concreteFields, virtualFields));
        final EntityType<OracleField> datasetEntityType = new EntityType<>(keyFields.stream().map(Field::getName).collect(Collectors.toList()), datasetFields);
        // Only concrete columns belong to the table source, since virtual fields do not exist in
        // the table.
        final List<String> tableColumns = concreteFields.stream().map(OracleField::getInternalName).collect(Collectors.toList());

        final OracleSourceTable tableSource = new OracleSourceTable(catalogTable, tableColumns);
        final QuerySpecification querySpec = QuerySpecification.newInstance(sqlQuery);
        final List<String> columns = datasetEntityType.getFields().stream().map(OracleField::getInternalName).collect(Collectors.toList());
        final OracleSourceSql source = new OracleSourceSql(querySpec, columns, tableSource);
        // Marked STATIC, with the creation time set to now in epoch milliseconds.
        return new OracleDataset.Builder()
                .withName(layerName)
                .withConnectorId(connector.getId())
                .withEntityTypes(Collections.singletonList(datasetEntityType))
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withSource(source)
                .build();
    }

    /**
     * Returns the first STRING field's name, otherwise the first field's name; an empty list
     * throws IndexOutOfBoundsException.
     */
    protected static String getDisplayFieldName(List<? extends InternalField> fields) {
        return fields.stream()
                .filter(f -> f.getType() == FieldType.STRING)
                .findFirst()
                .map(Field::getName)
                .orElseGet(() -> fields.get(0).getName());
    }

    /**
     * Builds a fresh OracleExtentService on each call and computes the extent from a SELECT of the
     * whole column.
     */
    private ExtentSde getGeometryExtentSde(CatalogTable targetTable, String geomFieldInteralName, SpatialReferenceSde spatialReferenceSde, CancellationService cancellationService) {
        final String query = new StringTemplate("SELECT ${col} FROM ${table}")
                .put("col", IdentifierEnquoterOracle.ENQUOTER.enquote(geomFieldInteralName))
                .put("table", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
                .build();
        final OracleExtentService extentService = new OracleExtentService(sqlRunner);
        return extentService.calculateExtent(SpatialType.SDO_GEOMETRY, geomFieldInteralName, QuerySpecification.newInstance(query), spatialReferenceSde, cancellationService);
    }

}
