/*
 * Adds a catalog identifier to the general field-info contract.
 */
package com.esri.ads.dialect.relationalcatalog;

import com.esri.ads.dialect.IFieldInfo;

public interface ICatalogFieldInfo extends IFieldInfo {

  String getCatalogId();

}
