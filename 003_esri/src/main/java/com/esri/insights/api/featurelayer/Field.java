/*
 * Describes one column of a feature layer: its name, display alias, Esri type, optional length and
 * coded-value domain, plus virtual, visible and SQL type values kept internal. The constructors
 * normalize input the same way: alias falls back to name, and a missing visible flag becomes true.
 * The eight-argument form, whose parameters carry the JSON keys, also turns a sqlType of
 * sqlTypeTime into a DATE type. The public schema getters are written under RestApi.Visible, while
 * the getters for the three internal values are marked ignored so serialization does not write
 * them.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

public class Field {
    public final String name;
    public final String alias;
    public final EsriFieldType type;
    public final Integer length;
    public final CodedValueDomain domain;
    private final boolean virtual;
    private final boolean visible;
    private final String sqlType;

    public Field(String name, String alias, EsriFieldType type) {
        // Short form: no length or domain, not virtual, visible, and no SQL type.
        this(name, alias, type, null, null, false, true);
    }

    public Field(String name, String alias, EsriFieldType type, Integer length, CodedValueDomain domain,
                 boolean virtual, Boolean visible) {
        this.name = name;
        this.virtual = virtual;
        // Guava's firstNonNull returns the alias when set, otherwise the name, and throws
        // NullPointerException when both are null.
        this.alias = MoreObjects.firstNonNull(alias, name);
        this.type = type;
        this.length = length;
        this.domain = domain;
        // Boxed visible lets callers pass null, which counts as visible, so only an explicit false
        // hides the field.
        if (visible == null) {
            this.visible = true;
        } else {
            this.visible = visible;
        }
        sqlType = null;
    }

    public Field(@JsonProperty("name") String name,
                 @JsonProperty("alias") String alias,
                 @JsonProperty("type") EsriFieldType type,
                 @JsonProperty("length") Integer length,
                 @JsonProperty("domain") CodedValueDomain domain,
                 @JsonProperty("virtual") boolean virtual,
                 @Nullable @JsonProperty("visible") Boolean visible,
                 @Nullable @JsonProperty("sqlType") String sqlType) {
        this.name = name;
        this.virtual = virtual;
        this.alias = MoreObjects.firstNonNull(alias, name);
        this.length = length;
        this.domain = domain;
        if (visible == null) {
            this.visible = true;
        } else {
            this.visible = visible;
        }
        this.sqlType = sqlType;
        // The stored type depends on sqlType: whatever type arrives with sqlType sqlTypeTime is
        // stored as DATE, while any other sqlType, null included, keeps the given type.
        if ("sqlTypeTime".equals(sqlType)) {
            this.type = EsriFieldType.DATE;
        } else {
            this.type = type;
        }
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("alias")
    public String getAlias() {
        return alias;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("type")
    public EsriFieldType getType() {
        return type;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("length")
    public Integer getLength() {
        return length;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("domain")
    public CodedValueDomain getDomain() {
        return domain;
    }

    @JsonIgnore
    public boolean isVirtual() {
        return virtual;
    }

    @JsonIgnore
    public boolean isVisible() {
        return visible;
    }

    @JsonIgnore
    public String getSqlType() {
        return sqlType;
    }
}
