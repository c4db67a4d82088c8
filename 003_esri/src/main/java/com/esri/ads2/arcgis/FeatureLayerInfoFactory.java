/*
 * Turns a service's JSON into a FeatureLayerInfo. It takes the first layer of
 * jsonProperties.layers and reads it with Jackson into a View. It then replaces calculated OID
 * fields with generated ones and collects the hidden field names. Nested views listed in the
 * layer's views array are read lazily, by id, through a function injected into the mapper, and
 * each one is cached after it is read. Catalog column infos are fetched per entity on first use
 * and cached. The name generator is seeded with every field and geometry field name found in the
 * layer and its nested definitions.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.OIDOperators;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.CalculatedField;
import com.esri.ads2.calculation.Calculation;
import com.esri.ads2.deserialize.CatalogFieldInfoContainer;
import com.esri.ads2.deserialize.EntityDeserializer;
import com.esri.ads2.deserialize.EntityTreeContext;
import com.esri.ads2.deserialize.FilterReader;
import com.esri.ads2.deserialize.ReadableInjectableValues;
import com.esri.ads2.dialect.impl.RelationalCatalogDelegate;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.esri.ads2.view.View;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the feature layer of a feature service from the service's JSON: the first layer of
 * jsonProperties.layers, whose definition is a view over the relational catalog. Column infos
 * come from the catalog, once per entity.
 */
public final class FeatureLayerInfoFactory {

    private FeatureLayerInfoFactory() {
    }

    /**
     * Throws ADSInternalException when there are no layers or the layer cannot be parsed; a
     * missing jsonProperties or layers object makes getJSONObject throw JSONException.
     */
    public static FeatureLayerInfo create(JSONObject serviceJson, IRelationalCatalogSupport rcSupport,
                                          RelationalCatalogInfo relationalCatalogInfo) {
        JSONObject layers = serviceJson.getJSONObject("jsonProperties").getJSONObject("layers");
        Iterator<String> ids = layers.keys();
        if (!ids.hasNext()) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "The service has no layer");
        }
        // Only the first key the iterator returns is used; any other layers are ignored.
        String layerId = ids.next();
        JSONObject layerJson = layers.getJSONObject(layerId);

        // Keys in the layer JSON that the target classes do not map are skipped rather than
        // failing the read.
        ObjectMapper mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        JsonNode layerNode;
        try {
            // Converts the org.json object to its text and parses that text into a Jackson tree.
            layerNode = mapper.readTree(layerJson.toString());
        } catch (IOException e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e, layerId);
        }

        Set<String> usedNames = new HashSet<>();
        // Collected before any view is read, so the generator holds every name from the layer and
        // from all nested definitions from the start.
        collectNames(layerNode, usedNames);
        UniqueNameGenerator nameGenerator = new UniqueNameGenerator(usedNames);

        Map<String, List<ICatalogFieldInfo>> fieldInfosByEntity = new HashMap<>();
        // Looks up one column by its catalog id. The id is split into its entity parts, the
        // entity's full column list is fetched and cached, and the column with the exact same
        // catalog id is returned. If the entity has no such column, the result is null.
        CatalogFieldInfoContainer fieldInfos = fieldCatalogId -> {
            String[] parts = RelationalCatalogDelegate.unescapeEntity(fieldCatalogId);
            String entityId = RelationalCatalogDelegate.createCatalogId(parts[0], parts[1]);
            // computeIfAbsent caches by entity id, so many fields of one entity cost one catalog
            // call. A failed fetch throws ADS_INVALID_ENTITY and stores nothing, so the next
            // lookup tries again.
            List<ICatalogFieldInfo> infos = fieldInfosByEntity.computeIfAbsent(entityId, id -> {
                List<ICatalogFieldInfo> list = new ArrayList<>();
                try {
                    rcSupport.fieldInfos(id).forEachRemaining(list::add);
                } catch (Exception e) {
                    throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, e, id);
                }
                return list;
            });
            return infos.stream().filter(info -> info.getCatalogId().equals(fieldCatalogId)).findFirst().orElse(null);
        };

        Map<String, JsonNode> definitions = new HashMap<>();
        for (JsonNode definition : layerNode.path("views")) {
            // Keyed by each entry's id; a later entry with the same id replaces an earlier one.
            definitions.put(definition.path("id").asText(), definition.path("definition"));
        }
        Map<String, IAbstractView> views = new HashMap<>();
        ReadableInjectableValues injectables = new ReadableInjectableValues();
        injectables.addValue(CatalogFieldInfoContainer.class, fieldInfos);
        injectables.addValue(UniqueNameGenerator.class, nameGenerator);
        // Resolves a nested view by id on its first request and caches it in views; an id with no
        // definition throws ADS_INVALID_ENTITY.
        Function<String, IAbstractView> viewsById = new Function<String, IAbstractView>() {
            @Override
            public IAbstractView apply(String id) {
                if (!views.containsKey(id)) {
                    JsonNode definition = definitions.get(id);
                    if (definition == null) {
                        throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, id);
                    }
                    // This nested read happens during an outer read. Because readView restores the
                    // injectables when it finishes, the outer read keeps its own injectables.
                    views.put(id, readView(mapper, definition, id));
                }
                return views.get(id);
            }
        };
        injectables.addValue(EntityDeserializer.VIEWS, viewsById);
        // Must be set before the first readView call, which casts getInjectableValues to
        // ReadableInjectableValues.
        mapper.setInjectableValues(injectables);

        // The layer node itself is the top view definition, read under the layer id.
        View view = readView(mapper, layerNode, layerId);
        // Runs after the view is read, because it edits the view's finished field list.
        addObjectIdExpression(view, layerNode);

        Set<String> hiddenFields = new HashSet<>();
        // Names that match no view field are still kept, but they hide nothing, because
        // FeatureLayerInfo filters fields by exact name.
        layerNode.path("hiddenFields").forEach(name -> hiddenFields.add(name.asText()));
        return new FeatureLayerInfo(view, layerJson, relationalCatalogInfo, hiddenFields);
    }

    /**
     * Reads a view definition and its where filter. The mapper's injectables are put back
     * afterwards, as reading a view replaces them.
     */
    private static View readView(ObjectMapper mapper, JsonNode definition, String id) {
        // Captured first so that the finally block can restore it whether the read succeeds or
        // throws.
        ReadableInjectableValues before = (ReadableInjectableValues) mapper.getInjectableValues();
        try {
            View view = mapper.treeToValue(definition, View.class);
            view.setId(id);
            if (definition.hasNonNull("whereFilter")) {
                // Taken after treeToValue, so the filter's field lookups use the values the view's
                // own read left in the mapper, not the ones saved in before.
                ReadableInjectableValues values = (ReadableInjectableValues) mapper.getInjectableValues();
                EntityTreeContext context = new EntityTreeContext(view.getEntity());
                view.setWhereFilter(FilterReader.toCondition(definition.get("whereFilter"), filter -> {
                    // A filter entry names its entity through entityName, which is resolved within
                    // the view's entity tree; without entityName, the field is looked up on the
                    // view's root entity.
                    IEntity entity = filter.hasNonNull("entityName") ? context.byName(filter.get("entityName").asText()) : view.getEntity();
                    return EntityDeserializer.entityField(entity, EntityDeserializer.fieldKey(filter), values);
                }));
            }
            return view;
        } catch (IOException e) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, e, id);
        } finally {
            // A new container is built from the saved values and installed, whether the read
            // succeeded or threw.
            mapper.setInjectableValues(new ReadableInjectableValues(before.getValues()));
        }
    }

    /**
     * A calculated object id field numbers the rows in the order of the view's unique id fields.
     */
    private static void addObjectIdExpression(View view, JsonNode layerNode) {
        // Replacements are written back with fields.set into the list that getFields returns.
        List<IField> fields = view.getFields();
        for (int i = 0; i < fields.size(); i++) {
            IField field = fields.get(i);
            // Only calculated fields of type OID are replaced. If there are several, each gets its
            // own generated field over the same unique id fields.
            if (field instanceof CalculatedField && field.getType() == esriFieldType.esriFieldTypeOID) {
                List<ITerm> uniqueIdFields = new ArrayList<>();
                // Names in uniqueIdFields that match no view field are skipped; when none match,
                // the operator gets no terms.
                for (JsonNode name : layerNode.path("uniqueIdFields")) {
                    IField uniqueIdField = ViewUtil.getFieldByName(view, name.asText());
                    if (uniqueIdField != null) {
                        uniqueIdFields.add(uniqueIdField);
                    }
                }
                // The type and alias are copied from the original field, so the replacement keeps
                // them.
                CalculatedField oid = new CalculatedField(field.getName(), new Calculation(OIDOperators.GENERATE_OID, uniqueIdFields.toArray(new ITerm[0])));
                oid.setType(esriFieldType.esriFieldTypeOID);
                oid.setAlias(field.getAlias());
                fields.set(i, oid);
            }
        }
    }

    /**
     * Adds the field names and the geometry field name of one definition, then recurses into each
     * nested view's definition. A missing array adds nothing, because path returns a missing node
     * that iterates as empty.
     */
    private static void collectNames(JsonNode node, Set<String> names) {
        for (JsonNode field : node.path("fields")) {
            names.add(field.path("name").asText());
        }
        if (node.has("geometryField")) {
            names.add(node.path("geometryField").path("name").asText());
        }
        for (JsonNode definition : node.path("views")) {
            collectNames(definition.path("definition"), names);
        }
    }
}
