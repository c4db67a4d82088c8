/*
 * Carries the input of the add-data tool: an output dataset name plus nested Params and Data
 * holding a relational catalog service, a catalog id, location definitions and two boolean flags.
 * The tool reads no input datasets and takes its connector id from the catalog service value. Data
 * getters return ids that contain a dot in URL-safe Base64 form and other ids unchanged. They
 * apply this to the catalog id and to every name in the location definitions, while toString shows
 * the raw values.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Parameters for add-data tool. Tool action - add new dataset.
 *
 */
@SuppressWarnings("WeakerAccess")
@JsonDeserialize(as = AddDataParameters.class)
@ToolType(name = AddDataParameters.NAME)
public class AddDataParameters extends ToolParameters {

	public static final String NAME = "add-data";

	private final Params params;

	public AddDataParameters(
			@JsonProperty("outDataset") String outDataset,
			@JsonProperty("params") Params params) {
		super(outDataset);
		this.params = params;
	}

	@Override
	public List<String> getInputIds() {
		// Empty because the tool creates a dataset instead of reading one.
		return Collections.emptyList();
	}

	@Override
	public String getConnectorId() {
		// The connector id comes from the nested data, so params and its data must be set before
		// this is called.
		return params.data.relationalCatalogService;
	}

	@JsonIgnore
	public Params getParams() {
		return params;
	}

	@Override
	public String toString() {
		return "AddDataParameters{" +
				"params=" + params +
				"} " + super.toString();
	}

	public static class Params {

		private final Data data;

		public Params(@JsonProperty("data") Data data) {
			this.data = data;
		}

		@JsonIgnore
		public Data getData() {
			return data;
		}

		@Override
		public String toString() {
			return "Params{" +
					"data=" + data +
					'}';
		}
	}

	/**
	 * An incoming "type" property is dropped, since no constructor parameter takes it.
	 */
	@JsonIgnoreProperties("type")
	public static class Data {

		private final String relationalCatalogService;
		private final String catalogId;
		private final List<LocDef> locationDefinitions;
		private final Boolean lowerCaseFieldNames;
		private final Boolean forCopy;

		@JsonCreator
		public Data(
				@JsonProperty("relationalCatalogService") String relationalCatalogService,
				@JsonProperty("catalogId") String catalogId,
				@JsonProperty("locationDefinitions") List<LocDef> locationDefinitions,
				@JsonProperty("lowerCaseFieldNames") Boolean lowerCaseFieldNames,
				@JsonProperty("forCopy") Boolean forCopy) {
			this.relationalCatalogService = relationalCatalogService;
			this.catalogId = catalogId;
			// Copied into a new ArrayList, so a null list fails construction and later changes to
			// the caller's list are not seen.
			this.locationDefinitions = new ArrayList<>(locationDefinitions);
			this.lowerCaseFieldNames = lowerCaseFieldNames;
			this.forCopy = forCopy;
		}

		public Data(
				String relationalCatalogService,
				String catalogId,
				List<LocDef> locationDefinitions,
				Boolean forCopy) {
			// Shorter form with lowerCaseFieldNames fixed to false.
			this(relationalCatalogService, catalogId, locationDefinitions, false, forCopy);
		}

		/**
		 * Only ids containing a dot are encoded, as URL-safe Base64 of their UTF-8 bytes, so "a.b"
		 * becomes "YS5i" while "abc" comes back as is. A null id throws, because contains is
		 * called on it.
		 */
		private static String getBase64EncodedCatalogId(String catalogId) {
			if (catalogId.contains(".")) {
				return Base64.getUrlEncoder().encodeToString(catalogId.getBytes(StandardCharsets.UTF_8));
			}
			return catalogId;
		}

		@JsonIgnore
		public String getRelationalCatalogService() {
			return relationalCatalogService;
		}

		@JsonIgnore
		public String getCatalogId() {
			return getBase64EncodedCatalogId(catalogId);
		}

		@JsonIgnore
		public List<LocDef> getLocationDefinitions() {
			// Builds new LocDef objects on every call, passing the geo field and each key field
			// through the same encoding. A null geo field stays null, but key fields must be
			// non-null.
			return locationDefinitions.stream().map(l -> new LocDef(l.geoField == null ? null : getBase64EncodedCatalogId(l.geoField),
					l.keyFields.stream().map(Data::getBase64EncodedCatalogId).collect(Collectors.toList()))).collect(Collectors.toList());
		}

		@JsonIgnore
		public boolean isLowerCaseFieldNames() {
			// Null and false both read as false, so only an explicit true turns the flag on.
			return Boolean.TRUE.equals(lowerCaseFieldNames);
		}

		@JsonIgnore
		public boolean isForCopy() {
			return Boolean.TRUE.equals(forCopy);
		}

		@Override
		public String toString() {
			return "Data{" +
					"relationalCatalogService='" + relationalCatalogService + '\'' +
					", catalogId='" + catalogId + '\'' +
					", locationDefinitions=" + locationDefinitions +
					", lowerCaseFieldNames=" + lowerCaseFieldNames +
					", forCopy=" + forCopy +
					'}';
		}
	}

	public static class LocDef {
		private final String geoField;
		private final List<String> keyFields;

		/**
		 * geoField may be null. keyFields is copied into a new list, so it must not be null.
		 */
		public LocDef(@JsonProperty("geoField") @Nullable String geoField, @JsonProperty("keyFields") List<String> keyFields) {
			this.geoField = geoField;
			this.keyFields = new ArrayList<>(keyFields);
		}

		@JsonIgnore
		public String getGeoField() {
			return geoField;
		}

		@JsonIgnore
		public List<String> getKeyFields() {
			return new ArrayList<>(keyFields);
		}

		@Override
		public String toString() {
			return "LocDef{" +
					"geoField='" + geoField + '\'' +
					", keyFields=" + keyFields +
					'}';
		}
	}
}
