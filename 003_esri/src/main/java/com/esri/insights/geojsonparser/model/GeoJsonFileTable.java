/*
 * Immutable description of one dataset in a GeoJSON file, built only through the nested Builder,
 * which adds a feature count, a property key and a base name to the common table settings.
 */
package com.esri.insights.geojsonparser.model;

import com.esri.insights.api.fileoperations.CommonTable;

/**
 * This is derived from CommonTable since geoJsonFile can have multiple datasets
 * present in the feature collection.
 */
public final class GeoJsonFileTable extends CommonTable {

	private final int totalFeatureCount;
	/**
	 * Compared with each feature's computed property key to decide which features belong to this
	 * table.
	 */
	private final String propertyKey;
	private final String baseName;

	private GeoJsonFileTable(Builder tableBuilder) {
		super(tableBuilder);
		this.totalFeatureCount = tableBuilder.totalFeatureCount;
		this.propertyKey = tableBuilder.propertyKey;
		this.baseName = tableBuilder.baseName;
	}

	public int getTotalFeatureCount() {
		return totalFeatureCount;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public String getBaseName() {
		return baseName;
	}

	/**
	 * Self-typed builder: self returns this subclass so the inherited setters chain into the
	 * methods here, and values never set stay 0 or null.
	 */
	public static class Builder extends CommonTable.TableBuilder<Builder> {

		private int totalFeatureCount = 0;
		private String propertyKey = null;
		private String baseName = null;

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		public GeoJsonFileTable build() {
			return new GeoJsonFileTable(this);
		}

		public Builder withFeatureCount(int featureCount) {
			this.totalFeatureCount = featureCount;
			return self();
		}

		public Builder withPropertyKey(String key) {
			this.propertyKey = key;
			return self();
		}

		public Builder withBaseName(String baseName) {
			this.baseName = baseName;
			return self();
		}
	}

}
