/*
 * Root binding for a table definition: the field array, the list of subtypes and the name of the
 * field that holds subtype codes. FgdbTableMetaInfo reads all three to decide whether to build one
 * dataset per subtype or a single default one.
 */
package com.esri.insights.fgdbparser.model.xml;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

@JsonRootName("esri:DataElement")
public class FgdbTableBean {
  @JsonProperty("Fields")
  @JacksonXmlElementWrapper(localName = "Fields")
  private final FgdbFieldArrayBean fgdbFieldArrayBean;
  @JsonProperty("Subtypes")
  private final List<FgdbSubtypeBean> subtypeList;

  private final String subtypeFieldName;

  public FgdbTableBean(
          @JsonProperty("Fields") FgdbFieldArrayBean fgdbFieldArrayBean,
          @JsonProperty("Subtypes") List<FgdbSubtypeBean> subtypeList,
          @JsonProperty("SubtypeFieldName") String subtypeFieldName) {
    this.fgdbFieldArrayBean = fgdbFieldArrayBean;
    this.subtypeList = ListUtils.newList(subtypeList);
    // Lowercased on input, so SubtypeCode becomes subtypecode; null stays null, and
    // FgdbTableMetaInfo treats a null name, like an empty subtype list, as no subtypes and builds
    // a single default dataset.
    this.subtypeFieldName = subtypeFieldName == null ? null : subtypeFieldName.toLowerCase();
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("Fields")
  public FgdbFieldArrayBean getFgdbFieldArray() {
    return fgdbFieldArrayBean;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("Subtypes")
  public List<FgdbSubtypeBean> getFgdbSubtypeList() {
    return ListUtils.newList(subtypeList);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("SubtypeFieldName")
  public String getSubtypeFieldName() {
    return subtypeFieldName;
  }
}
