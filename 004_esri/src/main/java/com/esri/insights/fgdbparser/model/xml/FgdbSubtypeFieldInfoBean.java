/*
 * Binds one field-to-domain assignment inside a subtype's FieldInfos. Either name may be null, and
 * FgdbTableMetaInfo skips an entry when either is missing or when its domain name matches no
 * domain declared on a field.
 */
package com.esri.insights.fgdbparser.model.xml;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonView;

@JsonRootName("Subtype")
public class FgdbSubtypeFieldInfoBean {

  private final String fieldName;
  private final String domainName;

  public FgdbSubtypeFieldInfoBean(@JsonProperty("FieldName") String fieldName, @JsonProperty("DomainName") String domainName) {
    this.fieldName = fieldName;
    this.domainName = domainName;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("FieldName")
  public String getFieldName() {
    return fieldName;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("DomainName")
  public String getDomainName() {
    return domainName;
  }
}
