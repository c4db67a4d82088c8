/*
 * Stores a dataset's connector id, name, entity types with their fields, relationships, state,
 * creation time, warnings and source, all taken from a Builder whose subclasses supply self() and
 * build(). The constructor indexes every field of every entity type by name in fieldLookup. That
 * index then serves name lookups, membership checks and the guard in getEntityTypeForFields.
 * Resolving entity types and related fields is handed to a new EntityTypeUtil built from the
 * current entity types and relationships.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A Dataset represents dataset properties and its fields.
 * 
 */
public abstract class AbstractDataset<F extends AbstractField> implements Dataset<F> {

	private final String connectorId;
	private final String name;
	private final List<EntityType<F>> entityTypes;
	private final List<Relationship<EntityType<F>>> relationships;
	/**
	 * Built once in the constructor from all entity types. Nothing in this class adds to it
	 * afterwards, because getField's mapping function always throws.
	 */
	private final Map<String, F> fieldLookup;
	private State state;
	private Long created;
	private List<Warning> warnings;
	protected Source source;

	protected AbstractDataset(Builder<F, ?> builder) {
		this.connectorId = builder.connectorId;
		this.name = builder.name;
		this.entityTypes = ListUtils.newList(builder.entityTypes);
		this.relationships = ListUtils.newList(builder.relationships);
		this.state = builder.state;
		this.created = builder.created;
		this.warnings = ListUtils.newList(builder.warnings);
		// Flattens the fields of every entity type into one map keyed by name. The merge function
		// runs only when two names clash, so two entity types that both hold a field named "id"
		// make construction fail with "Field name not unique: id" instead of one field silently
		// winning.
		this.fieldLookup = entityTypes.stream()
				.map(EntityType::getFields)
				.flatMap(Collection::stream)
				.collect(Collectors.toMap(Field::getName, f -> f, (f1, f2) -> {
					throw InsightsException.invalidParameters("Field name not unique: " + f1.getName());
				}));

		this.source = builder.source;
	}

	@Nullable
	@Override
	public String getConnectorId() {
		return connectorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<EntityType<F>> getEntityTypes() {
		return ListUtils.newList(entityTypes);
	}

	@Override
	public List<Relationship<EntityType<F>>> getRelationships() {
		return ListUtils.newList(relationships);
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public Long getCreated() {
		return created;
	}

	@Override
	public List<Warning> getWarnings() {
		return ListUtils.newList(warnings);
	}

	/**
	 * Return the entity type for the field set
	 * 
	 * @param fields set of fields from a single entity
	 * @return entity for fields
	 */
	@Override
	public EntityType<F> getEntityTypeForFields(Collection<? extends Field> fields) {
		// Membership uses the fields' equals, so a field with a known name but a different alias
		// or role, for example, is rejected here.
		if (!fieldLookup.values().containsAll(fields)) {
			throw new IllegalStateException("fields are not part of dataset");
		}

		// A new EntityTypeUtil is built on each call, so results follow the entity types and
		// relationships held at that moment.
		return new EntityTypeUtil<>(getEntityTypes(), getRelationships()).findEntity(fields);
	}

	/**
	 * Find a field by name
	 * 
	 * @param name name of field
	 * @return the field with the given name
	 * @throws com.esri.insights.api.InsightsException if field is not found
	 */
	@Override
	public F getField(String name) {
		// computeIfAbsent acts only as lookup-or-fail: a present name returns the stored field,
		// and a missing one makes the lambda throw FIELD_NOT_FOUND with the name, leaving the map
		// unchanged. Call hasField first where throwing is unwanted.
		return fieldLookup.computeIfAbsent(name, k -> {
			throw Errors.FIELD_NOT_FOUND.exception("name", name);
		});
	}

	@Override
	public List<F> getRelatedFields(EntityType<F> entityType) {
		return new EntityTypeUtil<>(getEntityTypes(), getRelationships()).getRelatedFields(entityType);
	}

	@Override
	public boolean hasField(String name) {
		return fieldLookup.containsKey(name);
	}

	/**
	 * Get all the fields associated with this dataset
	 * 
	 * @return fields associated with this dataset
	 */
	@Override
	public List<F> getFields() {
		// Rebuilt on each call in entity-type order, then field order within each type, which the
		// keyed fieldLookup does not preserve.
		return entityTypes.stream()
				.map(EntityType::getFields)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}

	@Override
	public Source getSource() {
		return source;
	}

	/**
	 * Dataset Builder for constructing Dataset instances
	 */
	@JsonPOJOBuilder
	public static abstract class Builder<F extends AbstractField, B extends Builder<F, B>> {

		private String connectorId;
		private String name;
		private List<EntityType<F>> entityTypes;
		private List<Relationship<EntityType<F>>> relationships;
		private State state;
		private Long created;
		private List<Warning> warnings;
		private Source source;

		/**
		 * All properties start null. Each with method sets one property and returns self(), so
		 * calls chain on the concrete builder type.
		 */
		protected Builder() {
		}

		/**
		 * Seeds a builder from any Dataset so a copy can be altered and rebuilt. The rebuilt
		 * dataset indexes its fields again and checks them for name clashes.
		 */
		public Builder(Dataset<F> from) {
			this.connectorId = from.getConnectorId();
			this.name = from.getName();
			this.entityTypes = ListUtils.newList(from.getEntityTypes());
			this.relationships = ListUtils.newList(from.getRelationships());
			this.state = from.getState();
			this.created = from.getCreated();
			this.warnings = ListUtils.newList(from.getWarnings());
			this.source = from.getSource();
		}

		/**
		 * Each with method is bound to the JSON property of the same name, so Jackson can fill the
		 * builder during deserialization.
		 */
		@JsonProperty("connectorId")
		public B withConnectorId(String value) {
			this.connectorId = value;
			return self();
		}

		@JsonProperty("name")
		public B withName(String name) {
			this.name = name;
			return self();
		}

		@JsonProperty("entityTypes")
		public B withEntityTypes(List<EntityType<F>> entityTypes) {
			this.entityTypes = ListUtils.newList(entityTypes);
			return self();
		}

		@JsonProperty("relationships")
		public B withRelationships(List<Relationship<EntityType<F>>> relationships) {
			this.relationships = ListUtils.newList(relationships);
			return self();
		}

		@JsonProperty("state")
		public B withState(State state) {
			this.state = state;
			return self();
		}

		@JsonProperty("created")
		public B withCreated(Long created) {
			this.created = created;
			return self();
		}

		@JsonProperty("warnings")
		public B withWarnings(List<Warning> warnings) {
			this.warnings = ListUtils.newList(warnings);
			return self();
		}

		@JsonProperty("source")
		public B withSource(Source source) {
			this.source = source;
			return self();
		}

		/**
		 * @return this concrete builder
		 */
		protected abstract B self();

		/**
		 * Build concrete Dataset
		 *
		 * @return new Dataset instance
		 */
		public abstract AbstractDataset<F> build();
	}
}
