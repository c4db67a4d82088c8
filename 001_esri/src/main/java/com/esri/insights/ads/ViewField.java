/*
 * Entity field that also carries a field id. Jackson deserializes it through ViewFieldBuilder,
 * whose with-prefixed methods such as withFieldId set the values. build() then passes the builder
 * to the constructor, which takes the inherited values through super and then the field id.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = ViewField.ViewFieldBuilder.class)
public class ViewField extends EntityField {

  private final String fieldId;

  public ViewField(ViewFieldBuilder builder) {
    super(builder);
    fieldId = builder.fieldId;
  }

  public String getFieldId() {
    return fieldId;
  }

  @JsonPOJOBuilder
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ViewFieldBuilder extends EntityFieldBuilder<ViewFieldBuilder> {
    private String fieldId = null;

    public ViewFieldBuilder withFieldId(String fieldId) {
      this.fieldId = fieldId;
      return this;
    }

    /**
     * Supplies the concrete builder type that EntityFieldBuilder is parameterized with.
     */
    @Override
    public ViewFieldBuilder self() {
      return this;
    }

    @Override
    public ViewField build() {
      return new ViewField(this);
    }
  }
}
