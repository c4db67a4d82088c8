/*
 * Describes one index: its kind, uniqueness, name and covered fields by catalog id.
 */
package com.esri.ads.dialect.relationalcatalog;

import java.util.List;

public interface IIndexInfo {

  public esriIndexType getType();

  public List<String> getIndexFieldCatalogIds();

  public boolean isUnique();

  public String name();

}
