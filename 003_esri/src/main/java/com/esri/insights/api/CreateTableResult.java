/*
 * Result of creating a table, serialized under the type name create-table-result. It adds a layer
 * name, schema, table and entity types to the progress and connector id held by Empty.
 */
package com.esri.insights.api;

import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@ResultType(name = "create-table-result")
public class CreateTableResult
  extends Empty
{
  private final String name;
  private final String schema;
  private final String table;
  private final List<EntityType<BaseField>> entityTypes;

  public CreateTableResult(
    @JsonProperty("progress") Integer progress,
    @JsonProperty("connectorId") String connectorId,
    @JsonProperty("name") String name,
    @JsonProperty("schema") String schema,
    @JsonProperty("table") String table,
    @JsonProperty("entityTypes") List<EntityType<BaseField>> entityTypes
  )
  {
    super(progress, connectorId);
    // A null name falls back to "Layer"; schema and table are stored as given, including null.
    this.name = name == null ? "Layer" : name;
    this.schema = schema;
    this.table = table;
    this.entityTypes = ListUtils.newList(entityTypes);
  }

  @JsonProperty("name")
  public String getName()
  {
    return name;
  }

  @JsonProperty("schema")
  public String getSchema()
  {
    return schema;
  }

  @JsonProperty("table")
  public String getTable()
  {
    return table;
  }

  @JsonProperty("entityTypes")
  public List<EntityType<BaseField>> getEntityTypes()
  {
    // The stored list is passed through ListUtils.newList again on every read rather than being
    // returned as held.
    return ListUtils.newList(entityTypes);
  }
}
