package com.esri.insights.connectors.postgresql.base.dataset;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.sde.ExtentSde;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A field of a PostgreSQL dataset: its column (internal name), the table it is stored in, the SQL
 * expression that computes it and the spatial type of a geometry column.
 */
@JsonDeserialize(builder = PostgresField.Builder.class)
public final class PostgresField extends AdvancedField<ExtentSde> implements InternalField {

    private final String internalName;
    private final String table;
    private final String expression;
    private final SpatialType spatialType;

    private PostgresField(Builder builder) {
        super(builder);
        this.internalName = MoreObjects.firstNonNull(builder.internalName, getName());
        this.table = builder.table;
        this.expression = MoreObjects.firstNonNull(builder.expression, this.internalName);
        this.spatialType = builder.spatialType;
    }

    @Override
    @Nonnull
    @JsonProperty("internalName")
    public String getInternalName() {
        return internalName;
    }

    /**
     * The table that stores the column, or null when it is not known.
     */
    @Nullable
    @JsonProperty("table")
    public String getTable() {
        return table;
    }

    /**
     * SQL expression of a computed field (e.g. a date part of another column); for a plain column
     * it equals the internal name.
     */
    @JsonIgnore
    public String getExpression() {
        return expression;
    }

    // an expression that only repeats the internal name is left out of the JSON
    @JsonProperty("expression")
    private String getExpressionJson() {
        return expression.equals(internalName) ? null : expression;
    }

    @Nullable
    @JsonProperty("spatialType")
    public SpatialType getSpatialType() {
        return spatialType;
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
        if (!(o instanceof PostgresField) || !super.equals(o)) {
            return false;
        }
        final PostgresField that = (PostgresField) o;
        return Objects.equals(internalName, that.internalName) &&
                Objects.equals(table, that.table) &&
                Objects.equals(expression, that.expression) &&
                spatialType == that.spatialType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), internalName, table, expression, spatialType);
    }

    @JsonPOJOBuilder
    public static class Builder extends AdvancedField.Builder<ExtentSde, Builder> {

        private String internalName;
        private String table;
        private String expression;
        private SpatialType spatialType;

        protected Builder() {
            super();
        }

        public Builder(String name, FieldType type) {
            super(name, type);
        }

        public Builder(PostgresField from) {
            super(from);
            this.internalName = from.internalName;
            this.table = from.table;
            // an expression that only repeats the column is not copied, so a clone given another
            // internal name reads that column
            this.expression = from.expression.equals(from.internalName) ? null : from.expression;
            this.spatialType = from.spatialType;
        }

        @JsonProperty("internalName")
        public Builder withInternalName(String value) {
            this.internalName = value;
            return self();
        }

        @JsonProperty("table")
        public Builder withTable(String value) {
            this.table = value;
            return self();
        }

        @JsonProperty("expression")
        public Builder withExpression(String value) {
            this.expression = value;
            return self();
        }

        @JsonProperty("spatialType")
        public Builder withSpatialType(SpatialType value) {
            this.spatialType = value;
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public PostgresField build() {
            return new PostgresField(this);
        }
    }
}
