/*
 * Holds one geodatabase subtype, built from JSON and written back in the visible REST view: its
 * numeric code, its name, and a map of coded-value domains keyed by string. Equality and hashing
 * use all three values.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;
import java.util.Objects;

public class SubtypeDataset {

  private final long code;
  private final String name;

  private final Map<String, CodedValueDomainDataset> gdbDomains;

  public SubtypeDataset(
      @JsonProperty(
          "id") long code,
      @JsonProperty(
          "name") String name,
      @JsonProperty(
          "gdbDomains") Map<String, CodedValueDomainDataset> gdbDomains) {
    this.code = code;
    this.name = name;
    this.gdbDomains = ListUtils.newMap(gdbDomains);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "id")
  public long getId() {
    // The code field is published under the JSON name "id", which matches the constructor's "id"
    // parameter.
    return code;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "name")
  public String getName() {
    return name;
  }

  @JsonView(RestApi.Visible.class)
  @JsonInclude
  @JsonIdentityReference(alwaysAsId = true)
  @JsonProperty(
      "gdbDomains")
  public Map<String, CodedValueDomainDataset> getGdbDomains() {
    return gdbDomains;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Using instanceof lets a subclass instance compare equal to a SubtypeDataset that holds the
    // same values.
    if (!(o instanceof SubtypeDataset)) {
      return false;
    }

    SubtypeDataset that = (SubtypeDataset) o;

    return code == that.code
        && Objects.equals(getName(), that.getName())
        && Objects.equals(getGdbDomains(), that.getGdbDomains());
  }

  @Override
  public int hashCode() {
    return Objects.hash(code, getName(), getGdbDomains());
  }
}
