/*
 * An entity that also exposes its relational catalog IEntityInfo.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.relationalcatalog.IEntityInfo;

public interface ICatalogEntity extends IEntity {
    IEntityInfo getEntityInfo();
}
