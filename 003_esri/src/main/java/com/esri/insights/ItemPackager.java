/*
 * Turns a saved item and its dataset results into one zip stream for an Insights package. The
 * order of entries is item.json, then connections.json when present and connection data is not
 * packaged, then one MessagePack data file per queried entity type, and package.json last. Each
 * dataset is routed by its connector id, then split into single or multi entity-type packaging,
 * and its rows are streamed from the connector's query service into zip entries. Two source-keyed
 * caches let datasets that share a source and have no queries reuse files already written during
 * the same run.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.BaseDataset;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceComparator;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.msgpack.MessagePackWriter;
import com.esri.insights.portal.SourceFeatureLayer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packages items.
 */
public class ItemPackager<F extends Field, D extends Dataset<F>> {

    /**
     * Chunk size, in bytes, of the buffer that copies in-memory JSON streams into zip entries.
     */
    private static final int PACKAGE_BYTE_LENGTH = 1024;
    /**
     * Length of the byte array used as the item.json entry's extra field; ByteBuffer.allocate
     * leaves every byte after the type id at zero.
     */
    private static final char EXTRA_FIELD_SIZE_IN_FIRST_ZIP = 0xFFFF;
    private static final char EXTRA_FIELD_TYPE_ID = 0xFFFF;

    private static final Logger LOG = LoggerFactory.getLogger(ItemPackager.class);

    /**
     * Connector id whose datasets are always packaged with their data; it is compared with each
     * dataset's connector id in packageDataset.
     */
    private final String hostedConnectorId;
    private final ConnectorStore connectorStore;

    private final InsightsPackage.PackageType packageType;
    private final boolean isLive;
    private final boolean packageConnectionData;
    private final String itemJson;
    private final String connectionJson;

    /**
     * Snapshot queries keyed by result id; a missing key yields null queries, which means all
     * fields are selected and no spatial filter is applied.
     */
    private final Map<String, List<SnapshotParameters.Query>> datasetQueries;
    /**
     * Results to package, keyed by the same ids as datasetQueries because the builder derives this
     * map from that map's keys.
     */
    private final Map<String, Result> datasetResults;
    /**
     * Maps an old connector id to the id reported in the error result for a by-reference dataset
     * that is not packaged.
     */
    private final Map<String, String> updateConnectionMap;
    /**
     * Maps a result id to the id used in package.json and in data file names; ids not present keep
     * their own value.
     */
    private final Map<String, String> updateDatasetIdsMap;
    /**
     * Data file already written for a single-entity source without queries. The keys are ordered
     * and matched by SourceComparator, so two sources count as the same when that comparator
     * returns zero.
     */
    private final TreeMap<Source, String> singleDatsetSourcesToFiles;
    /**
     * Per-source map from entity type to data file for multi-entity datasets; it is filled and
     * read the same way as the single-entity cache.
     */
    private final TreeMap<Source, Map<EntityType<F>, String>> multiDatsetSourcesToEntityFiles;

    /**
     * Takes the builder's values; the two caches start empty and are filled during streamItemOut,
     * so they hold state across all datasets of one packaging run.
     */
    public ItemPackager(Builder<F, D> builder) {
        this.hostedConnectorId = builder.hostedConnectorId;
        this.connectorStore = builder.connectorStore;
        this.packageType = builder.packageType;
        this.isLive = builder.isLive;
        this.packageConnectionData = builder.packageConnectionData;
        this.itemJson = builder.itemJson;
        this.connectionJson = builder.connectionJson;
        this.datasetQueries = builder.datasetQueries;
        this.datasetResults = builder.datasetResults;
        this.updateConnectionMap = builder.updateConnectionMap;
        this.updateDatasetIdsMap = builder.updateDatasetIdsMap;
        this.singleDatsetSourcesToFiles = new TreeMap<>(new SourceComparator());
        this.multiDatsetSourcesToEntityFiles = new TreeMap<>(new SourceComparator());
    }

    // The first entry (item.json) carries a 0xFFFF-byte extra field starting with the 0xFFFF type id
    private static void addItemToZipStream(ZipOutputStream zos, String itemJson) throws IOException {
        final ByteBuffer extraBytes = ByteBuffer.allocate(EXTRA_FIELD_SIZE_IN_FIRST_ZIP).order(ByteOrder.LITTLE_ENDIAN);
        // putChar in little-endian order writes the two-byte type id at offset 0.
        extraBytes.putChar(EXTRA_FIELD_TYPE_ID);
        final ZipEntry zipEntry = new ZipEntry("item.json");
        zipEntry.setExtra(extraBytes.array());
        zos.putNextEntry(zipEntry);
        final byte[] itemJsonBytes = itemJson.getBytes(StandardCharsets.UTF_8);
        InputStream itemStream = new ByteArrayInputStream(itemJsonBytes);
        byte[] bytes = new byte[PACKAGE_BYTE_LENGTH];
        int length;
        // Copies the UTF-8 bytes in 1024-byte chunks; read returns -1 once the array is used up,
        // which ends the loop.
        while ((length = itemStream.read(bytes)) >= 0) {
            zos.write(bytes, 0, length);
        }
        zos.closeEntry();
    }

    private static void addConnectionsToZipStream(ZipOutputStream zos, String connectionJson) throws IOException {
        final byte[] bytes = connectionJson.getBytes(StandardCharsets.UTF_8);
        final InputStream connectionsStream = new ByteArrayInputStream(bytes);
        addZipEntry(zos, "connections.json", connectionsStream);
    }

    private static void addMetadataToZipStream(InsightsPackage.Version version, InsightsPackage.PackageType type, ZipOutputStream zos, Map<String, PackageResult> packagedResults) throws IOException {
        // Serializes the version, package type and per-result descriptions; it must run after
        // every data entry has been written, because packagedResults is only complete then.
        final String metadataJson = JsonUtils.toJson(new InsightsPackage(version, type, packagedResults));
        final InputStream targetStream = new ByteArrayInputStream(metadataJson.getBytes(StandardCharsets.UTF_8));

        addZipEntry(zos, "package.json", targetStream);
    }

    /**
     * Builds the field description stored in the package for each selected name, in the order of
     * the list. Child fields and the display field are kept only when they are selected too; for
     * example, with fields ["geom","name"] and a display field "label", the display field becomes
     * null. Geometry fields also carry the geometry type, extent and drawing info, plus the gdb
     * domain when the field implements WithDomains. Checked exceptions inside the lambda are
     * rethrown through InsightsException.propagate.
     */
    private List<BaseField> getResultFields(D dataset, List<String> fields) {
        return fields.stream()
            .map(name -> {
                try {
                    F f = dataset.getField(name);
                    List<String> childFields = f.getChildFields().stream()
                        .filter(fields::contains)
                        .collect(Collectors.toList());

                    BaseField.Builder builder = new BaseField.Builder(f.getName(), f.getType())
                        .withAlias(f.getAlias())
                        .withRole(f.getRole())
                        .withChildFields(childFields)
                        .withLength(f.getLength());

                    if (f.getType() != FieldType.GEOMETRY) {
                        return builder.build();
                    }

                    GeometryField<? extends Extent> field = (GeometryField) f;
                    String displayField = fields.contains(field.getDisplayField()) ? field.getDisplayField() : null;
                    builder.withGeometryType(field.getGeometryType())
                        .withExtent(field.getExtent())
                        .withDrawingInfo(field.getDrawingInfo())
                        .withDisplayField(displayField);
                    if (f instanceof WithDomains) {
                        builder.withGdbDomain(((WithDomains) field).getGdbDomain());
                    }
                    return builder.build();
                } catch (Exception e) {
                    throw InsightsException.propagate(e);
                }
            })
            .collect(Collectors.toList());
    }

    /**
     * Only feature-layer sources are carried into the packaged dataset; any other source becomes
     * null.
     */
    private Source getBaseSource(D dataset) {
        if (dataset.getSource() instanceof SourceFeatureLayer) {
            return dataset.getSource();
        }
        return null;
    }

    /**
     * For each relationship that touches entityType (matched by reference), records the entity on
     * the other end and the key fields used for the join. Under ONE_TO_MANY the left entity's keys
     * are used from both sides; under any other cardinality the right entity's keys are used.
     * Example: with A ONE_TO_MANY B, A gets {B: keys of A} and B gets {A: keys of A}. If two
     * relationships lead to the same neighbour, the later one overwrites the earlier in the
     * insertion-ordered map.
     */
    public static <F extends Field> Map<EntityType<F>, List<String>> getNeighbours(EntityType<F> entityType, List<Relationship<EntityType<F>>> relationships) {
        Map<EntityType<F>, List<String>> neighboursAndKeyFieldsToJoinOn = new LinkedHashMap<>();
        for (Relationship<EntityType<F>> relationship : relationships) {
            if (relationship.getLeft() == entityType) {
                List<String> keyFields;
                if (relationship.getCardinality() == Relationship.Cardinality.ONE_TO_MANY) {
                    keyFields = entityType.getKeyFieldNames();
                } else {
                    keyFields = relationship.getRight().getKeyFieldNames();
                }
                neighboursAndKeyFieldsToJoinOn.put(relationship.getRight(), keyFields);
            } else if (relationship.getRight() == entityType) {
                List<String> keyFields;
                if (relationship.getCardinality() == Relationship.Cardinality.ONE_TO_MANY) {
                    keyFields = relationship.getLeft().getKeyFieldNames();
                } else {
                    keyFields = entityType.getKeyFieldNames();
                }
                neighboursAndKeyFieldsToJoinOn.put(relationship.getLeft(), keyFields);
            }
        }
        return neighboursAndKeyFieldsToJoinOn;
    }

    /**
     * Writes a whole stream as a new entry, copying it in PACKAGE_BYTE_LENGTH chunks until read
     * returns -1, then closes the entry so the next putNextEntry starts cleanly.
     */
    private static void addZipEntry(ZipOutputStream zos, String fileName, InputStream stream) throws IOException {
        final byte[] bytes = new byte[PACKAGE_BYTE_LENGTH];
        final ZipEntry zipEntry = new ZipEntry(fileName);
        zos.putNextEntry(zipEntry);
        int length;
        while ((length = stream.read(bytes)) >= 0) {
            zos.write(bytes, 0, length);
        }
        zos.closeEntry();
    }

    /**
     * Adds an ERROR.txt entry with a fixed message and logs the exception; the entry stays open
     * here and is closed by the finish call in streamItemOut.
     */
    private static void createErrorZipEntry(ZipOutputStream zipOutputStream, Exception e) throws IOException {
        final ZipEntry zipEntry = new ZipEntry("ERROR.txt");
        zipOutputStream.putNextEntry(zipEntry);
        zipOutputStream.write("Create package failed. The contents of the zip file might be incomplete.".getBytes(StandardCharsets.UTF_8));
        LOG.error("Create package failed", e);
    }

    /**
     * Each query that has a map geometry becomes a WITHIN spatial condition on the dataset's first
     * geometry field, and the conditions are joined with OR. For example, three queries of which
     * two carry a geometry give a compound of two conditions. It returns null when there are no
     * queries or none has a geometry, which means the rows are not filtered.
     */
    private static <F extends Field> FilterParams.Compound getCompoundGeometryFilters(Dataset<F> dataset, List<SnapshotParameters.Query> queries) {
        if (queries == null || queries.isEmpty()) {
            return null;
        }
        List<FilterParams.Condition> filters = queries.stream()
            .map(q -> {
                if (q.getMapGeometry() != null) {
                    // A query that has a map geometry on a dataset with no geometry field fails
                    // here with IllegalStateException.
                    F geometryField = dataset.getFields().stream().filter(f -> f.getType() == FieldType.GEOMETRY)
                        .findFirst().orElseThrow(() -> new IllegalStateException("missing geometry field"));
                    return new FilterParams.Spatial(geometryField.getName(), FilterParams.Spatial.Operator.WITHIN, q.getMapGeometry(), null);
                }
                return null;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        return filters.isEmpty() ? null : new FilterParams.Compound(filters, FilterParams.Compound.Operator.OR);
    }

    public void streamItemOut(OutputStream out, CancellationService cancellationService) throws IOException {
        // close is made a no-op, so code that closes this stream cannot close the caller's
        // OutputStream; finish writes the zip's central directory instead.
        final ZipOutputStream zos = new ZipOutputStream(out) {
            @Override
            public void close() {
            }
        };
        try {
            zos.setLevel(Deflater.BEST_COMPRESSION);
            // item.json must be the first entry because it is the one that carries the extra
            // field.
            addItemToZipStream(zos, itemJson);
            if (!packageConnectionData) {
                if (connectionJson != null) {
                    addConnectionsToZipStream(zos, connectionJson);
                }
            }

            addResultsToZipStream(zos, cancellationService);
        } catch (Exception e) {
            createErrorZipEntry(zos, e);
        } finally {
            // Runs on success and on failure so the zip stays well formed.
            zos.finish();
        }
    }

    private void addResultsToZipStream(ZipOutputStream zos, CancellationService cancellationService) throws IOException {
        Map<String, PackageResult> packagedResults = new LinkedHashMap<>();
        // Data entries are written while iterating, and package.json is written only after the
        // loop.
        for (Map.Entry<String, Result> datasetResult : datasetResults.entrySet()) {
            final String resultId = datasetResult.getKey();
            Result result = datasetResults.get(resultId);
            // When two result ids map to the same final id, the later entry replaces the earlier
            // one in packagedResults.
            final String finalId = updateDatasetIdsMap != null ? updateDatasetIdsMap.getOrDefault(resultId, resultId) : resultId;
            final PackageResult packageResult;
            if (result instanceof Dataset) {
                packageResult = packageDataset(zos, (Dataset<?>) result, resultId, finalId, cancellationService);
            } else {
                packageResult = new PackageResult(result);
            }
            packagedResults.put(finalId, packageResult);
        }
        addMetadataToZipStream(InsightsPackage.Version.CURRENT, packageType, zos, packagedResults);
    }

    public PackageResult packageDataset(ZipOutputStream zos, Dataset<?> dataset, String resultId, String finalId, CancellationService cancellationService) throws IOException {
        // Null when the result id has no queries; downstream code treats null and empty alike.
        final List<SnapshotParameters.Query> queries = datasetQueries.getOrDefault(resultId, null);
        // Hosted datasets are always packaged with data, whatever the isLive and
        // packageConnectionData flags say.
        if (hostedConnectorId.equals(dataset.getConnectorId())) {
            return packageDataToStream(zos, finalId, (D) dataset, queries, cancellationService);
        } else if ("remote-connector".equals(dataset.getConnectorId())) {
            // Remote connector: a live item keeps the dataset itself,
            // otherwise its data is written into the package.
            if (isLive) {
                return new PackageResult(dataset);
            } else {
                return packageDataToStream(zos, finalId, (D) dataset, queries, cancellationService);
            }
        } else {
            // Other connectors: the data is only packaged together with connection data;
            // otherwise an error result naming the (possibly remapped) connector is returned.
            if (packageConnectionData) {
                return packageDataToStream(zos, finalId, (D) dataset, queries, cancellationService);
            } else {
                String connectorId = dataset.getConnectorId();
                // The reported connector id is remapped when updateConnectionMap has an entry for
                // it.
                connectorId = updateConnectionMap != null && updateConnectionMap.containsKey(connectorId) ?
                    updateConnectionMap.get(connectorId) :
                    connectorId;
                return new PackageResult(new ErrorResult(Errors.EMPTY_BY_REF_USER_MANAGED_DATASET.buildError(),
                    connectorId));
            }
        }
    }

    private PackageDataset packageDataToStream(ZipOutputStream zos, String nameForFile, D dataset, List<SnapshotParameters.Query> queries, CancellationService cancellationService) throws IOException {
        // More than one entity type calls for the multi path, which writes one file per entity
        // type and keeps their relationships.
        if (dataset.getEntityTypes().size() > 1) {
            Collection<F> fields = dataset.getFields();
            List<EntityType<F>> entityTypes = dataset.getEntityTypes();
            return packageMultiDataset(zos, nameForFile, dataset, queries, fields, entityTypes, cancellationService);
        } else {
            return packageSingleDataset(zos, nameForFile, dataset, queries, cancellationService);
        }
    }

    @SuppressWarnings("unchecked")
    private PackageDataset packageSingleDataset(ZipOutputStream zos, String nameForFile, D dataset, List<SnapshotParameters.Query> queries, CancellationService cancellationService) {
        // Uses the first entity type only, because this path is reached when the dataset has at
        // most one.
        EntityType<F> entityType = dataset.getEntityTypes().get(0);
        List<String> keyFields = entityType.getKeyFieldNames();
        final List<String> selectFields;
        if (queries != null && !queries.isEmpty()) {
            // Key fields come first, then the query out-fields, without duplicates; for example,
            // keys ["OBJECTID"] and out-fields ["name","OBJECTID"] and ["pop"] give
            // ["OBJECTID","name","pop"].
            selectFields = Stream.concat(
                keyFields.stream(),
                queries.stream()
                    .map(SnapshotParameters.Query::getOutFields)
                    .flatMap(Collection::stream))
                .distinct()
                .collect(Collectors.toList());
        } else {
            selectFields = dataset.getFields().stream()
                .map(Field::getName)
                .collect(Collectors.toList());
        }
        // Field descriptions follow the same order as the columns written to the data file.
        List<BaseField> resultFields = getResultFields(dataset, selectFields);
        EntityType<BaseField> resultEntityType = new EntityType<>(keyFields, resultFields);

        try {
            BaseDataset result = new BaseDataset.Builder(dataset)
                .withEntityTypes(Collections.singletonList(resultEntityType))
                .withRelationships(new ArrayList<>())
                .withSource(getBaseSource(dataset))
                .build();

            FilterParams.Compound compoundFilters = getCompoundGeometryFilters(dataset, queries);
            final String dataFile;
            // A cached file is reused only when the source was already written and this dataset
            // has no queries, because queries can change both the columns and the filter.
            if (dataset.getSource() != null && singleDatsetSourcesToFiles.containsKey(dataset.getSource()) &&
                (queries == null || queries.isEmpty())) {
                dataFile = singleDatsetSourcesToFiles.get(dataset.getSource());
            } else {
                // Single-entity data always goes to "<finalId>_1.data".
                dataFile = String.format("%s_1.data", nameForFile);
                addEntityTypeToZipEntry(zos, dataset, dataFile, selectFields, compoundFilters, cancellationService);
                if (dataset.getSource() != null && (queries == null || queries.isEmpty())) {
                    // The cache records only files written for this source without queries.
                    singleDatsetSourcesToFiles.put(dataset.getSource(), dataFile);
                }
            }

            // A single entity type has no neighbours, so its file carries an empty relationship
            // map.
            return new PackageDataset(result, Collections.singletonList(new FileEntityType(dataFile, new LinkedHashMap<>())));
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    private List<String> getQueryFieldsForMulti(D dataset, List<SnapshotParameters.Query> queries) {
        List<String> queryFields;
        // The list can hold duplicates; it is used only to test whether a name is selected.
        if (queries != null && !queries.isEmpty()) {
            queryFields = queries.stream()
                .map(SnapshotParameters.Query::getOutFields)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        } else {
            queryFields = dataset.getFields().stream()
                .map(Field::getName)
                .collect(Collectors.toList());
        }
        return queryFields;
    }

    /**
     * Keeps only the relationships whose two ends are both imported entity types, so getNeighbours
     * never points at an entity that has no file.
     */
    private List<Relationship<EntityType<F>>> getRelationshipsForMulti(D dataset, List<EntityType<F>> entityTypesToImport) {
        List<Relationship<EntityType<F>>> relationships = new ArrayList<>();
        for (Relationship<EntityType<F>> rel: dataset.getRelationships()) {
            if (entityTypesToImport.contains(rel.getLeft()) && entityTypesToImport.contains(rel.getRight())) {
                relationships.add(rel);
            }
        }
        return relationships;
    }

    /**
     * For each result entity, pairs its file with a map from each neighbour's file name to the key
     * fields of the join; it relies on every neighbour already having an entry in entityToFile.
     */
    private List<FileEntityType> getFileRelationshipsForMulti(Map<EntityType<F>, String> entityToFile, Map<EntityType<F>, Map<EntityType<F>, List<String>>> entityToRel, Map<EntityType<F>, EntityType<BaseField>> entityToResultEntity) {
        List<FileEntityType> fileRel = new ArrayList<>();
        for (Map.Entry<EntityType<F>, EntityType<BaseField>> entry: entityToResultEntity.entrySet()) {
            EntityType<F> sourceEntityType = entry.getKey();
            String resultFileName = entityToFile.get(sourceEntityType);
            Map<String, List<String>> related = entityToRel.get(sourceEntityType).entrySet().stream()
                .collect(Collectors.toMap(e -> entityToFile.get(e.getKey()), Map.Entry::getValue));
            fileRel.add(new FileEntityType(resultFileName, related));
        }
        return fileRel;
    }

    @SuppressWarnings("unchecked")
    private PackageDataset packageMultiDataset(ZipOutputStream zos, String nameForFile, D dataset, List<SnapshotParameters.Query> queries, Collection<F> fields, List<EntityType<F>> entityTypesToImport, CancellationService cancellationService) throws IOException {
        // When reused, this is the cached map object itself, so the puts below add entries
        // straight into the cache.
        Map<EntityType<F>, String> entityTypeFiles = new HashMap<>();
        if (dataset.getSource() != null && multiDatsetSourcesToEntityFiles.containsKey(dataset.getSource()) &&
            (queries == null || queries.isEmpty())) {
            entityTypeFiles = multiDatsetSourcesToEntityFiles.get(dataset.getSource());
        }

        Map<EntityType<F>, EntityType<BaseField>> entityToResultEntity = new LinkedHashMap<>();
        Map<EntityType<F>, String> entityToFile = new LinkedHashMap<>();
        Map<EntityType<F>, Map<EntityType<F>, List<String>>> entityToRel = new LinkedHashMap<>();
        List<String> queryFields = getQueryFieldsForMulti(dataset, queries);
        List<Relationship<EntityType<F>>> relationships = getRelationshipsForMulti(dataset, entityTypesToImport);
        FilterParams.Compound compoundFilters = getCompoundGeometryFilters(dataset, queries);

        // Counts every entity type, reused or not, so each file number matches the entity's
        // position: the third entity type would be "<finalId>_3.data".
        int enumerate = 1;
        for (EntityType<F> entityType: entityTypesToImport) {
            // Keeps the entity's fields that belong to the dataset and were selected by the
            // queries (or all fields when there are none), in the entity's field order.
            List<String> outFields = entityType.getFields().stream()
                .filter(fields::contains)
                .map(Field::getName)
                .filter(queryFields::contains)
                .collect(Collectors.toCollection(LinkedList::new));

            Set<F> necessaryKeyFields = entityType.getKeyFields(dataset.getFields()).stream()
                .collect(StreamUtils.toLinkedHashSet());
            // Adds the entity's own key fields that are not already selected, so each row can
            // still be identified.
            outFields.addAll(
                necessaryKeyFields.stream()
                    .filter(entityType.getFields()::contains)
                    .map(Field::getName)
                    .filter(n -> !outFields.contains(n))
                    .collect(Collectors.toList()));
            List<String> keyFields = entityType.getKeyFieldNames();
            // The result entity is built before the join keys are added, so its fields can list
            // fewer columns than the data file written below.
            List<BaseField> resultFields = getResultFields(dataset, outFields);
            EntityType<BaseField> resultEntity = new EntityType<>(keyFields, resultFields);
            entityToResultEntity.put(entityType, resultEntity);

            Map<EntityType<F>, List<String>> joinKeyFields = getNeighbours(entityType, relationships);
            // Resolves each neighbour's join-key names to dataset fields, so the data file also
            // carries the columns needed to join with its neighbours.
            joinKeyFields.forEach((neighbour, neighbourKeyFields) -> neighbourKeyFields.forEach(f -> necessaryKeyFields.add(dataset.getField(f))));
            entityToRel.put(entityType, joinKeyFields);
            outFields.addAll(necessaryKeyFields.stream()
                .map(Field::getName)
                .filter(n -> !outFields.contains(n))
                .collect(Collectors.toList()));

            final String dataFile;
            if (entityTypeFiles.containsKey(entityType)) {
                dataFile = entityTypeFiles.get(entityType);
            } else {
                dataFile = String.format("%s_%s.data", nameForFile, enumerate);
                // Each entity type gets its own zip entry, and the query for it is filtered with
                // the same compound geometry filter.
                addEntityTypeToZipEntry(zos, dataset, dataFile, outFields, compoundFilters, cancellationService);
                entityTypeFiles.put(entityType, dataFile);
            }
            entityToFile.put(entityType, dataFile);
            enumerate++;
        }

        // Only the first unqueried dataset seen for a source registers its files.
        if (dataset.getSource() != null && !multiDatsetSourcesToEntityFiles.containsKey(dataset.getSource()) &&
            (queries == null || queries.isEmpty())) {
            multiDatsetSourcesToEntityFiles.put(dataset.getSource(), entityTypeFiles);
        }

        List<FileEntityType> fileRel = getFileRelationshipsForMulti(entityToFile, entityToRel, entityToResultEntity);

        // Rewrites each relationship so that both ends point to the packaged result entities
        // instead of the source entity types, keeping the cardinality.
        List<Relationship<EntityType<BaseField>>> finalRelationships = dataset.getRelationships().stream()
            .map(r -> {
                EntityType<BaseField> left = entityToResultEntity.get(r.getLeft());
                EntityType<BaseField> right = entityToResultEntity.get(r.getRight());
                return new Relationship<>(left, right, r.getCardinality());
            })
            .collect(Collectors.toList());

        List<EntityType<BaseField>> resultEntities = new ArrayList<>(entityToResultEntity.values());
        try {
            BaseDataset result = new BaseDataset.Builder(dataset)
                .withEntityTypes(resultEntities)
                .withRelationships(finalRelationships)
                .withSource(getBaseSource(dataset))
                .build();

            return new PackageDataset(result, fileRel);
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Opens a new entry, asks the dataset's connector for a row stream and hands each row to the
     * MessagePack writer in WKB geometry form. On success the writer is closed with null; on
     * failure it is closed with the exception, which is not rethrown. The entry is closed in both
     * cases, so a failed query does not stop later entries from being written.
     */
    private void addEntityTypeToZipEntry(ZipOutputStream zos, D dataset, String dataFile, List<String> outFields, FilterParams.Condition filters, CancellationService cancellationService) throws IOException {
        final ZipEntry zipEntry = new ZipEntry(dataFile);
        zos.putNextEntry(zipEntry);

        final MessagePackWriter messagePackWriter = new MessagePackWriter(zos, dataset, outFields);
        try {
            // A new connector is created from the store for each data file.
            Connector<D> connector = connectorStore.create(dataset.getConnectorId());
            QueryService<D> queryService = connector.getQueryService();
            queryService.queryStream(
                dataset,
                outFields,
                filters,
                null,
                messagePackWriter::write,
                QueryService.GeometryFormat.WKB,
                null,
                null,
                cancellationService);
            messagePackWriter.close(null);
        } catch (Exception e) {
            messagePackWriter.close(e);
        }
        zos.closeEntry();
    }

    /**
     * Collects the string inputs of a packaging request and parses the JSON ones; the id-remapping
     * maps start empty, so a packager built without them keeps every id unchanged.
     */
    public static class Builder<F extends Field, D extends Dataset<F>> {

        private String hostedConnectorId;
        private ConnectorStore connectorStore;
        private InsightsPackage.PackageType packageType;
        private boolean isLive;
        private boolean packageConnectionData;
        private String itemJson;
        private String connectionJson;

        private Map<String, List<SnapshotParameters.Query>> datasetQueries;
        private Map<String, Result> datasetResults;
        private Map<String, String> updateConnectionMap = new HashMap<>();
        private Map<String, String> updateDatasetIdsMap = new HashMap<>();

        protected Builder<F, D> self() {
            return this;
        }

        public Builder<F, D> withHostedConnectorId(String value) {
            hostedConnectorId = value;
            return this;
        }

        public Builder<F, D> withConnectorStore(ConnectorStore value) {
            connectorStore = value;
            return this;
        }

        public Builder<F, D> withPackageType(InsightsPackage.PackageType value) {
            packageType = value;
            return this;
        }

        /**
         * Boolean.parseBoolean gives true only for "true", ignoring case; null or any other text
         * gives false.
         */
        public Builder<F, D> withIsLive(String value) {
            isLive = Boolean.parseBoolean(value);
            return this;
        }

        public Builder<F, D> withPackageConnectionData(String value) {
            packageConnectionData = Boolean.parseBoolean(value);
            return this;
        }

        public Builder<F, D> withItemJson(String value) {
            itemJson = value;
            return this;
        }

        /**
         * A null or empty value leaves connectionJson null, so streamItemOut writes no
         * connections.json entry.
         */
        public Builder<F, D> withConnectionJson(String value) {
            if (!Strings.isNullOrEmpty(value)) {
                connectionJson = value;
            }
            return this;
        }

        /**
         * Parses the JSON map of result id to query list, then calls getResult once per id to fill
         * datasetResults. A null returned by getResult makes Collectors.toMap throw, and that
         * error, like a parse failure, is rethrown through InsightsException.propagate.
         */
        public Builder<F, D> withDatasetQueries(String value, Function<String, Result> getResult) {
            try {
                datasetQueries = JsonUtils.INSTANCE.getMapper().readValue(value,
                    new TypeReference<Map<String, List<SnapshotParameters.Query>>>() {
                    });
                datasetResults = datasetQueries.keySet().stream().collect(Collectors.toMap(d -> d, getResult));
                return this;
            } catch (Exception e) {
                throw InsightsException.propagate(e);
            }
        }

        /**
         * A null or empty value keeps the current map, so the empty default stays in place.
         */
        public Builder<F, D> withUpdateConnectionMap(String value) {
            try {
                if (!Strings.isNullOrEmpty(value)) {
                    updateConnectionMap = JsonUtils.INSTANCE.getMapper().readValue(value,
                        new TypeReference<Map<String, String>>() {
                        });
                }
                return this;
            } catch (Exception e) {
                throw InsightsException.propagate(e);
            }
        }

        /**
         * Parsed the same way as the connection map; ids with no entry keep their own value when
         * packaging.
         */
        public Builder<F, D> withUpdateDatasetIdsMap(String value) {
            try {
                if (!Strings.isNullOrEmpty(value)) {
                    updateDatasetIdsMap = JsonUtils.INSTANCE.getMapper().readValue(value,
                        new TypeReference<Map<String, String>>() {
                        });
                }
                return this;
            } catch (Exception e) {
                throw InsightsException.propagate(e);
            }
        }

        /**
         * Each call returns a new packager with empty source caches.
         */
        public ItemPackager<F, D> build() {
            return new ItemPackager<>(this);
        }
    }
}
