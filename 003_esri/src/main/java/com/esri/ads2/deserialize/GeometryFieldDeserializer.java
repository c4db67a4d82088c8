/*
 * Resolves the entity by "entityName" through the injected EntityTreeContext. It then finds the
 * catalog column info behind the geometry: for a nested view this is the info of the named view
 * field, and otherwise the info looked up by catalog id. The key fields and extent fields are new
 * fields from EntityDeserializer.entityField, so each one takes a generated name, and the
 * CatalogFieldInfoContainer and UniqueNameGenerator must be injected too.
 */
package com.esri.ads2.deserialize;

import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.ads2.GeometryField;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the geometry field of a view definition: the geometry column ("catalogId") of a catalog
 * entity or the geometry field ("fieldId") of a nested view, on the entity named by "entityName",
 * joined to the view's rows on "keyFields" and with optional "extentFields" by extent part.
 */
public class GeometryFieldDeserializer extends JsonDeserializer<GeometryField> {

    @Override
    public GeometryField deserialize(JsonParser jsonParser, DeserializationContext dc) throws IOException {
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        JsonNode node = mapper.readTree(jsonParser);
        ReadableInjectableValues values = (ReadableInjectableValues) mapper.getInjectableValues();
        EntityTreeContext context = values.getValue(EntityTreeContext.class);

        String entityName = node.path("entityName").asText();
        IEntity entity = context.byName(entityName);
        if (entity == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, entityName);
        }

        ICatalogFieldInfo fieldInfo;
        // For a view entity only "fieldId" is read, and for a catalog entity only "catalogId".
        if (entity instanceof IViewEntity) {
            String fieldId = node.path("fieldId").asText();
            // When the view has no such field, the lookup gives null. catalogInfo then matches
            // neither type and throws ADS_INVALID_FIELD.
            fieldInfo = catalogInfo(ViewUtil.getFieldByName(((IViewEntity) entity).getView(), fieldId), fieldId);
        } else {
            String catalogId = node.path("catalogId").asText();
            fieldInfo = values.getValue(CatalogFieldInfoContainer.class).byCatalogId(catalogId);
            if (fieldInfo == null) {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, catalogId);
            }
        }

        List<IEntityField> keyFields = new ArrayList<>();
        // With no "keyFields" the list stays empty. Each key resolves on this same entity.
        for (JsonNode key : node.path("keyFields")) {
            keyFields.add(EntityDeserializer.entityField(entity, key.asText(), values));
        }

        // extentFields stays null when the key is absent or JSON null. An empty object gives an
        // empty map instead.
        Map<esriExtentField, IEntityField> extentFields = null;
        if (node.hasNonNull("extentFields")) {
            extentFields = new EnumMap<>(esriExtentField.class);
            // Each entry maps an extent part name to a field key, for example "xmin" to a column.
            // The key goes through esriExtentField.fromString, and the value resolves like a key
            // field.
            Iterator<Map.Entry<String, JsonNode>> entries = node.get("extentFields").fields();
            while (entries.hasNext()) {
                Map.Entry<String, JsonNode> entry = entries.next();
                extentFields.put(esriExtentField.fromString(entry.getKey()),
                        EntityDeserializer.entityField(entity, entry.getValue().asText(), values));
            }
        }
        // The info must be a CatalogFieldInfo instance, or this cast throws ClassCastException.
        return new GeometryField((CatalogFieldInfo) fieldInfo, entity, node.path("name").asText(), keyFields, extentFields);
    }

    /**
     * The catalog column behind a geometry field of a nested view.
     */
    private static ICatalogFieldInfo catalogInfo(IField field, String fieldId) {
        // A geometry field is checked before a plain catalog field; both give the catalog column
        // they wrap.
        if (field instanceof IGeometryField) {
            return ((IGeometryField) field).getFieldInfo();
        }
        if (field instanceof ICatalogField) {
            return ((ICatalogField) field).getFieldInfo();
        }
        throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldId);
    }
}
