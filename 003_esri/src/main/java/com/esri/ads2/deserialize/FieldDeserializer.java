/*
 * Reads a field node and builds one of four kinds, tried in order: a calculated object id, a
 * calculated expression, a catalog column, or a field of a nested view. The JSON alias, type and
 * statistic are then set on the result. The injected EntityTreeContext must already hold the root
 * entity, so that "entityName" and the names inside expressions can be found.
 */
package com.esri.ads2.deserialize;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.OIDOperators;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads2.CalculatedField;
import com.esri.ads2.CatalogField;
import com.esri.ads2.EntityTreeField;
import com.esri.ads2.ViewField;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.calculation.Calculation;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads a field of a view definition: a calculated field ("expression"; a calculated object id
 * numbers the rows), a column of a catalog
 * entity ("catalogId") or a field of a nested view ("fieldId"), on the entity named by
 * "entityName". Needs the EntityTreeContext, the CatalogFieldInfoContainer and the
 * UniqueNameGenerator among the mapper's ReadableInjectableValues.
 */
public class FieldDeserializer extends JsonDeserializer<EntityTreeField> {

    @Override
    public EntityTreeField deserialize(JsonParser jsonParser, DeserializationContext dc) throws IOException {
        ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
        JsonNode node = mapper.readTree(jsonParser);
        // The same ReadableInjectableValues instance that EntityDeserializer reads gives the
        // context, the catalog infos and the name generator.
        ReadableInjectableValues values = (ReadableInjectableValues) mapper.getInjectableValues();
        EntityTreeContext context = values.getValue(EntityTreeContext.class);
        CatalogFieldInfoContainer fieldInfos = values.getValue(CatalogFieldInfoContainer.class);
        String name = node.path("name").asText();

        EntityTreeField field;
        // The type text must match the OID type's string form exactly. The expression's text is
        // then not parsed at all, and the field becomes a row-numbering calculation.
        if (node.has("expression") && esriFieldType.esriFieldTypeOID.toString().equals(node.path("type").asText())) {
            // A calculated object id numbers the rows; the layer orders them by its unique id
            // fields.
            field = new CalculatedField(name, new Calculation(OIDOperators.GENERATE_OID));
        } else if (node.has("expression")) {
            // The expression is parsed against the whole entity tree and the catalog field infos.
            // Any fields it creates take names from the generator.
            field = new CalculatedField(name, Expressions.parse(node.get("expression").asText(),
                    values.getValue(UniqueNameGenerator.class), context, fieldInfos));
        } else {
            // Only non-calculated fields need an entity. Its name is looked up from the root down.
            IEntity entity = context.byName(node.path("entityName").asText());
            if (entity == null) {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_ENTITY, node.path("entityName").asText());
            }
            // "catalogId" is checked first, whatever the kind of entity.
            if (node.has("catalogId")) {
                String catalogId = node.get("catalogId").asText();
                if (fieldInfos.byCatalogId(catalogId) == null) {
                    throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, catalogId);
                }
                field = new CatalogField(fieldInfos.byCatalogId(catalogId), entity, name);
            } else if (entity instanceof IViewEntity) {
                String fieldId = node.path("fieldId").asText();
                IField referenced = ViewUtil.getFieldByName(((IViewEntity) entity).getView(), fieldId);
                if (referenced == null) {
                    throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldId);
                }
                field = new ViewField(new ViewFieldInfo(referenced), entity, name);
            } else {
                throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, name);
            }
        }
        if (node.hasNonNull("alias")) {
            field.setAlias(node.get("alias").asText());
        }
        // This runs for every kind, so a non-null "type" in the JSON replaces any type the
        // constructor set.
        if (node.hasNonNull("type")) {
            field.setType(esriFieldType.fromString(node.get("type").asText()));
        }
        // The statistic comes from its string through esriStatisticType.fromString.
        if (node.hasNonNull("statistic")) {
            field.setStatistic(esriStatisticType.fromString(node.get("statistic").asText()));
        }
        return field;
    }
}
