/*
 * Reads one entity node and, recursively, every entity below it: first the entity itself, a
 * catalog entity bound by the mapper from "catalogId" or a view entity whose view comes from the
 * injected views function by "viewId"; then its filter; then each related entity with its key
 * fields. The filter fields and key fields are new fields made by entityField, and each one takes
 * the next name from the shared UniqueNameGenerator. GeometryFieldDeserializer uses fieldKey's
 * sibling entityField the same way, so both need the same injected values.
 */
package com.esri.ads2.deserialize;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogField;
import com.esri.ads2.Entity;
import com.esri.ads2.EntityRelationship;
import com.esri.ads2.ViewEntity;
import com.esri.ads2.ViewField;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Reads an entity of a view definition: a catalog entity ("catalogId") or a nested view
 * ("viewId"), its filter, and its related entities with their key fields. Needs the
 * CatalogFieldInfoContainer, the UniqueNameGenerator and, under {@link #VIEWS}, a function from
 * view id to view among the mapper's ReadableInjectableValues.
 */
public class EntityDeserializer extends JsonDeserializer<Entity> {

    /** Key of the function that gives the nested view of an id. */
    public static final String VIEWS = "views";

    @Override
    public Entity deserialize(JsonParser jsonParser, DeserializationContext dc) throws IOException {
        // The parser's codec must be an ObjectMapper, and its injectable values must be a
        // ReadableInjectableValues, or the casts here and in read throw ClassCastException.
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        JsonNode node = mapper.readTree(jsonParser);
        return read(mapper, node);
    }

    @SuppressWarnings("unchecked")
    private Entity read(ObjectMapper mapper, JsonNode node) throws IOException {
        ReadableInjectableValues values = (ReadableInjectableValues) mapper.getInjectableValues();
        // A missing name stays null; an entity with neither source then reports "null" in its
        // error.
        String name = node.path("name").asText(null);
        Entity entity;
        // has() is true even for a JSON null "catalogId", while "viewId" must be non-null, so
        // "catalogId" wins when both keys are present.
        if (node.has("catalogId")) {
            // Only name and catalogId go to the CatalogEntity binding; filter and relatedEntities
            // are handled below, so that binding never sees them.
            ObjectNode creatorNode = mapper.createObjectNode();
            creatorNode.put("name", name);
            creatorNode.set("catalogId", node.get("catalogId"));
            entity = mapper.treeToValue(creatorNode, CatalogEntity.class);
        } else if (node.hasNonNull("viewId")) {
            // The views function must be injected under the VIEWS key before reading a view
            // entity.
            Function<String, IAbstractView> views = (Function<String, IAbstractView>) values.getValues().get(VIEWS);
            entity = new ViewEntity(name, null, views.apply(node.get("viewId").asText()));
        } else {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, String.valueOf(name));
        }

        if (node.hasNonNull("filter")) {
            // Every attribute filter, at any depth, resolves its field against this entity only.
            entity.setFilter(FilterReader.toCondition(node.get("filter"), filter -> entityField(entity, fieldKey(filter), values)));
        }

        // path() gives a missing node when "relatedEntities" is absent, and it iterates as empty,
        // so such an entity gets no relationships. The child is read in full, with its own filter
        // and relationships, before its key fields are resolved.
        for (JsonNode related : node.path("relatedEntities")) {
            Entity child = read(mapper, related);
            List<IField> keyFields = new ArrayList<>();
            List<IField> parentKeyFields = new ArrayList<>();
            // "keyFields" name columns of the child, while "parentKeyFields" below name columns of
            // this entity.
            for (JsonNode key : related.path("keyFields")) {
                keyFields.add(entityField(child, key.asText(), values));
            }
            for (JsonNode key : related.path("parentKeyFields")) {
                parentKeyFields.add(entityField(entity, key.asText(), values));
            }
            JSONObject properties = new JSONObject();
            // putOpt skips null values, so an absent "operator" or "type" leaves that key out of
            // the properties.
            properties.putOpt("operator", related.path("operator").asText(null));
            properties.putOpt("type", related.path("type").asText(null));
            entity.addEntityRelationship(new EntityRelationship(properties, child, entity, keyFields, parentKeyFields));
        }
        return entity;
    }

    /**
     * The field an attribute filter names: "field", "fieldCatalogId" or "fieldId".
     */
    public static String fieldKey(JsonNode filter) {
        // The keys are checked in this order: "field", then "fieldCatalogId", then "fieldId",
        // which is read even when absent.
        if (filter.hasNonNull("field")) {
            return filter.get("field").asText();
        }
        if (filter.hasNonNull("fieldCatalogId")) {
            return filter.get("fieldCatalogId").asText();
        }
        return filter.path("fieldId").asText();
    }

    /**
     * A new field, under a generated name, reading a column of the entity: the column with that
     * catalog id of a catalog entity, or the field with that name of a nested view.
     */
    public static IEntityField entityField(IEntity entity, String key, ReadableInjectableValues values) {
        // Each call consumes one name from the generator, even when the lookup then fails.
        UniqueNameGenerator nameGenerator = values.getValue(UniqueNameGenerator.class);
        // The key means a field name for a nested view and a catalog id for a catalog entity. For
        // example, a view entity over a view with a field "pop" and the key "pop" gives a
        // ViewField that wraps pop's info.
        if (entity instanceof IViewEntity) {
            IField referenced = ViewUtil.getFieldByName(((IViewEntity) entity).getView(), key);
            if (referenced == null) {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, key);
            }
            return new ViewField(new ViewFieldInfo(referenced), entity, nameGenerator.next());
        }
        ICatalogFieldInfo fieldInfo = values.getValue(CatalogFieldInfoContainer.class).byCatalogId(key);
        if (fieldInfo == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, key);
        }
        return new CatalogField(fieldInfo, entity, nameGenerator.next());
    }
}
