/*
 * A geometry field with its key fields and extent fields keyed by XMIN, YMIN, XMAX and YMAX. It
 * narrows getFieldInfo to ICatalogFieldInfo.
 */
package com.esri.ads.dialect.featurelayer;

import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;

import java.util.List;
import java.util.Map;

public interface IGeometryField extends IEntityField {

    List<IEntityField> getKeyFields();

    Map<esriExtentField, IEntityField> getExtentFields();

    @Override
    ICatalogFieldInfo getFieldInfo();
}
