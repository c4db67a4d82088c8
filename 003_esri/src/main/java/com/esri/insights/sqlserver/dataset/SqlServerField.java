/*
 * Describes one column of a SQL Server dataset as an immutable value that is built through its
 * nested Builder, which Jackson also uses when reading JSON. The constructor fills defaults in a
 * fixed order: the internal name falls back to the public name, and then the expression falls back
 * to the internal name. A field given only a name and a type therefore ends up with all three
 * equal. getBuilderClone copies the built state into a new Builder, so a changed copy can be made
 * without touching this one. Equality and hashing cover the inherited state plus the four values
 * added here.
 */
package com.esri.insights.sqlserver.dataset;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonDeserialize(builder = SqlServerField.Builder.class)
public final class SqlServerField extends AdvancedField<ExtentSqlServer> implements InternalField {

    private final String internalName;
    private final CatalogId catalogId;
    private final String expression;
    private final SqlServerType sqlServerType;

    private SqlServerField(Builder builder) {
        super(builder);
        // getName() reads state set by super(builder), so this fallback only works after the super
        // call has run.
        this.internalName = MoreObjects.firstNonNull(builder.internalName, getName());
        this.catalogId = builder.catalogId;
        // This reads this.internalName after it has been defaulted, so for name "pop" with nothing
        // else set, both the internal name and the expression become "pop".
        this.expression = MoreObjects.firstNonNull(builder.expression, this.internalName);
        this.sqlServerType = builder.sqlServerType;
    }

    @Override
    @Nonnull
    @JsonProperty("internalName")
    public String getInternalName() {
        return this.internalName;
    }

    @Nullable
    @JsonProperty("catalogId")
    public CatalogId getCatalogId() {
        return this.catalogId;
    }

    @JsonIgnore
    public String getExpression() {
        return this.expression;
    }

    // hide unnecessary expression which equals internal name from API
    @JsonProperty("expression")
    private String getExpressionJson() {
        // A null here means a deserialized Builder leaves expression unset, and the constructor
        // then restores it from the internal name, so a JSON round trip keeps the same value.
        return this.expression == null || this.expression.equals(getInternalName()) ? null : this.expression;
    }

    @JsonProperty("sqlServerType")
    public SqlServerType getSqlServerType() {
        return this.sqlServerType;
    }

    @Override
    public Builder getBuilderClone() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SqlServerField)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final SqlServerField that = (SqlServerField) o;
        // This compares the real expression from getExpression, not the JSON form, so two fields
        // differing only in whether the expression was set explicitly are still equal once the
        // defaults match.
        return Objects.equals(this.getInternalName(), that.getInternalName()) &&
                Objects.equals(this.getCatalogId(), that.getCatalogId()) &&
                Objects.equals(this.getExpression(), that.getExpression()) &&
                getSqlServerType() == that.getSqlServerType();
    }

    @Override
    public int hashCode() {
        // super.hashCode() is included because equals also requires super.equals, which keeps
        // equal fields hashing alike.
        return Objects.hash(super.hashCode(), getInternalName(), getCatalogId(), getExpression(), getSqlServerType());
    }

    /**
     * Fields left null here mean "use the default" when build() runs, not "no value".
     */
    @JsonPOJOBuilder
    public static class Builder extends AdvancedField.Builder<ExtentSqlServer, Builder> {

        private String internalName;
        private CatalogId catalogId;
        private String expression;
        private SqlServerType sqlServerType;

        protected Builder() {
            super();
        }

        public Builder(String name, FieldType type) {
            super(name, type);
        }

        public Builder(SqlServerField from) {
            super(from);
            // This copies the already defaulted values, so a clone holds an explicit expression;
            // calling withInternalName on the clone leaves the expression at the old internal
            // name.
            this.internalName = from.internalName;
            this.catalogId = from.catalogId;
            this.expression = from.expression;
            this.sqlServerType = from.sqlServerType;
        }

        @JsonProperty("catalogId")
        public Builder withCatalogId(CatalogId value) {
            this.catalogId = value;
            return self();
        }

        @JsonProperty("expression")
        public Builder withExpression(String value) {
            this.expression = value;
            return self();
        }

        @JsonProperty("internalName")
        public Builder withInternalName(String value) {
            this.internalName = value;
            return self();
        }

        @JsonProperty("sqlServerType")
        public Builder withSqlServerType(SqlServerType value) {
            this.sqlServerType = value;
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public SqlServerField build() {
            return new SqlServerField(this);
        }

    }
}
