/*
 * Holds one feature-service layer's JSON description as an immutable value that Jackson creates
 * only through Builder. The constructor normalises the input. It derives the object-id field when
 * none is given, drops virtual fields, and keeps subtypes only for a valid integer type field,
 * with inherited domains resolved. It also indexes the fields by name. Capability checks parse the
 * comma-separated capabilities string, and getDefinitionQuery merges the layer, admin and view
 * filters into one expression.
 */
package com.esri.insights.portal;

import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.CodedValueDomain;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.InheritedCodedValueDomain;
import com.esri.insights.api.featurelayer.Subtype;
import com.esri.insights.api.featurelayer.ViewLayerDefinition;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are ignored. Since deserialization always goes through Builder, the
 * constructor's normalisation runs for every deserialized layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Layer.Builder.class)
public final class Layer {

    /**
     * These names must stay lower case, because supportCapability lower-cases the layer's list
     * before comparing.
     */
    private static final String CAPABILITY_QUERY = "query";
    private static final String CAPABILITY_EXTRACT = "extract";

    private final int id;
    private final String name;
    private final String displayField;
    private final String objectIdField;
    private final Collection<Field> fields;
    private final String typeIdField;
    private final Collection<Subtype> types;
    private final GeometryType geometryType;
    private final DrawingInfoNode drawingInfo;
    private final AdminLayerInfo adminLayerInfo;
    private final Extent extent;
    /**
     * Built from the filtered field list, so getField never finds a virtual field.
     */
    private final Map<String, Field> fieldsMap;
    private final AdvancedQueryCapabilities advancedQueryCapabilities;
    private final Integer standardMaxRecordCount;
    /**
     * Primitive, so a layer whose JSON omits maxRecordCount holds 0. standardMaxRecordCount is
     * boxed and stays null instead.
     */
    private final int maxRecordCount;
    private final String capabilities;
    private final OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;
    private final String serviceItemId;
    private final String viewDefinitionQuery;
    private final String definitionQuery;
    private final String currentVersion;

    private Layer(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.displayField = builder.displayField;
        // An explicit objectIdField wins. Otherwise the name comes from the OID-typed fields
        // through StreamUtils.exactlyOne. This runs before virtual fields are dropped, so a
        // virtual OID field is still considered.
        if (builder.objectIdField != null) {
            this.objectIdField = builder.objectIdField;
        } else {
            this.objectIdField = builder.fields.stream()
                    .filter(f -> f.getType() == EsriFieldType.OID)
                    .map(Field::getName)
                    .collect(StreamUtils.exactlyOne());
        }
        // Virtual fields are removed here, so the getters, fieldsMap and the subtype check below
        // see only real fields.
        this.fields = ListUtils.newList(builder.fields).stream()
                .filter(field -> !field.isVirtual())
                .collect(Collectors.toList());
        // Subtypes are kept only when typeIdField names exactly one non-virtual integer field.
        // Because withFields removes duplicate names, the count can only be 0 or 1. For
        // typeIdField TYPE on a string field TYPE, typeIdField becomes null and types becomes
        // empty.
        if (builder.typeIdField != null && builder.types != null &&
                fields.stream().filter(f -> f.getName().equals(builder.typeIdField) && f.getType().isInteger()).count() == 1) {
            typeIdField = builder.typeIdField;
            // Null domains are filtered out before toMap, which rejects null values. Names are
            // unique after withFields, so no duplicate-key error can arise.
            Map<String, CodedValueDomain> fieldDomainMap = fields.stream().filter(f -> f.getDomain() != null)
                    .collect(Collectors.toMap(Field::getName, Field::getDomain));
            types = builder.types.stream().map(s -> getSubtype(fieldDomainMap, s)).collect(Collectors.toList());
        } else {
            typeIdField = null;
            types = Collections.emptyList();
        }
        this.geometryType = builder.geometryType;
        this.drawingInfo = builder.drawingInfo;
        this.adminLayerInfo = builder.adminLayerInfo;
        this.extent = builder.extent;
        this.ownershipBasedAccessControlForFeatures = builder.ownershipBasedAccessControlForFeatures;
        // The same name uniqueness from withFields keeps this toMap free of duplicate keys.
        this.fieldsMap = fields.stream().collect(Collectors.toMap(Field::getName, f -> f));
        this.advancedQueryCapabilities = builder.advancedQueryCapabilities;
        this.maxRecordCount = builder.maxRecordCount;
        this.capabilities = builder.capabilities;
        this.serviceItemId = builder.serviceItemId;
        this.viewDefinitionQuery = builder.viewDefinitionQuery;
        this.standardMaxRecordCount = builder.standardMaxRecordCount;
        this.definitionQuery = builder.definitionQuery;
        this.currentVersion = builder.currentVersion;
    }

    /**
     * Rebuilds a subtype's domain map against the layer's own field domains. Null domains are
     * dropped. An inherited domain survives only when the field has a domain of its own, and it is
     * then replaced by a new CodedValueDomain with that field domain's name and coded values. Any
     * other domain is kept unchanged. For {A: inherited, B: inherited, C: X} with field domains
     * {A: D}, the result is {A: copy of D, C: X}.
     */
    private static Subtype getSubtype(Map<String, CodedValueDomain> fieldDomainMap, Subtype subtype) {
        Map<String, CodedValueDomain> domains = new HashMap<>();
        for (Map.Entry<String, CodedValueDomain> entry : subtype.getDomains().entrySet()) {
            if (entry.getValue() != null &&
                    (!(entry.getValue() instanceof InheritedCodedValueDomain) || fieldDomainMap.containsKey(entry.getKey()))) {
                if (entry.getValue() instanceof InheritedCodedValueDomain && fieldDomainMap.containsKey(entry.getKey())) {
                    String fieldName = entry.getKey();
                    CodedValueDomain cvd = fieldDomainMap.get(entry.getKey());
                    CodedValueDomain codedValueDomain = new CodedValueDomain(cvd.getName(), cvd.getCodedValues());
                    domains.put(fieldName, codedValueDomain);
                } else {
                    domains.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return new Subtype(subtype.getId(), subtype.getName(), domains);
    }

    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("fields")
    public Collection<Field> getFields() {
        return ListUtils.newList(fields);
    }

    @JsonProperty("typeIdField")
    public String getTypeIdField() {
        return typeIdField;
    }

    @JsonProperty("types")
    public Collection<Subtype> getTypes() {
        return ListUtils.newList(types);
    }

    @JsonProperty("geometryType")
    public GeometryType getGeometryType() {
        return geometryType;
    }

    @JsonProperty("adminLayerInfo")
    public AdminLayerInfo getAdminLayerInfo() {
        return adminLayerInfo;
    }

    @JsonProperty("displayField")
    public String getDisplayField() {
        return displayField;
    }

    @JsonProperty("objectIdField")
    public String getObjectIdField() {
        return objectIdField;
    }

    @JsonProperty("drawingInfo")
    public DrawingInfoNode getDrawingInfo() {
        return drawingInfo;
    }

    @JsonProperty("extent")
    public Extent getExtent() {
        return extent;
    }

    @JsonProperty("advancedQueryCapabilities")
    public AdvancedQueryCapabilities getAdvancedQueryCapabilities() {
        return advancedQueryCapabilities;
    }

    @JsonProperty("maxRecordCount")
    public int getMaxRecordCount() {
        return maxRecordCount;
    }

    @JsonProperty("standardMaxRecordCount")
    public Integer getStandardMaxRecordCount() {
        return standardMaxRecordCount;
    }

    @JsonProperty("capabilities")
    public String getCapabilities() {
        return capabilities;
    }

    /**
     * Looks up by exact name among the non-virtual fields and returns null when none matches.
     */
    public Field getField(String field) {
        return fieldsMap.get(field);
    }

    @JsonProperty("ownershipBasedAccessControlForFeatures")
    public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
        return ownershipBasedAccessControlForFeatures;
    }

    @JsonProperty("serviceItemId")
    public String getServiceItemId() {
        return serviceItemId;
    }

    /**
     * True only when query appears in capabilities; HostedDatasetFactory refuses layers for which
     * this is false.
     */
    @JsonIgnore
    public boolean supportsQuery() {
        return supportCapability(CAPABILITY_QUERY);
    }

    @JsonIgnore
    public boolean supportExtract() {
        return supportCapability(CAPABILITY_EXTRACT);
    }

    /**
     * A null capabilities string means no capability at all. The string is lower-cased with the
     * English locale and split on commas without trimming. So "Query,Extract" supports both, while
     * "Query, Extract" yields " extract" and supports only query.
     */
    private boolean supportCapability(String capability) {
        if (capabilities == null) {
            return false;
        } else {
            Set<String> capabilitySet = new HashSet<>(Arrays.asList(capabilities.toLowerCase(Locale.ENGLISH).split(",")));
            return capabilitySet.contains(capability);
        }
    }

    /**
     * stripToNull makes a blank value count as absent. The layer's definitionQuery is used first,
     * and the admin query definition only as a fallback; the result is then ANDed with the view
     * query. For definitionQuery " ", admin STATE='CA' and view POP>100, the result is
     * (STATE='CA') AND (POP>100). With all three blank it is null.
     */
    @JsonIgnore
    public String getDefinitionQuery() {
        String query = StringUtils.stripToNull(definitionQuery);
        String viewQuery = StringUtils.stripToNull(viewDefinitionQuery);
        if (query == null && adminLayerInfo != null) {
            query = StringUtils.stripToNull(adminLayerInfo.getQueryDefinition());
        }
        if (query != null && viewQuery != null) {
            return String.format("(%s) AND (%s)", query, viewQuery);
        } else {
            return query != null ? query : viewQuery;
        }
    }

    /**
     * Delegates to the admin layer info; HostedDatasetFactory rejects the layer when this returns
     * INVALID.
     */
    @JsonIgnore
    public ViewLayerDefinition getViewLayerDefinition() {
        return adminLayerInfo.getViewLayerDefinition();
    }

    /**
     * Null unless it was set through the four-argument Builder constructor or the JSON
     * currentVersion property.
     */
    @Nullable
    @JsonIgnore
    public String getCurrentVersion() {
        return currentVersion;
    }

    @JsonPOJOBuilder
    public static class Builder {

        private int id;
        private String name;
        private String displayField;
        private String objectIdField;
        private Collection<Field> fields = new ArrayList<>();
        private String typeIdField;
        private Collection<Subtype> types = new ArrayList<>();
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
        private String currentVersion;

        public Builder(@JsonProperty("id") int id,
                       @JsonProperty("name") String name,
                       @JsonProperty("objectIdField") String objectIdField,
                       @Nullable @JsonProperty("currentVersion") String currentVersion) {
            this.id = id;
            // name is required; a null name throws NullPointerException here, before build is ever
            // reached.
            this.name = Objects.requireNonNull(name);
            this.objectIdField = objectIdField;
            this.currentVersion = currentVersion;
        }

        /**
         * Leaves currentVersion null.
         */
        public Builder(int id, String name, String objectIdField) {
            this(id, name, objectIdField, null);
        }

        /**
         * Normalisation happens in the Layer constructor, so failures while deriving the object-id
         * field surface at build time, not in the setters.
         */
        public Layer build() {
            return new Layer(this);
        }

        @JsonProperty("displayField")
        public Builder withDisplayField(String displayField) {
            this.displayField = displayField;
            return this;
        }

        /**
         * Keeps the first field for each name and preserves order, so [A, B, A'] becomes [A, B].
         * The constructor's name-keyed maps rely on this.
         */
        @JsonProperty("fields")
        public Builder withFields(Collection<Field> fields) {
            this.fields.clear();
            Set<String> fieldNames = new HashSet<>(fields.size());
            this.fields = fields.stream().filter(f -> {
                if (!fieldNames.contains(f.getName())) {
                    fieldNames.add(f.getName());
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
            return this;
        }

        @JsonProperty("typeIdField")
        public Builder withTypeIdField(String typeIdField) {
            this.typeIdField = typeIdField;
            return this;
        }

        /**
         * Replaces the contents of the existing list in place rather than swapping in the caller's
         * collection.
         */
        @JsonProperty("types")
        public Builder withTypes(Collection<Subtype> types) {
            this.types.clear();
            this.types.addAll(types);
            return this;
        }

        @JsonProperty("geometryType")
        public Builder withGeometryType(GeometryType geometryType) {
            this.geometryType = geometryType;
            return this;
        }

        @JsonProperty("drawingInfo")
        public Builder withDrawingInfo(DrawingInfoNode drawingInfo) {
            this.drawingInfo = drawingInfo;
            return this;
        }

        @JsonProperty("adminLayerInfo")
        public Builder withAdminLayerInfo(AdminLayerInfo adminLayerInfo) {
            this.adminLayerInfo = adminLayerInfo;
            return this;
        }

        @JsonProperty("extent")
        public Builder withExtent(Extent extent) {
            this.extent = extent;
            return this;
        }

        @JsonProperty("advancedQueryCapabilities")
        public Builder withAdvancedQueryCapabilities(AdvancedQueryCapabilities advancedQueryCapabilities) {
            this.advancedQueryCapabilities = advancedQueryCapabilities;
            return this;
        }

        @JsonProperty("maxRecordCount")
        public Builder withMaxRecordCount(int maxRecordCount) {
            this.maxRecordCount = maxRecordCount;
            return this;
        }

        @JsonProperty("standardMaxRecordCount")
        public Builder withStandardMaxRecordCount(Integer standardMaxRecordCount) {
            this.standardMaxRecordCount = standardMaxRecordCount;
            return this;
        }

        @JsonProperty("capabilities")
        public Builder withCapabilities(String capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        @JsonProperty("ownershipBasedAccessControlForFeatures")
        public Builder withOwnershipBasedAccessControlForFeatures(OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures) {
            this.ownershipBasedAccessControlForFeatures = ownershipBasedAccessControlForFeatures;
            return this;
        }

        @JsonProperty("serviceItemId")
        public Builder withServiceItemId(String serviceItemId) {
            this.serviceItemId = serviceItemId;
            return this;
        }

        @JsonProperty("viewDefinitionQuery")
        public Builder withViewDefinitionQuery(String viewDefinitionQuery) {
            this.viewDefinitionQuery = viewDefinitionQuery;
            return this;
        }

        @JsonProperty("definitionQuery")
        public Builder withDefinitionQuery(String definitionQuery) {
            this.definitionQuery = definitionQuery;
            return this;
        }
    }

    /**
     * Carries the pagination and result-type flags from the layer's advancedQueryCapabilities JSON
     * object without interpreting them.
     */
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

        @JsonProperty("supportsPagination")
        public boolean isSupportsPagination() {
            return supportsPagination;
        }

        @JsonProperty("supportsPaginationOnAggregatedQueries")
        public boolean isSupportsPaginationOnAggregatedQueries() {
            return supportsPaginationOnAggregatedQueries;
        }

        @JsonProperty("supportsQueryWithResultType")
        public boolean isSupportsQueryWithResultType() {
            return supportsQueryWithResultType;
        }
    }

    public static class OwnershipBasedAccessControlForFeatures {

        private final boolean allowOthersToQuery;

        /**
         * A missing or null allowOthersToQuery counts as true, so only an explicit false makes
         * HostedDatasetFactory reject the layer.
         */
        public OwnershipBasedAccessControlForFeatures(@JsonProperty("allowOthersToQuery") Boolean allowOthersToQuery) {
            this.allowOthersToQuery = MoreObjects.firstNonNull(allowOthersToQuery, true);
        }

        @JsonProperty("allowOthersToQuery")
        public boolean isAllowOthersToQuery() {
            return allowOthersToQuery;
        }
    }
}
