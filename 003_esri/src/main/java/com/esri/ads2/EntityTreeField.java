/*
 * Base for view fields: holds the name plus an optional alias, type and statistic set for the
 * view, and answers every other property by reading the field info that a subclass supplies
 * through fieldInfo(). Alias and type fall back to that info only when they are not set here. When
 * fieldInfo() returns null, alias and type return whatever was set here, and the other properties
 * return null.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.esriGeometryType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads2.deserialize.FieldDeserializer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A field of a view. Alias and type given for the view field win; everything else comes from the
 * field info it reads, if any.
 */
@JsonDeserialize(using = FieldDeserializer.class)
public abstract class EntityTreeField implements IField {

    private final String name;
    private String alias;
    private esriFieldType type;
    /**
     * Never derived from the field info; it stays null unless setStatistic is called.
     */
    private esriStatisticType statistic;

    protected EntityTreeField(String name) {
        this.name = name;
    }

    /**
     * The info of the column the field reads; null for a field computed in the view.
     */
    protected abstract IFieldInfo fieldInfo();

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setType(esriFieldType type) {
        this.type = type;
    }

    public void setStatistic(esriStatisticType statistic) {
        this.statistic = statistic;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public esriStatisticType getStatistic() {
        return statistic;
    }

    @Override
    public String getAlias() {
        // Example: with no alias set and a field info whose alias is Population, Population is
        // returned; if the alias is set to Pop, Pop is returned instead. With neither, the result
        // is null.
        if (alias != null || fieldInfo() == null) {
            return alias;
        }
        return fieldInfo().getAlias();
    }

    @Override
    public esriFieldType getType() {
        // Uses the same precedence as getAlias. The null check and the read each call fieldInfo();
        // the subclasses shown return a final field, so both calls see the same info.
        if (type != null || fieldInfo() == null) {
            return type;
        }
        return fieldInfo().getType();
    }

    @Override
    public Boolean getNullable() {
        // These getters have no local override: a field without field info reports null for
        // nullability, length, scale, precision, spatial reference, geometry type and extent.
        return fieldInfo() == null ? null : fieldInfo().getNullable();
    }

    @Override
    public Integer getLength() {
        return fieldInfo() == null ? null : fieldInfo().getLength();
    }

    @Override
    public Integer getScale() {
        return fieldInfo() == null ? null : fieldInfo().getScale();
    }

    @Override
    public Integer getPrecision() {
        return fieldInfo() == null ? null : fieldInfo().getPrecision();
    }

    @Override
    public SpatialReference getSpatialReference() {
        return fieldInfo() == null ? null : fieldInfo().getSpatialReference();
    }

    @Override
    public esriGeometryType getGeometryType() {
        return fieldInfo() == null ? null : fieldInfo().getGeometryType();
    }

    @Override
    public Envelope getExtent() {
        return fieldInfo() == null ? null : fieldInfo().getExtent();
    }

    @Override
    public String toString() {
        return name;
    }
}
