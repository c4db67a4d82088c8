/*
 * A HANA catalog column that extends AdvancedCatalogColumn with a nullable flag and narrows the
 * spatial reference to HanaSpatialReference. Instances are made through the Builder, which Jackson
 * also uses for deserialization, reading the JSON properties "nullable" and "spatialReference".
 * equals and hashCode extend the parent's versions with the flag.
 */
package com.esri.insights.saphana.catalog;

import com.esri.insights.catalog.AdvancedCatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

@JsonDeserialize(builder = HanaColumn.Builder.class)
public final class HanaColumn extends AdvancedCatalogColumn {

	/**
	 * Boxed, so it stays null when the builder never set it; equals then matches it only against
	 * another null.
	 */
	private final Boolean isNullable;

	private HanaColumn(Builder builder) {
		super(builder);
		isNullable = builder.isNullable;
	}

	@JsonProperty(value = "nullable")
	public Boolean getNullable() {
		return isNullable;
	}

	@Override
	public HanaSpatialReference getSpatialReference() {
		// The cast relies on the reference having been stored as a HanaSpatialReference, as this
		// Builder's withSpatialReference does; any other type stored through the parent would
		// throw ClassCastException here.
		return (HanaSpatialReference) super.getSpatialReference();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Uses an exact class check, so a plain AdvancedCatalogColumn with equal parent fields is
		// never equal to a HanaColumn.
		if ((o == null) || (getClass() != o.getClass()))
			return false;
		if (!super.equals(o)) {
			return false;
		}
		HanaColumn that = (HanaColumn) o;
		return Objects.equals(isNullable, that.isNullable);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), isNullable);
	}

	@JsonPOJOBuilder
	public static final class Builder extends AdvancedCatalogColumn.Builder<Builder> {
		private Boolean isNullable;

		/**
		 * No-argument constructor for deserialization; Jackson can call it even though it is
		 * protected.
		 */
		protected Builder() {
			super();
		}

		public Builder(CatalogId catalogId) {
			super(catalogId);
		}

		@JsonProperty(value = "spatialReference")
		public Builder withSpatialReference(HanaSpatialReference spatialReference) {
			// Writes the parent's spatialReference field directly, which limits what JSON can
			// supply to a HanaSpatialReference.
			this.spatialReference = spatialReference;
			return self();
		}

		/**
		 * @param isNullable Sets {@code nullable} and returns a reference to this Builder so that the methods can be chained together.
		 * @return a reference to this Builder
		 */
		@JsonProperty(value = "nullable")
		public Builder withNullable(Boolean isNullable) {
			this.isNullable = isNullable;
			return self();
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		public HanaColumn build() {
			return new HanaColumn(this);
		}
	}
}
