/*
 * Represents a database-backed dataset whose fields are FieldJDBC objects, and turns a request for
 * some of those fields into a QuerySpecification wrapped around the source's base query. getSource
 * supplies the base specification. The two field-based overloads wrap its table source in an outer
 * SELECT. The entity-type overload goes further: it keeps one row per key combination with a
 * window-function row number when the dataset joins several entity types. A map of
 * ConnectorCapability flags travels from the builder to the REST view, and getBuilderClone seeds a
 * new Builder from an existing dataset.
 */
package com.esri.insights.connector.jdbc.dataset;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.tools.toolutils.AggregateUtils;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SourceDatabase;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@ResultType(name = "generic-dataset")
@JsonDeserialize(builder = DatasetJDBC.Builder.class)
public class DatasetJDBC extends AbstractDataset<FieldJDBC> {

    /**
     * Holds whatever map the builder had, which is null when withDatasetCapability was never
     * called.
     */
    private final Map<ConnectorCapability, Boolean> capabilities;

    public DatasetJDBC(Builder builder) {
        super(builder);
        this.capabilities = builder.capabilities;
    }


    @Override
    public SourceDatabase<QuerySpecification> getSource() {
        // At run time the cast checks only that source is a SourceDatabase; the QuerySpecification
        // type argument is not checked.
        return (SourceDatabase<QuerySpecification>) source;
    }

    @JsonUtils.IgnoreInWorkspace
    @JsonView(RestApi.Visible.class)
    @JsonProperty("capabilities")
    public Map<ConnectorCapability, Boolean> getCapabilities() {
        return ListUtils.newEnumMap(capabilities, ConnectorCapability.class);
    }

    @JsonIgnore
    public QuerySpecification getQuerySpecification(IdentifierEnquoter enquoter) {
        return getSource().getQuerySpec(enquoter);
    }

    public QuerySpecification getQuerySpecification(Collection<FieldJDBC> fields, IdentifierEnquoter enquoter) {
        // An empty field list means no projection, so the source query is returned as it is.
        if (fields.isEmpty()) {
            return getQuerySpecification(enquoter);
        }
        // Ordinary fields are selected by their quoted internal name. For example, field a, field
        // b excluded with expression x+1, and key id give the list "a", "x+1 AS "b"", "id" after
        // quoting.
        List<String> selectSqlIncludedFields = fields.stream()
                .filter(Predicate.not(FieldJDBC::isExcludedFromQuery))
                .map(f -> f.internalNameForSQL(enquoter)).collect(Collectors.toList());

        // Fields excluded from the source query are not present in it, so they are computed here
        // as "expression AS name".
        List<String> selectSqlAdditionalFields = fields.stream()
                .filter(FieldJDBC::isExcludedFromQuery)
                .map(f -> f.fullExpressionForSQL(enquoter)).collect(Collectors.toList());

        // The key fields of every entity type are always selected, so later joins or deduplication
        // can rely on them even when the caller did not request them.
        List<String> selectSqlKeyFields = getEntityTypes().stream()
                .flatMap(e -> e.getKeyFields(getFields()).stream())
                .map(f -> f.internalNameForSQL(enquoter)).collect(Collectors.toList());

        // The parts are concatenated in this order: requested columns, computed columns, then
        // keys.
        List<String> selectFields = ListUtils.merge(selectSqlIncludedFields, selectSqlAdditionalFields);
        selectFields = ListUtils.merge(selectFields, selectSqlKeyFields);

        // Empty strings are dropped before joining so no stray comma appears. The base query
        // becomes the derived table p, and newInstance carries its params and CTEs over.
        return QuerySpecification.newInstance(String.format("SELECT %s FROM (%s) p",
                selectFields.stream().filter(StringUtils::isNotEmpty).collect(Collectors.joining(",")),
                getQuerySpecification(enquoter).getTableSource()), getQuerySpecification(enquoter));
    }

    public QuerySpecification getQuerySpecification(EntityType<FieldJDBC> entityType,
                                                    Collection<FieldJDBC> fields,
                                                    SQLDialect sqlDialect) {
        List<EntityType<FieldJDBC>> allEntityTypes = getEntityTypes();
        // A dataset with one entity type needs no deduplication, so it falls back to the plain
        // projection. With several entity types the dialect must support window functions, or an
        // IllegalStateException is thrown.
        if (allEntityTypes.size() == 1) {
            return getQuerySpecification(fields, sqlDialect.getIdentifierEnquoter());
        } else if (!sqlDialect.supportCapability(Capabilities.WINDOW_FUNCTIONS)) {
            throw new IllegalStateException("Input cannot be joined datasets for this Connector");
        }

        // If any requested fields are not included in this entity, throw.
        List<FieldJDBC> relatedFields = getRelatedFields(entityType);
        // Any requested field outside this entity's related fields is rejected. An empty request
        // means every related field.
        if (fields.stream().anyMatch(f -> !relatedFields.contains(f))) {
            throw InsightsException.unknown("One or more fields are not related to entity type");
        } else if (fields.isEmpty()) {
            fields = relatedFields;
        }

        // Find a requested key column of another entity type and include it for records to properly join
        final Set<String> requestedFields = fields.stream().map(Field::getName).collect(Collectors.toSet());
        // Another entity's key names are added only when every one of them was requested. For
        // example, with entity B keyed by bid, a request of {name, bid} adds bid, while {name}
        // adds nothing; distinct drops repeats before getField looks each name up.
        List<FieldJDBC> otherKeyFieldsRequested = getEntityTypes().stream()
                .filter(e -> !e.equals(entityType))
                .filter(e -> requestedFields.containsAll(e.getKeyFieldNames()))
                .map(EntityType::getKeyFieldNames)
                .flatMap(Collection::stream)
                .distinct().map(this::getField).collect(Collectors.toList());

        // keyFields drives both the row-number expression and the not-null filter. The list
        // returned by getKeyFields is extended in place with the other entities' requested keys.
        List<FieldJDBC> keyFields = entityType.getKeyFields(getFields());
        keyFields.addAll(otherKeyFieldsRequested);

        // fields list: keyFields first, additionalFields second
        fields = ListUtils.merge(entityType.getKeyFields(getFields()), fields);

        // keep only the first row per key combination, numbered with a window function
        var enquoter = sqlDialect.getIdentifierEnquoter();
        // The output columns are referenced by quoted internal name only, because any expressions
        // were already computed by the inner projection.
        String fieldsSql = fields.stream()
                .map(f -> enquoter.enquote(f.getInternalName()))
                .collect(Collectors.joining(","));

        // The row-number SQL comes from AggregateUtils over keyFields. The outer filter rnr = 1
        // keeps the first row it numbers.
        String rownum = AggregateUtils.generateRowNumSql(keyFields, sqlDialect);
        // The innermost query is the field-based overload, which supplies computed columns and key
        // columns. The inner WHERE joins the key checks with OR, so keys a and b give "a" IS NOT
        // NULL OR "b" IS NOT NULL and only rows whose keys are all null are dropped. Params and
        // CTEs come from the base source specification.
        return new QuerySpecification(StringTemplate.format("SELECT ${fields} FROM " +
                "(SELECT ${fieldsSql}, ${rn} AS rnr FROM (${query}) ssd " +
                "WHERE  ${keysNotNull}) p WHERE rnr = 1")
                .put("rn", rownum)
                .put("fields", fields.stream()
                        .map(f -> enquoter.enquote(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .put("fieldsSql", fieldsSql)
                .put("query", getQuerySpecification(fields, enquoter).getTableSource())
                .put("keysNotNull", keyFields.stream()
                        .map(f -> enquoter.enquote(f.getInternalName()) + " IS NOT NULL")
                        .collect(Collectors.joining(" OR ")))
                .build(), getQuerySpecification(enquoter).getParams(), getQuerySpecification(enquoter).getCTEs());
    }

    @JsonIgnore
    public GeometryFieldJDBC getGeometryField(String name) {
        // Any field that is not a GeometryFieldJDBC causes an InsightsException naming the field.
        FieldJDBC field = getField(name);
        if (field instanceof GeometryFieldJDBC) {
            return (GeometryFieldJDBC) field;
        } else {
            throw InsightsException.unknown(name + " is not a geometry field");
        }
    }

    @Override
    public Builder getBuilderClone() {
        return new Builder(this);
    }

    @JsonPOJOBuilder
    public static class Builder extends AbstractDataset.Builder<FieldJDBC, Builder> {

        private Map<ConnectorCapability, Boolean> capabilities;

        public Builder() {
        }

        public Builder(DatasetJDBC from) {
            super(from);
            // Shares the source dataset's map reference instead of building a new map.
            capabilities = from.capabilities;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @JsonProperty("capabilities")
        public Builder withDatasetCapability(Map<ConnectorCapability, Boolean> value) {
            // Jackson binds the "capabilities" JSON object here, and the map is rebuilt through
            // ListUtils.newEnumMap keyed by ConnectorCapability.
            this.capabilities = ListUtils.newEnumMap(value, ConnectorCapability.class);
            return self();
        }

        @Override
        public DatasetJDBC build() {
            return new DatasetJDBC(this);
        }
    }
}
