/*
 * Backs hosted datasets whose rows live in a table of a relational data store, and publishes them
 * as feature services. The multi-entity variant first makes sure one entity covers all
 * non-geometry fields, adding a generated objectid entity if needed. It then creates one database
 * view per entity and builds a feature service definition over that view. The single-entity
 * variant builds its service over the table itself. Both variants count rows with SQL run through
 * the injected data store service. Both build a version-specific feature layer via reflection from
 * the stored service definition, after checking portal access to each required item.
 */
package com.esri.insights.datasets;

import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureService;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.RelationalDataStoreServiceBase;
import com.esri.insights.Server;
import com.esri.insights.WorkspaceFeatureLayer;
import com.esri.insights.client.Portal;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.PostgresSanitizer;
import com.esri.insights.utils.ReflectionUtil;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.AGSConnection;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Shared base for the multi-entity hosted dataset: keeps the backing table name and the data store
 * service that every SQL call here goes through.
 */
abstract class HostedDatasetImpl extends MultiDatasetImpl implements HostedDataset.Multi {

    /**
     * Backing table that views, uniqueness checks, key-field analysis and counts all read from.
     */
    String table;
    /**
     * Injected by Jackson rather than read from JSON; supplies connections, schema-qualified view
     * names and view creation.
     */
    private RelationalDataStoreService relationalDataStoreService;

    HostedDatasetImpl(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("fields") List<Dataset.Field.Multi> fields,
            @JsonProperty("flatViewEntity") String flatViewEntity,
            @JsonProperty("entities") Map<String, Entity> entities,
            @JsonProperty("created") Long created,
            @JsonProperty("progress") Integer progress,
            @JsonProperty("error") Dataset.Error error,
            @JsonProperty("warnings") List<Dataset.Warning> warnings,
            @JsonProperty("state") Dataset.State state,
            @JsonProperty("table") String table,
            @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
            @JsonProperty("usageIds") Collection<String> usageIds,
            @JsonProperty("managedEntities") Set<String> managedEntities,
            @JacksonInject Workspace workspace,
            @JacksonInject RelationalDataStoreService relationalDataStoreService) {
        // usageIds is passed straight through; the Multi subclass always passes null here.
        super(id, name, fields, flatViewEntity, entities, created, progress, error, warnings, state,
                requiredItems, usageIds, managedEntities, workspace);
        this.table = table;
        this.relationalDataStoreService = relationalDataStoreService;
    }

    /**
     * Builds "SELECT <sqlFields> FROM <table>" with an optional "WHERE <field> IS NOT NULL", has
     * the service create a view under a freshly generated name, and returns that name. sqlFields
     * must already be an escaped, comma-joined column list, as built in createAndSetFeatureLayer.
     */
    private String createViewFor(final String sqlFields, final String table, final Dataset.Field nonNullField) throws Exception {
        // An empty select list would produce "SELECT  FROM ...", so it is rejected before any
        // database work.
        if (sqlFields.isEmpty()) {
            throw new Exception("fields is empty");
        }

        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(sqlFields);
        sb.append(" FROM ");
        sb.append(SQLUtils.escapeIdentifier(table));
        // Used for geometry entities so that rows with no key value are left out of the view.
        if (nonNullField != null) {
            sb.append(" WHERE ").append(SQLUtils.escapeIdentifier(nonNullField.getInternalName())).append(" IS NOT NULL");
        }
        // The name comes from the service before creation, so the caller gets back exactly the
        // view it must register and publish.
        String view = getRelationalDataStoreService().generateSchemaTableName();
        getRelationalDataStoreService().createView(view, sb.toString());
        return view;
    }

    @Override
    public RelationalDataStoreService getRelationalDataStoreService() {
        return relationalDataStoreService;
    }

    @Override
    public String getTable() {
        return table;
    }

    /**
     * Besides replacing the table, records its name in managedEntities so it is tracked with the
     * other names this dataset manages.
     */
    @Override
    public void setTable(String table) {
        this.table = table;
        managedEntities.add(table);
    }

    /**
     * With sanitize set, only the internal (database) name is rewritten, checked against the
     * fields already present; the visible name and alias stay as given.
     */
    @Override
    public void addField(Dataset.Field.Multi field, boolean sanitize) {
        if (sanitize) {
            String name = PostgresSanitizer.getSanitizedFieldName(field.getInternalName(), getFields());
            if (!name.equals(field.getInternalName())) {
                field.setInternalName(name);
            }
        }
        super.addField(field);
    }

    @Override
    public Dataset.GeometryField.Multi addField(String name, String alias, esriGeometryType geometryType, FeatureLayer.Extent extent, String entity, boolean sanitize) {
        // A geometry field belongs to exactly the one entity passed in.
        FieldImpl field = new FieldImpl(name, null, alias, esriFieldType.esriFieldTypeGeometry, null, geometryType, extent, Lists.newArrayList(entity), null);
        addField(field, sanitize);
        return field;
    }

    @Override
    public Dataset.Field.Multi addField(String name, String alias, esriFieldType type, String entity, boolean sanitize, String table) {
        // Wraps the single entity id in a one-element list and delegates to the list overload.
        return addField(name, alias, type, Lists.newArrayList(entity), sanitize, table);
    }

    @Override
    public Dataset.Field.Multi addField(String name, String alias, esriFieldType type, List<String> entities, boolean sanitize, String fieldTable) {
        FieldImpl field = new FieldImpl(name, null, alias, type, null, null, null, entities, null, fieldTable, null);
        addField(field, sanitize);
        return field;
    }

    @Override
    public Dataset.Field.Multi addField(String name, String alias, esriFieldType type, List<String> entities, boolean sanitize, String fieldTable, String expression) {
        FieldImpl field = new FieldImpl(name, null, alias, type, null, null, null, entities, null, fieldTable, expression);
        addField(field, sanitize);
        return field;
    }

    /**
     * Runs in two phases. First, createLayerForAllFields guarantees an entity that owns every
     * non-geometry field. Then, for each entity, it picks a select list, creates a view, and
     * publishes a feature service over it. An entity ends up with no layer when its key is not
     * unique. drawingInfo and displayField are not passed on by this variant.
     */
    @Override
    public void createAndSetFeatureLayer(
            final FeatureServiceService featureServiceService,
            final Integer maxRecordCount,
            JsonNode drawingInfo,
            String displayField) {
        // Non-null only when a new objectid entity was generated just now; that field object then
        // marks the generated entity.
        final Dataset.Field flatViewKeyField = createLayerForAllFields();

        for (Entity entity : entities.values()) {
            try {
                final Predicate<? super Dataset.Field.Multi> filterEntity = f -> f.isAssociatedWithEntity(entity.getId());

                final Dataset.Field keyField;
                keyField = getField(entity.getKeyField());

                final boolean forFitting;
                // Reference comparison: true only for the entity whose key is the generated
                // objectid field.
                forFitting = keyField == flatViewKeyField;

                String sqlFields = null;
                Dataset.Field nonNullField = null;
                boolean isEmptyGeometry = false;
                if (!forFitting) {
                    // Looks for a geometry field among this entity's own fields only; null when
                    // the entity has none.
                    final Dataset.GeometryField geometryField = (Dataset.GeometryField) Utils.getGeometryField(getFields().stream().filter(filterEntity).collect(Collectors.toList())).orElse(null);
                    // The empty-geometry check runs only when a geometry field exists, and its
                    // result is carried into the FeatureLayerQuery.
                    isEmptyGeometry = geometryField != null && HostedDataset.isEmptyGeometry(getRelationalDataStoreService(), table, geometryField, keyField);
                    final boolean isUnique;
                    // Runs a database query per entity, so a large table costs one GROUP BY scan
                    // for each entity.
                    isUnique = isUnique(getRelationalDataStoreService(), keyField);

                    if (isUnique) {
                        if (geometryField != null) {
                            // The non-null filter on the key is applied only when the entity has
                            // geometry.
                            nonNullField = keyField;
                        }
                        // Attaches every non-geometry field except the generated objectid to this
                        // entity. The view therefore carries all attribute columns alongside the
                        // entity's geometry. This mutates shared field state, so later entities
                        // and getCommonKeyField see these associations too.
                        getFields().forEach(
                                f -> {
                                    if (f != flatViewKeyField) {
                                        if (f.getType() != esriFieldType.esriFieldTypeGeometry) {
                                            f.associateWithEntity(entity.getId());
                                        }
                                    }
                                }
                        );
                        sqlFields = getFields().stream()
                                .filter(filterEntity)
                                .map(Dataset.Field::getInternalName)
                                .map(SQLUtils::escapeIdentifier)
                                .collect(Collectors.joining(","));
                    }
                } else {
                    // For the generated entity, the key column is computed in the view as
                    // ROW_NUMBER() OVER() under the field's internal name, not read from the
                    // table. For a three-row table this yields keys 1, 2 and 3, in whatever order
                    // the scan returns the rows.
                    sqlFields = getFields().stream()
                            .filter(filterEntity)
                            .map(f -> f == keyField ? "ROW_NUMBER() OVER() AS " + SQLUtils.escapeIdentifier(f.getInternalName()) : SQLUtils.escapeIdentifier(f.getInternalName()))
                            .collect(Collectors.joining(","));
                }
                if (sqlFields != null) {
                    final String view;
                    view = createViewFor(sqlFields, getTable(), nonNullField);
                    // Registers the new view with the workspace as referenced by this dataset.
                    getWorkspace().addTableReference(this, view);

                    final FeatureService featureService;
                    // The service is keyed by this entity's key field and limited to the fields
                    // associated with the entity; the last two arguments are null here.
                    featureService = featureServiceService.createFeatureServiceDefinition(this,
                            entity.getId(), view, keyField, getFields().stream().filter(filterEntity).collect(Collectors.toList()), maxRecordCount, null, null);

                    entity.setFeatureLayer(new FeatureLayerQuery(featureService.url, isEmptyGeometry));
                    // The definition text is stored on the entity; featureLayerFor later reads it
                    // back to rebuild the layer.
                    entity.setServiceDefinition(featureService.definition.toString());
                } else {
                    entity.setFeatureLayer(null);
                }
            } catch (Exception ex) {
                // A failure on one entity wraps into a RuntimeException and ends the loop.
                // Entities already processed keep their new layers; later ones are left untouched.
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Calls portal.checkAccess for every required item before any layer is built. An unknown
     * entityId gives a null entity and fails on the service definition lookup.
     */
    public WorkspaceFeatureLayer featureLayerFor(String entityId, Portal portal) {
        final Collection<RequiredItem> requiredItems;
        requiredItems = getRequiredItems();

        for (RequiredItem requiredItem : requiredItems) {
            portal.checkAccess(requiredItem.id);
        }

        final Entity entity;
        entity = entities.get(entityId);

        final String serviceDefinition;
        serviceDefinition = entity.getServiceDefinition();

        return getSDSFeatureLayer(serviceDefinition, getId(), getRelationalDataStoreService());
    }

    /**
     * Chooses the layer class by the prefix of the server build version; for example, "10.6.1"
     * selects the 10_6 class. Any version other than 10.5 or 10.6 raises an error. The class is
     * created reflectively through a (String, String, int, RelationalDataStoreServiceBase)
     * constructor.
     */
    private static WorkspaceFeatureLayer getSDSFeatureLayer(String serviceDefinition, String id, RelationalDataStoreService relationalDataStoreService) {
        try {
            String buildVersion = Server.INSTANCE.getBuildVersion();
            String classImport;
            if (buildVersion.startsWith("10.5")) {
                classImport = "com.esri.insights.SDSFeatureLayer_10_5";
            } else if (buildVersion.startsWith("10.6")) {
                classImport = "com.esri.insights.SDSFeatureLayer_10_6";
            } else {
                throw new RuntimeException("Unsupported AGS Server version for SDS Feature Layer");
            }
            Class[] type = new Class[]{String.class, String.class, Integer.TYPE, RelationalDataStoreServiceBase.class};
            return (WorkspaceFeatureLayer) ReflectionUtil.getClassInstance(classImport, type, serviceDefinition, id, 0, relationalDataStoreService);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * True when no non-null key value occurs more than once. For key values 1, 2, 2 the group for
     * 2 has COUNT 2, a row comes back, and the result is false. NULL keys are excluded, so several
     * NULLs still count as unique. LIMIT 1 stops at the first duplicate.
     */
    private boolean isUnique(RelationalDataStoreService relationalDataStoreService, Dataset.Field keyField) throws SQLException {
        try (AGSConnection connection = relationalDataStoreService.getConnection(); Statement stmt = connection.createStatement()) {
            String sql = new StringBuilder("SELECT ")
                    .append(SQLUtils.escapeIdentifier(keyField.getInternalName()))
                    .append(",")
                    .append("COUNT(*) FROM ")
                    .append(SQLUtils.escapeIdentifier(getTable()))
                    .append(" WHERE ")
                    .append(SQLUtils.escapeIdentifier(keyField.getInternalName()))
                    .append(" IS NOT NULL")
                    .append(" GROUP BY ").append(SQLUtils.escapeIdentifier(keyField.getInternalName()))
                    .append(" HAVING COUNT(*)>1 LIMIT 1").toString();
            try (ResultSet rs = stmt.executeQuery(sql)) {
                return !rs.next();
            }
        }
    }

    /**
     * If there is no entity that is associated with all non-geometry fields generate a new entity (named after "e0")
     * with its own objectid key field, and associate all those fields with it.
     */
    private Dataset.Field createLayerForAllFields() {
        final List<Dataset.Field.Multi> nonGeoFields = getFields().stream()
                .filter(f -> f.getType() != esriFieldType.esriFieldTypeGeometry)
                .collect(Collectors.toList());

        // With no non-geometry fields, allMatch is vacuously true, so any existing entity
        // satisfies the check. With no entities at all, a new one is always created.
        boolean anyEntityContainsAllNonGeoFields = entities.values().stream()
                .map(Entity::getId)
                .anyMatch(candidateId -> nonGeoFields.stream()
                        .allMatch(f -> f.getEntities().contains(candidateId)));

        if (!anyEntityContainsAllNonGeoFields) {
            final String entityId;
            // The id starts from "e0" and is made unique against the existing entity ids.
            entityId = Utils.getUniqueNameFor("e0", entities.values().stream().map(Entity::getId).collect(Collectors.toList()), Utils.Suffixer.EMPTY);

            // Marks the generated entity as the flat-view entity returned by getFlatViewEntity.
            flatViewEntity = entityId;

            final String name;
            // The field name is made unique against existing field names, while the alias stays
            // "objectid".
            name = Utils.getUniqueNameFor("objectid", getFields().stream().map(Dataset.Field::getName).collect(Collectors.toList()), Utils.Suffixer.UNDERSCORE);
            final FieldImpl flatViewOidField;
            // The OID field is created already associated with the new entity, with sanitizing on
            // and no field table.
            flatViewOidField = (FieldImpl) addField(name, "objectid", esriFieldType.esriFieldTypeOID, entityId, true, null);

            final EntityImpl entity;
            entity = new EntityImpl(entityId, flatViewOidField.getName(), null);

            entities.put(entityId, entity);

            // The objectid field was added after nonGeoFields was collected, so this loop touches
            // only the pre-existing fields.
            nonGeoFields.forEach(f -> f.associateWithEntity(entityId));
            // The caller relies on this exact object reference to recognise the generated entity.
            return flatViewOidField;
        }
        return null;
    }

    /**
     * With no key field this counts all rows with count(*). With a key field k on table t it
     * builds "SELECT count(DISTINCT k) FROM t" using escaped names, which skips NULL keys.
     */
    private static String getCountSql(String tableName, String keyField) {
        return new StringTemplate("SELECT count(${keyField}) FROM ${table}")
                .put("table", SQLUtils.escapeIdentifier(tableName))
                .put("keyField", keyField != null ? String.format("DISTINCT %s", SQLUtils.escapeIdentifier(keyField)) : "*")
                .build();
    }

    /**
     * Counts distinct combinations of the given columns; for example, rows (a=1,b=1), (a=1,b=1),
     * (a=1,b=2) give 2.
     */
    private static String getDistinctCountSql(String tableName, List<String> distinctOn) {
        return new StringTemplate("SELECT count(*) FROM (SELECT ${onDistinct} FROM ${table}) a")
                .put("table", SQLUtils.escapeIdentifier(tableName))
                .put("onDistinct", String.format("DISTINCT %s",
                        distinctOn.stream()
                                .map(SQLUtils::escapeIdentifier)
                                .collect(Collectors.joining(","))
                )).build();
    }

    /**
     * Returns the first column of the first row. By JDBC rules, an SQL NULL reads as 0. Connection
     * or query errors are wrapped in RuntimeException. An empty result raises InsightsException
     * with LogCode.UNKNOWN, outside the try so it is not wrapped.
     */
    private static Integer getInteger(RelationalDataStoreService rds, String sql) {
        try (AGSConnection connection = rds.getConnection(); Statement stmt = connection.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        throw new InsightsException(LogCode.UNKNOWN, ImmutableMap.of("unknown", "getInteger RDS failed"));
    }

    /**
     * The concrete multi-entity type; unknown JSON properties are ignored when it is read back.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Multi extends HostedDatasetImpl {

        Multi(
                @JsonProperty("id") String id,
                @JsonProperty("name") String name,
                @JsonProperty("fields") List<Dataset.Field.Multi> fields,
                @JsonProperty("flatViewEntity") String flatViewEntity,
                @JsonProperty("entities") Map<String, Entity> entities,
                @JsonProperty("created") Long created,
                @JsonProperty("progress") Integer progress,
                @JsonProperty("error") Dataset.Error error,
                @JsonProperty("warnings") List<Dataset.Warning> warnings,
                @JsonProperty("state") Dataset.State state,
                @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
                @JsonProperty("table") String table,
                @JsonProperty("managedEntities") Set<String> managedEntities,
                @JacksonInject Workspace workspace,
                @JacksonInject RelationalDataStoreService relationalDataStoreService) {
            // Here table and requiredItems swap positions relative to the parent constructor, and
            // usageIds is always null.
            super(id, name, fields, flatViewEntity, entities, created, progress, error, warnings, state, table, requiredItems, null, managedEntities, workspace, relationalDataStoreService);
        }

        @Override
        public Dataset.Field getKeyField(List<Dataset.Field> commonFields) {
            // Each field is cast to Dataset.Field.Multi, so callers must pass multi-dataset
            // fields.
            return getCommonKeyField(commonFields.stream().map(f -> (Dataset.Field.Multi) f).collect(Collectors.toList()).toArray(new Dataset.Field.Multi[commonFields.size()]));
        }

        @Override
        public Dataset.Field getCommonKeyField(Dataset.Field.Multi... fields) {
            String keyField = null;
            List<String> keyFields = new ArrayList<>();
            for (Dataset.Field.Multi field : fields) {
                for (String entity : field.getEntities()) {
                    final String key = getEntity(entity).getKeyField();
                    if (keyField == null) {
                        keyField = key;
                    }
                    if (!keyFields.contains(key)) {
                        keyFields.add(key);
                    }
                }
            }
            if (keyFields.size() > 1) {
                return determineActualKeyField(getRelationalDataStoreService(), keyFields, fields);
            }
            if (keyField == null) {
                throw new InsightsException(LogCode.NO_COMMON_KEY_FIELD);
            }
            return getField(keyField);
        }

        @Override
        public Entity getFlatViewEntity() {
            if (flatViewEntity != null) {
                return getEntity(flatViewEntity);
            }
            return null;
        }

        /**
         * For each candidate key, groups the table by the key plus the other requested fields. A
         * candidate is kept only if no key value appears with more than one combination of those
         * fields. For example, rows (k=1,a=x), (k=1,a=y) reject k. Kept keys are scored by their
         * count of single-combination key values, and the lowest score wins. If no candidate is
         * kept, Collections.min on the empty map throws NoSuchElementException.
         */
        private Dataset.Field determineActualKeyField(RelationalDataStoreService relationalDataStoreService, List<String> keyFields, Dataset.Field.Multi... fields) {
            final Map<Dataset.Field, Integer> keyFieldsResults;
            keyFieldsResults = new LinkedHashMap<>();
            // Table is set once; keyField, fields and op are written into the same template on
            // each pass, and ${fields} gains a leading ", " only when non-empty.
            final StringTemplate sqlTemplate = new StringTemplate("SELECT ${keyField}, COUNT(*) FROM (SELECT ${keyField}${fields}, COUNT(DISTINCT ${keyField}) FROM ${table} GROUP BY ${keyField}${fields}) a GROUP BY ${keyField} HAVING COUNT(*) ${op} 1").put("table", SQLUtils.escapeIdentifier(table));
            try (AGSConnection connection = relationalDataStoreService.getConnection(); Statement stmt = connection.createStatement()) {
                for (String kField : keyFields) {
                    final Dataset.Field keyField = getField(kField);
                    // The candidate is left out of the grouped columns by comparing field names,
                    // while SQL uses internal names.
                    final String fieldsSql = Arrays.stream(fields).filter(f -> !f.getName().equals(kField)).map(f -> SQLUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(","));
                    final String sql = sqlTemplate
                            .put("keyField", SQLUtils.escapeIdentifier(keyField.getInternalName()))
                            .put("fields", !fieldsSql.isEmpty() ? ", " + fieldsSql : "").put("op", ">").toString();
                    try (ResultSet rs = stmt.executeQuery(sql)) {
                        if (!rs.next()) {
                            // Reuses the template with only op switched to "="; it runs on the
                            // same Statement because the outer result set is not read after its
                            // empty next().
                            try (ResultSet rsCount = stmt.executeQuery(String.format("SELECT COUNT(*) FROM (%s) b", sqlTemplate.put("op", "=").toString()))) {
                                if (rsCount.next()) {
                                    keyFieldsResults.put(keyField, rsCount.getInt(1));
                                }
                            }
                        }
                    }
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            return Collections.min(keyFieldsResults.entrySet(), Comparator.comparingInt(Map.Entry::getValue)).getKey();
        }

        @Override
        public Integer getFeatureCount(String geoField) {
            Dataset.Field.Multi[] fields = new Dataset.Field.Multi[]{
                    (Dataset.Field.Multi) getField(geoField)
            };
            final Dataset.Field keyField;
            keyField = getCommonKeyField(fields);
            return getCount(keyField.getInternalName());
        }

        @Override
        public Integer getFeatureCount() {
            // A null key field makes getCountSql use count(*), counting every row.
            return getCount(null);
        }

        private Integer getCount(String keyField) {
            return HostedDatasetImpl.getInteger(getRelationalDataStoreService(), HostedDatasetImpl.getCountSql(getTable(), keyField));
        }

        public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
            // getInteger either returns a value or throws, so this Optional is never empty.
            return Optional.of(HostedDatasetImpl.getInteger(getRelationalDataStoreService(), HostedDatasetImpl.getDistinctCountSql(getTable(), distinctOn)));
        }

        @Override
        public TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions options) {
            throw new NotImplementedException("not supported for hosted datasets");
        }
    }

    /**
     * Single-entity hosted dataset: it extends SimpleDatasetImpl, so it holds its own table and
     * service fields instead of inheriting those above.
     */
    static class Simple extends SimpleDatasetImpl implements HostedDataset.Simple {
        private String table;
        private final RelationalDataStoreService relationalDataStoreService;

        Simple(
                @JsonProperty("id") String id,
                @JsonProperty("name") String name,
                @JsonProperty("fields") List<Dataset.Field.Simple> fields,
                @JsonProperty("flatViewEntity") String flatViewEntity,
                @JsonProperty("entities") Map<String, Entity> entities,
                @JsonProperty("created") Long created,
                @JsonProperty("progress") Integer progress,
                @JsonProperty("error") Dataset.Error error,
                @JsonProperty("warnings") List<Dataset.Warning> warnings,
                @JsonProperty("state") Dataset.State state,
                @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
                @JsonProperty("table") String table,
                @JsonProperty("managedEntities") Set<String> managedEntities,
                @JacksonInject Workspace workspace,
                @JacksonInject RelationalDataStoreService relationalDataStoreService) {
            super(id, name, fields, flatViewEntity, entities, created, progress, error, warnings, state, requiredItems, null, managedEntities, workspace);
            this.table = table;
            this.relationalDataStoreService = relationalDataStoreService;
        }

        @Override
        public RelationalDataStoreService getRelationalDataStoreService() {
            return relationalDataStoreService;
        }

        @Override
        public String getTable() {
            return table;
        }

        @Override
        public void setTable(String table) {
            this.table = table;
            managedEntities.add(table);
        }

        @Override
        public void createAndSetFeatureLayer(final FeatureServiceService featureServiceService, final Integer maxRecordCount, JsonNode drawingInfo, String displayField) {
            try {
                final Collection<? extends Dataset.Field> fields = getFields();
                final Dataset.GeometryField geometryField = (Dataset.GeometryField) Utils.getGeometryField(fields).orElse(null);
                final boolean isEmptyGeometry = geometryField != null && HostedDataset.isEmptyGeometry(getRelationalDataStoreService(), table, geometryField, null);
                final FeatureService featureService = featureServiceService.createFeatureServiceDefinition(this,
                        getEntity().getId(), getTable(), getKeyField(),
                        fields, maxRecordCount, drawingInfo, displayField);

                setFeatureLayerQuery(new FeatureLayerQuery(featureService.url, isEmptyGeometry));
                getEntity().setServiceDefinition(featureService.definition.toString());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        public Dataset.Field getKeyField(List<Dataset.Field> fields) {
            // Ignores the given fields; a simple dataset has one key field.
            return getKeyField();
        }

        @Override
        public String getDefaultLayerId() {
            return getEntity().getId();
        }

        /**
         * Same access check and reflective build as the multi variant, reading the stored
         * definition of the named entity.
         */
        public WorkspaceFeatureLayer featureLayerFor(String entityId, Portal portal) {
            final Collection<RequiredItem> requiredItems;
            requiredItems = getRequiredItems();
            for (RequiredItem requiredItem : requiredItems) {
                portal.checkAccess(requiredItem.id);
            }
            final Entity entity;
            entity = entities.get(entityId);

            final String serviceDefinition;
            serviceDefinition = entity.getServiceDefinition();

            return getSDSFeatureLayer(serviceDefinition, getId(), getRelationalDataStoreService());
        }

        @Override
        public Dataset.Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role, String internalName, List<String> childFields, String fieldTable) {
            FieldImpl field = (FieldImpl) createField(name, alias, type);
            field.table = fieldTable;
            field.role = role;
            field.childFields = childFields;
            if (internalName != null && !internalName.equals(name)) {
                field.internalName = internalName;
            }
            addField(field);
            return field;
        }

        @Override
        public Dataset.Field.Simple addField(String name, String alias, esriFieldType type, boolean sanitize, String fieldTable) {
            // Delegates with a null role.
            return addField(name, alias, type, null, sanitize, fieldTable);
        }

        @Override
        public Dataset.Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role, boolean sanitize, String fieldTable) {
            FieldImpl field = (FieldImpl) createField(name, alias, type);
            field.role = role;
            field.table = fieldTable;
            addField(field, sanitize);
            return field;
        }

        @Override
        public Dataset.Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role, boolean sanitize, String fieldTable, String expression) {
            FieldImpl field = (FieldImpl) createField(name, alias, type);
            field.role = role;
            field.expression = expression;
            field.table = fieldTable;
            addField(field, sanitize);
            return field;
        }

        @Override
        public Dataset.GeometryField.Simple addField(String name, String alias, esriGeometryType type, FeatureLayer.Extent extent, boolean sanitize) {
            final Dataset.GeometryField.Simple geometryField;
            geometryField = createField(name, alias, type, extent);
            addField(geometryField, sanitize);
            return geometryField;
        }

        @Override
        public void addField(Dataset.Field.Simple field) {
            if (field.getType() == esriFieldType.esriFieldTypeOID) {
                setKeyField(field.getName());
            }
            super.addField(field);
        }

        @Override
        public void addField(Dataset.Field.Simple field, boolean sanitize) {
            if (sanitize) {
                String name = PostgresSanitizer.getSanitizedFieldName(field.getInternalName(), getFields());
                if (!name.equals(field.getInternalName())) {
                    field.setInternalName(name);
                }
            }
            addField(field);
        }

        @Override
        public Integer getFeatureCount(String geoField) {
            return getCount();
        }

        @Override
        public Integer getFeatureCount() {
            return getCount();
        }

        private Integer getCount() {
            return HostedDatasetImpl.getInteger(getRelationalDataStoreService(), HostedDatasetImpl.getCountSql(getTable(), null));
        }

        @Override
        public TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions extractOptions) {
            throw new UnsupportedOperationException();
        }

        public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
            return Optional.of(HostedDatasetImpl.getInteger(getRelationalDataStoreService(), HostedDatasetImpl.getDistinctCountSql(getTable(), distinctOn)));
        }

        @Override
        public String getKeyFieldName() {
            return entities.get("e0").getKeyField();
        }
    }
}
