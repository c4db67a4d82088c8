/*
 * Attribute filter that identifies its field by an entity name plus either a field id or a catalog
 * field id. It converts through ADSConditions.whereAttributeAsPredicate.
 */
package com.esri.insights.ads.filter;

import com.esri.insights.ads.AdsField;
import com.esri.insights.api.expressions.Expression;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(as = WhereAttributeFilter.class)
public class WhereAttributeFilter extends AttributeFilter {

    /**
     * Must equal the matched EntityField's entity name. The value from getSource must match that
     * field's source as well, or conversion throws.
     */
    private final String entityName;
    private final String fieldId;
    private final String fieldCatalogId;

    public WhereAttributeFilter(@JsonProperty("operator") Operator operator,
                                @JsonProperty("values") List<Object> values,
                                @JsonProperty("entityName") String entityName,
                                @JsonProperty("fieldId") String fieldId,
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

    public String getEntityName() {
        return entityName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getFieldCatalogId() {
        return fieldCatalogId;
    }

    /**
     * fieldId takes precedence whenever it is non-null, so the catalog id is used only when no
     * field id was given. With both absent, null is returned, and the field lookup then compares
     * source against null.
     */
    public String getSource() {
        if (fieldId != null) {
            return fieldId;
        } else {
            return fieldCatalogId;
        }
    }

}
