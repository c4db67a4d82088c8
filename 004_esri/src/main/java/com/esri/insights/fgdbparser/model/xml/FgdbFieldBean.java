/*
 * Binds one Field element to its name and optional Domain. A field without a Domain element has a
 * null domain, which FgdbTableMetaInfo filters out before building domain datasets.
 */
package com.esri.insights.fgdbparser.model.xml;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonView;

@JsonRootName("Field")
public class FgdbFieldBean {

  private final String name;
  private final FgdbDomainBean domainBean;

  public FgdbFieldBean(@JsonProperty("Name") String name, @JsonProperty("Domain") FgdbDomainBean domainBean) {
    this.name = name;
    this.domainBean = domainBean;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("Name")
  public String getName() {
    return name;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("Domain")
  public FgdbDomainBean getFgdbDomainBean() {
    return domainBean;
  }
}
