/*
 * Base for field descriptions: name, type, alias, role, child field names and length, filled from
 * a self-typed Builder. The constructor takes the type from the builder's format when one is given
 * and otherwise from its explicit type, and it falls back to the name when no alias is set.
 * getFormat later derives the format back from the type. In JSON the type is written as an
 * EsriFieldType under the RestApi.Visible view, and equality and hashing cover every property.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * A field of the table or another field (for composite field)
 *
 * @see Dataset
 */
public abstract class AbstractField implements Field {

	protected final String name;
	protected final FieldType type;
	protected final String alias;
	protected final Role role;
	protected final List<String> childFields;
	protected final Integer length;

	protected AbstractField(Builder<?> builder) {
		// A null name fails here with "Name required".
		this.name = Objects.requireNonNull(builder.name, "Name required");
		// A builder format takes precedence over any type set directly, and the type that format
		// reports is used. The plain type is used only when no format was given, and in either
		// case a null result fails with "Type required".
		if (builder.format != null) {
			this.type = Objects.requireNonNull(builder.format.getFieldType(), "Type required");
		} else {
			this.type = Objects.requireNonNull(builder.type, "Type required");
		}
		// Because the name is already non-null, alias is never null after this line, so equals can
		// dereference getAlias() without a check.
		this.alias = MoreObjects.firstNonNull(builder.alias, name);
		this.role = builder.role;
		this.childFields = ListUtils.newList(builder.childFields);
		this.length = builder.length;
	}

	@Override
	public String getName() {
		return name;
	}

	@JsonView(RestApi.Visible.class)
	@JsonProperty("type")
	private EsriFieldType getEsriFieldType() {
		return type.toEsriFieldType();
	}

	@Override
	@JsonIgnore
	public FieldType getType() {
		return type;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public Role getRole() {
		return role;
	}

	@Override
	public List<String> getChildFields() {
		return ListUtils.newList(childFields);
	}

	@Override
	public Integer getLength() {
		return length;
	}
	
	@JsonView(RestApi.Visible.class)
	@JsonProperty("format")
	public Format getFormat() { 
		// Derived from type instead of stored: TIMESTAMP, TIME and DATE map to their Format
		// constants, and every other type gives null.
		Format format = null;
		if (this.type == FieldType.TIMESTAMP) {
			format = Format.TIMESTAMP;
		} else if (this.type == FieldType.TIME) {
			format = Format.TIME;
		} else if (this.type == FieldType.DATE) {
			format = Format.DATE;
		}
		return format;
	}

	@Override
	public String toString() {
		return getStringJoiner().toString();
	}

	/**
	 * Protected so subclasses can append their own entries before toString closes the brackets.
	 * Role and child fields appear only when present.
	 */
	protected StringJoiner getStringJoiner() {
		StringJoiner s = new StringJoiner(",", getClass().getSimpleName() + "[", "]")
				.add("name=" + name)
				.add("type=" + type);
		if (alias != null) {
			s.add("alias=" + alias);
		}
		if (role != null) {
			s.add("role=" + role);
		}
		if (ListUtils.isNotEmpty(childFields)) {
			s.add("childFields={" + String.join(",", childFields) + "}");
		}
		return s;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AbstractField)) return false;
		AbstractField that = (AbstractField) o;
		// Compares every property. getFormat is included even though it follows from type.
		return getName().equals(that.getName()) &&
				getType() == that.getType() &&
				getAlias().equals(that.getAlias()) &&
				getRole() == that.getRole() &&
				Objects.equals(getChildFields(), that.getChildFields()) &&
				Objects.equals(getLength(), that.getLength()) &&
				getFormat() == that.getFormat();
	}

	@Override
	public int hashCode() {
		return Objects.hash(getName(), getType(), getAlias(), getRole(), getChildFields(), getLength(), getFormat());
	}

	/**
	 * Dataset.Field Builder for constructing Dataset.Field instances
	 */
	@JsonPOJOBuilder
	public static abstract class Builder<B extends Builder<B>> implements FieldBuilder {

		protected String name;
		protected FieldType type;
		protected String alias;
		protected Role role;
		protected List<String> childFields;
		protected Integer length;
		protected Format format;

		protected Builder() {
		}

		protected Builder(String name, FieldType type) {
			this.name = name;
			this.type = type;
		}

		/**
		 * Copies every stored property. Format is not copied, because the copied type already
		 * determines it, and a null builder format makes the constructor use the type.
		 */
		protected Builder(AbstractField from) {
			this.name = from.name;
			this.type = from.type;
			this.alias = from.alias;
			this.role = from.role;
			this.childFields = ListUtils.newList(from.childFields);
			this.length = from.length;
		}

		@Override
		public B withName(String value) {
			this.name = value;
			return self();
		}
		
		@Override
		public B withType(FieldType value) {
			this.type = value;
			return self();
		}

		@Override
		public B withAlias(String value) {
			this.alias = value;
			return self();
		}

		@Override
		public B withRole(Role value) {
			this.role = value;
			return self();
		}

		@Override
		public B withChildFields(List<String> value) {
			this.childFields = ListUtils.newList(value);
			return self();
		}

		@Override
		public B withLength(Integer value) {
			this.length = value;
			return self();
		}

		@Override
		public B withFormat(Format value) {
			// A format set here overrides the type at construction, whatever withType received
			// before or after.
			this.format = value;
			return self();
		}

		/**
		 * @return this concrete builder
		 */
		protected abstract B self();
	}
}
