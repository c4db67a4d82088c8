/*
 * Analysis source that refers to a feature layer by item id and url and carries a checkAccess
 * flag. The type name registers it for polymorphic Jackson handling as "source-feature-layer".
 * Value-based equals and hashCode make two sources with the same fields compare and hash alike.
 */
package com.esri.insights.portal;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

@SourceType(name = "source-feature-layer")
@JsonTypeName(value = "source-feature-layer")
public class SourceFeatureLayer implements Source {
  private final String itemId;
  private final String url;
  private final boolean checkAccess;

  public SourceFeatureLayer(@JsonProperty("itemId") String itemId, @JsonProperty("url") String url, @JsonProperty("checkAccess") boolean checkAccess) {
    this.itemId = itemId;
    this.url = url;
    this.checkAccess = checkAccess;
  }

  @JsonProperty("itemId")
  public String getItemId() {
    return itemId;
  }

  @JsonProperty("url")
  public String getUrl() {
    return url;
  }

  @JsonProperty("checkAccess")
  public boolean isCheckAccess() {
    return checkAccess;
  }

  /**
   * Equality requires the exact same runtime class, so a subclass instance never equals a
   * SourceFeatureLayer, and all three fields, checkAccess included, must match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SourceFeatureLayer that = (SourceFeatureLayer) o;
    return isCheckAccess() == that.isCheckAccess() && Objects.equals(getItemId(), that.getItemId()) && Objects.equals(getUrl(), that.getUrl());
  }

  /**
   * Hashes the same three fields that equals compares, so equal sources always produce equal hash
   * codes.
   */
  @Override
  public int hashCode() {
    return Objects.hash(getItemId(), getUrl(), isCheckAccess());
  }
}
