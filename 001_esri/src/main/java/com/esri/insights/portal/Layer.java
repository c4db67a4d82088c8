/*
 * Holds the immutable metadata of a feature layer, built through the nested Builder, which Jackson
 * drives from JSON properties and which callers can also chain by hand before calling build. The
 * constructor copies the builder state and fills in the object-id field from the field list when
 * none was given. It also indexes fields by name for getField. Capability checks parse the
 * comma-separated capabilities string on every call, and getDefinitionQuery merges up to three
 * filter strings into one where clause. The two nested value types carry query paging flags and an
 * ownership-based query permission.
 */
package com.esri.insights.portal;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Jackson builds instances through Builder. Its annotated constructor takes id, name and
 * objectIdField, and the other properties go to the with-prefixed methods, whose prefix and build
 * method match Jackson's defaults for builders.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Layer.Builder.class)
public final class Layer {
    private static final String CAPABILITY_QUERY = "query";
    private static final String CAPABILITY_EXTRACT = "extract";
    private final int id;
    private final String name;
    private final String displayField;
    private final String objectIdField;
    private final Collection<Field> fields;
    private final GeometryType geometryType;
    private final DrawingInfoNode drawingInfo;
    private final AdminLayerInfo adminLayerInfo;
    private final Extent extent;
    /**
     * Name-to-field index built once in the constructor. Lookups in getField are exact and
     * case-sensitive, and an unknown name yields null.
     */
    private final Map<String, Field> fieldsMap;
    private final AdvancedQueryCapabilities advancedQueryCapabilities;
    /**
     * Nullable, unlike maxRecordCount, which is 0 when the builder never set it.
     */
    private final Integer standardMaxRecordCount;
    private final int maxRecordCount;
    private final String capabilities;
    private final OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;
    private final String serviceItemId;
    private final String viewDefinitionQuery;
    private final String definitionQuery;

    private Layer(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.displayField = builder.displayField;
        // An explicit objectIdField wins. Otherwise the name is taken from the field of type OID,
        // so withFields must have supplied the fields before build.
        if (null != builder.objectIdField) {
            this.objectIdField = builder.objectIdField;
        } else {
            // What happens with zero or several OID fields is decided by StreamUtils.exactlyOne.
            this.objectIdField = builder.fields.stream()
                    .filter(f -> f.getType() == FieldType.OID)
                    .map(Field::getName)
                    .collect(StreamUtils.exactlyOne());
        }
        this.fields = ListUtils.newList(builder.fields);
        this.geometryType = builder.geometryType;
        this.drawingInfo = builder.drawingInfo;
        this.adminLayerInfo = builder.adminLayerInfo;
        this.extent = builder.extent;
        this.ownershipBasedAccessControlForFeatures = builder.ownershipBasedAccessControlForFeatures;
        // Collectors.toMap throws IllegalStateException when two fields share a name, so duplicate
        // field names make build fail.
        fieldsMap = this.fields.stream().collect(Collectors.toMap(Field::getName, f -> f));
        advancedQueryCapabilities = builder.advancedQueryCapabilities;
        maxRecordCount = builder.maxRecordCount;
        capabilities = builder.capabilities;
        serviceItemId = builder.serviceItemId;
        viewDefinitionQuery = builder.viewDefinitionQuery;
        this.standardMaxRecordCount = builder.standardMaxRecordCount;
        this.definitionQuery = builder.definitionQuery;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Collection<Field> getFields() {
        return ListUtils.newList(fields);
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public AdminLayerInfo getAdminLayerInfo() {
        return adminLayerInfo;
    }

    public String getDisplayField() {
        return displayField;
    }

    public String getObjectIdField() {
        return objectIdField;
    }

    public DrawingInfoNode getDrawingInfo() {
        return drawingInfo;
    }

    public Extent getExtent() {
        return extent;
    }

    public AdvancedQueryCapabilities getAdvancedQueryCapabilities() {
        return advancedQueryCapabilities;
    }

    public int getMaxRecordCount() {
        return maxRecordCount;
    }

    public Integer getStandardMaxRecordCount() {
        return standardMaxRecordCount;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public Field getField(String field) {
        return fieldsMap.get(field);
    }

    public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
        return ownershipBasedAccessControlForFeatures;
    }

    public String getServiceItemId() {
        return serviceItemId;
    }

    public boolean supportsQuery() {
        return supportCapability(CAPABILITY_QUERY);
    }

    public boolean supportExtract() {
        return supportCapability(CAPABILITY_EXTRACT);
    }

    /**
     * Lowercases the whole string, splits it on commas and matches the tokens exactly. For
     * example, "Create,Query,Update" gives {create, query, update}, so supportsQuery is true and
     * supportExtract is false. Tokens are not trimmed, and a null capabilities string means no
     * capability is supported.
     */
    private boolean supportCapability(String capability) {
        if (capabilities == null) return false;
        Set<String> capabilitySet = new HashSet<>(Arrays.asList(capabilities.toLowerCase(Locale.ENGLISH).split(",")));
        return capabilitySet.contains(capability);
    }

    /**
     * @return the layer's definition query (or the admin layer query definition), combined with the view definition query
     */
    @JsonIgnore
    public String getDefinitionQuery() {
        // Blank or whitespace-only values count as absent after stripToNull. For example,
        // definitionQuery " POP > 10 " with viewDefinitionQuery "STATE = 'X'" gives "(POP > 10)
        // AND (STATE = 'X')". With both blank and no admin query, the result is null.
        String query = StringUtils.stripToNull(definitionQuery);
        String viewQuery = StringUtils.stripToNull(viewDefinitionQuery);
        // The admin layer's query definition is consulted only when the layer's own definition
        // query is blank or missing.
        if (query == null && adminLayerInfo != null) query = StringUtils.stripToNull(adminLayerInfo.getQueryDefinition());
        // The parentheses keep an OR inside either side from binding across the AND.
        if (query != null && viewQuery != null) return String.format("(%s) AND (%s)", query, viewQuery);
        if (query != null) return query;
        return viewQuery;
    }

    public static class AdvancedQueryCapabilities {
        private final boolean supportsPagination;
        private final boolean supportsPaginationOnAggregatedQueries;
        private final boolean supportsQueryWithResultType;

        public AdvancedQueryCapabilities(@JsonProperty("supportsPagination") boolean supportsPagination,
                                         @JsonProperty("supportsPaginationOnAggregatedQueries") boolean supportsPaginationOnAggregatedQueries,
                                         @JsonProperty("supportsQueryWithResultType") boolean supportsQueryWithResultType) {
            this.supportsPagination = supportsPagination;
            this.supportsPaginationOnAggregatedQueries = supportsPaginationOnAggregatedQueries;
            this.supportsQueryWithResultType = supportsQueryWithResultType;
        }

        public boolean isSupportsPagination() {
            return supportsPagination;
        }

        public boolean isSupportsPaginationOnAggregatedQueries() {
            return supportsPaginationOnAggregatedQueries;
        }

        public boolean isSupportsQueryWithResultType() {
            return supportsQueryWithResultType;
        }
    }

    public static class OwnershipBasedAccessControlForFeatures {
        private final boolean allowOthersToQuery;

        /**
         * Takes a Boolean so that a missing or null allowOthersToQuery defaults to true rather
         * than false.
         */
        public OwnershipBasedAccessControlForFeatures(@JsonProperty("allowOthersToQuery") Boolean allowOthersToQuery) {
            this.allowOthersToQuery = MoreObjects.firstNonNull(allowOthersToQuery, true);
        }

        public boolean isAllowOthersToQuery() {
            return allowOthersToQuery;
        }
    }

    /**
     * Mutable collector for Layer. Each with-method sets one value and returns the same builder
     * for chaining. build can be called more than once, and each call creates a new Layer from the
     * current state.
     */
    public static class Builder {
        private int id;
        private String name;
        private String displayField;
        private String objectIdField;
        /**
         * Starts empty, so a layer built without withFields has no fields and must get its
         * object-id field name from the constructor.
         */
        private Collection<Field> fields = new ArrayList<>();
        private GeometryType geometryType;
        private DrawingInfoNode drawingInfo;
        private AdminLayerInfo adminLayerInfo;
        private Extent extent;
        private AdvancedQueryCapabilities advancedQueryCapabilities;
        private int maxRecordCount;
        private Integer standardMaxRecordCount;
        private String capabilities;
        private OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;
        private String serviceItemId;
        private String viewDefinitionQuery;
        private String definitionQuery;

        public Builder(@JsonProperty(value = "id") int id, @JsonProperty(value = "name") String name, @JsonProperty(value = "objectIdField") String objectIdField) {
            this.id = id;
            // A missing name fails here with NullPointerException. objectIdField may be null, and
            // is then derived in Layer's constructor.
            this.name = Objects.requireNonNull(name);
            this.objectIdField = objectIdField;
        }

        public Layer build() {
            return new Layer(this);
        }

        public Builder withDisplayField(String displayField) {
            this.displayField = displayField;
            return this;
        }

        /**
         * Replaces rather than appends: earlier fields are cleared, and the elements are copied
         * into the builder's own list, so later changes to the argument do not reach it. A null
         * argument throws NullPointerException from addAll.
         */
        public Builder withFields(Collection<Field> fields) {
            this.fields.clear();
            this.fields.addAll(fields);
            return this;
        }

        public Builder withGeometryType(GeometryType geometryType) {
            this.geometryType = geometryType;
            return this;
        }

        public Builder withDrawingInfo(DrawingInfoNode drawingInfo) {
            this.drawingInfo = drawingInfo;
            return this;
        }

        public Builder withAdminLayerInfo(AdminLayerInfo adminLayerInfo) {
            this.adminLayerInfo = adminLayerInfo;
            return this;
        }

        public Builder withExtent(Extent extent) {
            this.extent = extent;
            return this;
        }

        public Builder withAdvancedQueryCapabilities(AdvancedQueryCapabilities advancedQueryCapabilities) {
            this.advancedQueryCapabilities = advancedQueryCapabilities;
            return this;
        }

        /**
         * Left at 0 when never called, because the field is a primitive int.
         */
        public Builder withMaxRecordCount(int maxRecordCount) {
            this.maxRecordCount = maxRecordCount;
            return this;
        }

        public Builder withStandardMaxRecordCount(Integer standardMaxRecordCount) {
            this.standardMaxRecordCount = standardMaxRecordCount;
            return this;
        }

        public Builder withCapabilities(String capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        public Builder withOwnershipBasedAccessControlForFeatures(OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures) {
            this.ownershipBasedAccessControlForFeatures = ownershipBasedAccessControlForFeatures;
            return this;
        }

        public Builder withServiceItemId(String serviceItemId) {
            this.serviceItemId = serviceItemId;
            return this;
        }

        public Builder withViewDefinitionQuery(String viewDefinitionQuery) {
            this.viewDefinitionQuery = viewDefinitionQuery;
            return this;
        }

        public Builder withDefinitionQuery(String definitionQuery) {
            this.definitionQuery = definitionQuery;
            return this;
        }
    }
}
