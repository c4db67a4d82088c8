/*
 * Binds one Subtype element: its name, its integer code and the per-field domain assignments
 * listed under FieldInfos. FgdbTableMetaInfo turns each one into a SubtypeDataset carrying this
 * code and name, mapping each field name to the domain named in its field info.
 */
package com.esri.insights.fgdbparser.model.xml;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

@JsonRootName("Subtype")
public class FgdbSubtypeBean {

  private final String name;
  private final int subtypeCode;

  /**
   * The FieldInfos wrapper element holds the field info items, each naming a field and the domain
   * that applies to it within this subtype.
   */
  @JsonProperty("FieldInfos")
  @JacksonXmlElementWrapper(localName = "FieldInfos")
  private final List<FgdbSubtypeFieldInfoBean> subtypeFieldInfoBeanList;

  public FgdbSubtypeBean(
          @JsonProperty("SubtypeName") String name,
          @JsonProperty("SubtypeCode") int subtypeCode,
          @JsonProperty("FieldInfos") List<FgdbSubtypeFieldInfoBean> subtypeFieldInfoBeanList) {
    this.name = name;
    this.subtypeCode = subtypeCode;
    this.subtypeFieldInfoBeanList = ListUtils.newList(subtypeFieldInfoBeanList);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("SubtypeName")
  public String getName() {
    return name;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("SubtypeCode")
  public int getSubtypeCode() {
    return subtypeCode;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("FieldInfos")
  public List<FgdbSubtypeFieldInfoBean> getSubtypeFieldInfoBeanList() {
    return ListUtils.newList(subtypeFieldInfoBeanList);
  }
}
