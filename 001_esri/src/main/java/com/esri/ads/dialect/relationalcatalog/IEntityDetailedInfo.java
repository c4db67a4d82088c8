/*
 * Read-only view of an entity's keys, indexes and display details, with fields referenced by
 * catalog id.
 */
package com.esri.ads.dialect.relationalcatalog;

import java.util.List;

public interface IEntityDetailedInfo {

  public boolean isSpatial();

  public List<String> getPrimaryKeyFieldCatalogIds();

  public List<IIndexInfo> getIndexInfos();

  public String getAlias();

}
