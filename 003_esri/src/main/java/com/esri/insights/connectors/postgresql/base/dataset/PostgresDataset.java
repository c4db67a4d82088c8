package com.esri.insights.connectors.postgresql.base.dataset;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.jdbc.SourceDatabase;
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

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

/**
 * A dataset stored in PostgreSQL. Its rows come from its source's query; a query given to the
 * builder becomes an SQL source over the internal names of the fields of every entity type.
 */
@ResultType(name = "postgres-dataset")
@JsonDeserialize(builder = PostgresDataset.Builder.class)
public class PostgresDataset extends AbstractDataset<PostgresField> {

    private final List<SourceFeatureLayerItem> sourceItems;

    public PostgresDataset(Builder builder) {
        super(builder);
        sourceItems = ListUtils.newList(builder.sourceItems);
        if (source == null) {
            source = new PostgresSourceSql(new PostgresQuerySpec(builder.query), getColumns(), null);
        } else if (source instanceof PostgresSourceTable && builder.query != null) {
            source = new PostgresSourceSql(new PostgresQuerySpec(builder.query), getColumns(), source);
        }
    }

    private List<String> getColumns() {
        return getEntityTypes().stream().map(EntityType::getFields).flatMap(Collection::stream)
                .map(PostgresField::getInternalName).distinct().collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public SourceDatabase<PostgresQuerySpec> getSource() {
        return (SourceDatabase<PostgresQuerySpec>) source;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty(value = "sourceItems")
    public List<SourceFeatureLayerItem> getSourceItems() {
        return ListUtils.newList(sourceItems);
    }

    @JsonIgnore
    public PostgresQuerySpec getQuerySpec() {
        return getSource().getQuerySpec(ENQUOTER);
    }

    /**
     * The SQL that reads every row of the dataset.
     */
    @JsonIgnore
    public String getQuery() {
        return getQuerySpec().getTableSource();
    }

    /**
     * SQL that reads the key fields of the entity type and the given fields. With one entity type
     * every row is read (all columns when no field is given). With several entity types, rows whose
     * keys are all null are dropped and one row is kept per key of this entity type (and of any
     * other entity type whose whole key is requested).
     */
    public String getQuery(EntityType<PostgresField> entityType, Collection<PostgresField> fields) {
        List<EntityType<PostgresField>> allEntityTypes = getEntityTypes();
        if (allEntityTypes.size() == 1) {
            if (fields.isEmpty()) {
                return getQuery();
            }
            return StringTemplate.format("SELECT ${fields} FROM (${query}) p")
                    .put("fields", enquote(ListUtils.merge(allEntityTypes.get(0).getKeyFields(getFields()), fields)))
                    .put("query", getQuery())
                    .build();
        }
        List<PostgresField> relatedFields = getRelatedFields(entityType);
        if (fields.isEmpty()) {
            fields = relatedFields;
        } else if (fields.stream().anyMatch(f -> !relatedFields.contains(f))) {
            throw InsightsException.unknown("One or more fields are not related to entity type");
        }
        Set<String> requestedFields = fields.stream().map(AbstractField::getName).collect(Collectors.toSet());
        List<PostgresField> otherKeyFieldsRequested = allEntityTypes.stream()
                .filter(e -> e != entityType)
                .filter(e -> requestedFields.containsAll(e.getKeyFieldNames()))
                .map(EntityType::getKeyFieldNames)
                .flatMap(Collection::stream)
                .distinct()
                .map(this::getField)
                .collect(Collectors.toList());
        List<PostgresField> keyFields = ListUtils.merge(entityType.getKeyFields(getFields()), otherKeyFieldsRequested);
        List<PostgresField> selectFields = ListUtils.merge(entityType.getKeyFields(getFields()), fields);
        return StringTemplate.format("SELECT DISTINCT ON (${keyFields}) ${fields} FROM (${query}) p WHERE ${keysNotNull}")
                .put("keyFields", enquote(keyFields))
                .put("fields", enquote(selectFields))
                .put("query", getQuery())
                .put("keysNotNull", keyFields.stream().map(f -> ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                .build();
    }

    private static String enquote(Collection<PostgresField> fields) {
        return fields.stream().map(f -> ENQUOTER.enquote(f.getInternalName())).distinct().collect(Collectors.joining(","));
    }

    @Override
    public Builder getBuilderClone() {
        return new Builder(this);
    }

    /**
     * A portal item the dataset was made from; when checkAccess is set, the user's access to it is
     * checked each time the dataset is read. url may be null.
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
    public static class Builder extends AbstractDataset.Builder<PostgresField, Builder> {

        @JsonIgnore
        private String query;

        private List<SourceFeatureLayerItem> sourceItems;

        public Builder() {
        }

        public Builder(PostgresDataset from) {
            super(from);
            this.sourceItems = ListUtils.newList(from.getSourceItems());
        }

        /**
         * The SQL the dataset reads its rows from; it wraps a table source, and stands alone when
         * no source is given.
         */
        @JsonProperty("query")
        public Builder withQuery(String value) {
            this.query = value;
            return self();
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
        public PostgresDataset build() {
            return new PostgresDataset(this);
        }

    }
}
