/*
 * Combines column facts fixed at construction with values read from its own property set. Catalog
 * id, type, alias, nullability, scale and precision are final fields. Length, spatial reference,
 * geometry type and extent are looked up by property name on each call, so they reflect whatever
 * was last set.
 */
package com.esri.ads2;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * A column of a catalog entity. Besides the values given here it carries the properties the
 * catalog fills in: sqlSchema, sqlTable, sqlColumn, sqlType, dataType, and for geometry columns
 * geometryType, srid, spatialReference and extent.
 */
public class CatalogFieldInfo extends PropertySet implements ICatalogFieldInfo {

    private final String catalogId;
    private final esriFieldType type;
    private final String alias;
    private final Boolean nullable;
    private final Integer scale;
    private final Integer precision;

    public CatalogFieldInfo(String catalogId, esriFieldType type, String alias, Boolean nullable) {
        // With four arguments, both scale and precision are null.
        this(catalogId, type, alias, nullable, null, null);
    }

    public CatalogFieldInfo(String catalogId, esriFieldType type, String alias, Boolean nullable, Integer precision) {
        // The fifth argument is the precision, not the scale: passing 10 gives precision 10 and a
        // null scale.
        this(catalogId, type, alias, nullable, null, precision);
    }

    public CatalogFieldInfo(String catalogId, esriFieldType type, String alias, Boolean nullable, Integer scale, Integer precision) {
        this.catalogId = catalogId;
        this.type = type;
        this.alias = alias;
        this.nullable = nullable;
        this.scale = scale;
        this.precision = precision;
    }

    @Override
    public String getCatalogId() {
        return catalogId;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public esriFieldType getType() {
        return type;
    }

    @Override
    public Boolean getNullable() {
        return nullable;
    }

    @Override
    public Integer getLength() {
        // Length has no constructor argument; it is read from the "length" property on each call.
        return getInteger("length");
    }

    @Override
    public Integer getScale() {
        return scale;
    }

    @Override
    public Integer getPrecision() {
        return precision;
    }

    @Override
    public SpatialReference getSpatialReference() {
        // The stored value is cast, so a "spatialReference" property of another type makes this
        // throw ClassCastException.
        return (SpatialReference) get("spatialReference");
    }

    @Override
    public esriGeometryType getGeometryType() {
        // The geometry type is stored as text and converted back on each call through
        // esriGeometryType.fromString.
        return esriGeometryType.fromString(getString("geometryType"));
    }

    @Override
    public Envelope getExtent() {
        return (Envelope) get("extent");
    }
}
