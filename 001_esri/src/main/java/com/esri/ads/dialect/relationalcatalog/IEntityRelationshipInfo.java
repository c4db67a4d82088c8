/*
 * Names a related entity and its own and parent key fields, all by catalog id.
 */
package com.esri.ads.dialect.relationalcatalog;

import java.util.List;

public interface IEntityRelationshipInfo {

  public String getEntityCatalogId();

  public List<String> getKeyFieldCatalogIds();

  public List<String> getParentKeyFieldCatalogIds();

}
