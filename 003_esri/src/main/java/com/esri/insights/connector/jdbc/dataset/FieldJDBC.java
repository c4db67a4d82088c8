/*
 * Describes one column of a JDBC dataset: its visible name, the internalName used in SQL, an
 * optional SQL expression that computes it, an optional catalog table, and a flag saying the
 * source query omits it so an outer SELECT must compute it. DatasetJDBC calls internalNameForSQL
 * and fullExpressionForSQL when building SELECT lists. Two static getEsriFieldType overloads map
 * either a java.sql.Types code or a dialect type name onto the Insights FieldType, and return
 * empty for anything unmapped. Fields are immutable, and the self-typed generic Builder lets
 * GeometryFieldJDBC extend it while chained calls keep the subclass builder type.
 */
package com.esri.insights.connector.jdbc.dataset;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Polymorphic JSON is tagged by type name. defaultImpl makes JSON with no type name deserialize as
 * a plain FieldJDBC.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, defaultImpl = FieldJDBC.class)
@JsonTypeName("FieldJDBC")
@JsonSubTypes({@JsonSubTypes.Type(GeometryFieldJDBC.class)})
@JsonDeserialize(builder = FieldJDBC.Builder.class)
public class FieldJDBC extends AbstractField implements InternalField {

    private final CatalogTable table;
    private final String internalName;
    private final String sqlExpression;
    private final boolean isExcludedFromQuery;

    protected FieldJDBC(Builder<? extends Builder<?>> builder) {
        super(builder);
        table = builder.table;
        // When the builder has no internal name, the field name is used. For example, name "Sales"
        // with no internalName gives internalName "Sales".
        internalName = MoreObjects.firstNonNull(builder.internalName, getName());
        sqlExpression = builder.sqlExpression;
        isExcludedFromQuery = builder.isExcludedFromQuery;
    }

    @Nullable
    @JsonProperty("CatalogTable")
    public CatalogTable getTable() {
        return table;
    }

    @JsonProperty("internalName")
    @Override
    public String getInternalName() {
        return internalName;
    }

    @JsonProperty("excludedFromQuery")
    public boolean isExcludedFromQuery() {
        return isExcludedFromQuery;
    }

    @Nullable
    @JsonProperty("expression")
    public String getExpression() {
        // Serialized as "expression", and null when the field has no SQL expression.
        return getSqlExpression().orElse(null);
    }

    @JsonIgnore
    public Optional<String> getSqlExpression() {
        return (sqlExpression == null) ? Optional.empty() : Optional.of(sqlExpression);
    }

    public String internalNameForSQL(IdentifierEnquoter enquoter) {
        return enquoter.enquote(internalName);
    }

    public String fullExpressionForSQL(IdentifierEnquoter enquoter) {
        // With expression "price*qty" and internalName total this yields price*qty AS "total",
        // where the quoting comes from the enquoter. Without an expression it yields only the
        // quoted name.
        return getSqlExpression().map(e -> e + " AS ").orElse("") + enquoter.enquote(internalName);
    }

    /**
     * Conversion from java.sql.Types to generic esri field insights.
     * @param sqlType sql type as an integer using java sql codes
     * @return field as an enum represents generic type in insights-api
     */
    public static Optional<FieldType> getEsriFieldType(int sqlType) {

        // The case values are java.sql.Types codes. BIGINT maps to INT just like INTEGER, and
        // TINYINT maps to SMALLINT. Unlisted codes such as BOOLEAN or BINARY leave esriType null,
        // so the result is empty.
        FieldType esriType = null;

        switch (sqlType) {
            case 1: // CHAR
            case -15: // NCHAR
            case 12: // VARCHAR
            case -9: // NVARCHAR
            case -1: // LONGVARCHAR
            case -8: // ROWID
                esriType = FieldType.STRING;
                break;
            case -5: // BIGINT
            case 4: // INTEGER
                esriType = FieldType.INT;
                break;
            case -6: // TINYINT
            case 5: // SMALLINT
                esriType = FieldType.SMALLINT;
                break;
            case 7: // REAL
                esriType = FieldType.SINGLE;
                break;
            case 2: // NUMERIC
            case 3: // DECIMAL
            case 6: // FLOAT
            case 8: // DOUBLE
                esriType = FieldType.DOUBLE;
                break;
            case 92: // TIME
                esriType = FieldType.TIME;
                break;
            case 91: // DATE
                esriType = FieldType.DATE;
                break;
            case 93: // TIMESTAMP
                esriType = FieldType.TIMESTAMP;
                break;
        }

        return Optional.ofNullable(esriType);
    }

    /**
     * Conversion from sql type name to generic esri FieldType(insights-api).
     * @param sqlDialect sqlDialect
     * @param sqlTypeName sql type name
     * @return generic FieldType from insights-api
     */
    public static Optional<FieldType> getEsriFieldType(SQLDialect sqlDialect, String sqlTypeName) {

        // This check must come before the switch, because switching on a null enum throws
        // NullPointerException.
        if (sqlDialect.getFieldType(sqlTypeName) == null) {
            return Optional.empty();
        }

        FieldType esriType = null;

        // Dialect BOOLEAN maps to INT. Any dialect type not listed leaves the result empty.
        switch (sqlDialect.getFieldType(sqlTypeName)) {
            case FLOAT:
                esriType = FieldType.DOUBLE;
                break;
            case BOOLEAN:
            case INTEGER:
                esriType = FieldType.INT;
                break;
            case STRING:
                esriType = FieldType.STRING;
                break;
            case DATE:
                esriType = FieldType.DATE;
                break;
            case TIME:
                esriType = FieldType.TIME;
                break;
            case TIMESTAMP:
                esriType = FieldType.TIMESTAMP;
                break;
            case GEOGRAPHY:
            case GEOMETRY:
                esriType = FieldType.GEOMETRY;
                break;
        }

        return Optional.ofNullable(esriType);
    }

    public FieldJDBC toSimpleField() {
        // Builds a copy with no expression and the exclusion flag cleared, so SQL refers to the
        // column only by internal name. The copy is always a plain FieldJDBC, even when called on
        // a GeometryFieldJDBC.
        return new Builder<>(this).withExcludedFromQuery(false).withExpression(null).build();
    }

    public boolean hasChildFields() {
        // Null-safe: a null child list counts as having no children.
        return getChildFields() != null && !getChildFields().isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass equality means a FieldJDBC never equals a GeometryFieldJDBC. Beyond the
        // superclass check, only internalName is compared, not the table, the expression or the
        // exclusion flag.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final FieldJDBC jdbcField = (FieldJDBC) o;
        return Objects.equals(getInternalName(), jdbcField.getInternalName());
    }

    @Override
    public int hashCode() {
        // Hashes exactly what equals compares, the superclass hash plus internalName, so equal
        // fields hash alike.
        return Objects.hash(super.hashCode(), getInternalName());
    }

    @Override
    public Builder<?> getBuilderClone() {
        return new Builder<>(this);
    }

    @JsonPOJOBuilder
    public static class Builder<B extends Builder<B>> extends AbstractField.Builder<B> {

        private CatalogTable table;
        private String internalName;
        private String sqlExpression;
        private boolean isExcludedFromQuery;

        public Builder() {
        }

        public Builder(String name, FieldType type) {
            super(name, type);
        }

        /**
         * Copies all four JDBC-specific fields, so a built copy keeps the same expression,
         * exclusion flag and table.
         */
        public Builder(FieldJDBC field) {
            super(field);
            this.internalName = field.internalName;
            this.sqlExpression = field.sqlExpression;
            this.isExcludedFromQuery = field.isExcludedFromQuery;
            this.table = field.table;
        }

        @JsonProperty("CatalogTable")
        public B withTable(CatalogTable value) {
            this.table = value;
            return self();
        }

        @JsonProperty("internalName")
        public B withInternalName(String value) {
            this.internalName = value;
            return self();
        }

        @JsonProperty("expression")
        public B withExpression(String value) {
            this.sqlExpression = value;
            return self();
        }

        @JsonProperty("excludedFromQuery")
        public B withExcludedFromQuery(boolean value) {
            this.isExcludedFromQuery = value;
            return self();
        }

        @Override
        protected B self() {
            // The unchecked cast holds because B is bound to the concrete builder subclass, which
            // makes chained withX calls return that subclass.
            return (B) this;
        }

        @Override
        public FieldJDBC build() {
            return new FieldJDBC(this);
        }
    }
}
