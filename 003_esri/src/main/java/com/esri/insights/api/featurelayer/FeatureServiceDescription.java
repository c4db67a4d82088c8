/*
 * Builds the service-level description that lists a dataset service's layers and tables, each
 * entry reported only by id, name and type through the Layer wrapper around a
 * FeatureLayerDescription. Builder starts from defaults, and withLayers takes the service's full
 * and initial extents and spatial reference from the first layer. build() copies these values into
 * an instance whose fields are all final. Jackson serializes them together with a set of fixed
 * capability constants, and the list getters hand out new lists.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public final class FeatureServiceDescription implements FeatureServiceResponse {

    /**
     * Constants reported identically for every service; only descriptions, limit, units, layer
     * lists and extents vary.
     */
    private static final boolean ALLOW_GEOMETRY_UPDATES = false;
    private static final String CAPABILITIES = "Query";
    private static final String COPYRIGHT_TEXT = "";
    private static final double CURRENT_VERSION = 10.51;
    private static final boolean ENABLE_Z_DEFAULTS = false;
    private static final boolean HAS_STATIC_DATA = false;
    private static final boolean HAS_VERSIONED_DATA = false;
    private static final boolean SUPPORTS_DISCONNECTED_EDITING = false;
    private static final String SUPPORTED_QUERY_FORMATS = "JSON";
    private static final boolean SUPPORTS_APPLY_EDITS_WITH_GLOBAL_IDS = false;
    private static final boolean SUPPORTS_QUERY_DOMAINS = false;
    private static final boolean SUPPORTS_QUERY_WITH_HISTORIC_MOMENT = false;
    private static final boolean SYNC_ENABLED = false;
    private final String description;
    /**
     * Service-wide limit from the builder, 2000 unless withMaxRecordCount was called; it is
     * independent of each layer's own limit, which comes from settings.
     */
    private final int maxRecordCount;
    private final List<Layer> layers;
    private final String serviceDescription;
    private final List<Layer> tables;
    private final EsriUnit units;
    private final Extent fullExtent;
    private final Extent initialExtent;
    private final SpatialReference spatialReference;

    private FeatureServiceDescription(final Builder builder) {
        this.description = builder.getDescription();
        this.serviceDescription = builder.getServiceDescription();
        this.maxRecordCount = builder.getMaxRecordCount();
        this.units = builder.getUnits();
        // The builder's list getters already return new lists, so later builder calls cannot
        // change the layers and tables stored here.
        this.layers = ListUtils.newList(builder.getLayers());
        this.tables = ListUtils.newList(builder.getTables());
        // All three stay null unless withLayers received a non-empty list.
        this.fullExtent = builder.getFullExtent();
        this.initialExtent = builder.getInitialExtent();
        this.spatialReference = builder.getSpatialReference();
    }

    @JsonProperty("capabilities")
    public String getCapabilities() {
        return CAPABILITIES;
    }

    @JsonProperty("supportedQueryFormats")
    public String getSupportedQueryFormats() {
        return SUPPORTED_QUERY_FORMATS;
    }

    @JsonProperty("supportsQueryDomains")
    public boolean isSupportsQueryDomains() {
        return SUPPORTS_QUERY_DOMAINS;
    }

    @JsonProperty("hasVersionedData")
    public boolean isHasVersionedData() {
        return HAS_VERSIONED_DATA;
    }

    @JsonProperty("hasStaticData")
    public boolean isHasStaticData() {
        return HAS_STATIC_DATA;
    }

    @JsonProperty("allowGeometryUpdates")
    public boolean isAllowGeometryUpdates() {
        return ALLOW_GEOMETRY_UPDATES;
    }

    @JsonProperty("enableZDefaults")
    public boolean isEnableZDefaults() {
        return ENABLE_Z_DEFAULTS;
    }

    @JsonProperty("syncEnabled")
    public boolean isSyncEnabled() {
        return SYNC_ENABLED;
    }

    @JsonProperty("supportsApplyEditsWithGlobalIds")
    public boolean isSupportsApplyEditsWithGlobalIds() {
        return SUPPORTS_APPLY_EDITS_WITH_GLOBAL_IDS;
    }

    @JsonProperty("supportsDisconnectedEditing")
    public boolean isSupportsDisconnectedEditing() {
        return SUPPORTS_DISCONNECTED_EDITING;
    }

    @JsonProperty("supportsQueryWithHistoricMoment")
    public boolean isSupportsQueryWithHistoricMoment() {
        return SUPPORTS_QUERY_WITH_HISTORIC_MOMENT;
    }

    @JsonProperty("currentVersion")
    public double getCurrentVersion() {
        return CURRENT_VERSION;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("serviceDescription")
    public String getServiceDescription() {
        return serviceDescription;
    }

    @JsonProperty("copyrightText")
    public String getCopyrightText() {
        return COPYRIGHT_TEXT;
    }

    @JsonProperty("maxRecordCount")
    public int getMaxRecordCount() {
        return maxRecordCount;
    }

    @JsonProperty("units")
    public EsriUnit getUnits() {
        return units;
    }

    @JsonInclude
    @JsonProperty("layers")
    public List<Layer> getLayers() {
        // A new list on each call keeps the stored layers unchanged by callers.
        return new ArrayList<>(layers);
    }

    @JsonInclude
    @JsonProperty("tables")
    public List<Layer> getTables() {
        return new ArrayList<>(tables);
    }

    @JsonProperty("fullExtent")
    public Extent getFullExtent() {
        return fullExtent;
    }

    @JsonProperty("initialExtent")
    public Extent getInitialExtent() {
        return initialExtent;
    }

    @JsonProperty("spatialReference")
    public SpatialReference getSpatialReference() {
        return spatialReference;
    }

    /**
     * <pre>
     * {
     *  "id" : 0,
     *  "name" : "SensorsStation1",
     *  "type" : "Feature Layer"
     * }
     * </pre>
     */
    public static class Layer {

        /**
         * The full description stays reachable for callers and for Builder.withLayers, but
         * getFeatureLayerDescription is ignored by Jackson, so only type, id and name appear in
         * JSON.
         */
        private final FeatureLayerDescription featureLayerDescription;

        public Layer(final FeatureLayerDescription featureLayerDescription) {
            this.featureLayerDescription = featureLayerDescription;
        }

        @JsonProperty("type")
        public String getType() {
            // Either "Feature Layer" or "Table", as decided when the wrapped description was
            // built.
            return featureLayerDescription.getType();
        }

        @JsonProperty("id")
        public int getId() {
            return featureLayerDescription.getId();
        }

        @JsonProperty("name")
        public String getName() {
            return featureLayerDescription.getName();
        }

        @JsonIgnore
        public FeatureLayerDescription getFeatureLayerDescription() {
            return featureLayerDescription;
        }
    }

    /**
     * Collects the service inputs; extents and spatial reference cannot be set directly and are
     * derived only by withLayers.
     */
    public static class Builder {

        private static final int DEFAULT_MAX_RECORD_COUNT = 2000;
        private int maxRecordCount;
        private EsriUnit units;
        private List<Layer> layers;
        private List<Layer> tables;
        private String description;
        private String serviceDescription;
        private Extent fullExtent;
        private Extent initialExtent;
        private SpatialReference spatialReference;

        public Builder() {
            // Defaults: limit 2000, METERS units, empty layer and table lists, and no extents or
            // spatial reference.
            this.maxRecordCount = DEFAULT_MAX_RECORD_COUNT;
            this.units = EsriUnit.METERS;
            this.layers = new ArrayList<>();
            this.tables = new ArrayList<>();
            this.fullExtent = null;
            this.initialExtent = null;
            this.spatialReference = null;
        }

        public Builder withUnits(final EsriUnit units) {
            this.units = units;
            return this;
        }

        public Builder withMaxRecordCount(final int maxRecordCount) {
            this.maxRecordCount = maxRecordCount;
            return this;
        }

        public Builder withLayers(final List<Layer> layers) {
            this.layers = new ArrayList<>(layers);
            // An empty list leaves extents and spatial reference as they were, null on a fresh
            // builder. Otherwise the first layer alone supplies both extents and the spatial
            // reference, so it must be a feature layer; a table has a null extent, and reading its
            // spatial reference would fail. For example, layers [A with extent E, B] give
            // fullExtent = initialExtent = E and E's spatial reference, ignoring B.
            if (!this.layers.isEmpty()) {
                final Layer layer = this.layers.get(0);
                this.initialExtent = this.fullExtent = layer.getFeatureLayerDescription().getExtent();
                this.spatialReference = fullExtent.getSpatialReference();
            }
            return this;
        }

        /**
         * Tables never influence the extents or spatial reference.
         */
        public Builder withTables(final List<Layer> tables) {
            this.tables = new ArrayList<>(tables);
            return this;
        }

        public Builder withDescription(final String description) {
            this.description = description;
            return this;
        }

        public Builder withServiceDescription(final String serviceDescription) {
            this.serviceDescription = serviceDescription;
            return this;
        }

        /**
         * These getters feed the private constructor; the list getters return copies.
         */
        public int getMaxRecordCount() {
            return maxRecordCount;
        }

        public EsriUnit getUnits() {
            return units;
        }

        public List<Layer> getLayers() {
            return new ArrayList<>(layers);
        }

        public List<Layer> getTables() {
            return new ArrayList<>(tables);
        }

        public String getDescription() {
            return description;
        }

        public String getServiceDescription() {
            return serviceDescription;
        }

        /**
         * Each call creates an independent description from the builder's current values.
         */
        public FeatureServiceDescription build() {
            return new FeatureServiceDescription(this);
        }

        public Extent getFullExtent() {
            return fullExtent;
        }

        public Extent getInitialExtent() {
            return initialExtent;
        }

        public SpatialReference getSpatialReference() {
            return spatialReference;
        }
    }
}
