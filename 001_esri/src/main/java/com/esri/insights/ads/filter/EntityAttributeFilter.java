/*
 * Attribute filter that names its target with a field string and converts through
 * ADSConditions.entityAttributeAsPredicate. Unknown JSON properties are skipped when binding.
 */
package com.esri.insights.ads.filter;

import com.esri.insights.ads.AdsField;
import com.esri.insights.api.expressions.Expression;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@JsonDeserialize(as = EntityAttributeFilter.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityAttributeFilter extends AttributeFilter {
    /**
     * Compared with each EntityField's source. If none matches, the text after the last dot
     * becomes a STRING catalog field name instead.
     */
    private final String field;

    public EntityAttributeFilter(@JsonProperty("operator") Operator operator,
                                 @JsonProperty("field") String field,
                                 @JsonProperty("values") List<Object> values,
                                 @JsonProperty("value") JsonNode value) {
        super(operator, values, value);
        this.field = field;
    }

    @Override
    public Expression asExpression(List<AdsField> fields) {
        return ADSConditions.entityAttributeAsPredicate(this, fields);
    }

    public String getField() {
        return field;
    }
}
