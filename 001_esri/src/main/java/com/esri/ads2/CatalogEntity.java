/*
 * A catalog-backed entity, built either by Jackson from a name and catalog id, or from an entity
 * description with a filter and an index list. The two constructors fill different state. The JSON
 * path sets catalogId, also stores it under the "catalogId" property, and leaves the base entity
 * null with an empty index list and no filter. The other path keeps the entity info and indexes
 * and leaves catalogId null.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.relationalcatalog.IEntityInfo;
import com.esri.ads.dialect.relationalcatalog.IIndexInfo;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(as=CatalogEntity.class)
public class CatalogEntity extends Entity implements ICatalogEntity {

  private final IEntityInfo baseEntity;
  private final List<IIndexInfo> indexInfoList;
  private final String catalogId;

  @JsonCreator
  public CatalogEntity(@JsonProperty("name") String name, @JsonProperty("catalogId") String catalogId) {
    super(name, null);
    this.baseEntity = null;
    this.indexInfoList = new ArrayList<>();
    this.catalogId = catalogId;
    set("catalogId", catalogId);
  }

  public CatalogEntity(IEntityInfo entityInfo, String name, ICondition filter, List<IIndexInfo> indexInfos) {
    super(name, filter);
    this.indexInfoList = indexInfos;
    // When the entity info is itself a property set, it becomes this entity's properties directly,
    // so property reads go to that same object; otherwise the properties start empty.
    if( entityInfo instanceof IPropertySet ) {
      this.propertySet = (IPropertySet)entityInfo;
    } else {
      this.propertySet = new PropertySet();
    }
    this.catalogId = null;
    this.baseEntity = entityInfo;
  }

  @Override
  public IEntityInfo getEntityInfo() {
    return baseEntity;
  }

  public List<IIndexInfo> indexInfos() {
    // Returns a fresh copy, so callers cannot change the stored list through the result.
    return Lists.newArrayList(this.indexInfoList);
  }

  public String getCatalogId() {
    return catalogId;
  }

}
