/*
 * Lets a type expose one coded-value domain, which the visible REST view writes as the domain's id
 * rather than the full object.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public interface WithDomains {
  @JsonView(RestApi.Visible.class)
  @JsonIdentityReference(alwaysAsId = true)
  @JsonProperty("gdbDomain")
  CodedValueDomainDataset getGdbDomain();
}
