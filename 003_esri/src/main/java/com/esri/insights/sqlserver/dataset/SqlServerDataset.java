/*
 * Describes a SQL Server dataset whose rows come from a SourceDatabase that yields a
 * QuerySpecification, and builds per-entity-type queries on top of it. The constructor settles the
 * source. With no source, it builds a SqlServerSourceSql from the builder's query spec and the
 * internal names of all fields. A table source given together with a query spec is wrapped in a
 * SqlServerSourceSql. getQuerySpec(entityType, fields) then wraps the base SQL in a projection, or
 * in a de-duplicating ROW_NUMBER query when there are several entity types, and keeps the base's
 * declares and withs. The Builder is filled from JSON or copied from an existing dataset.
 */
package com.esri.insights.sqlserver.dataset;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

@ResultType(name = "sqlserver-dataset")
@JsonDeserialize(builder = SqlServerDataset.Builder.class)
public class SqlServerDataset extends AbstractDataset<SqlServerField> {

    private final List<SourceFeatureLayerItem> sourceItems;

    public SqlServerDataset(Builder builder) {
        super(builder);
        sourceItems = ListUtils.newList(builder.sourceItems);
        // source is inherited and may already hold what super(builder) set. When it is null,
        // columns lists the internal names of the fields of every entity type, in entity-type
        // order.
        if (source == null) {
            List<String> columns = getEntityTypes().stream().map(EntityType::getFields).flatMap(Collection::stream).map(SqlServerField::getInternalName).collect(Collectors.toList());
            source = new SqlServerSourceSql(builder.querySpec, columns, null);
        } else {
            // Any other source, or a table source without a query spec, is kept as given.
            if (source instanceof SqlServerSourceTable && builder.querySpec != null)
                // wrap the table source together with the query spec
                source = new SqlServerSourceSql(builder.querySpec, ((SqlServerSourceTable) source).getColumns(), source);
        }
    }

    @Override
    public SourceDatabase<QuerySpecification> getSource() {
        return (SourceDatabase<QuerySpecification>) source;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "sourceItems")
    public List<SourceFeatureLayerItem> getSourceItems() {
        return ListUtils.newList(sourceItems);
    }

    @JsonIgnore
    public QuerySpecification getQuerySpec() {
        // Asks the source for its spec on every call, passing the SQL Server identifier enquoter.
        return getSource().getQuerySpec(IdentifierEnquoterMSSQL.ENQUOTER);
    }

    /**
     * With a single entity type there is no de-duplication. An empty field list returns the base
     * spec. Otherwise the key fields merged with the requested fields are selected from the base
     * SQL. Example: key ID and field NAME give SELECT ID,NAME FROM (base) p, with each name
     * enquoted.
     */
    public QuerySpecification getQuerySpec(EntityType<SqlServerField> entityType, Collection<SqlServerField> fields) {
        List<EntityType<SqlServerField>> allEntityTypes = getEntityTypes();
        if (allEntityTypes.size() == 1) {
            if (fields.isEmpty())
                return getQuerySpec();
            return QuerySpecification.newInstance(String.format("SELECT %s FROM (%s) p",
                    ListUtils.merge(allEntityTypes.get(0).getKeyFields(getFields()), fields).stream()
                            .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()))
                            .collect(Collectors.joining(",")), getQuerySpec().getTableSource()), getQuerySpec());
        }
        // With several entity types, fields must all belong to entityType. An empty list stands
        // for all of its related fields, and any unrelated field throws an InsightsException.
        List<SqlServerField> relatedFields = getRelatedFields(entityType);
        if (fields.isEmpty()) {
            fields = relatedFields;
        } else {
            if (fields.stream().anyMatch(f -> !relatedFields.contains(f)))
                throw InsightsException.unknown("One or more fields are not related to entity type");
        }
        // Another entity type's keys join the partition only when every one of its key field names
        // is among the requested names. Example: requesting fields that include B_ID, where type
        // B's only key is B_ID, adds B_ID to keyFields.
        Set<String> requestedFields = fields.stream().map(AbstractField::getName).collect(Collectors.toSet());
        List<SqlServerField> otherKeyFieldsRequested = getEntityTypes().stream()
                .filter(e -> e != entityType)
                .filter(e -> requestedFields.containsAll(e.getKeyFieldNames()))
                .map(EntityType::getKeyFieldNames)
                .flatMap(Collection::stream)
                .distinct()
                .map(this::getField)
                .collect(Collectors.toList());
        // keyFields gets the other types' keys appended, but fields is merged only with this
        // type's own keys, because those other keys are already among the requested fields.
        List<SqlServerField> keyFields = entityType.getKeyFields(getFields());
        keyFields.addAll(otherKeyFieldsRequested);
        fields = ListUtils.merge(entityType.getKeyFields(getFields()), fields);
        // Keeps one row per combination of key values: ROW_NUMBER numbers the rows within each key
        // partition and only rnr = 1 survives. keysNotNull joins its tests with OR, so only rows
        // whose keys are all NULL are removed beforehand. The outer SELECT repeats the field list,
        // so rnr is not returned. The ORDER BY uses the partition columns, so which duplicate
        // survives is not determined.
        return QuerySpecification.newInstance(StringTemplate.format(
                "SELECT  ${fields} FROM " +
                        "(SELECT ${fields}, " +
                        "ROW_NUMBER() OVER(PARTITION BY  ${keyFields} ORDER BY  ${keyFields}) rnr " +
                        "FROM (${query}) ssd " +
                        "WHERE  ${keysNotNull}) p " +
                        "WHERE rnr = 1")
                .put("keyFields", keyFields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("fields", fields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("query", getQuerySpec().getTableSource())
                .put("keysNotNull", keyFields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                .build(), getQuerySpec());
    }

    @Override
    public Builder getBuilderClone() {
        // Builder(this) copies sourceItems but leaves querySpec unset.
        return new Builder(this);
    }

    /**
     * References one source item: itemId is marked for the RestApi.Visible view, url may be null,
     * and checkAccess is a plain flag.
     */
    public static class SourceFeatureLayerItem {
        private final String itemId;
        private final String url;
        private final boolean checkAccess;

        public SourceFeatureLayerItem(@JsonProperty(value = "itemId") String itemId, @JsonProperty(value = "url") String url, @JsonProperty(value = "checkAccess") boolean checkAccess) {
            this.itemId = itemId;
            this.url = url;
            this.checkAccess = checkAccess;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty(value = "itemId")
        public String getItemId() {
            return itemId;
        }

        @Nullable
        @JsonProperty(value = "url")
        public String getUrl() {
            return url;
        }

        @JsonProperty(value = "checkAccess")
        public boolean isCheckAccess() {
            return checkAccess;
        }
    }

    @JsonPOJOBuilder
    public static class Builder extends AbstractDataset.Builder<SqlServerField, Builder> {

        @JsonIgnore
        private QuerySpecification querySpec;

        private List<SourceFeatureLayerItem> sourceItems;

        @JsonProperty("querySpec")
        private Builder withQuerySpec(QuerySpecification value) {
            this.querySpec = value;
            return this;
        }

        public Builder() {
        }

        public Builder(SqlServerDataset from) {
            super(from);
            this.sourceItems = ListUtils.newList(from.getSourceItems());
        }

        @JsonProperty("sourceItems")
        public Builder withSourceItems(Collection<SourceFeatureLayerItem> value) {
            this.sourceItems = ListUtils.newList(value);
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public SqlServerDataset build() {
            // Hands the builder to the constructor, where source and query spec are reconciled.
            return new SqlServerDataset(this);
        }

    }
}
