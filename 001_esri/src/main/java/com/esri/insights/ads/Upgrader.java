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
import com.esri.insights.api.FieldType;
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
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Upgrades a legacy ADS dataset into D: entity types with fields, relationships between them, and
 * SQL that joins the view to each location's spatial table.
 */
public abstract class Upgrader<F extends Field, D extends Dataset<F>> {

    private static final String VIEW_ID = "ads";
    private final AdsDataset adsDataset;
    private final AbstractSQLDialect dialect;
    private final FunctionDialect functions;
    private final Function<String, String> escapeFunc;

    protected Upgrader(AdsDataset result, AbstractSQLDialect sqlDialect, FunctionDialect functions) {
        this.adsDataset = result;
        this.dialect = sqlDialect;
        this.functions = functions;
        // Qualifies one identifier with the dialect's qualify function.
        this.escapeFunc = s -> functions.getQualifyFunction().qualify(s).SQL();
    }

    /**
     * Exactly one view field must match fieldName. The srid is stored as a string, so a
     * non-numeric value throws NumberFormatException.
     */
    protected static int sridForField(String fieldName, FeatureLayerInfo featureLayer) {
        IField geomField = featureLayer.getView().getFields().stream()
                .filter(field -> field.getName().equals(fieldName))
                .collect(StreamUtils.exactlyOne());
        ICatalogFieldInfo catalogFieldInfo = getCatalogFieldInfo(geomField);
        String srid = ((IPropertySet) catalogFieldInfo).getString("srid");
        return Integer.parseInt(srid);
    }

    protected static String spatialTypeForField(String fieldName, FeatureLayerInfo featureLayer) {
        IField geomField = featureLayer.getView().getFields().stream()
                .filter(field -> field.getName().equals(fieldName))
                .collect(StreamUtils.exactlyOne());
        ICatalogFieldInfo catalogFieldInfo = getCatalogFieldInfo(geomField);
        return ((IPropertySet) catalogFieldInfo).getString("dataType");
    }

    /**
     * Follows view fields through referencedField until a catalog field is reached. Any other
     * field kind throws IllegalStateException.
     */
    protected static ICatalogFieldInfo getCatalogFieldInfo(IField field) {
        if (field instanceof com.esri.ads2.ViewField) {
            com.esri.ads2.ViewField viewField = (com.esri.ads2.ViewField) field;
            ViewFieldInfo fieldInfo = (ViewFieldInfo) viewField.getFieldInfo();
            return getCatalogFieldInfo(fieldInfo.referencedField);
        } else if (field instanceof com.esri.ads2.CatalogField) {
            return ((com.esri.ads2.CatalogField) field).getFieldInfo();
        } else {
            throw new IllegalStateException();
        }
    }

    /*
     * Returns the IField object for the join in the view based on the key field, geometry field and the feature layer.
     */
    private static IField getJoinField(String keyField, IField geometryField, FeatureLayerInfo featureLayerInfo) {
        // Catalog geometry: the join field is matched by catalog id. View geometry: it is matched
        // by the name of the field it references.
        if (geometryField instanceof com.esri.ads2.CatalogField) {
            Set<IField> fields = featureLayerInfo.getView().getFields().stream()
                    .filter(field -> field instanceof com.esri.ads2.CatalogField)
                    .map(field -> (com.esri.ads2.CatalogField) field)
                    .filter(field -> field.getFieldInfo().getCatalogId().equals(keyField))
                    .collect(Collectors.toSet());
            // Several fields can share one catalog id when some carry a statistic, and the one
            // without a statistic is preferred. If every match has a statistic, all stay
            // candidates; if nothing matches, next() throws NoSuchElementException. These are hash
            // sets, so with several candidates left the pick is arbitrary.
            if (fields.size() > 1) {
                // possible that fields with the same catalogId has statistic, remove them and prefer named field
                Set<IField> noStatistic = fields.stream().filter(field -> field.getStatistic() == null).collect(Collectors.toSet());
                if (!noStatistic.isEmpty()) fields = noStatistic;
                return fields.iterator().next();
            }
            return fields.iterator().next();
        } else if (geometryField instanceof com.esri.ads2.ViewField) {
            // Returns the first view field whose referenced field is named keyField. If none
            // matches, it falls through to the exception.
            for (IField field : featureLayerInfo.getView().getFields()) {
                if (field instanceof com.esri.ads2.ViewField) {
                    if (((ViewFieldInfo) ((com.esri.ads2.ViewField) field).getFieldInfo()).referencedField.getName().equals(keyField)) {
                        return field;
                    }
                }
            }
        }
        throw new IllegalStateException();
    }

    /*
     * In order to do spatial joins on the view, the SQL generated by ADS needs to have the spatial table join information (spatial table name, spatial column etc.) 
     * The spatial join information comes from geoField and keyFields from previous syntax of insights.
     * Returns the catalog field info of the key field, looked up in the fields of the feature layer's view
     */
    private static ICatalogFieldInfo catalogFieldFor(String keyField, IField geometryField, FeatureLayerInfo featureLayerInfo) {
        if (geometryField instanceof com.esri.ads2.CatalogField) {
            Set<ICatalogFieldInfo> catalogFieldInfos = featureLayerInfo.getView().getFields().stream()
                    .filter(field -> field instanceof com.esri.ads2.CatalogField)
                    .map(field -> (com.esri.ads2.CatalogField) field)
                    .filter(field -> field.getFieldInfo().getCatalogId().equals(keyField))
                    .map(com.esri.ads2.CatalogField::getFieldInfo)
                    .collect(Collectors.toSet());
            Set<String> catalogFieldIds = catalogFieldInfos.stream().map(ICatalogFieldInfo::getCatalogId).collect(Collectors.toSet());
            if (catalogFieldIds.size() > 1) {
                throw new IllegalStateException();
            }
            // Throws NoSuchElementException when no catalog field has this id.
            return catalogFieldInfos.iterator().next();
        } else if (geometryField instanceof com.esri.ads2.ViewField) {
            com.esri.ads2.ViewField viewGf = ((com.esri.ads2.ViewField) geometryField);
            com.esri.ads2.ViewEntity viewEntity = (com.esri.ads2.ViewEntity) viewGf.getEntity();
            // Searches the view of the geometry field's own entity, not the feature layer's view.
            // The first name match wins, and no match throws IndexOutOfBoundsException.
            List<IField> viewFields = viewEntity.getView().getFields().stream()
                    .filter(field -> field.getName().equals(keyField))
                    .collect(Collectors.toList());
            return getCatalogFieldInfo(viewFields.get(0));
        } else {
            throw new IllegalStateException();
        }
    }

    /*
     * Converts a legacy dataset field into a field of the upgraded dataset.
     */
    protected abstract F convertField(DatasetField datasetField, FeatureLayerInfo featureLayerInfo);

    // Qualifies each part and joins them with dots
    private String escape(String... parts) {
        // ("t0", "geom") yields each part qualified and joined with a dot.
        return Arrays.asList(parts).stream()
                .map(escapeFunc::apply)
                .collect(Collectors.joining("."));
    }

    /*
     * Creates the upgraded dataset; implemented by subclasses
     */
    protected abstract D createDataset(String sql,
                                       List<Relationship<EntityType<F>>> relationships,
                                       List<EntityType<F>> entityTypes,
                                       AdsDataset adsDataset);

    public D upgrade() {
        // Construct entity types
        LinkedHashMap<String, EntityType<F>> entityTypes = adsDataset.getEntities().values().stream()
                .sorted(Comparator.comparingInt(le -> le.getKeyFields().size()))
                .collect(Collectors.toMap(LegacyEntity::getId, le -> new EntityType<>(le.getKeyFields(), Collections.emptyList()), (v1, v2) -> {
                    throw new IllegalStateException();
                }, LinkedHashMap::new));

        List<DatasetField> datasetFields = adsDataset.getFields();

        // Construct FeatureLayerInfo from the view information.
        String view = JsonUtils.toJson(adsDataset.getAnalyticDataset());
        // Wraps the view as layer "0" under jsonProperties.layers, the shape
        // FeatureLayerInfoFactory reads here.
        JSONObject jsonObject = new JSONObject("{\"jsonProperties\":{\"layers\":{\"0\":" + view + "}}}");
        FeatureLayerInfo featureLayerInfo = FeatureLayerInfoFactory.create(jsonObject, dialect, null);

        // 'entityMapToFields' helps in determining the relationship (one-to-one or one-to-many) between the entities
        Map<String, List<DatasetField>> entityMapToFields = new LinkedHashMap<>();
        // Geometry and OID fields are left out, so cardinality compares only ordinary fields.
        datasetFields.stream().filter(f -> f.getType() != FieldType.GEOMETRY && f.getType() != FieldType.OID).forEach(f -> {
            for (String e : f.getEntities()) {
                if (entityMapToFields.containsKey(e)) {
                    entityMapToFields.get(e).add(f);
                } else {
                    List<DatasetField> fieldList = new ArrayList<>();
                    fieldList.add(f);
                    entityMapToFields.put(e, fieldList);
                }
            }
        });

        // Construct entity types with fields.
        Map<String, List<F>> fieldsByEntity = new HashMap<>();
        for (DatasetField datasetField : datasetFields) {
            // Skip object ID fields except the ones used as key fields within an entity
            if (datasetField.getType() == FieldType.OID && !isEntityKeyField(datasetField, adsDataset)) {
                continue;
            }

            // A field goes only to the first entity in sorted order that lists it (break). A field
            // shared by several entities therefore lands in the one with the fewest key fields.
            for (Map.Entry<String, EntityType<F>> entry : entityTypes.entrySet()) {
                String entityName = entry.getKey();
                if (!fieldsByEntity.containsKey(entityName)) {
                    fieldsByEntity.put(entityName, Lists.newArrayList());
                }

                if (datasetField.getEntities().contains(entityName)) {
                    List<F> fieldNames = fieldsByEntity.get(entityName);
                    fieldNames.add(convertField(datasetField, featureLayerInfo));
                    fieldsByEntity.put(entityName, fieldNames);
                    break;
                }
            }
        }

        Map<String, EntityType<F>> entityTypesWithFields = new LinkedHashMap<>();
        entityTypes.forEach((k, v) -> {
            // An entity that no field loop ever reached gets a null field list here, not an empty
            // one.
            EntityType<F> type = entityTypesWithFields.put(k, new EntityType<>(entityTypes.get(k).getKeyFieldNames(), fieldsByEntity.get(k)));
        });

        // Relationships
        List<String> orderedKeys = new ArrayList<>(entityTypesWithFields.keySet());
        List<Relationship<EntityType<F>>> relationships = Lists.newArrayList();

        // Every earlier entity is related to the last one. The relationship is ONE_TO_ONE only
        // when both list the same ordinary fields in the same order. An entity without ordinary
        // fields has no list, and two such entities compare as equal.
        if (orderedKeys.size() > 1) {
            int lastIdx = orderedKeys.size() - 1;
            String lastKey = orderedKeys.get(lastIdx);
            EntityType<F> last = entityTypesWithFields.get(lastKey);
            for (int i = 0; i < lastIdx; i++) {
                String currentKey = orderedKeys.get(i);
                EntityType<F> current = entityTypesWithFields.get(currentKey);
                Relationship.Cardinality cardinality = Relationship.Cardinality.ONE_TO_MANY;
                if (Objects.equals(entityMapToFields.get(lastKey), entityMapToFields.get(currentKey))) {
                    cardinality = Relationship.Cardinality.ONE_TO_ONE;
                }
                relationships.add(new Relationship<>(current, last, cardinality));
            }
        }
        return createDataset(buildSql(featureLayerInfo), relationships, new ArrayList<>(entityTypesWithFields.values()), adsDataset);
    }

    private boolean isEntityKeyField(DatasetField datasetField, AdsDataset adsDataset) {
        Map<String, LegacyEntity> entities = adsDataset.getEntities();
        return entities.entrySet().stream()
                .anyMatch(entry -> {
                    LegacyEntity entity = entry.getValue();
                    // A null or empty keyField means the entity has no key fields and avoids
                    // splitting null.
                    if (StringUtils.isNotEmpty(entity.getKeyField())) {
                        return entity.getKeyFields().contains(datasetField.getName());
                    }
                    return false;
                });
    }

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
     * Returns query assembled to be used for the new datatype with spatial columns on view to enable spatial analysis.
     * For each location definition of legacy, this is joining the view with the spatial table upon the key fields.
     */
    private String buildSql(FeatureLayerInfo featureLayerInfo) {
        // Geometry columns are dropped from the view subquery and added back from the
        // spatial-table joins. Calculated OID fields are dropped too.
        List<IField> fields = featureLayerInfo.getView().getFields().stream()
                .filter(f -> f.getGeometryType() == null)
                .filter(f -> !(f instanceof com.esri.ads2.CalculatedField) || f.getType() != esriFieldType.esriFieldTypeOID)
                .collect(Collectors.toList());

        AbstractSelectQuery optimalSubQuery = SubQueryOptimizer.getOptimalSubQuery(
                functions,
                (IView) featureLayerInfo.getView(),
                Sets.newHashSet(fields),
                Collections.emptySet(),
                Collections.emptyMap());

        // The view SQL is always assembled in SQL Server syntax, whatever the dialect.
        SQLPart assemble = optimalSubQuery.assemble(new SQLServerQueryAssembler(), true);

        // Inline parameter values into the SQL
        String adsSql = assemble.SQL();
        // Each '?' is replaced in order by its parameter. Strings are quoted with single quotes
        // doubled, so O'Brien becomes 'O''Brien'. The search resumes after each inlined value and
        // skips quoted literals and identifiers, so their $, \ and ? stay literal.
        int searchFrom = 0;
        for (StatementParameter parameter : assemble.parameters()) {
            String literal;
            if (parameter.value instanceof String) {
                String value = (String) parameter.value;
                literal = "'" + value.replaceAll("'", "''") + "'";
            } else {
                literal = String.valueOf(parameter.value);
            }
            int mark = nextPlaceholder(adsSql, searchFrom);
            if (mark >= 0) {
                adsSql = adsSql.substring(0, mark) + literal + adsSql.substring(mark + 1);
                searchFrom = mark + literal.length();
            }
        }

        // Duplicate field names throw IllegalStateException.
        Map<String, IField> fieldByName = featureLayerInfo.getFields().stream().collect(Collectors.toMap(IField::getName, f -> f));
        StringBuilder joinBuilder = new StringBuilder();
        // The ", " prefix places shape columns after ads.*, for example ", t0.shape AS shape ".
        // With no location definitions this yields "".
        StringJoiner columnJoiner = new StringJoiner(", ", ", ", " ");
        columnJoiner.setEmptyValue("");
        int i = 0;
        for (LocationDefinition ld : adsDataset.getAnalyticDataset().getLocationDefinitions()) {
            IField geometryField = fieldByName.get(ld.getGeoField());
            ICatalogFieldInfo catalogFieldInfo = getCatalogFieldInfo(geometryField);

            // The first two decoded parts name the spatial table, and the third its geometry
            // column.
            String[] parts = IdUtil.decode(catalogFieldInfo.getCatalogId());
            String shapeTable = escape(parts[0], parts[1]);
            // Aliases t0, t1, … keep each location's join distinct in one query.
            String shapeTableAlias = "t" + (i++);

            StringJoiner joinClause = new StringJoiner(" AND ");
            for (String keyField : ld.getKeyFields()) {
                ICatalogFieldInfo keyCfi = catalogFieldFor(keyField, geometryField, featureLayerInfo);
                String[] kfParts = IdUtil.decode(keyCfi.getCatalogId());
                IField fieldOnView = getJoinField(keyField, geometryField, featureLayerInfo);
                // Each key field adds "tN.<key column> = ads.<view field>"; the conditions are
                // joined with AND.
                joinClause.add(escape(shapeTableAlias, kfParts[2]) + " = " + escape(VIEW_ID, fieldOnView.getName()));
            }
            columnJoiner.add(escape(shapeTableAlias, parts[2]) + " AS " + escape(geometryField.getName()));
            joinBuilder.append(StringTemplate.format("INNER JOIN ${shapeTable} ${shapeTableAlias} ON ${joinClause} ")
                    .put("shapeTable", shapeTable)
                    .put("shapeTableAlias", escape(shapeTableAlias))
                    .put("joinClause", joinClause)
                    .build());
        }

        // Result: SELECT ads.* [, tN.geom AS name …] FROM ( viewSql ) ads INNER JOIN table tN ON …
        // for each location definition.
        return StringTemplate.format("SELECT ${viewName}.* ${shapeColumns}  FROM ( ${viewSql} ) ${viewName}   ${spatialJoins}")
                .put("viewName", escape(VIEW_ID))
                .put("shapeColumns", columnJoiner.toString())
                .put("viewSql", adsSql)
                .put("spatialJoins", joinBuilder.toString())
                .build();
    }
}
