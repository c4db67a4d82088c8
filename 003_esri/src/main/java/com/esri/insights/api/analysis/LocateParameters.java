/*
 * Holds the locate tool's JSON-bound parameters and checks them against the input dataset before
 * the tool runs. The outer object names the output dataset and wraps a Params object. Jackson
 * picks the concrete Params kind by deduction from which properties the JSON carries. Both
 * getInputIds and validate go through params.getDataset(). validate fetches that dataset from the
 * ResultProvider and passes it to the kind-specific validate, so each kind checks only its own
 * fields: address parameters need a non-empty field mapping whose dataset fields exist, and
 * coordinate parameters need existing numeric x and y fields plus a spatial reference.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Parameters for the "locate" tool: read numeric x and y fields from one input dataset and
 * interpret them in the given spatial reference, or geocode its address fields.
 */
@ToolType(name = LocateParameters.NAME)
@JsonDeserialize(as = LocateParameters.class)
public class LocateParameters<P extends LocateParameters.Params> extends ToolParameters {
    public static final String NAME = "locate";

    /**
     * Typed as P so a caller that knows the kind can read kind-specific getters without a cast; it
     * must not be null, since getInputIds and validate dereference it directly.
     */
    private final P params;

    public LocateParameters(
            @JsonProperty("outDataset")
                    String outDataset,
            @JsonProperty("params")
                    P params
    ) {
        super(outDataset);
        this.params = params;
    }

    public P getParams() {
        return params;
    }

    @Override
    public List<String> getInputIds() {
        // The tool has exactly one input: the dataset id carried inside params, returned in a new
        // mutable list.
        return Lists.newArrayList(params.getDataset());
    }

    @Override
    public void validate(ResultProvider resultProvider) {
        // The dataset is looked up by the id in params, and all field checks are delegated to the
        // concrete Params kind, which throws on the first problem it finds.
        final Dataset dataset = resultProvider.get(params.getDataset(), Dataset.class);
        params.validate(dataset);
    }

    @Override
    public String toString() {
        return "LocateParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    /**
     * What both kinds of locate share. The kind is told by the fields the JSON carries: x and y
     * fields, or address fields.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
    @JsonSubTypes({@JsonSubTypes.Type(LocateCoordinateParameters.class), @JsonSubTypes.Type(LocateAddressesParameters.class)})
    public abstract static class Params {
        private final String dataset;
        private final String outField;
        private final boolean normalize;

        protected Params(String dataset, String outField, boolean normalize) {
            this.dataset = dataset;
            this.outField = outField;
            this.normalize = normalize;
        }

        public String getDataset() {
            return this.dataset;
        }

        public String getOutField() {
            return this.outField;
        }

        public boolean isNormalize() {
            return this.normalize;
        }

        public abstract void validate(Dataset dataset);
    }

    /**
     * Address kind, deduced when the JSON carries address-specific properties such as
     * addressFields; it also carries the service URL, token and source country given with the
     * request.
     */
    public static class LocateAddressesParameters extends Params {
        private final Map<String, String> addressFields;
        private final String serviceUrl;
        private final String token;
        private final String sourceCountry;

        public LocateAddressesParameters(
                @JsonProperty("dataset")
                        String dataset,
                @JsonProperty("outField")
                        String outField,
                @JsonProperty("normalize")
                        boolean normalize,
                @JsonProperty("addressFields")
                        Map<String, String> addressFields,
                @JsonProperty("serviceUrl")
                        String serviceUrl,
                @JsonProperty("token")
                        String token,
                @JsonProperty("sourceCountry")
                        String sourceCountry
        ) {
            super(dataset, outField, normalize);
            this.addressFields = addressFields;
            this.serviceUrl = serviceUrl;
            this.token = token;
            this.sourceCountry = sourceCountry;
        }

        /**
         * The geocoder's address field names, each mapped to the dataset field that holds it.
         */
        public Map<String, String> getAddressFields() {
            return this.addressFields;
        }

        public String getServiceUrl() {
            return this.serviceUrl;
        }

        public String getToken() {
            return this.token;
        }

        public String getSourceCountry() {
            return this.sourceCountry;
        }

        @Override
        public void validate(Dataset dataset) {
            // A null map and an empty map are rejected alike, and before the loop, so the loop
            // below never runs on null.
            if (addressFields == null || addressFields.isEmpty()) {
                throw Errors.INVALID_PARAMETER.exception("addressFields is empty in locate parameter");
            }
            // Only the map's values, the dataset-side names, are checked; for {"Address":
            // "street"} the dataset must have a field named "street", while the key is not checked
            // here.
            for (String field : addressFields.values()) {
                // The first missing field stops validation and is reported by its name.
                if (!dataset.hasField(field)) {
                    throw Errors.FIELD_NOT_FOUND.exception("name", field);
                }
            }
        }
    }

    /**
     * Coordinate kind, deduced when the JSON carries xField, yField and spatialReference.
     */
    public static class LocateCoordinateParameters extends Params {
        private final String xfield, yfield;
        private final SpatialReference spatialRef;

        public LocateCoordinateParameters(
                @JsonProperty("dataset")
                        String dataset,
                @JsonProperty("outField")
                        String outField,
                @JsonProperty("xField")
                        String xfield,
                @JsonProperty("yField")
                        String yfield,
                @JsonProperty("spatialReference")
                        SpatialReference spatialRef,
                @JsonProperty("normalize")
                        boolean normalize
        ) {
            super(dataset, outField, normalize);
            this.xfield = xfield;
            this.yfield = yfield;
            this.spatialRef = spatialRef;
        }

        public String getXField() {
            return this.xfield;
        }

        public String getYField() {
            return this.yfield;
        }

        public SpatialReference getSpatialReference() {
            return this.spatialRef;
        }

        @Override
        public void validate(Dataset dataset) {
            // Existence is checked before getField is called, so the type check below only runs on
            // fields known to be present.
            if (!dataset.hasField(xfield)) {
                throw Errors.FIELD_NOT_FOUND.exception("name", xfield);
            }
            if (!dataset.hasField(yfield)) {
                throw Errors.FIELD_NOT_FOUND.exception("name", yfield);
            }
            final Field fieldx = dataset.getField(xfield);
            final Field fieldy = dataset.getField(yfield);
            // Both fields must be numeric; a non-numeric x or y produces the same single error.
            if (!fieldx.getType().isNumeric() || !fieldy.getType().isNumeric()) {
                throw Errors.INVALID_PARAMETER.exception("Lat/Long fields are not numeric");
            }
            // The spatial reference is checked last, so a missing or non-numeric field is reported
            // ahead of a missing reference.
            if (spatialRef == null) {
                throw Errors.INVALID_PARAMETER.exception("spatialreference is null in locate parameter");
            }
        }

        /**
         * The shared base fields are private to Params, so they are read through their getters
         * here.
         */
        @Override
        public String toString() {
            return "LocateCoordinateParameters{" +
                    "xfield='" + xfield + '\'' +
                    ", yfield='" + yfield + '\'' +
                    ", spatialRef=" + spatialRef +
                    ", dataset='" + getDataset() + '\'' +
                    ", outField='" + getOutField() + '\'' +
                    ", normalize=" + isNormalize() +
                    '}';
        }
    }
}
