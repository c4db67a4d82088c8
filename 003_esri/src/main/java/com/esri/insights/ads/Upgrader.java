/*
 * Turns an ADS dataset description into a dataset of entity types, relationships and one SQL
 * query, leaving the concrete field and dataset types to subclasses through convertField and
 * createDataset. upgrade orders the legacy entities by key field count and hands each dataset
 * field to the first entity that lists it. It then relates every other entity to the one with the
 * most key fields. buildSql assembles the view's SQL through the dialect, inlines its parameters,
 * and wraps it in a SELECT that joins one shape table per location definition. The static helpers
 * resolve view fields down to catalog fields, so table and column names can be read from catalog
 * ids.
 */
package com.esri.insights.ads;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.StatementParameter;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.FeatureLayerInfoFactory;
import com.esri.ads2.dialect.impl.AbstractSQLDialect;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerQueryAssembler;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.IdUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract  class Upgrader<F extends Field, D extends Dataset<F>> {
    /**
     * Alias of the inner view subquery. The outer select of ads.* and every join condition refer
     * to the view through it, so these must agree.
     */
    private final static String VIEW_ID = "ads";
    private final AdsDataset adsDataset;
    private final AbstractSQLDialect dialect;
    private final FunctionDialect functions;
    /**
     * Quotes one identifier part with the dialect's qualify function. escape applies it to each
     * part and joins the results with dots, so escape("t0", "col") gives the two quoted names
     * separated by a dot.
     */
    private final Function<String, String> escapeFunc;


    protected Upgrader(AdsDataset result, AbstractSQLDialect sqlDialect, FunctionDialect functions) {
        this.adsDataset = result;
        this.dialect = sqlDialect;
        this.functions = functions;
        this.escapeFunc = (s) -> functions.getQualifyFunction().qualify(s).SQL();
    }

    /**
     * Finds the view field named fieldName, follows it to its catalog field and parses that
     * field's "srid" property. Integer.parseInt throws NumberFormatException if the property is
     * missing or not numeric.
     */
    protected static int sridForField(String fieldName, FeatureLayerInfo featureLayer) {
        IField geomField = featureLayer.getView().getFields().stream().filter(field -> field.getName().equals(fieldName)).collect(StreamUtils.exactlyOne());
        ICatalogFieldInfo catalogFieldInfo = getCatalogFieldInfo(geomField);
        String srid = ((IPropertySet) catalogFieldInfo).getString("srid");
        return Integer.parseInt(srid);
    }

    /**
     * Uses the same lookup as sridForField, but returns the catalog field's "dataType" property as
     * a string, without parsing it.
     */
    protected static String spatialTypeForField(String fieldName, FeatureLayerInfo featureLayer) {
        IField geomField = featureLayer.getView().getFields().stream().filter(field -> field.getName().equals(fieldName)).collect(StreamUtils.exactlyOne());
        ICatalogFieldInfo catalogFieldInfo = getCatalogFieldInfo(geomField);
        return ((IPropertySet) catalogFieldInfo).getString("dataType");
    }


    /**
     * Follows referencedField links through any number of view fields until it reaches a catalog
     * field, then returns that field's info. Any other kind of field ends in
     * IllegalStateException; this includes null, since instanceof is false for null.
     */
    protected static ICatalogFieldInfo getCatalogFieldInfo(IField field) {
        if (field instanceof com.esri.ads2.ViewField) {
            com.esri.ads2.ViewField viewField = (com.esri.ads2.ViewField) field;
            ViewFieldInfo fieldInfo = (ViewFieldInfo) viewField.getFieldInfo();
            return getCatalogFieldInfo(fieldInfo.referencedField);
        } else if (field instanceof com.esri.ads2.CatalogField) {
            return ((com.esri.ads2.CatalogField) field).getFieldInfo();
        }
        throw new IllegalStateException();
    }

    /**
     * Picks the view field whose values are compared with the shape table's key column. For a
     * catalog geometry field it matches catalog fields by catalog id. For a view geometry field it
     * takes the first view field whose referenced field has the key name.
     */
    private static IField getJoinField(String keyField, IField geometryField, FeatureLayerInfo featureLayerInfo) {
        if (geometryField instanceof com.esri.ads2.CatalogField) {
            Set<IField> fields = featureLayerInfo.getView().getFields().stream()
                    .filter(field -> field instanceof com.esri.ads2.CatalogField)
                    .map(field -> (com.esri.ads2.CatalogField) field)
                    .filter(field -> field.getFieldInfo().getCatalogId().equals(keyField)).collect(Collectors.toSet());
            // Several catalog fields can share a catalog id. Those without a statistic are
            // preferred, and if all of them have one the whole set is kept. Either way, the pick
            // from a Set follows no fixed order.
            if (fields.size() > 1) {
                Set<IField> noStatistic = fields.stream().filter(field -> field.getStatistic() == null).collect(Collectors.toSet());
                if (!noStatistic.isEmpty()) fields = noStatistic;
                return fields.iterator().next();
            } else {
                // With no match the set is empty, and next() throws NoSuchElementException.
                return fields.iterator().next();
            }
        } else if (geometryField instanceof com.esri.ads2.ViewField) {
            for (IField field : featureLayerInfo.getView().getFields()) {
                if ((field instanceof com.esri.ads2.ViewField) &&
                        ((ViewFieldInfo) ((com.esri.ads2.ViewField) field).getFieldInfo()).referencedField.getName().equals(keyField)) {
                    return field;
                }
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Resolves keyField to catalog field info, whose decoded catalog id supplies the shape table's
     * key column name. A catalog geometry field matches by catalog id, while a view geometry field
     * searches the view of its own entity by field name.
     */
    private static ICatalogFieldInfo catalogFieldFor(String keyField, IField geometryField, FeatureLayerInfo featureLayerInfo) {
        if (geometryField instanceof com.esri.ads2.CatalogField) {
            Set<ICatalogFieldInfo> catalogFieldInfos = featureLayerInfo.getView().getFields().stream()
                    .filter(field -> field instanceof com.esri.ads2.CatalogField)
                    .map(field -> (com.esri.ads2.CatalogField) field)
                    .filter(field -> field.getFieldInfo().getCatalogId().equals(keyField))
                    .map(field -> field.getFieldInfo()).collect(Collectors.toSet());
            Set<String> catalogFieldIds = catalogFieldInfos.stream().map(fieldInfo -> fieldInfo.getCatalogId()).collect(Collectors.toSet());
            if (catalogFieldIds.size() > 1)
                throw new IllegalStateException();
            // An empty match throws NoSuchElementException here.
            return catalogFieldInfos.iterator().next();
        } else if (geometryField instanceof com.esri.ads2.ViewField) {
            com.esri.ads2.ViewField viewGf = (com.esri.ads2.ViewField) geometryField;
            com.esri.ads2.ViewEntity viewEntity = (com.esri.ads2.ViewEntity) viewGf.getEntity();
            List<IField> viewFields = viewEntity.getView().getFields().stream()
                    .filter(field -> field.getName().equals(keyField))
                    .collect(Collectors.toList());
            // Takes the first field with that name; if there is none, get(0) throws
            // IndexOutOfBoundsException.
            return getCatalogFieldInfo(viewFields.get(0));
        }
        throw new IllegalStateException();
    }


    /**
     * Subclass hook that builds the result field for one dataset field. upgrade calls it once for
     * each field it assigns to an entity, in dataset field order.
     */
    protected abstract F convertField(DatasetField datasetField, FeatureLayerInfo featureLayerInfo);

    private String escape(String... parts) {
        return Arrays.asList(parts).stream().map(escapeFunc::apply).collect(Collectors.joining("."));
    }

    /**
     * Subclass hook that receives the finished SQL, the relationships, the entity types (fewest
     * key fields first) and the source dataset.
     */
    protected abstract D createDataset(String sql,
                               List<Relationship<EntityType<F>>> relationships,
                               List<EntityType<F>> entityTypes,
                               AdsDataset source);

    public D upgrade() {
        // Entities are ordered by how many comma-separated key fields they have, fewest first. The
        // LinkedHashMap keeps that order, which later decides both which entity claims a field and
        // which entity is the shared relationship target. Two entities with the same id throw
        // IllegalStateException. A null keyField throws NullPointerException through getKeyFields.
        LinkedHashMap<String, EntityType<F>> entityTypes = adsDataset.getEntities().values().stream()
                .sorted(Comparator.comparingInt(le -> le.getKeyFields().size()))
                .collect(Collectors.toMap(le -> le.getId(), le -> new EntityType<>(le.getKeyFields(), Collections.emptyList()),
                        (first, second) -> {
                            throw new IllegalStateException();
                        }, LinkedHashMap::new));
        List<DatasetField> datasetFields = adsDataset.getFields();

        String view = JsonUtils.toJson(adsDataset.getAnalyticDataset());
        // Places the analytic dataset JSON as layer "0" under jsonProperties.layers before handing
        // it, with the dialect, to FeatureLayerInfoFactory.create.
        JSONObject jsonObject = new JSONObject("{\"jsonProperties\":{\"layers\":{\"0\":" + view + "}}}");

        FeatureLayerInfo featureLayerInfo = FeatureLayerInfoFactory.create(jsonObject, dialect, null);

        // For every entity extract out field names that contain that as entity
        Map<String, List<DatasetField>> entityMapToFields = new LinkedHashMap<>();

        // Geometry and OID fields are left out, so these lists hold only attribute fields. A field
        // naming two entities lands in both lists. The lists are used only to choose relationship
        // cardinality.
        datasetFields.stream()
                .filter(f -> f.getType() != EsriFieldType.GEOMETRY && f.getType() != EsriFieldType.OID)
                .forEach(f -> {
                    for (String e : f.getEntities()) {
                        if (entityMapToFields.containsKey(e))
                            entityMapToFields.get(e).add(f);
                        else {
                            List<DatasetField> fieldList = new ArrayList<>();
                            fieldList.add(f);
                            entityMapToFields.put(e, fieldList);
                        }
                    }
                });

        Map<String, List<F>> fieldsByEntity = new HashMap<>();

        // Go through fields
        for (DatasetField datasetField : datasetFields) {
            // OID fields are kept only when some entity names them as a key field.
            if (datasetField.getType() == EsriFieldType.OID) {
                if (!isEntityKeyField(datasetField, adsDataset)) {
                    continue;
                }
            }
            // Each field goes to the first entity, in key-count order, whose name it lists, and
            // then the loop stops. So a field shared by a 1-key entity and a 2-key entity belongs
            // to the 1-key entity only. Entities after the match get no map entry from this field.
            for (Map.Entry<String, EntityType<F>> entry : entityTypes.entrySet()) {
                String entityName = entry.getKey();
                if (!fieldsByEntity.containsKey(entityName)) {
                    fieldsByEntity.put(entityName, Lists.newArrayList());
                }
                if (datasetField.getEntities().contains(entityName)) {
                    List<F> entityFields = fieldsByEntity.get(entityName);
                    entityFields.add(convertField(datasetField, featureLayerInfo));
                    fieldsByEntity.put(entityName, entityFields);
                    break; // We are adding fields based on order in dataset.
                }
            }
        }

        // Create entity tpes with fields
        Map<String, EntityType<F>> entityTypesWithFields = new LinkedHashMap<>();
        // Rebuilds each entity type with its collected fields. An entity that the field loop never
        // reached has no entry in fieldsByEntity and gets null here.
        entityTypes.forEach((k, v) -> entityTypesWithFields.put(k, new EntityType<>(entityTypes.get(k).getKeyFieldNames(), fieldsByEntity.get(k))));

        // Start creating relationships
        List<String> orderedKeys = new ArrayList<>(entityTypesWithFields.keySet());
        List<Relationship<EntityType<F>>> relationships = Lists.newArrayList();
        // The last entity, the one with the most key fields, is the target of every relationship.
        // With entities A, B and C in that order, the result is A to C and B to C. A single entity
        // yields no relationships.
        if (orderedKeys.size() > 1) {
            int lastIdx = orderedKeys.size() - 1;
            String lastKey = orderedKeys.get(lastIdx);
            EntityType<F> last = entityTypesWithFields.get(lastKey);
            for (int i = 0; i < lastIdx; i++) {
                String currentKey = orderedKeys.get(i);
                EntityType<F> current = entityTypesWithFields.get(currentKey);
                Relationship.Cardinality cardinality = Relationship.Cardinality.ONE_TO_MANY;
                // Equal attribute field lists, or both absent, make the pair one-to-one; anything
                // else stays one-to-many.
                if (Objects.equals(entityMapToFields.get(lastKey), entityMapToFields.get(currentKey))) {
                    cardinality = Relationship.Cardinality.ONE_TO_ONE;
                }
                relationships.add(new Relationship<>(current, last, cardinality));
            }
        }

        return createDataset(buildSql(featureLayerInfo), relationships, new ArrayList<>(entityTypesWithFields.values()), adsDataset);
    }

    /**
     * True when any entity with a non-empty keyField lists this field's name among its comma-split
     * key fields. Names are compared exactly, so a space after a comma prevents a match.
     */
    private boolean isEntityKeyField(DatasetField datasetField, AdsDataset adsDataset) {
        Map<String, LegacyEntity> entities = adsDataset.getEntities();
        return entities.entrySet().stream().anyMatch(entry -> {
            LegacyEntity entity = entry.getValue();
            if (StringUtils.isNotEmpty(entity.getKeyField())) {
                return entity.getKeyFields().contains(datasetField.getName());
            } else {
                return false;
            }
        });
    }

    /**
     * Returns the index of the next '?' at or after from that is not inside '...', "..." or [...],
     * or -1 if there is none. For a = '?' AND b = ? it skips the quoted mark and returns the index
     * of the last one. A doubled quote inside a literal closes the literal and reopens it, so the
     * whole literal is still skipped.
     */
    private static int nextPlaceholder(String sql, int from) {
        // close is the character that ends the quoted literal or identifier being read, or 0. The
        // scan starts outside any quotes, because from is 0 or follows an inlined parameter.
        char close = 0;
        for (int j = from; j < sql.length(); j++) {
            char c = sql.charAt(j);
            if (close != 0) {
                if (c == close) close = 0;
            } else if (c == '\'' || c == '"') close = c;
            else if (c == '[') close = ']';
            else if (c == '?') return j;
        }
        return -1;
    }

    /**
     * Builds the final query: the assembled view SQL as the subquery ads, plus one joined shape
     * column per location definition.
     */
    private String buildSql(FeatureLayerInfo featureLayerInfo) {
        // Geometry fields are kept out of the inner view, because geometry columns are added from
        // the joined shape tables instead. Calculated OID fields are dropped as well.
        List<IField> fields =
                featureLayerInfo.getView().getFields().stream()
                        .filter(f -> f.getGeometryType() == null)
                        .filter(f -> !((f instanceof com.esri.ads2.CalculatedField) && f.getType() == esriFieldType.esriFieldTypeOID))
                        .collect(Collectors.toList());
        AbstractSelectQuery optimalSubQuery = SubQueryOptimizer.getOptimalSubQuery(functions, (IView) featureLayerInfo.getView(), Sets.newHashSet(fields), Collections.emptySet(), Collections.emptyMap());
        SQLPart assemble = optimalSubQuery.assemble(new SQLServerQueryAssembler(), true);
        String adsSql = assemble.SQL();
        // Parameters are inlined in order, each replacing the next "?" outside quoted literals and
        // identifiers. Strings are wrapped in single quotes with inner quotes doubled, so it's
        // becomes 'it''s'. Other values use String.valueOf.
        int pos = 0;
        for (StatementParameter parameter : assemble.parameters()) {
            String literal;
            if (parameter.value instanceof String) {
                String value = (String) parameter.value;
                literal = "'" + value.replaceAll("'", "''") + "'";
            } else literal = String.valueOf(parameter.value);
            // Moving pos past the inserted literal stops a '?' inside an inlined string from being
            // matched again. If the SQL runs out of placeholders, the loop stops and the remaining
            // parameters are not inlined.
            int q = nextPlaceholder(adsSql, pos);
            if (q < 0) break;
            adsSql = adsSql.substring(0, q) + literal + adsSql.substring(q + 1);
            pos = q + literal.length();
        }

        // Duplicate field names make toMap throw IllegalStateException.
        Map<String, IField> fieldByName = featureLayerInfo.getFields().stream().collect(Collectors.toMap(IField::getName, f -> f));

        StringBuilder joinBuilder = new StringBuilder();
        // The ", " prefix lets the shape columns follow ads.* directly. With no location
        // definitions, the empty value drops the prefix entirely.
        StringJoiner columnJoiner = new StringJoiner(", ", ", ", " ");
        columnJoiner.setEmptyValue("");
        int i = 0;
        for (LocationDefinition ld : adsDataset.getAnalyticDataset().getLocationDefinitions()) {
            // A geoField name missing from the layer gives null, which getCatalogFieldInfo turns
            // into IllegalStateException.
            IField geometryField = fieldByName.get(ld.getGeoField());
            ICatalogFieldInfo catalogFieldInfo = getCatalogFieldInfo(geometryField);
            // The first two parts of the decoded catalog id are escaped as the shape table name,
            // and the third as the geometry column.
            String[] parts = IdUtil.decode(catalogFieldInfo.getCatalogId());
            String shapeTable = escape(parts[0], parts[1]);
            // The aliases t0, t1 and so on keep each location definition's join distinct, even
            // when two definitions use the same shape table.
            String shapeTableAlias = "t" + i;
            i++;
            StringJoiner joinClause = new StringJoiner(" AND ");
            for (String keyField : ld.getKeyFields()) {
                ICatalogFieldInfo keyCfi = catalogFieldFor(keyField, geometryField, featureLayerInfo);
                String[] kfParts = IdUtil.decode(keyCfi.getCatalogId());
                IField fieldOnView = getJoinField(keyField, geometryField, featureLayerInfo);
                // Each key field adds one equality between a shape table column and a view column,
                // and these are joined with AND. Two key fields give t0.K1 = ads.V1 AND t0.K2 =
                // ads.V2, with every name escaped.
                joinClause.add(escape(shapeTableAlias, kfParts[2]) + " = " + escape(VIEW_ID, fieldOnView.getName()));
            }

            // The shape column is exposed under the geometry field's own name.
            columnJoiner.add(escape(shapeTableAlias, parts[2]) + " AS " + escape(geometryField.getName()));
            joinBuilder.append(StringTemplate.format("INNER JOIN ${shapeTable} ${shapeTableAlias} ON ${joinClause} ")
                    .put("shapeTable", shapeTable)
                    .put("shapeTableAlias", escape(shapeTableAlias))
                    .put("joinClause", joinClause.toString())
                    .build());
        }

        // One location definition gives SELECT ads.* , t0.COL AS Geo FROM ( view SQL ) ads INNER
        // JOIN shape table t0 ON join clause, with names escaped.
        return StringTemplate.format("SELECT ${viewName}.* ${shapeColumns}  FROM ( ${viewSql} ) ${viewName}   ${spatialJoins}")
                .put("viewName", escape(VIEW_ID))
                .put("shapeColumns", columnJoiner.toString())
                .put("viewSql", adsSql)
                .put("spatialJoins", joinBuilder.toString())
                .build();
    }

}
