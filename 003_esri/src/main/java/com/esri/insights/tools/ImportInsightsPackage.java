/*
 * Imports an uploaded Insights package (a zip archive) into a workspace by turning each packaged
 * result into either a loaded database-backed dataset or a recorded result or error. doOpen checks
 * the upload format, opens the archive and parses package.json; getPackageDatasets and
 * importInsightsPackage depend on that state, so doOpen must run first. Each packaged dataset has
 * one message-pack data file per entity type. Each data file is loaded once into a freshly
 * generated table, even when several results share it. A full-join SQL statement and a matching
 * source tree are then built over those tables. Subclasses supply the database-specific parts:
 * identifier escaping, table naming, field cloning, table creation and source or query
 * construction.
 */
package com.esri.insights.tools;

import com.esri.insights.FileEntityType;
import com.esri.insights.InsightsPackage;
import com.esri.insights.ItemPackager;
import com.esri.insights.PackageDataIterator;
import com.esri.insights.PackageDataset;
import com.esri.insights.PackageResult;
import com.esri.insights.Self;
import com.esri.insights.UploadedFile;
import com.esri.insights.Workspace;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.IndexService;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.api.resources.StatefulResource;
import com.esri.insights.msgpack.MessagePackReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidTypeIdException;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * Type parameters tie one backend together: F is its field type, D the dataset it produces, Q its
 * query spec, S its source node and T its table handle.
 */
public abstract class ImportInsightsPackage<F extends InternalField, D extends Dataset<F>, Q extends QuerySpec, S extends Source, T extends Table> extends StatefulResource {

    protected static final String IMPORT_TABLE_PREFIX = "_import";
    /**
     * doOpen accepts only these formats; any other upload fails with UNKNOWN_FILE_EXTENSION before
     * the archive is opened.
     */
    protected static final List<ImportFileFormat> SUPPORTED_FILE_FORMATS =
            Arrays.asList(ImportFileFormat.ZIP, ImportFileFormat.INSIGHTSPAGE, ImportFileFormat.INSIGHTSWBK);

    protected final DataSource dataSource;
    protected final UploadedFile uploadedFile;
    protected final Self self;
    protected final InsertService<D> insertService;
    protected final IndexService<F, D> indexService;
    protected final String connectorId;
    /**
     * Parsed package.json. It is set only by readPackage, so it stays null until doOpen has
     * succeeded.
     */
    private InsightsPackage insightsPackage;
    /**
     * Opened in doOpen and closed in doClose; every entry reader below reads from it.
     */
    protected ZipFile zipFile;
    /**
     * Maps data file names to their tables for the lifetime of this importer, across all results.
     * This lets a file shared by several results be loaded once.
     */
    private final Map<String, T> packageFilesToTable = new LinkedHashMap<>();

    /**
     * Only stores collaborators; no file is touched until doOpen.
     */
    protected ImportInsightsPackage(DataSource dataSource, UploadedFile uploadedFile, Self self, InsertService<D> insertService, IndexService<F, D> indexService, String connectorId) {
        this.dataSource = dataSource;
        this.uploadedFile = uploadedFile;
        this.self = self;
        this.insertService = insertService;
        this.indexService = indexService;
        this.connectorId = connectorId;
    }

    /**
     * If reading the package fails, both the archive and the upload are closed before the original
     * exception is rethrown. A failure while closing is attached to it as suppressed rather than
     * replacing it.
     */
    @Override
    protected void doOpen() throws Exception {
        if (!SUPPORTED_FILE_FORMATS.contains(uploadedFile.getFileFormat())) {
            throw Errors.UNKNOWN_FILE_EXTENSION.exception();
        }

        zipFile = new ZipFile(uploadedFile.getFilePath());

        try {
            readPackage();
        } catch (Exception ex) {
            try {
                doClose();
            } catch (Exception e) {
                ex.addSuppressed(e);
            }
            throw ex;
        }
    }

    @Override
    protected void doClose() throws Exception {
        Resource.closeAll(zipFile, uploadedFile);
    }

    public Set<String> getPackageDatasets() {
        return insightsPackage.getPackagedResults().keySet();
    }

    /**
     * An ERROR.txt entry marks a package whose export failed, and a package without package.json
     * cannot be described. Both cases are rejected before any parsing.
     */
    protected void readPackage() {
        if (zipFile.getEntry("ERROR.txt") != null) {
            throw Errors.PACKAGE_IMPORTER_ERROR_STATE.exception();
        }

        ZipEntry packageEntry = zipFile.getEntry("package.json");
        if (packageEntry == null) {
            throw Errors.PACKAGE_IMPORTER_ERROR_STATE.exception();
        }

        try (InputStream inputStream = zipFile.getInputStream(packageEntry)) {
            insightsPackage = JsonUtils.fromJson(inputStream, InsightsPackage.class);
        } catch (Exception e) {
            // packages written with the older "package-item" type id are not supported
            if (e.getCause() instanceof InvalidTypeIdException && ((InvalidTypeIdException) e.getCause()).getTypeId().equalsIgnoreCase("package-item")) {
                throw Errors.PACKAGE_IMPORTER_UNSUPPORTED_VERSION.exception();
            }
            // Any other parse failure is rethrown through InsightsException.propagate.
            throw InsightsException.propagate(e);
        }
    }

    /**
     * item.json is mandatory, so a missing entry raises IllegalStateException. Each call re-reads
     * the entry and parses it into a tree with a new mapper.
     */
    public JsonNode getPackageItemJson() throws IOException {
        ZipEntry zipEntry = zipFile.getEntry("item.json");
        if (zipEntry == null) {
            throw new IllegalStateException("item.json missing");
        }
        try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
            ObjectMapper mapper = JsonUtils.newObjectMapper();
            return mapper.readTree(inputStream);
        }
    }

    @Nullable
    public JsonNode getPackageConnectionJson() throws IOException {
        ZipEntry zipEntry = zipFile.getEntry("connections.json");
        if (zipEntry == null) {
            return null;
        }
        try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
            ObjectMapper mapper = JsonUtils.newObjectMapper();
            return mapper.readTree(inputStream);
        }
    }

    /**
     * The returned iterator decodes message-pack rows from the named entry using the given field
     * list. The entry stream is not closed here, so the caller owns the iterator and must close
     * it, as loadData does with try-with-resources.
     */
    public PackageDataIterator createPackageDataIterator(String fileName, List<? extends Field> fields, List<? extends Field> keyFields) throws IOException {

        ZipEntry entry = zipFile.getEntry(fileName);
        if (entry == null) {
            throw new IllegalStateException("missing dataset entityId file" + fileName);
        }

        InputStream inputStream = zipFile.getInputStream(entry);
        MessagePackReader messagePackReader = new MessagePackReader(inputStream, fields);
        return new PackageDataIterator(messagePackReader, fields, keyFields);
    }


    /**
     * Every packaged result gets exactly one updateResult call from this loop, and a failure is
     * caught per item so the remaining results are still processed. The checks run in order: Empty
     * first, then packaged data, then remote-connector results, then unpackaged datasets, and
     * anything else is stored unchanged.
     */
    public void importInsightsPackage(Workspace workspace, Map<String, String> updateConnectionsMap) {
        Map<String, PackageResult> items = insightsPackage.getPackagedResults();

        for (Map.Entry<String, PackageResult> item : items.entrySet()) {
            String id = item.getKey();
            PackageResult packageResult = item.getValue();

            try {
                Result result = packageResult.getResult();
                // This is the connector of the packaged result, not the connectorId field of this
                // importer.
                String connectorId = result.getConnectorId();

                if (result instanceof Empty) {
                    com.esri.insights.api.Error error = InsightsException.unknown("Result is empty").getError();
                    workspace.updateResult(id, new ErrorResult(error, self.getDefaultConnector()));
                } else if (packageResult instanceof PackageDataset) {
                    handlePackageDataset(workspace, id, packageResult);
                } else if ("remote-connector".equals(connectorId)) {
                    workspace.updateResult(id, result);
                } else if (result instanceof Dataset) {
                    // A dataset whose rows were not packaged cannot be rebuilt, so it becomes an
                    // error tagged with its connector, remapped if the map has it. For example,
                    // connector "c1" with map {"c1":"c2"} is tagged "c2"; a null map keeps "c1".
                    workspace.updateResult(id, new ErrorResult(Errors.EMPTY_BY_REF_USER_MANAGED_DATASET.buildError(), updateConnectionsMap != null && updateConnectionsMap.containsKey(connectorId) ? updateConnectionsMap.get(connectorId) : connectorId));
                } else {
                    workspace.updateResult(id, result);
                }
            } catch (Exception e) {
                com.esri.insights.api.Error error = InsightsException.unknown(e).getError();
                workspace.updateResult(id, new ErrorResult(error, self.getDefaultConnector()));
            }
        }
    }

    /**
     * Unpacks the dataset description. Its entity type list and the file entity list are parallel:
     * index i of one describes the same entity as index i of the other.
     */
    private void handlePackageDataset(Workspace workspace, String id, PackageResult packageResult) {
        PackageDataset packageDataset = (PackageDataset) packageResult;
        List<FileEntityType> fileEntityTypes = packageDataset.getFileEntityTypes();
        Dataset dataset = packageDataset.getDataset();
        String name = dataset.getName();
        List<EntityType<Field>> entityTypes = dataset.getEntityTypes();
        List<Relationship<EntityType<Field>>> relationships = dataset.getRelationships();
        importPackageResult(workspace, id, name, entityTypes, relationships, fileEntityTypes);
    }

    /**
     * For each entity it picks or creates a table, clones the entity's fields onto that table and
     * adds the key fields of related entities. It loads the data file if the table is new and
     * records a result entity type. The relationships, join SQL and source tree are then rebuilt
     * against the result entity types, and the finished dataset replaces the result in the
     * workspace.
     */
    private <E extends Field> void importPackageResult(Workspace workspace, String resultId, String name, List<EntityType<E>> entityTypesToImport, List<Relationship<EntityType<E>>> relationships, List<FileEntityType> fileEntityTypes) {
        try {

            // Data file name to table for this result only; appendJoins uses it to find the entity
            // behind a related file.
            Map<String, T> resultFileToTableName = new LinkedHashMap<>();

            // Insertion order follows entity order, so the first key is the start entity and
            // receives alias t0 in the SQL.
            Map<EntityType<F>, T> resultEntityTypeToTable = new LinkedHashMap<>();

            // Translates each input entity to its result entity so that relationships can be
            // rewritten below.
            Map<EntityType<E>, EntityType<F>> inToResultEntity = new LinkedHashMap<>();

            // Field names already given to an earlier entity of this result.
            List<String> existingFields = new ArrayList<>();

            for (int i = 0; i < entityTypesToImport.size(); i++) {

                EntityType<E> importEntity = entityTypesToImport.get(i);
                // Assumes fileEntityTypes has at least as many entries as entityTypesToImport, in
                // the same order.
                FileEntityType fileEntityType = fileEntityTypes.get(i);

                // a data file shared by several results is loaded into a table only once
                boolean targetTableAlreadyExists = packageFilesToTable.containsKey(fileEntityType.getFileName());

                final T targetTable;
                if (targetTableAlreadyExists) {
                    targetTable = packageFilesToTable.get(fileEntityType.getFileName());
                } else {
                    targetTable = generateRandomTable();
                    packageFilesToTable.put(fileEntityType.getFileName(), targetTable);
                }

                resultFileToTableName.put(fileEntityType.getFileName(), targetTable);

                // Shared by this entity's own fields and its related key fields, because both are
                // cloned onto the same target table.
                Set<String> usedInternalNames = new HashSet<>();

                List<F> fields = importEntity.getFields().stream()
                        .map(f -> cloneFieldWithNewTable(f, usedInternalNames, targetTable))
                        .collect(Collectors.toList());

                // Sorted by index of the related entity, so related key fields are appended in
                // entity order.
                Map<Integer, List<String>> entityIdxToForeignKeys = getForeignKeysFromRelationships(fileEntityType);

                List<F> relatedEntityKeyFields = getOtherEntityKeyFieldsToImport(entityTypesToImport, fields, usedInternalNames, targetTable, entityIdxToForeignKeys);

                // Keeps the cloned fields whose names are among the entity's key names, in field
                // order rather than key order.
                List<F> keyFields = getKeyFields(fields, importEntity);

                // without own key fields the related entity keys act as keys, otherwise they are indexed
                final List<F> indexFields;
                if (keyFields.isEmpty()) {
                    keyFields = relatedEntityKeyFields;
                    indexFields = List.of();
                } else {
                    indexFields = relatedEntityKeyFields;
                }


                // A table reused from an earlier result already holds the file's rows, so it is
                // only referenced, not loaded again.
                if (!targetTableAlreadyExists) {
                    List<F> importFields = getFieldsToImport(fields, relatedEntityKeyFields);
                    loadData(targetTable, importFields, keyFields, indexFields, fileEntityType.getFileName(), CancellationService.todo());
                }

                // Added for every entity, including one that reuses a table, so each result
                // references all of its tables.
                workspace.addReference(resultId, new Reference(Reference.Type.TABLE, targetTable.getName()));

                // Fields already claimed by an earlier entity are dropped, so each name is
                // selected only once. For example, entities with fields [id, a] and [id, b] give
                // result fields [id, a] and [b]; the second entity still lists id as a key.
                EntityType<F> resultEntityType = new EntityType<>(
                        keyFields.stream().map(Field::getName).collect(Collectors.toList()),
                        fields.stream().filter(f -> !existingFields.contains(f.getName())).collect(Collectors.toList())
                );

                existingFields.addAll(resultEntityType.getFields().stream().map(Field::getName).collect(Collectors.toList()));

                resultEntityTypeToTable.put(resultEntityType, targetTable);

                inToResultEntity.put(importEntity, resultEntityType);
            }

            List<Relationship<EntityType<F>>> resultRelationships = relationships
                    .stream()
                    .map(r -> {
                        EntityType<F> left = inToResultEntity.get(r.getLeft());
                        EntityType<F> right = inToResultEntity.get(r.getRight());
                        return new Relationship<>(left, right, r.getCardinality());
                    })
                    .collect(Collectors.toList());

            String finalSql = constructJoinSql(resultEntityTypeToTable, fileEntityTypes, resultFileToTableName);

            Q querySpec = createQuerySpec(finalSql);

            List<EntityType<F>> entityTypes = new ArrayList<>(resultEntityTypeToTable.keySet());
            // An empty entity list throws here, and the catch below records it as an import
            // failure.
            EntityType<F> startWithEntity = entityTypes.get(0);
            // Only this outermost call receives the query spec; nested calls in buildSource pass
            // null.
            S source = buildSource(querySpec, entityTypes, startWithEntity, resultRelationships, resultEntityTypeToTable);

            D finalResult = generateResultDataset(name, new ArrayList<>(resultEntityTypeToTable.keySet()), resultRelationships, finalSql, source);
            workspace.updateResult(resultId, finalResult);

        } catch (Exception e) {
            com.esri.insights.api.Error error = new com.esri.insights.api.Error(Errors.PACKAGE_IMPORTER_FAILED.getCode(), e.getMessage(), null);
            workspace.updateResult(resultId, new ErrorResult(error, self.getDefaultConnector()));
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Keys of the related-file map are file names whose second underscore-separated part holds a
     * 1-based entity number. For example, "a_2.data" splits to "2.data", becomes "2" and gives
     * index 1. A null map yields an empty result.
     */
    private static Map<Integer, List<String>> getForeignKeysFromRelationships(FileEntityType fileEntityType) {
        Map<Integer, List<String>> entityIdxToForeignKeys = new TreeMap<>();
        if (fileEntityType.getRelatedFileEntityFields() != null) {
            for (Map.Entry<String, List<String>> entry : fileEntityType.getRelatedFileEntityFields().entrySet()) {
                // the related file name carries the 1-based entity number after its first underscore
                int entityIdx = Integer.parseInt(entry.getKey().split("_")[1].replace(".data", "")) - 1;
                entityIdxToForeignKeys.put(entityIdx, entry.getValue());
            }
        }
        return entityIdxToForeignKeys;
    }

    /**
     * For each related entity, each foreign key name not already among this entity's fields is
     * looked up in that entity case-insensitively and cloned onto the target table. The skip check
     * compares names exactly, and a name with no match throws.
     */
    private <E extends Field> List<F> getOtherEntityKeyFieldsToImport(List<EntityType<E>> entityTypes, List<F> fields, Set<String> usedInternalNames, T targetTable, Map<Integer, List<String>> entityIdxToForeignKeys) {
        if (entityIdxToForeignKeys.isEmpty()) {
            return List.of();
        }

        List<F> otherEntityFields = new ArrayList<>();
        List<String> existingFieldNames = fields.stream().map(Field::getName).collect(Collectors.toList());

        for (Map.Entry<Integer, List<String>> entry : entityIdxToForeignKeys.entrySet()) {
            EntityType<E> relatedEntity = entityTypes.get(entry.getKey());
            otherEntityFields.addAll(
                    entry
                            .getValue()
                            .stream()
                            .filter(f -> !existingFieldNames.contains(f))
                            .map(relatedField -> relatedEntity
                                    .getFields()
                                    .stream()
                                    .filter(f -> f.getName().equalsIgnoreCase(relatedField))
                                    .findFirst()
                                    .orElseThrow(() -> new RuntimeException("entity relationship field missing")))
                            .map(f -> cloneFieldWithNewTable(f, usedInternalNames, targetTable))
                            .collect(Collectors.toList())
            );
        }

        return otherEntityFields;
    }

    private <E extends Field> List<F> getKeyFields(List<F> fields, EntityType<E> importEntity) {
        return fields.stream().filter(f -> importEntity.getKeyFieldNames().contains(f.getName())).collect(Collectors.toList());
    }

    /**
     * Related key columns follow the entity's own columns. This combined order is the column order
     * used when loadData creates the table and reads the rows.
     */
    private List<F> getFieldsToImport(List<F> fields, List<F> otherRelatedFields) {
        if (otherRelatedFields.isEmpty()) {
            return fields;
        }

        List<F> importFields = new ArrayList<>(fields);
        importFields.addAll(otherRelatedFields);

        return importFields;
    }

    /**
     * Assigns aliases t0, t1 and so on in entity order and pairs each entity with the file entity
     * at the same position. It selects each entity's result fields qualified by alias. With one
     * entity the result is "SELECT t0.c1,t0.c2 FROM <table> t0". With more, appendJoins adds the
     * FULL JOIN clauses, starting from t0.
     */
    private String constructJoinSql(Map<EntityType<F>, T> entityTypeToTable, List<FileEntityType> fileEntityTypes, Map<String, T> resultFileToTable) {

        List<String> fieldSql = new ArrayList<>();
        List<EntityType<F>> entityTypes = new ArrayList<>(entityTypeToTable.keySet());
        Map<EntityType<F>, String> entityTypeToAlias = new LinkedHashMap<>();
        Map<EntityType<F>, FileEntityType> entityTypeToFileRel = new LinkedHashMap<>();

        int i = 0;
        for (EntityType<F> entityType : entityTypes) {
            String tableAlias = "t" + i;
            entityTypeToAlias.put(entityType, tableAlias);
            entityTypeToFileRel.put(entityType, fileEntityTypes.get(i));
            fieldSql.addAll(
                    entityType.getFields()
                            .stream()
                            .map(f -> String.format("%s.%s", tableAlias, escapeIdentifier(fieldInternalName(f))))
                            .collect(Collectors.toList())
            );

            i++;
        }

        StringBuilder fromSql = new StringBuilder();

        EntityType<F> startEntityType = entityTypes.get(0);
        if (entityTypes.size() > 1) {

            appendJoins(entityTypeToTable,
                    entityTypes,
                    entityTypeToAlias,
                    entityTypeToFileRel,
                    resultFileToTable,
                    fromSql,
                    startEntityType);
        }

        return new StringBuilder("SELECT ").append(String.join(",", fieldSql))
                .append(" FROM ")
                .append(escapeIdentifier(entityTypeToTable.get(startEntityType)))
                .append(" ")
                .append(entityTypeToAlias.get(startEntityType))
                .append(fromSql.toString()).toString();
    }


    /**
     * Walks depth-first from entityType through the files it is related to. Each related file is
     * mapped to its table, and then to the first entity on that table. That neighbour is joined
     * and walked from only if it is still in the list passed down, which excludes the current
     * entity and the entities it was reached through. Each join appends " FULL JOIN <table> tN ON
     * tM.k=tN.k", with one equality for each key, joined by AND.
     */
    private void appendJoins(Map<EntityType<F>, T> entityTypeToTable, List<EntityType<F>> entityTypes, Map<EntityType<F>, String> entityTypeToAlias, Map<EntityType<F>, FileEntityType> entityTypeToFileRel, Map<String, T> resultFileToTable, StringBuilder fromSql, EntityType<F> entityType) {
        List<EntityType<F>> remainingEntities = new ArrayList<>(entityTypes);
        remainingEntities.remove(entityType);

        String tableAlias = entityTypeToAlias.get(entityType);
        Map<String, List<String>> relatedFileEntityFields = entityTypeToFileRel.get(entityType).getRelatedFileEntityFields();
        for (Map.Entry<String, List<String>> entry : relatedFileEntityFields.entrySet()) {

            T resultTable = resultFileToTable.get(entry.getKey());
            Optional<EntityType<F>> neighbourOpt = entityTypeToTable.entrySet().stream()
                    .filter(e -> e.getValue().equals(resultTable))
                    .map(Map.Entry::getKey)
                    .findFirst();

            if (neighbourOpt.isPresent() && remainingEntities.contains(neighbourOpt.get())) {

                EntityType<F> neighbour = neighbourOpt.get();
                T neighbourTable = entityTypeToTable.get(neighbour);
                String neighbourTableAlias = entityTypeToAlias.get(neighbour);

                List<String> keyFields = entry.getValue();
                fromSql.append(" FULL JOIN ")
                        .append(escapeIdentifier(neighbourTable))
                        .append(" ")
                        .append(neighbourTableAlias)
                        .append(" ON ")
                        .append(keyFields.stream()
                                .map(key -> String.format("%1$s.%3$s=%2$s.%3$s",
                                        tableAlias,
                                        neighbourTableAlias,
                                        escapeIdentifier(getJoinedColumnName(key, entityType, neighbour)))).collect(Collectors.joining(" AND ")));

                appendJoins(entityTypeToTable, remainingEntities, entityTypeToAlias, entityTypeToFileRel, resultFileToTable, fromSql, neighbour);
            }
        }
    }

    /**
     * A key is looked up first in the current entity and then in the neighbour. This is because
     * result entities drop names already claimed by an earlier entity, so the key may appear in
     * only one of them. The match is exact and case-sensitive.
     */
    private String getJoinedColumnName(String fieldName, EntityType<F> entityType, EntityType<F> neighbour) {
        Optional<F> field = entityType.getFields().stream().filter(f -> f.getName().equals(fieldName)).findFirst();
        if (field.isPresent()) {
            return fieldInternalName(field.get());
        }

        field = neighbour.getFields().stream().filter(f -> f.getName().equals(fieldName)).findFirst();
        if (field.isPresent()) {
            return fieldInternalName(field.get());
        }

        throw new IllegalArgumentException("no found Joined field:" + fieldName);
    }

    /**
     * Builds a table source for the current entity from its key names followed by its columns,
     * with duplicates removed. It then joins in every related neighbour still in entityTypes with
     * a FULL join. Each neighbour's subtree is built recursively from the list without the current
     * entity, and each join condition compares the same column name on both sides.
     */
    private S buildSource(Q querySpec, List<EntityType<F>> entityTypes, EntityType<F> currEntityType, List<Relationship<EntityType<F>>> relationships, Map<EntityType<F>, T> entityTables) {

        List<EntityType<F>> remainingEntityTypes = new ArrayList<>(entityTypes);
        remainingEntityTypes.remove(currEntityType);
        T currTable = entityTables.get(currEntityType);
        List<String> columns = Stream.concat(currEntityType.getKeyFieldNames().stream(), getColumns(currEntityType.getFields()).stream()).distinct().collect(Collectors.toList());
        S currSource = createSourceTable(currTable, columns);

        if (entityTypes.isEmpty()) {
            return currSource;
        }

        Map<EntityType<F>, List<String>> neighborsAndFieldsToJoinOn = ItemPackager.getNeighbours(currEntityType, relationships);

        for (Map.Entry<EntityType<F>, List<String>> entry : neighborsAndFieldsToJoinOn.entrySet()) {
            EntityType<F> neighbor = entry.getKey();
            if (!entityTypes.contains(neighbor)) {
                continue;
            }
            S neighborSource = buildSource(null, remainingEntityTypes, neighbor, relationships, entityTables);
            currSource = createSourceJoin(querySpec, currSource, neighborSource, JoinParameters.JoinType.FULL,
                    entry.getValue().stream().map(col -> new JoinParameters.JoinCondition(col, col, JoinParameters.JoinOperator.EQUALS)).collect(Collectors.toList()),
                    Collections.emptyMap()
            );
        }
        return currSource;
    }

    protected abstract String escapeIdentifier(String identifier);

    /**
     * Escaped table reference used after FROM and FULL JOIN in the generated SQL.
     */
    protected abstract String escapeIdentifier(T table);

    /**
     * Column name the field has in its database table; the SQL, table creation and key lists all
     * use it.
     */
    protected abstract String fieldInternalName(F field);

    /**
     * Called once for each data file not yet seen by this importer.
     */
    protected abstract T generateRandomTable();

    /**
     * usedNames is shared by all fields cloned onto one table for one entity.
     */
    protected abstract F cloneFieldWithNewTable(Field field, Set<String> usedNames, T table);

    /**
     * Steps run in order: create the table, insert all rows, view the table as a dataset, then
     * index. The index is built only after the rows are in, and only when indexFields is
     * non-empty. Null rows are skipped, and each row's values are read by field name in the order
     * of fields, so they match the column order. Failures inside the try are wrapped by
     * InsightsException.propagate.
     */
    protected void loadData(T targetTable, List<F> fields, List<F> keyFields, List<F> indexFields, String fileName, CancellationService cancellationService) throws IOException {

        createTableWithTool(createTableParameters(fileName, keyFields, fields), targetTable, keyFields, getBaseTableFields(fields));
        try (PackageDataIterator data = createPackageDataIterator(fileName, fields, keyFields)) {
            // The key list uses internal column names, while row attributes are read by field
            // names.
            EntityType<F> entityType = new EntityType<>(keyFields.stream().map(this::fieldInternalName).collect(Collectors.toList()), fields);

            Iterator<List<Object>> rowProducer = Iterators.transform(
                    Iterators.filter(data, Objects::nonNull),
                    feature -> fields.stream().map(f -> feature.getAttributes().get(f.getName())).collect(Collectors.toList())
            );

            insertService.insert(targetTable.getSchema(), targetTable.getName(), entityType, QueryService.GeometryFormat.JAVA_GEOMETRY, rowProducer, cancellationService);
            D dataset = insertService.viewTableAsDataset(fileName, targetTable.getSchema(), targetTable.getName(), entityType, cancellationService);
            if (!indexFields.isEmpty()) {
                indexService.newIndex(indexFields, dataset, cancellationService);
            }
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    protected abstract void createTableWithTool(CreateTableParameters parameters, T table, List<F> keyFields, List<BaseField> fields);

    /**
     * Describes a single entity type whose key names are internal column names, using this
     * importer's connector.
     */
    private CreateTableParameters createTableParameters(String fileName, List<F> keyFields, List<F> fields) {
        EntityType<BaseField> baseFieldEntityType = new EntityType<>(keyFields.stream().map(this::fieldInternalName).collect(Collectors.toList()), getBaseTableFields(fields));
        CreateTableParameters.Params createTableParams = new CreateTableParameters.Params(fileName, Collections.singletonList(baseFieldEntityType));
        return new CreateTableParameters("outCreateTable", connectorId, createTableParams);
    }

    /**
     * Geometry fields also carry geometry type and extent, which requires them to be AdvancedField
     * instances; every field keeps its length.
     */
    private List<BaseField> getBaseTableFields(List<F> fields) {
        return
                fields
                        .stream()
                        .map(f -> f.getType() == FieldType.GEOMETRY ?
                                new BaseField.Builder(fieldInternalName(f), f.getType()).withGeometryType(((AdvancedField) f).getGeometryType())
                                        .withExtent(((AdvancedField) f).getExtent()).withLength(f.getLength()).build() :
                                new BaseField.Builder(fieldInternalName(f), f.getType()).withLength(f.getLength()).build())
                        .collect(Collectors.toList());
    }

    protected abstract D generateResultDataset(String name, List<EntityType<F>> entityTypes, List<Relationship<EntityType<F>>> relationships, String sql, S source);

    /**
     * Column names that the table source of an entity exposes.
     */
    protected abstract List<String> getColumns(List<F> fields);

    protected abstract S createSourceTable(T table, List<String> columns);

    /**
     * Combines two sources with the given join type and equality conditions; querySpec is null for
     * nested joins.
     */
    protected abstract S createSourceJoin(Q querySpec, S left, S right, JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> conditions, Map<String, String> options);

    /**
     * Wraps the generated join SQL in this backend's query spec.
     */
    protected abstract Q createQuerySpec(String sql);
}
