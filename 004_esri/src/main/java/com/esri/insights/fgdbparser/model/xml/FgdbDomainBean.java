/*
 * Binds a Domain element: its name and the coded values inside the CodedValues wrapper element.
 * FgdbTableMetaInfo keys domain datasets by this name. The getters are annotated for the
 * RestApi.Visible view, so both properties are written when serialised under that view.
 */
package com.esri.insights.fgdbparser.model.xml;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

@JsonRootName("Domain")
public class FgdbDomainBean {
  private final String domainName;
  /**
   * The wrapper annotation tells Jackson XML that the list items sit inside a CodedValues element,
   * not directly under Domain.
   */
  @JsonProperty("CodedValues")
  @JacksonXmlElementWrapper(localName = "CodedValues")
  private final List<FgdbCodedValue> fgdbCodedValues;

  public FgdbDomainBean(@JsonProperty("DomainName") String domainName,
                        @JsonProperty("CodedValues") List<FgdbCodedValue> fgdbCodedValues) {
    this.domainName = domainName;
    this.fgdbCodedValues = ListUtils.newList(fgdbCodedValues);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("DomainName")
  public String getDomainName() {
    return domainName;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("CodedValues")
  public List<FgdbCodedValue> getFgdbCodedValues() {
    return ListUtils.newList(fgdbCodedValues);
  }
}
