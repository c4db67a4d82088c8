/*
 * Serializable description of a packaged dataset: its name, its result entity types and the
 * relationships between them, as stored in package.json. Jackson leaves out null properties and
 * ignores unknown ones when reading. The constructor and both list getters pass the lists through
 * ListUtils.newList.
 */
package com.esri.insights;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@ResultType(name = "package-item")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageItem implements Result {

  private final String datasetName;
  private final List<EntityType<BaseField>> entityTypes;
  private final List<Relationship<EntityType<BaseField>>> relationships;

  public PackageItem(
    @JsonProperty("datasetName") String datasetName,
    @JsonProperty("entityTypes") List<EntityType<BaseField>> entityTypes,
    @JsonProperty("relationships") List<Relationship<EntityType<BaseField>>> relationships
    ) {
    this.datasetName = datasetName;
    this.entityTypes = ListUtils.newList(entityTypes);
    this.relationships = ListUtils.newList(relationships);
  }


  @Override
  public String getConnectorId() {
    // Returns null; the item is not tied to a connector.
    return null;
  }

  @JsonProperty("datasetName")
  public String getDatasetName() {
    return datasetName;
  }

  @JsonProperty("entityTypes")
  public List<EntityType<BaseField>> getEntityTypes() {
    return ListUtils.newList(entityTypes);
  }

  @JsonProperty("relationships")
  public List<Relationship<EntityType<BaseField>>> getRelationships() {
    return ListUtils.newList(relationships);
  }
}
