/*
 * A field of a HANA dataset that adds an internal column name, an SQL expression, scale,
 * precision, a catalog id and a HANA field type to AdvancedField with a HanaExtent. The
 * constructor derives any missing internal name or expression, and the Builder serves both JSON
 * deserialization and copying through getBuilderClone. equals and hashCode cover all six added
 * values together with the parent's state.
 */
package com.esri.insights.saphana.dataset;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.catalog.CatalogId;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;

import java.util.Objects;

@JsonDeserialize(builder = HanaField.Builder.class)
public final class HanaField extends AdvancedField<HanaExtent> implements InternalField {

	private final String expression;
	private final String internalName;
	private final Integer scale;
	private final Integer precision;
	private final CatalogId catalogId;
	private final HanaFieldType hanaFieldType;

	private HanaField(Builder builder) {
		super(builder);
		// Defaults chain from name to internalName to expression. For example, name "Sales" with
		// neither set gives internalName and expression "Sales", while internalName "SALES_AMT"
		// alone gives expression "SALES_AMT". Guava's firstNonNull throws NullPointerException if
		// both of its arguments are null, so a name is required when no internal name is given.
		internalName = MoreObjects.firstNonNull(builder.internalName, getName());
		expression = MoreObjects.firstNonNull(builder.expression, internalName);
		scale = builder.scale;
		precision = builder.precision;
		catalogId = builder.catalogId;
		hanaFieldType = builder.hanaFieldType;
	}

	@JsonProperty("internalName")
	@Override
	public String getInternalName() {
		return internalName;
	}

	@JsonProperty("catalogId")
	public CatalogId getCatalogId() {
		return catalogId;
	}

	@JsonProperty("expression")
	public String getExpression() {
		return expression;
	}

	@JsonProperty("scale")
	public Integer getScale() {
		return scale;
	}

	@JsonProperty("precision")
	public Integer getPrecision() {
		return precision;
	}

	@JsonProperty("hanaFieldType")
	public HanaFieldType getHanaFieldType() {
		return hanaFieldType;
	}

	@Override
	public Builder getBuilderClone() {
		return new Builder(this);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// instanceof behaves like an exact class check here because HanaField is final.
		if (!(o instanceof HanaField))
			return false;
		if (!super.equals(o)) {
			return false;
		}
		HanaField hanaField = (HanaField) o;
		return Objects.equals(getExpression(), hanaField.getExpression()) &&
				Objects.equals(getInternalName(), hanaField.getInternalName()) &&
				Objects.equals(getScale(), hanaField.getScale()) &&
				Objects.equals(getPrecision(), hanaField.getPrecision()) &&
				Objects.equals(getCatalogId(), hanaField.getCatalogId()) &&
				getHanaFieldType() == hanaField.getHanaFieldType();
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				super.hashCode(), getExpression(), getInternalName(), getScale(), getPrecision(), getCatalogId(), getHanaFieldType()
		);
	}

	@JsonPOJOBuilder
	public static class Builder extends AdvancedField.Builder<HanaExtent, Builder> {

		private String expression;
		private String internalName;
		private Integer scale;
		private Integer precision;
		private CatalogId catalogId;
		private HanaFieldType hanaFieldType;

		protected Builder() {
			super();
		}

		/**
		 * For JSON, name and type come from the properties of the same names.
		 */
		public Builder(@JsonProperty("name") String name, @JsonProperty("type") FieldType fieldType) {
			super(name, fieldType);
		}

		/**
		 * Copies the resolved values, so a clone carries an explicit internalName and expression;
		 * renaming the clone does not change either of them.
		 */
		public Builder(HanaField hanaField) {
			super(hanaField);
			internalName = hanaField.internalName;
			scale = hanaField.scale;
			expression = hanaField.expression;
			precision = hanaField.precision;
			catalogId = hanaField.catalogId;
			hanaFieldType = hanaField.hanaFieldType;
		}

		@Override
		protected Builder self() {
			return this;
		}

		@JsonProperty("internalName")
		public Builder withInternalName(String internalName) {
			this.internalName = internalName;
			return self();
		}

		@JsonProperty("hanaFieldType")
		public Builder withHanaFieldType(HanaFieldType hanaFieldType) {
			this.hanaFieldType = hanaFieldType;
			return self();
		}

		@JsonProperty("scale")
		public Builder withScale(Integer scale) {
			this.scale = scale;
			return self();
		}

		@JsonProperty("expression")
		public Builder withExpression(String expression) {
			this.expression = expression;
			return self();
		}

		@JsonProperty("precision")
		public Builder withPrecision(Integer precision) {
			this.precision = precision;
			return self();
		}

		/**
		 * Despite the method name, the JSON property is "catalogId".
		 */
		@JsonProperty("catalogId")
		public Builder withCatalogID(CatalogId catalogId) {
			this.catalogId = catalogId;
			return self();
		}

		@Override
		public HanaField build() {
			return new HanaField(this);
		}
	}

}
