/*
 * Entity definition that also names a view. Jackson deserializes it through the nested Builder,
 * which collects the view id and then builds a ViewEntity from itself.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ViewEntity.Builder.class)
public class ViewEntity extends EntityDefinition {

  private final String viewId;

  public ViewEntity(Builder builder) {
    super(builder);
    viewId = builder.viewId;
  }

  public String getViewId() {
    return viewId;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Builder extends EntityDefinitionBuilder {
    /**
     * Stays null when withViewId is never called.
     */
    private String viewId = null;

    public Builder withViewId(String viewId) {
      this.viewId = viewId;
      return this;
    }

    /**
     * Declared to return EntityDefinition but always returns a ViewEntity.
     */
    @Override
    public EntityDefinition build() {
      return new ViewEntity(this);
    }
  }
}
