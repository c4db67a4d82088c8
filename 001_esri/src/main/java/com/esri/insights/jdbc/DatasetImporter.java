/*
 * Copies a dataset owned by another connector into tables of this connector and returns the new
 * dataset. importIfNotOwned returns the dataset unchanged when its connector id matches this
 * connector. Otherwise it opens a QueryService for the source connector and calls importDataset,
 * which picks the fields and entity types to copy, maps each source field to a TargetField through
 * the subclass, and hands the work to DatasetImporterMulti or DatasetImporterSingle built around
 * this importer. importEntity copies the rows of one entity type: it creates a table, streams the
 * source rows, converts dates, inserts in batches of 1000, then calls finishLoading.
 */
package com.esri.insights.jdbc;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.Connector;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.StreamUtils;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class DatasetImporter<TF extends Field, TD extends Dataset<TF>, S extends SpatialReference, SQL extends SQLRunner> {

    private static final Logger LOG = LoggerFactory.getLogger(DatasetImporter.class);

    private static final int BATCH_SIZE = 1000;

    private static final double HUNDRED_PERCENT = 100.0;

    protected final Connector<TD> connector;

    protected final SQL sqlRunner;

    /**
     * When true, importDataset throws before doing any work, so importIfNotOwned succeeds only for
     * datasets this connector already owns.
     */
    private final boolean isReadOnlyConnector;

    public DatasetImporter(Connector<TD> connector, boolean isReadOnlyConnector, SQL sqlRunner) {
        this.connector = connector;
        this.isReadOnlyConnector = isReadOnlyConnector;
        this.sqlRunner = sqlRunner;
    }

    /**
     * Builds one INTERSECTS condition for each geometry field among the included fields, so a row
     * must intersect the geometry on every one of them. A null geometry or no geometry field gives
     * null, a single condition is returned as it is, and two or more are joined with AND.
     */
    static <F extends Field> FilterParams.Condition createSpatialFilter(MapGeometry filterGeometry, Collection<F> includedFields) {
        if (filterGeometry == null) {
            return null;
        }

        final List<FilterParams.Condition> spatialFilters = includedFields.stream()
            .filter(f -> f.getType() == FieldType.GEOMETRY)
            .map(field -> new FilterParams.Spatial(field.getName(), FilterParams.Spatial.Operator.INTERSECTS, filterGeometry, null))
            .collect(Collectors.toList());
        final FilterParams.Condition condition;
        if (spatialFilters.isEmpty()) {
            condition = null;
        } else if (spatialFilters.size() == 1) {
            condition = spatialFilters.get(0);
        } else {
            condition = new FilterParams.Compound(spatialFilters, FilterParams.Compound.Operator.AND);
        }
        return condition;
    }

    public <F extends Field, D extends Dataset<F>>
    TD importIfNotOwned(D dataset,
                        ResultReceiver resultReceiver,
                        QueryServiceProvider queryServiceProvider,
                        @Nullable QueryService.MaxRecords maxRecords) {
        // Passes maxRecords through as given, even when null, with no field selection, spatial
        // filter or per-entity limit.
        return importIfNotOwned(dataset, null, null, resultReceiver, queryServiceProvider, maxRecords, null);
    }

    public <F extends Field, D extends Dataset<F>> TD importIfNotOwned(D dataset,
                                                                       ResultReceiver resultReceiver,
                                                                       QueryServiceProvider queryServiceProvider) {
        // Reads the record cap from SettingsProvider instead of taking one as an argument.
        final QueryService.MaxRecords maxRecords = SettingsProvider.getMaxRecords();

        return importIfNotOwned(dataset, null, null, resultReceiver, queryServiceProvider, maxRecords, null);
    }

    public <F extends Field, D extends Dataset<F>>
    TD importIfNotOwned(D dataset,
                        @Nullable Collection<String> fields,
                        @Nullable MapGeometry filterGeometry,
                        ResultReceiver resultReceiver,
                        QueryServiceProvider queryServiceProvider,
                        @Nullable QueryService.Limit limitPerEntity) {
        // Works like the full form, with the record cap taken from SettingsProvider.
        final QueryService.MaxRecords maxRecords = SettingsProvider.getMaxRecords();

        return importIfNotOwned(dataset, fields, filterGeometry, resultReceiver, queryServiceProvider, maxRecords, limitPerEntity);
    }

    public <F extends Field, D extends Dataset<F>> TD importIfNotOwned(D dataset,
                                                                       @Nullable Collection<String> fields,
                                                                       @Nullable MapGeometry filterGeometry,
                                                                       ResultReceiver resultReceiver,
                                                                       QueryServiceProvider queryServiceProvider,
                                                                       @Nullable QueryService.MaxRecords maxRecords,
                                                                       @Nullable QueryService.Limit limitPerEntity) {
        // The QueryService is created only when the dataset is not owned, and this path passes
        // false for displayProgress.
        return getSelf(dataset)
            .orElseGet(() -> {
                QueryService<D> queryService = queryServiceProvider.create(dataset.getConnectorId());

                return importDataset(
                    dataset,
                    fields,
                    filterGeometry,
                    resultReceiver,
                    queryService,
                    maxRecords,
                    limitPerEntity,
                    false);
            });
    }

    public <F extends Field, D extends Dataset<F>>
    TD importNoLimit(D dataset, ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider) {
        // Always imports, even a dataset this connector owns. It uses no field selection, filter,
        // record cap or per-entity limit and passes true for displayProgress.
        QueryService<D> queryService = queryServiceProvider.create(dataset.getConnectorId());
        return importDataset(dataset, null, null, resultReceiver, queryService, null, null, true);
    }

    private <F extends Field, D extends Dataset<F>> Optional<TD> getSelf(D dataset) {
        // Ownership is decided by connector id alone. The cast to TD is unchecked and assumes that
        // a dataset with this connector's id already has the result type.
        if (connector.getId().equals(dataset.getConnectorId())) {
            // The dataset belongs to this connector, just return it
            return Optional.of((TD) dataset);
        }
        return Optional.empty();
    }

    protected <F extends Field, D extends Dataset<F>> TD importDataset(D dataset,
                                                                       @Nullable Collection<String> fieldNames,
                                                                       @Nullable MapGeometry filterGeometry,
                                                                       ResultReceiver resultReceiver,
                                                                       QueryService<D> queryService,
                                                                       @Nullable QueryService.MaxRecords maxRecords,
                                                                       @Nullable QueryService.Limit limitPerEntity,
                                                                       boolean displayProgress) {

        // Checked before any table is created, so a read-only connector leaves no tables behind.
        if (isReadOnlyConnector) {
            throw new IllegalStateException("Should not try to import dataset as this connector is read-only");
        }

        LOG.trace("Copying dataset from connector {} to connector {}", dataset.getConnectorId(), connector.getId());

        final Collection<F> fields;
        final List<EntityType<F>> entityTypes;

        // An empty name list counts as no selection and copies every field and every entity type.
        if (fieldNames == null || fieldNames.isEmpty()) {
            fields = dataset.getFields();
            entityTypes = dataset.getEntityTypes();
        } else { // Need to filter entity types as well
            // The linked set keeps the requested order and drops repeated names; key fields added
            // below go at its end.
            fields = fieldNames.stream()
                .map(dataset::getField)
                .collect(StreamUtils.toLinkedHashSet());

            // First, add all entities that contain included fields
            entityTypes = new ArrayList<>();
            for (EntityType<F> entityType : dataset.getEntityTypes()) {
                if (entityType.getFields()
                    .stream()
                    .anyMatch(fields::contains)) {
                    entityTypes.add(entityType);
                }
            }

            // Add all key fields that belong to included entities
            final List<F> allTheFields = dataset.getFields();
            // Example: requesting only name from an entity keyed by id leaves the fields as name,
            // then id.
            for (EntityType<F> entityType : entityTypes) {
                List<F> keyFields = entityType.getKeyFields(allTheFields);
                fields.addAll(keyFields);
            }

            // Add additional included entities that are completed using key fields that belong to previously included entities
            for (EntityType<F> entityType : dataset.getEntityTypes()) {
                // This pass runs once and adds no more key fields, because an entity is taken only
                // when all of its keys are already present. In the example, a second entity keyed
                // only by id is added even though none of its other fields was requested.
                if (!entityTypes.contains(entityType) && fields.containsAll(entityType.getKeyFields(allTheFields))) {
                    entityTypes.add(entityType);
                }
            }
        }

        // Create field mappings
        final Map<F, TargetField<S>> fieldsMap = new LinkedHashMap<>();
        // Targets are created in field order and each call sees the ones made so far. The map's
        // key order is later used for the query field names and the row layout.
        for (F sourceField : fields) {
            TargetField<S> targetField = createTargetField(sourceField, fieldsMap.values());
            fieldsMap.put(sourceField, targetField);
        }

        final TD dest;
        // The choice depends on the source's entity type count, not on the filtered list. With one
        // entity type, Single gets the source's first one; a dataset with none makes get(0) throw
        // IndexOutOfBoundsException.
        if (dataset.getEntityTypes().size() > 1) {
            dest = new DatasetImporterMulti<>(this)
                .importDataset(
                    dataset, fieldsMap, entityTypes, filterGeometry, resultReceiver, queryService, maxRecords, limitPerEntity, displayProgress
                );
        } else {
            @SuppressWarnings("unchecked")
            EntityType<F>[] entityType = new EntityType[]{dataset.getEntityTypes().get(0)};
            dest = new DatasetImporterSingle<>(this)
                .importDataset(
                    dataset, fieldsMap, entityType[0], filterGeometry, resultReceiver, queryService, maxRecords, limitPerEntity, displayProgress
                );
        }
        return dest;
    }

    /**
     * existingFields holds the targets already made for earlier fields of the same import, in
     * insertion order.
     */
    protected abstract <F extends Field> TargetField<S> createTargetField(F sourceField, Collection<TargetField<S>> existingFields);

    protected abstract TD createResultDataset(String name,
                                              List<EntityType<TF>> entityTypes,
                                              List<Relationship<EntityType<TF>>> relationships,
                                              String tableName);

    protected abstract String escapeIdentifier(String identifier);

    <F extends Field> List<TF> createResultFields(Map<F, TargetField<S>> fields,
                                                  String tableName) {
        // Builds one result field for each mapped field, in map order, then appends any generated
        // date-part fields after all of them.
        List<TF> datePartFields = new ArrayList<>();
        List<TF> resultFields = fields.entrySet()
            .stream()
            .map(e -> {
                F sourceField = e.getKey();
                TargetField<S> targetField = e.getValue();
                // Keeps only the children of the source field that are themselves among the
                // imported fields, matched by name.
                List<String> childFields = sourceField.getChildFields()
                    .stream()
                    .filter(cf -> fields.keySet().stream().anyMatch(fld -> cf.equals(fld.getName())))
                    .collect(Collectors.toList());

                // A DATE field with no imported children gets date-part fields from the subclass,
                // and their names become its children. For example, a date field copied alone
                // yields its own result field plus its date parts at the end of the list.
                if (sourceField.getType() == FieldType.DATE && childFields.isEmpty()) {
                    List<TF> datePartsForSourceField = createDatePartFields(sourceField, targetField, tableName, fields);
                    childFields = datePartsForSourceField.stream()
                        .map(Field::getName)
                        .collect(Collectors.toList());
                    datePartFields.addAll(datePartsForSourceField);
                }
                return createResultField(sourceField, targetField, childFields, tableName);
            })
            .collect(Collectors.toList());
        resultFields.addAll(datePartFields);

        return resultFields;
    }

    <F extends Field, D extends Dataset<F>> String importEntity(D sourceDataset,
                                                                Map<F, TargetField<S>> fields,
                                                                EntityType<F> entityType,
                                                                FilterParams.Condition spatialFilter,
                                                                ResultReceiver resultReceiver,
                                                                QueryService<D> sourceQueryService,
                                                                @Nullable QueryService.MaxRecords maxRecords,
                                                                @Nullable QueryService.Limit limitPerEntity) {

        // Runs without progress: with a null tracker the progress arithmetic on the zero total is
        // never reached.
        return importEntity(
            sourceDataset, fields, entityType,
            spatialFilter, resultReceiver, sourceQueryService,
            maxRecords,
            limitPerEntity,
            0, null);
    }

    @SuppressWarnings("ConstantConditions")
    <F extends Field, D extends Dataset<F>> String importEntity(D sourceDataset,
                                                                Map<F, TargetField<S>> fields,
                                                                EntityType<F> entityType,
                                                                FilterParams.Condition spatialFilter,
                                                                ResultReceiver resultReceiver,
                                                                QueryService<D> sourceQueryService,
                                                                @Nullable QueryService.MaxRecords maxRecords,
                                                                @Nullable QueryService.Limit limitPerEntity,
                                                                long totalRowCount, // for progress
                                                                @Nullable Consumer<Integer> progressTracker) {
        // The table is created and added to the receiver as a reference before any row is read.
        String targetTable = createTable(fields);
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable));
        // Built from the same map whose key order also sets the query field names and the row
        // layout.
        String insertSql = createBatchInsertSql(targetTable, fields);

        // The target of every geometry field needs a non-null outSR here, because
        // toCoreSpatialReference is called on it. The map is keyed by source field name and passed
        // to queryStream.
        final Map<String, com.esri.core.geometry.SpatialReference> fieldNameToOutSR = fields.entrySet()
            .stream()
            .filter(e -> e.getKey().getType() == FieldType.GEOMETRY)
            .collect(StreamUtils.toLinkedMap(e -> e.getKey().getName(), e -> e.getValue().getOutSR().toCoreSpatialReference()));

        final List<List<Object>> batch = new ArrayList<>();
        ArrayList<F> fieldList = new ArrayList<>(fields.keySet());
        // Atomic holders are used because the row callback is a lambda and cannot assign to
        // captured locals.
        AtomicBoolean keyNulls = new AtomicBoolean(false);
        List<String> fieldNames = fields.keySet()
            .stream()
            .map(Field::getName)
            .collect(Collectors.toList());
        // Each key field name must be among the imported names; otherwise indexOf gives -1 and
        // reading row[-1] throws.
        List<Integer> keyFieldIndexes = entityType.getKeyFieldNames().stream()
            .map(fieldNames::indexOf)
            .collect(Collectors.toList());
        AtomicLong copied = new AtomicLong(0);
        sourceQueryService.queryStream(sourceDataset, fieldNames, spatialFilter, fieldNameToOutSR, row -> {
            // Once one null key value is seen the check stops for the remaining rows, since the
            // flag only records that some row had one.
            if (!keyNulls.get()) {
                for (Integer keyFieldIndex : keyFieldIndexes) {
                    if (row[keyFieldIndex] == null) {
                        keyNulls.set(true);
                        break;
                    }
                }
            }
            // Rows are converted in place. Arrays.asList returns a view over the same array, so
            // each row array must not be reused by the query after this call.
            prepareRowToInsert(row, fieldList);
            batch.add(Arrays.asList(row));
            // Example: with 2,500 rows the tracker gets 40 and 80 after the two full batches and
            // 100 after the final 500. Full batches report after inserting; the remainder reports
            // before.
            if (batch.size() == BATCH_SIZE) {
                sqlRunner.executeBatch(insertSql, batch);
                if (progressTracker != null) {
                    copied.addAndGet(BATCH_SIZE);
                    progressTracker.accept((int) Math.round((HUNDRED_PERCENT / totalRowCount) * copied.get()));
                }
                batch.clear();
            }
        }, QueryService.GeometryFormat.JAVA_GEOMETRY, maxRecords, limitPerEntity);

        if (!batch.isEmpty()) {
            if (progressTracker != null) {
                copied.addAndGet(batch.size());
                progressTracker.accept((int) Math.round((HUNDRED_PERCENT / totalRowCount) * copied.get()));
            }
            sqlRunner.executeBatch(insertSql, batch);
        }

        // Key fields are resolved against the full source field list, and the flag tells the
        // subclass whether any copied row had a null key value.
        finishLoading(targetTable, fields, entityType.getKeyFields(sourceDataset.getFields()), keyNulls.get());

        return targetTable;
    }

    /**
     * Row positions must follow the order of fields; only the first fields.size() slots are
     * converted.
     */
    protected <F extends Field> void prepareRowToInsert(Object[] row, List<F> fields) {
        final int fieldsSize = fields.size();
        for (int i = 0; i < fieldsSize; ++i) {
            row[i] = convertValue(row[i], fields.get(i));
        }
    }

    protected <F extends Field> Object convertValue(Object value, F field) {
        // Epoch milliseconds on a DATE field become a Timestamp whose wall-clock fields show the
        // UTC time, so 86,400,000 becomes 1970-01-02 00:00:00. Other values pass through
        // unchanged.
        if (field.getType() == FieldType.DATE && value instanceof Number) {
            return Timestamp.valueOf(LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number)value).longValue()), ZoneOffset.UTC));
        }
        return value;
    }

    protected abstract <F extends Field> TF createResultField(F sourceField, TargetField<S> targetField, List<String> childFieldNames, String tableName);

    protected abstract <F extends Field> String createTable(Map<F, TargetField<S>> fields);

    protected abstract <F extends Field> void finishLoading(String tableName, Map<F, TargetField<S>> fields, List<F> pkFields, boolean pkHasNull);

    protected abstract <F extends Field> List<TF> createDatePartFields(F sourceField, TargetField<S> targetField, String tableName, Map<F, TargetField<S>> fields);

    protected abstract Collection<String> createDatePartSql(List<TF> datePartFields);

    protected abstract <F extends Field> String createBatchInsertSql(String tableName, Map<F, TargetField<S>> fields);

    /**
     * Describes the column that a source field maps to: its name and SQL type, and for geometry,
     * the output spatial reference and the source extent expressed in it.
     */
    protected static class TargetField<S extends SpatialReference> {
        private final String columnName;

        private final String columnType;

        private final S outSR;

        private final Envelope extent;

        public TargetField(String columnName, String columnType, @Nullable S outSR, @Nullable Extent sourceExtent) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.outSR = outSR;

            // The extent is set only when both a source extent and an output reference are given;
            // otherwise getExtent returns null.
            if (sourceExtent != null && outSR != null) {
                this.extent = projectExtent(sourceExtent, outSR);
            } else {
                this.extent = null;
            }
        }

        public String getColumnName() {
            return columnName;
        }

        public String getColumnType() {
            return columnType;
        }

        public S getOutSR() {
            return outSR;
        }

        public Envelope getExtent() {
            return extent;
        }

        /**
         * The two references count as equal by latest WKID, then by WKID, then by case-insensitive
         * WKT. On a match the extent is reused as it is; otherwise it is projected and its
         * bounding envelope is taken.
         */
        private Envelope projectExtent(Extent sourceExtent, S outSR) {
            SpatialReference inSR = sourceExtent.getSpatialReference();
            if (outSR.getLatestWkid() != null && outSR.getLatestWkid().equals(inSR.getLatestWkid())) {
                return sourceExtent.toEnvelope();
            }
            if (outSR.getWkid() != null && outSR.getWkid().equals(inSR.getWkid())) {
                return sourceExtent.toEnvelope();
            }
            if (outSR.getWkt() != null && outSR.getWkt().equalsIgnoreCase(inSR.getWkt())) {
                return sourceExtent.toEnvelope();
            }
            Geometry projectedExtent = GeometryUtils.projectGeometry(sourceExtent.asMapGeometry(), outSR.toCoreSpatialReference());
            Envelope envelope = new Envelope();
            projectedExtent.queryEnvelope(envelope);
            return envelope;
        }
    }
}
