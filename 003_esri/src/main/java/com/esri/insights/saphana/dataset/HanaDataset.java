/*
 * A dataset backed by a HANA SQL source. The constructor guarantees a SQL source: when the builder
 * has none, it builds one from the builder's query and every field's internal name, and when it
 * has a table source plus a query, it wraps the table in a SQL source. getQuery derives the base
 * query from that source on each call. getQuerySpec wraps the base query in SELECT statements for
 * a single entity type, reducing to one row per key in datasets with several entity types. The
 * query reaches the Builder only through its private JSON setter.
 */
package com.esri.insights.saphana.dataset;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@JsonDeserialize(builder = HanaDataset.Builder.class)
@ResultType(name = "saphana-dataset")
public class HanaDataset extends AbstractDataset<HanaField> {

	public HanaDataset(Builder builder) {
		super(builder);
		// source is the inherited field filled by super(builder); a missing source is replaced by
		// a SQL source over all entity-type fields.
		if (source == null) {
			List<String> columns = super.getEntityTypes().stream()
					.map(EntityType::getFields)
					.flatMap(Collection::stream)
					.map(HanaField::getInternalName)
					.collect(Collectors.toList());

			source = new HanaSourceSql(builder.query, columns, null);
		} else {
			// A table source without a query, or any other source type, is kept as built.
			if (source instanceof HanaSourceTable && builder.query != null) {
				source = new HanaSourceSql(builder.query, ((HanaSourceTable) source).getColumns(), source);
			}
		}
	}

	@Override
	public SourceDatabase<HanaQuery> getSource() {
		return (SourceDatabase<HanaQuery>) source;
	}

	/**
	 * With one entity type, entityType is not consulted. Empty fields return the base query;
	 * otherwise the select list is ListUtils.merge of the key fields and the requested fields,
	 * read from the base query aliased p.
	 */
	public HanaQuery getQuerySpec(EntityType<HanaField> entityType, Collection<HanaField> fields) {
		List<EntityType<HanaField>> allEntityTypes = getEntityTypes();
		if (allEntityTypes.size() == 1) {
			if (fields.isEmpty()) {
				return getQuery();
			}
			return HanaQuery.newInstance(String.format(
					"SELECT %s FROM (%s) p",
					ListUtils.merge(allEntityTypes.get(0).getKeyFields(getFields()), fields).stream()
					.map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()))
					.collect(Collectors.joining(",")),
					getQuery().getTableSource()),
					getQuery()
			);
		}
		// With several entity types, empty fields mean every related field, and any requested
		// field outside that set raises InsightsException.
		List<HanaField> relatedFields = getRelatedFields(entityType);
		if (fields.isEmpty()) {
			fields = relatedFields;
		} else if (fields.stream().anyMatch(f -> !relatedFields.contains(f))) {
			throw InsightsException.unknown("One or more fields are not related to entity type");
		}

		Set<String> requestedFields = fields.stream().map(AbstractField::getName).collect(Collectors.toSet());
		// Adds the keys of each other entity type whose key names are all among the requested
		// names. For example, a request on type A (key AID) for fields [BID, X], where type B has
		// key BID, gives keyFields [AID, BID].
		List<HanaField> otherKeyFieldsRequested = getEntityTypes().stream()
				.filter(e -> e != entityType)
				.filter(e -> requestedFields.containsAll(e.getKeyFieldNames()))
				.map(EntityType::getKeyFieldNames)
				.flatMap(Collection::stream)
				.distinct().map(this::getField)
				.collect(Collectors.toList());

		// addAll mutates the list returned by getKeyFields, so that list must be modifiable.
		List<HanaField> keyFields = entityType.getKeyFields(getFields());
		keyFields.addAll(otherKeyFieldsRequested);
		fields = ListUtils.merge(keyFields, fields);
		// The inner query drops rows where every key is null, since keysNotNull joins the checks
		// with OR. It numbers the rows within each key combination, and the outer query keeps
		// rowNumber 1, giving one row per distinct key combination. For [AID, BID], the filter
		// reads "AID" IS NOT NULL OR "BID" IS NOT NULL.
		return HanaQuery.newInstance(StringTemplate
				.format("SELECT  ${fields} FROM (SELECT ${fields}, ROW_NUMBER() OVER(PARTITION BY  ${keyFields} ORDER BY  ${keyFields}) rowNumber FROM (${query}) ssd WHERE  ${keysNotNull}) p WHERE rowNumber = 1")
				.put("keyFields", keyFields.stream()
						.map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()))
						.collect(Collectors.joining(",")))
				.put("fields", fields.stream()
						.map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()))
						.collect(Collectors.joining(",")))
				.put("query", getQuery().getTableSource())
				.put("keysNotNull", keyFields.stream()
						.map(f -> IdentifierEnquoterHANA.ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL")
						.collect(Collectors.joining(" OR ")))
				.build(),
				getQuery()
		);
	}

	/**
	 * Rebuilt from the source on every call, using the HANA identifier enquoter.
	 */
	public HanaQuery getQuery() {
		return getSource().getQuerySpec(IdentifierEnquoterHANA.ENQUOTER);
	}

	/**
	 * Maps a field name to the internal column name used in generated SQL.
	 */
	public String getInteralFieldName(String name) {
		return getField(name).getInternalName();
	}

	@Override
	public Builder getBuilderClone() {
		return new Builder(this);
	}

	@JsonPOJOBuilder
	public static class Builder extends AbstractDataset.Builder<HanaField, Builder> {

		/**
		 * Filled only from the JSON property "query" via withQuery; Builder(HanaDataset) leaves it
		 * null, so a clone is never rewrapped by the constructor.
		 */
		@JsonIgnore
		private HanaQuery query;

		@JsonProperty("query")
		private Builder withQuery(HanaQuery value) {
			this.query = value;
			return self();
		}

		public Builder() {
			super();
		}

		public Builder(HanaDataset from) {
			super(from);
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		public HanaDataset build() {
			return new HanaDataset(this);
		}
	}
}
