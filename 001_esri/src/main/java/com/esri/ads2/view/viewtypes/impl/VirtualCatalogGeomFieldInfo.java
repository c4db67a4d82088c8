package com.esri.ads2.view.viewtypes.impl;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads2.CatalogFieldInfo;
import com.esri.core.geometry.SpatialReference;

/**
 * The info of a geometry an advanced view computes rather than reads from a table column.
 */
public class VirtualCatalogGeomFieldInfo extends CatalogFieldInfo {

    public VirtualCatalogGeomFieldInfo(String name, int srid, esriGeometryType geometryType) {
        super(name, esriFieldType.esriFieldTypeGeometry, name, true);
        set("geometryType", geometryType.toString());
        set("srid", String.valueOf(srid));
        set("spatialReference", SpatialReference.create(srid));
    }
}
