/*
 * Copies a dataset that lives under another connector into this connector's database, one table
 * per entity type. The public importIfNotOwned overloads fill in default record limits and return
 * the dataset unchanged when it already belongs to this connector. Otherwise they, and
 * importNoLimit, go through importDataset, which picks the fields and entity types, maps each
 * source field to a TargetField and hands the rest to DatasetImporterMulti or
 * DatasetImporterSingle, both given this importer. importEntity creates a table, streams the
 * source rows in batches of inserts and then calls finishLoading. Subclasses supply the
 * database-specific table, column, SQL and result-dataset pieces through the abstract methods.
 */
package com.esri.insights.jdbc;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.GeometryUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.SubtypeUtils;
import com.esri.insights.catalog.CatalogTable;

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
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Copies datasets from other connectors into this importer's connector, delegating to
 * {@link DatasetImporterMulti} or {@link DatasetImporterSingle} depending on the number of entity types.
 */
public abstract class DatasetImporter<TF extends Field, TD extends Dataset<TF>, S extends SpatialReference, SQL extends SQLRunner, Q extends QuerySpec> {

    private static final Logger LOG = LoggerFactory.getLogger(DatasetImporter.class);
    /**
     * Rows buffered before each executeBatch call; a stream of 2500 rows is written as batches of
     * 1000 and 1000 while streaming, then a final 500 after the stream ends.
     */
    private static final int BATCH_SIZE = 1_000;
    /**
     * A double, so the progress formula is computed in floating point: with total 4000 and 1000
     * rows copied, 100.0 / 4000 * 1000 gives 25.
     */
    private static final double HUNDRED_PERCENT = 100.0;

    /**
     * Its id decides ownership in getSelf and the crossConnector flag passed to createTargetField.
     */
    protected final Connector<TD> connector;
    protected final SQL sqlRunner;
    /**
     * When true, importDataset throws before touching the source or creating any table.
     */
    private final boolean isReadOnlyConnector;
    final IdentifierEnquoter enquoter;

    public DatasetImporter(Connector<TD> connector, boolean isReadOnlyConnector, SQL sqlRunner, IdentifierEnquoter enquoter) {
        this.connector = connector;
        this.isReadOnlyConnector = isReadOnlyConnector;
        this.sqlRunner = sqlRunner;
        this.enquoter = enquoter;
    }

    /**
     * @param includedFields fields collection used to find which field types are {@link FieldType#GEOMETRY}
     */
    static <F extends Field> FilterParams.Condition createSpatialFilter(MapGeometry filterGeometry, Collection<F> includedFields) {
        // No geometry means no spatial condition, and callers receive null rather than an empty
        // compound.
        if (filterGeometry == null) {
            return null;
        }
        // One INTERSECTS condition per geometry field, each using the same filter geometry.
        List<FilterParams.Condition> spatialFilters = includedFields.stream()
                .filter(f -> f.getType() == FieldType.GEOMETRY)
                .map(field -> new FilterParams.Spatial(field.getName(), FilterParams.Spatial.Operator.INTERSECTS, filterGeometry, null))
                .collect(Collectors.toList());
        FilterParams.Condition condition;
        // Zero geometry fields give null, one gives its condition directly, and several are ANDed;
        // with fields shape and centroid a row must intersect the geometry on both.
        if (spatialFilters.isEmpty()) {
            condition = null;
        } else if (spatialFilters.size() == 1) {
            condition = spatialFilters.get(0);
        } else {
            condition = new FilterParams.Compound(spatialFilters, FilterParams.Compound.Operator.AND);
        }
        return condition;
    }

    /**
     * Calls {@link #importIfNotOwned(Dataset, Collection, MapGeometry, ResultReceiver, QueryServiceProvider, QueryService.MaxRecords, QueryService.Limit, CancellationService)}
     * with all fields and no {@link QueryService.Limit}.
     */
    public <F extends Field, D extends Dataset<F>> TD importIfNotOwned(D dataset, ResultReceiver resultReceiver,
                                                                       QueryServiceProvider queryServiceProvider,
                                                                       @Nullable QueryService.MaxRecords maxRecords,
                                                                       CancellationService cancellationService) {

        // Null fields and null geometry mean every field and no spatial filter; maxRecords is
        // passed on as given, possibly null, and there is no per-entity limit.
        return importIfNotOwned(dataset, null, null, resultReceiver, queryServiceProvider, maxRecords, null, cancellationService);
    }

    /**
     * Calls {@link #importIfNotOwned(Dataset, Collection, MapGeometry, ResultReceiver, QueryServiceProvider, QueryService.MaxRecords, QueryService.Limit, CancellationService)}
     * with all fields and the default {@link QueryService.MaxRecords} from {@link SettingsProvider#getMaxRecords()}.
     */
    public <F extends Field, D extends Dataset<F>> TD importIfNotOwned(D dataset, ResultReceiver resultReceiver,
                                                                       QueryServiceProvider queryServiceProvider,
                                                                       CancellationService cancellationService) {
        // Only the record cap comes from settings; fields, geometry and the per-entity limit stay
        // null.
        QueryService.MaxRecords maxRecords = SettingsProvider.getMaxRecords();
        return importIfNotOwned(dataset, null, null, resultReceiver, queryServiceProvider, maxRecords, null, cancellationService);
    }

    /**
     * Calls {@link #importIfNotOwned(Dataset, Collection, MapGeometry, ResultReceiver, QueryServiceProvider, QueryService.MaxRecords, QueryService.Limit, CancellationService)}
     * with the default {@link QueryService.MaxRecords} from {@link SettingsProvider#getMaxRecords()}
     */
    public <F extends Field, D extends Dataset<F>> TD importIfNotOwned(D dataset, @Nullable Collection<String> fields,
                                                                       @Nullable MapGeometry filterGeometry,
                                                                       ResultReceiver resultReceiver,
                                                                       QueryServiceProvider queryServiceProvider,
                                                                       @Nullable QueryService.Limit limitPerEntity,
                                                                       CancellationService cancellationService) {
        // Same as the full overload, except that the record cap comes from settings instead of the
        // caller.
        QueryService.MaxRecords maxRecords = SettingsProvider.getMaxRecords();
        return importIfNotOwned(dataset, fields, filterGeometry, resultReceiver, queryServiceProvider, maxRecords, limitPerEntity, cancellationService);
    }

    /**
     * Imports the dataset only when it comes from another {@link Connector} than this importer's;
     * otherwise returns it as it is.
     *
     * @param fields           to be imported
     * @param filterGeometry   to be applied when importing dataset
     * @param resultReceiver   receiving created references
     * @param limitPerEntity   limit applied per entity
     */
    public <F extends Field, D extends Dataset<F>> TD importIfNotOwned(D dataset, @Nullable Collection<String> fields,
                                                                       @Nullable MapGeometry filterGeometry,
                                                                       ResultReceiver resultReceiver,
                                                                       QueryServiceProvider queryServiceProvider,
                                                                       @Nullable QueryService.MaxRecords maxRecords,
                                                                       @Nullable QueryService.Limit limitPerEntity,
                                                                       CancellationService cancellationService) {
        // orElseGet defers the import, so no QueryService is created for a dataset this connector
        // already owns; the service is built for the dataset's own connector id, and progress is
        // not displayed.
        return getSelf(dataset)
                .orElseGet(() -> importDataset(dataset, fields, filterGeometry,
                        resultReceiver, queryServiceProvider.create(dataset.getConnectorId()), maxRecords, limitPerEntity, false, cancellationService));
    }

    /**
     * Imports all fields of the dataset without record limits, displaying progress.
     */
    public <F extends Field, D extends Dataset<F>> TD importNoLimit(D dataset,
                                                                    ResultReceiver resultReceiver,
                                                                    QueryServiceProvider queryServiceProvider,
                                                                    CancellationService cancellationService) {
        // Skips the ownership check, passes null record cap and null limit, and turns progress
        // display on.
        return importDataset(dataset, null, null, resultReceiver, queryServiceProvider.create(dataset.getConnectorId()), null, null, true, cancellationService);
    }

    /*
     * Returns the dataset only when it already belongs to this connector.
     */
    private <F extends Field, D extends Dataset<F>> Optional<TD> getSelf(D dataset) {
        // An exact, case-sensitive id match; the crossConnector test in importDataset compares ids
        // ignoring case.
        if (connector.getId().equals(dataset.getConnectorId())) {
            //noinspection unchecked
            return Optional.of((TD) dataset);
        }
        return Optional.empty();
    }

    /*
     * Collects the fields and entity types to import, maps them to target fields
     * and delegates to the multi or single entity importer.
     */
    protected <F extends Field, D extends Dataset<F>> TD importDataset(D dataset, @Nullable Collection<String> fieldNames,
                                                                       @Nullable MapGeometry filterGeometry, ResultReceiver resultReceiver,
                                                                       QueryService<D> queryService,
                                                                       @Nullable QueryService.MaxRecords maxRecords,
                                                                       @Nullable QueryService.Limit limitPerEntity,
                                                                       boolean displayProgress,
                                                                       CancellationService cancellationService) {

        // Checked first, so a read-only connector fails before any query or table creation.
        if (isReadOnlyConnector) {
            throw new IllegalStateException("Should not try to import dataset as this connector is read-only");
        }

        Collection<F> fields;
        List<EntityType<F>> entityTypes;
        LOG.trace("Copying dataset from connector {} to connector {}", dataset.getConnectorId(), connector.getId());
        // A null or empty name list selects all fields and all entity types of the dataset.
        if (!(fieldNames == null || fieldNames.isEmpty())) {
            // The linked set keeps the requested order and drops repeated names, so each field is
            // mapped and copied once.
            fields = fieldNames.stream()
                    .map(dataset::getField)
                    .collect(StreamUtils.toLinkedHashSet());
            entityTypes = new ArrayList<>();
            // An entity type is selected when it owns at least one requested field.
            for (EntityType<F> entityType : dataset.getEntityTypes()) {
                if (entityType.getFields().stream().anyMatch(fields::contains)) {
                    entityTypes.add(entityType);
                }
            }
            // make sure key fields for each entityType is in the list
            List<F> allTheFields = dataset.getFields();
            // Key fields of every selected type are added, so each selected table keeps its keys
            // even when the caller did not ask for them.
            for (EntityType<F> entityType : entityTypes) {
                List<F> keyFields = entityType.getKeyFields(allTheFields);
                fields.addAll(keyFields);
            }
            // add the entity types whose key fields are all included
            for (EntityType<F> entityType : dataset.getEntityTypes()) {
                if (!entityTypes.contains(entityType) && fields.containsAll(entityType.getKeyFields(allTheFields))) {
                    entityTypes.add(entityType);
                }
            }
        } else {
            fields = dataset.getFields();
            entityTypes = dataset.getEntityTypes();
        }
        // Insertion order matters: importEntity derives both the queried column list and the row
        // conversion order from this map's key order.
        Map<F, TargetField<S>> fieldsMap = new LinkedHashMap<>();
        // Ignores case, unlike the ownership test in getSelf.
        boolean crossConnector = !connector.getId().equalsIgnoreCase(dataset.getConnectorId());
        for (F sourceField : fields) {
            // Each target field is created with the target fields of all earlier source fields in
            // view, in iteration order.
            TargetField<S> targetField = createTargetField(sourceField, fieldsMap.values(), crossConnector);
            fieldsMap.put(sourceField, targetField);
        }
        // The choice looks at the dataset's total number of entity types, not the filtered list;
        // with a single type, that first type is passed even when entityTypes was filtered.
        if (dataset.getEntityTypes().size() > 1) {
            return new DatasetImporterMulti<>(this)
                    .importDataset(dataset, fieldsMap, entityTypes, filterGeometry, resultReceiver, queryService, maxRecords, limitPerEntity, displayProgress, cancellationService);
        }
        return new DatasetImporterSingle<>(this)
                .importDataset(dataset, fieldsMap, dataset.getEntityTypes().get(0), filterGeometry, resultReceiver, queryService, maxRecords, limitPerEntity, displayProgress, cancellationService);
    }

    /*
     * Creates a result field for each mapped field; date fields without child fields or domain
     * also get date part fields, which are appended at the end.
     */
    <F extends Field> List<TF> createResultFields(Map<F, TargetField<S>> fields, CatalogTable table) {
        // Filled as a side effect inside the map below; the date part fields are appended after
        // all mapped fields, so those keep the order of fields.
        List<TF> dateTimeFields = new ArrayList<>();
        List<TF> resultFields = fields.entrySet().stream()
                .map(e -> {
                    F sourceField = e.getKey();
                    TargetField<S> targetField = e.getValue();
                    // Only child fields that are themselves being imported are kept.
                    List<String> childFields = sourceField.getChildFields().stream()
                            .filter(cf -> fields.keySet().stream().anyMatch(fld -> cf.equals(fld.getName())))
                            .collect(Collectors.toList());
                    // Date part fields are made only for a date field with no imported child
                    // fields that implements WithDomains and has no domain; their names then
                    // become its child fields.
                    if (sourceField.getType().isDateType() && childFields.isEmpty()
                            && sourceField instanceof WithDomains && ((WithDomains) sourceField).getGdbDomain() == null) {
                        List<TF> datePartsForSourceField = createDatePartFields(sourceField, targetField, table.getName(), fields);
                        childFields = datePartsForSourceField.stream()
                                .map(Field::getName)
                                .collect(Collectors.toList());
                        dateTimeFields.addAll(datePartsForSourceField);
                    }
                    return createResultField(sourceField, targetField, childFields, table);
                })
                .collect(Collectors.toList());
        resultFields.addAll(dateTimeFields);
        return resultFields;
    }

    <F extends Field, D extends Dataset<F>> CatalogTable importEntity(D dataset, Map<F, TargetField<S>> fields,
                                                                      EntityType<F> entityType,
                                                                      FilterParams.Condition spatialFilter,
                                                                      ResultReceiver resultReceiver,
                                                                      QueryService<D> queryService,
                                                                      @Nullable QueryService.MaxRecords maxRecords,
                                                                      @Nullable QueryService.Limit limit,
                                                                      CancellationService cancellationService) {
        // Total 0 and no progress tracker, so no progress is computed.
        return importEntity(dataset, fields, entityType, spatialFilter, resultReceiver, queryService, maxRecords, limit, 0L, null, cancellationService);
    }

    /*
     * @param spatialFilter if available
     * @param queryService to fetch data with
     * @return created table (also added to resultReceiver)
     */
    <F extends Field, D extends Dataset<F>> CatalogTable importEntity(D dataset, final Map<F, TargetField<S>> fields,
                                                                      EntityType<F> entityType,
                                                                      FilterParams.Condition spatialFilter,
                                                                      ResultReceiver resultReceiver,
                                                                      QueryService<D> queryService,
                                                                      @Nullable QueryService.MaxRecords maxRecords,
                                                                      @Nullable QueryService.Limit limit,
                                                                      long total,
                                                                      @Nullable IntConsumer progressTracker,
                                                                      CancellationService cancellationService) {
        // The table is created and reported to the receiver before the cancellation check, so a
        // cancelled import still leaves its table name with the receiver.
        CatalogTable targetTable = createTable(fields, cancellationService);
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));
        cancellationService.throwIfCancelled();
        // Built once and reused for every batch; its parameters are bound from rows holding one
        // value per field in the map's order.
        String insertSql = createBatchInsertSql(targetTable, fields);
        // Maps each geometry field name to the target's output spatial reference, so the query
        // service returns geometries already in the target reference.
        Map<String, com.esri.core.geometry.SpatialReference> fieldNameToOutSR = fields.entrySet()
                .stream()
                .filter(e -> e.getKey().getType() == FieldType.GEOMETRY)
                .collect(StreamUtils.toLinkedMap(e -> e.getKey().getName(), e -> e.getValue().getOutSR().toCoreSpatialReference()));
        final List<List<Object>> batch = new ArrayList<>();
        final ArrayList<F> fieldList = new ArrayList<>(fields.keySet());
        // Atomic holders, because the row callback is a lambda and can only capture effectively
        // final variables.
        final AtomicBoolean keyNulls = new AtomicBoolean(false);
        List<String> fieldNames = fields.keySet().stream().map(Field::getName).collect(Collectors.toList());
        // Positions of the key fields within the queried column list, used to test each row for
        // null keys.
        List<Integer> keyFieldIndexes = entityType.getKeyFieldNames().stream().map(fieldNames::indexOf).collect(Collectors.toList());
        AtomicLong copied = new AtomicLong(0L);
        queryService.queryStream(dataset, fieldNames, spatialFilter, fieldNameToOutSR, row -> {
            // Once one null key is seen the test is skipped for later rows; the flag is passed to
            // finishLoading.
            if (!keyNulls.get()) {
                // remember whether any row has a null key field
                for (Integer keyFieldIndex : keyFieldIndexes) {
                    if (row[keyFieldIndex] == null) {
                        keyNulls.set(true);
                        break;
                    }
                }
            }
            // Converted after the null-key test, so that test sees the raw values; Arrays.asList
            // then wraps the converted array.
            prepareRowToInsert(row, fieldList);
            batch.add(Arrays.asList(row));
            // Progress is reported after each full batch is written; with total 5000 the first
            // batch gives round(100.0 / 5000 * 1000) = 20.
            if (batch.size() == BATCH_SIZE) {
                sqlRunner.executeBatch(insertSql, batch.iterator(), cancellationService);
                if (progressTracker != null) {
                    copied.addAndGet(BATCH_SIZE);
                    progressTracker.accept((int) Math.round(HUNDRED_PERCENT / total * copied.get()));
                }
                batch.clear();
            }
        }, QueryService.GeometryFormat.JAVA_GEOMETRY, maxRecords, limit, cancellationService);
        // Flushes the fewer than 1000 rows left after streaming; here progress is reported before
        // the insert, so 2500 rows of 2500 report 40, 80, then 100.
        if (!batch.isEmpty()) {
            if (progressTracker != null) {
                copied.addAndGet(batch.size());
                progressTracker.accept((int) Math.round(HUNDRED_PERCENT / total * copied.get()));
            }
            // the rest of the rows
            sqlRunner.executeBatch(insertSql, batch.iterator(), cancellationService);
        }
        // Key fields are resolved against all dataset fields, and the null flag tells the subclass
        // whether any row had a null key.
        finishLoading(targetTable, fields, entityType.getKeyFields(dataset.getFields()), keyNulls.get(), cancellationService);
        return targetTable;
    }

    /*
     * Converts row values in place; override for column-specific transformations.
     */
    protected <F extends Field> void prepareRowToInsert(Object[] row, List<F> fields) {
        // Position i in the row matches field i because both follow the same key order of the
        // fields map.
        for (int i = 0, fieldsSize = fields.size(); i < fieldsSize; i++) {
            row[i] = convertValue(row[i], fields.get(i));
        }
    }

    protected <F extends Field> Object convertValue(Object value, F field) {
        // Numbers in date fields are read as epoch milliseconds and turned into a Timestamp of the
        // UTC wall-clock time, so 0 becomes 1970-01-01 00:00:00; all other values pass through
        // unchanged.
        if (field.getType().isDateType() && value instanceof Number) {
            Instant instant = Instant.ofEpochMilli(((Number) value).longValue());
            return Timestamp.valueOf(LocalDateTime.ofInstant(instant, ZoneOffset.UTC));
        }
        return value;
    }

    protected <F extends Field> EntityType<TF> createNewEntityType(EntityType<F> entityType, List<TF> resultFields) {
        // Subtypes are kept only when the type id field is among the result fields; otherwise the
        // new entity type carries neither subtypes nor domains.
        boolean hasSubtypes = resultFields.stream().anyMatch(f -> f.getName().equals(entityType.getGdbTypeIdField()));
        EntityType<TF> resultEntityType;
        if (hasSubtypes) {
            Set<String> fieldNames = resultFields.stream().map(Field::getName).collect(Collectors.toSet());
            // Each subtype is copied and updated against the set of imported field names.
            Collection<SubtypeDataset> subtypeDatasets = ListUtils.newList(entityType.getGdbTypes());
            Collection<SubtypeDataset> updatedSubtypeDatasets = subtypeDatasets
                    .stream()
                    .map(s -> SubtypeUtils.getUpdatedSubtype(s, fieldNames, null))
                    .collect(Collectors.toList());
            // Keeps the original key field names, type id field and domains with the new result
            // fields.
            resultEntityType = new EntityType<>(entityType.getKeyFieldNames(), resultFields, entityType.getGdbTypeIdField(), updatedSubtypeDatasets, entityType.getGdbDomains());
        } else {
            resultEntityType = new EntityType<>(entityType.getKeyFieldNames(), resultFields);
        }
        return resultEntityType;
    }

    /**
     * Called once per source field by importDataset, in field order, with the target fields
     * already made and whether the source is on another connector.
     */
    protected abstract <F extends Field> TargetField<S> createTargetField(F sourceField, Collection<TargetField<S>> existingTargetFields, boolean crossConnector);

    protected abstract TD createResultDataset(String name, List<EntityType<TF>> resultEntityType, List<Relationship<EntityType<TF>>> relationships, SourceDatabase<Q> source);

    /**
     * Called after every row has been inserted, with the entity's key fields and whether any row
     * had a null key.
     */
    protected abstract <F extends Field> void finishLoading(CatalogTable table, Map<F, TargetField<S>> fields, List<F> keyFields, boolean keyNulls, CancellationService cancellationService);

    /*
     * Constructs insert query from table and fields.
     */
    protected abstract <F extends Field> String createBatchInsertSql(CatalogTable table, final Map<F, TargetField<S>> fields);

    /**
     * childFields holds either the imported child field names or the names of generated date part
     * fields.
     */
    protected abstract <F extends Field> TF createResultField(F sourceField, TargetField<S> targetField, List<String> childFields, CatalogTable table);

    /**
     * Called first in importEntity, before any rows are read; the returned table's name is
     * reported to the result receiver.
     */
    protected abstract <F extends Field> CatalogTable createTable(Map<F, TargetField<S>> fields, CancellationService cancellationService);

    /**
     * Names of the returned fields become the source field's child fields, and the fields are
     * appended after all regular result fields.
     */
    protected abstract <F extends Field> List<TF> createDatePartFields(F sourceField, TargetField<S> targetField, String tableName, Map<F, TargetField<S>> fields);

    protected abstract Collection<String> createDatePartSql(List<TF> fields);

    protected abstract List<String> getColumns(List<TF> fields);

    protected abstract Q createQuerySpec(String table);

    protected abstract SourceDatabase<Q> createSourceTable(CatalogTable table, List<String> columns);

    protected abstract SourceDatabase<Q> createSourceSql(SourceDatabase<Q> source, List<String> values, Q querySpec);

    protected abstract SourceDatabase<Q> createSourceJoin(Q querySpec, SourceDatabase<Q> left, SourceDatabase<Q> right, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions, Map<String, String> fieldMap);

    /**
     * Where and how a source field is stored: column name and type, an optional coded value
     * domain, an output spatial reference and the field extent already expressed in that
     * reference.
     */
    protected static class TargetField<S extends SpatialReference> {
        private final String columnName;
        private final String columnType;
        private final S outSR;
        private final Envelope extent;
        private final CodedValueDomainDataset codedValueDomainDataset;

        public TargetField(String columnName, String columnType, @Nullable CodedValueDomainDataset domain, @Nullable S outSR, @Nullable Extent sourceExtent) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.codedValueDomainDataset = domain;
            this.outSR = outSR;
            // An extent is computed only when both a source extent and an output reference exist;
            // otherwise getExtent returns null.
            if (sourceExtent != null && outSR != null) {
                extent = projectExtent(sourceExtent, outSR);
            } else {
                extent = null;
            }
        }

        public String getColumnName() {
            return columnName;
        }

        public String getColumnType() {
            return columnType;
        }

        public CodedValueDomainDataset getDomain() {
            return codedValueDomainDataset;
        }

        public S getOutSR() {
            return outSR;
        }

        /*
         * @return the field extent reprojected in out sr or null
         */
        public Envelope getExtent() {
            return extent;
        }

        private Envelope projectExtent(Extent sourceExtent, S outSR) {
            SpatialReference inSR = sourceExtent.getSpatialReference();
            // Projection is skipped when latest wkid, wkid or case-insensitive wkt match, tested
            // in that order; a null value on the output reference skips that test, so two
            // references with wkid 4326 return the source envelope as is.
            if (outSR.getLatestWkid() != null && outSR.getLatestWkid().equals(inSR.getLatestWkid())) {
                return sourceExtent.toEnvelope();
            }
            if (outSR.getWkid() != null && outSR.getWkid().equals(inSR.getWkid())) {
                return sourceExtent.toEnvelope();
            }
            if (outSR.getWkt() != null && outSR.getWkt().equalsIgnoreCase(inSR.getWkt())) {
                return sourceExtent.toEnvelope();
            }
            // Otherwise the extent is projected as a geometry and its bounding envelope in the
            // output reference is returned.
            Geometry projectedExtent = GeometryUtils.projectGeometry(sourceExtent.asMapGeometry(), outSR.toCoreSpatialReference());
            Envelope envelope = new Envelope();
            projectedExtent.queryEnvelope(envelope);
            return envelope;
        }
    }
}
