/*
 * Presents another view field as field info by forwarding every getter to it. A view that reads a
 * nested view therefore sees the same alias, type, size and spatial properties that the nested
 * field reports.
 */
package com.esri.ads2;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IViewFieldInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * The info of a field of a nested view, as seen from the view that reads it.
 */
public class ViewFieldInfo implements IViewFieldInfo {

    /**
     * Must not be null, since every getter dereferences it.
     */
    public final IField referencedField;

    public ViewFieldInfo(IField referencedField) {
        this.referencedField = referencedField;
    }

    /**
     * The name of the referenced field, which is the column the nested view returns.
     */
    @Override
    public String getFieldId() {
        return referencedField.getName();
    }

    @Override
    public String getAlias() {
        // When the referenced field is an EntityTreeField, this is the alias set in that view or
        // else its column's alias, so overrides carry through each level of nesting.
        return referencedField.getAlias();
    }

    @Override
    public esriFieldType getType() {
        return referencedField.getType();
    }

    @Override
    public Boolean getNullable() {
        return referencedField.getNullable();
    }

    @Override
    public Integer getLength() {
        return referencedField.getLength();
    }

    @Override
    public Integer getScale() {
        return referencedField.getScale();
    }

    @Override
    public Integer getPrecision() {
        return referencedField.getPrecision();
    }

    @Override
    public SpatialReference getSpatialReference() {
        return referencedField.getSpatialReference();
    }

    @Override
    public esriGeometryType getGeometryType() {
        return referencedField.getGeometryType();
    }

    @Override
    public Envelope getExtent() {
        return referencedField.getExtent();
    }
}
