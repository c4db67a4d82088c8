/*
 * Binds the field elements found inside a FieldArray wrapper; FgdbTableMetaInfo streams them to
 * find field names and their domains. The list passes through ListUtils.newList both on
 * construction and on every read.
 */
package com.esri.insights.fgdbparser.model.xml;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

public class FgdbFieldArrayBean {

  @JsonProperty("FieldArray")
  @JacksonXmlElementWrapper(localName = "FieldArray")
  private final List<FgdbFieldBean> fgdbFieldBeans;

  public FgdbFieldArrayBean(@JsonProperty("FieldArray") List<FgdbFieldBean> fgdbFieldBeans) {
    this.fgdbFieldBeans = ListUtils.newList(fgdbFieldBeans);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("FieldArray")
  public List<FgdbFieldBean> getFgdbFieldBeans() {
    return ListUtils.newList(fgdbFieldBeans);
  }
}
