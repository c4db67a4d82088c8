/*
 * Minimal read-only description of a catalog entity, identified by its catalog id.
 */
package com.esri.ads.dialect.relationalcatalog;

public interface IEntityInfo {

  public String getCatalogId();

  public String getAlias();

  public boolean isManaged();

}
