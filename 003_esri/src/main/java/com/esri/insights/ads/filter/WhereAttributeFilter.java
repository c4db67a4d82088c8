/*
 * A filter on a field identified by entity name plus a field id or catalog id. Conversion finds
 * the EntityField whose entity name and source both match, and fails if none does.
 */
package com.esri.insights.ads.filter;

import com.esri.insights.ads.AdsField;
import com.esri.insights.api.expressions.Expression;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * Binds this class directly, as the other subclasses do, so deserialization does not return to
 * Filter.Deserializer.
 */
@JsonDeserialize(as = WhereAttributeFilter.class)
public class WhereAttributeFilter extends AttributeFilter {
    /**
     * Must equal the matched EntityField's entity name. Together with getSource, it picks one
     * field.
     */
    private final String entityName;
    private final String fieldId;
    private final String fieldCatalogId;


    public WhereAttributeFilter(@JsonProperty("operator") Operator operator,
                                @JsonProperty("values") List<Object> values,
                                @JsonProperty("entityName") String entityName, @JsonProperty("fieldId") String fieldId,
                                @JsonProperty("fieldCatalogId") String fieldCatalogId,
                                @JsonProperty("value") JsonNode value) {
        super(operator, values, value);
        this.entityName = entityName;
        this.fieldId = fieldId;
        this.fieldCatalogId = fieldCatalogId;
    }

    @Override
    public Expression asExpression(List<AdsField> fields) {
        return ADSConditions.whereAttributeAsPredicate(this, fields);
    }

    @JsonProperty("entityName")
    public String getEntityName() {
        return entityName;
    }

    @JsonProperty("fieldId")
    public String getFieldId() {
        return fieldId;
    }

    @JsonProperty("fieldCatalogId")
    public String getFieldCatalogId() {
        return fieldCatalogId;
    }

    /**
     * fieldId takes precedence, and fieldCatalogId is used only when fieldId is null. The value is
     * marked ignored so this derived source is not written as a separate JSON property.
     */
    @JsonIgnore
    public String getSource() {
        if (fieldId != null) {
            return fieldId;
        }
        return fieldCatalogId;
    }


}
