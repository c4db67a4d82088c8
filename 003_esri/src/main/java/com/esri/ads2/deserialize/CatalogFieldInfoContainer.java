package com.esri.ads2.deserialize;

import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;

/**
 * Finds the catalog info of a column by its catalog id.
 */
public interface CatalogFieldInfoContainer {

    ICatalogFieldInfo byCatalogId(String fieldCatalogId);
}
