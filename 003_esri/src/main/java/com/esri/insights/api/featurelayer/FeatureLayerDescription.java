/*
 * Builds the JSON-serializable description of one dataset. It is reported as a "Feature Layer"
 * when the builder supplies both a geometry type and an extent, and as a "Table" otherwise.
 * Builder collects the raw inputs, and build() hands them to the private constructor, which
 * converts the analysis fields into Esri field definitions, copies subtype domains and the extent,
 * and reads the record limit from settings. Getters tagged with the RestApi.Visible view emit
 * these values plus a block of fixed capability constants. An object-ID field is appended on
 * output whenever the dataset's own fields lack one.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.WithDomains;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Esri dataset description, either a feature layer or a table.
 */
public final class FeatureLayerDescription implements FeatureServiceResponse {

    /**
     * These constants are reported identically for every dataset; only the instance fields further
     * down differ between descriptions.
     */
    private static final double CURRENT_VERSION = 10.51;
    private static final int MIN_SCALE = 0;
    private static final int MAX_SCALE = 0;
    private static final String CAPABILITIES = "Query";
    private static final String SUPPORTED_QUERY_FORMATS = "JSON";
    private static final boolean SYNC_CAN_RETURN_CHANGES = false;
    private static final Collection<String> RELATIONSHIPS = Collections.emptySet();
    private static final boolean IS_DATA_VERSIONED = false;
    private static final boolean SUPPORTS_ROLLBACK_ON_FAILURE_PARAMETER = false;
    private static final boolean SUPPORTS_STATISTICS = true;
    private static final boolean SUPPORTS_ADVANCED_QUERIES = true;
    private static final boolean SUPPORTS_APPLY_EDITS_WITH_GLOBAL_IDS = false;
    private static final boolean HAS_M = false;
    private static final boolean HAS_Z = false;
    private static final boolean ENABLE_Z_DEFAULTS = false;
    private static final boolean ALLOW_GEOMETRY_UPDATES = false;
    private static final boolean SUPPORTS_VALIDATE_SQL = false;
    private static final boolean SUPPORTS_CALCULATE = false;
    private static final boolean USE_STANDARDIZED_QUERIES = true;
    private static final boolean SUPPORTS_COORDINATES_QUANTIZATION = false;
    private static final String GLOBAL_ID_FIELD = "";
    /**
     * One shared instance serves every description; it holds only constants, so each serialized
     * description gets the same nested advancedQueryCapabilities values.
     */
    private static final AdvancedQueryCapabilities ADVANCED_QUERY_CAPABILITIES = new AdvancedQueryCapabilities();
    private static final boolean DEFAULT_VISIBILITY = true;
    private final int id;
    private final String name;
    private final String type;
    private final String displayField;
    private final GeometryType geometryType;
    /**
     * Already converted to Esri field definitions at construction; the object-ID field may be
     * missing here and is then added only by getFields().
     */
    private final List<Field> fields;
    private final Extent extent;
    private final String objectIdField;
    private final int maxRecordCount;
    private final DrawingInfoNode drawingInfo;
    /**
     * Kept for callers via getEntityType() but not serialized; its subtype data is copied into
     * typeIdField and types during construction.
     */
    private final EntityType<com.esri.insights.api.analysis.Field> entityType;
    private final String geometryFieldName;
    /**
     * typeIdField and types are set together: both hold values only when the entity type reports
     * subtypes, otherwise both stay null.
     */
    private final String typeIdField;
    private final Collection<Subtype> types;

    /**
     * The builder's dataset fields must be set before build(), since they are streamed without a
     * null check. Other inputs may stay unset, except that a supplied extent's spatial reference
     * is read whenever a geometry type is also set.
     */
    private FeatureLayerDescription(final Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.displayField = builder.displayField;
        // Assigned before the field mapping below, because that lambda compares every field name
        // against this value to find the object-ID column.
        this.objectIdField = builder.objectIdField;
        this.fields = builder.datasetFields.stream().map(f -> {
            // The dataset field named like the configured object-ID field becomes an OID field
            // carrying only name and alias; a null objectIdField matches no name, so no field is
            // marked this way.
            if (f.getName().equals(objectIdField)) {
                return new Field(f.getName(), f.getAlias(), EsriFieldType.OID);
            } else {
                Integer length = f.getLength();
                // String fields with no declared length get Integer.MAX_VALUE. For example, a
                // STRING field with length null is reported with 2147483647, while a non-string
                // field with null length keeps null.
                if (length == null && f.getType() == FieldType.STRING) {
                    length = Integer.MAX_VALUE;
                }

                CodedValueDomain domain = null;
                // Only fields implementing WithDomains that actually carry a geodatabase domain
                // get a CodedValueDomain, built from that domain's name and coded values; all
                // other fields pass null.
                if (f instanceof WithDomains && ((WithDomains) f).getGdbDomain() != null) {
                    domain = new CodedValueDomain(((WithDomains) f).getGdbDomain().getName(), ((WithDomains) f).getGdbDomain().getCodedValues());
                }
                // A source field typed OID that is not the configured object-ID field is reported
                // as INT, so OID is declared only for fields matching objectIdField or for the
                // entry getFields() appends.
                return new Field(f.getName(), f.getAlias(), f.getType() == FieldType.OID ? EsriFieldType.INT : f.getType().toEsriFieldType(), length, domain, false, true);
            }
        }).collect(Collectors.toList());
        this.entityType = builder.entityType;
        // Subtypes are copied only when the entity type exists and its subtype list is non-null; a
        // missing entity type leaves both typeIdField and types null.
        if (entityType != null && entityType.getGdbTypes() != null) {
            this.typeIdField = builder.entityType.getGdbTypeIdField();
            this.types = entityType.getGdbTypes().stream().map(s -> {
                // Each subtype's domain map is rebuilt key for key, turning every geodatabase
                // domain into a CodedValueDomain with the same name and coded values. The keys
                // come from an existing map, so toMap never sees a duplicate key.
                final Map<String, CodedValueDomain> domains = s.getGdbDomains().entrySet().stream().collect(
                        Collectors.toMap(Map.Entry::getKey,
                                e -> new CodedValueDomain(e.getValue().getName(),
                                        e.getValue().getCodedValues())));
                return new Subtype(s.getId(), s.getName(), domains);
            }).collect(Collectors.toList());
        } else {
            this.typeIdField = null;
            this.types = null;
        }

        // Either missing input alone makes a table. For example, a POLYGON geometry type with a
        // null extent yields type "Table", and the builder's geometry type, drawing info and
        // geometry field name are all dropped to null.
        if (builder.geometryType == null || builder.extent == null) {
            this.type = "Table"; // no geometry or no extent -> just a table
            geometryType = null;
            extent = null;
            drawingInfo = null;
            geometryFieldName = null;
        } else {
            this.geometryType = builder.geometryType;
            final Extent ext = builder.extent;
            // A new Extent and SpatialReference are built from the supplied coordinates and wkid,
            // latestWkid and wkt, so the supplied extent must carry a non-null spatial reference.
            this.extent = new Extent(ext.getXmin(), ext.getYmin(), ext.getXmax(), ext.getYmax(),
                                     new SpatialReference(ext.getSpatialReference().getWkid(),
                                                          ext.getSpatialReference().getLatestWkid(),
                                                          ext.getSpatialReference().getWkt()));
            this.type = "Feature Layer";
            drawingInfo = builder.drawingInfo;
            geometryFieldName = builder.geometryFieldName;
        }
        // The limit follows the builder's geometry type, not the table/layer decision above. Any
        // non-null type other than POINT reads MAX_RECORD_COUNT_POLY, while POINT or no geometry
        // type reads MAX_RECORD_COUNT. So POLYGON with no extent is a Table yet still gets the
        // polygon limit. The setting is narrowed with intValue().
        this.maxRecordCount = (builder.geometryType != null && builder.geometryType != GeometryType.POINT
                ? SettingsProvider.get(SettingsProvider.Setting.MAX_RECORD_COUNT_POLY)
                : SettingsProvider.get(SettingsProvider.Setting.MAX_RECORD_COUNT)
        ).intValue();
    }

    @JsonIgnore
    public boolean isGeneratedOid() {
        // True when no converted field carries the object-ID field's name, which is exactly when
        // getFields() appends a generated OID entry.
        return !fields.stream().map(Field::getName).collect(Collectors.toList()).contains(objectIdField);
    }

    @JsonIgnore
    public EntityType<com.esri.insights.api.analysis.Field> getEntityType() {
        return entityType;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("id")
    public int getId() {
        return id;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("currentVersion")
    public double getCurrentVersion() {
        return CURRENT_VERSION;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("minScale")
    public int getMinScale() {
        return MIN_SCALE;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("maxScale")
    public int getMaxScale() {
        return MAX_SCALE;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("displayField")
    public String getDisplayField() {
        return displayField;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("geometryType")
    public GeometryType getGeometryType() {
        return geometryType;
    }

    /**
     * Not serialized; null for every description that ended up as a table.
     */
    @JsonIgnore
    public String getGeometryFieldName() {
        return geometryFieldName;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("fields")
    public List<Field> getFields() {
        // Builds a new list on each call, so appending the generated entry or changes by callers
        // never alter the stored fields.
        final List<Field> outFields = new ArrayList<>(fields);
        final List<String> fieldNames = fields.stream().map(Field::getName).collect(Collectors.toList());
        // When the dataset lacks the object-ID column, an OID field using objectIdField as both
        // name and alias goes last. For example, with objectIdField "OBJECTID" and no field of
        // that name, the output is the converted fields followed by that extra entry.
        if (!fieldNames.contains(objectIdField)) {
            outFields.add(new Field(objectIdField, objectIdField, EsriFieldType.OID));
        }
        return outFields;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("extent")
    public Extent getExtent() {
        return extent;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("drawingInfo")
    public DrawingInfoNode getDrawingInfo() {
        return drawingInfo;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("capabilities")
    public String getCapabilities() {
        return CAPABILITIES;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("supportedQueryFormats")
    public String getSupportedQueryFormats() {
        return SUPPORTED_QUERY_FORMATS;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("syncCanReturnChanges")
    public boolean isSyncCanReturnChanges() {
        return SYNC_CAN_RETURN_CHANGES;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("relationships")
    public Collection<String> getRelationships() {
        // A fresh copy of the empty constant set is returned each time, so callers that modify it
        // leave RELATIONSHIPS unchanged.
        return new HashSet<>(RELATIONSHIPS);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("isDataVersioned")
    public boolean isDataVersioned() {
        return IS_DATA_VERSIONED;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("supportsRollbackOnFailureParameter")
    public boolean isSupportsRollbackOnFailureParameter() {
        return SUPPORTS_ROLLBACK_ON_FAILURE_PARAMETER;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("supportsStatistics")
    public boolean isSupportsStatistics() {
        return SUPPORTS_STATISTICS;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("supportsAdvancedQueries")
    public boolean isSupportsAdvancedQueries() {
        return SUPPORTS_ADVANCED_QUERIES;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("supportsApplyEditsWithGlobalIds")
    public boolean isSupportsApplyEditsWithGlobalIds() {
        return SUPPORTS_APPLY_EDITS_WITH_GLOBAL_IDS;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("hasM")
    public boolean isHasM() {
        return HAS_M;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("hasZ")
    public boolean isHasZ() {
        return HAS_Z;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("enableZDefaults")
    public boolean isEnableZDefaults() {
        return ENABLE_Z_DEFAULTS;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("allowGeometryUpdates")
    public boolean isAllowGeometryUpdates() {
        return ALLOW_GEOMETRY_UPDATES;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("supportsValidateSQL")
    public boolean isSupportsValidateSQL() {
        return SUPPORTS_VALIDATE_SQL;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("supportsCalculate")
    public boolean isSupportsCalculate() {
        return SUPPORTS_CALCULATE;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("useStandardizedQueries")
    public boolean isUseStandardizedQueries() {
        return USE_STANDARDIZED_QUERIES;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("supportsCoordinatesQuantization")
    public boolean isSupportsCoordinatesQuantization() {
        return SUPPORTS_COORDINATES_QUANTIZATION;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("objectIdField")
    public String getObjectIdField() {
        return objectIdField;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("maxRecordCount")
    public int getMaxRecordCount() {
        return maxRecordCount;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("globalIdField")
    public String getGlobalIdField() {
        return GLOBAL_ID_FIELD;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("typeIdField")
    public String getTypeIdField() {
        return typeIdField;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("types")
    public Collection<Subtype> getTypes() {
        return ListUtils.newList(types);
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("advancedQueryCapabilities")
    public AdvancedQueryCapabilities getAdvancedQueryCapabilities() {
        // Returns the shared static instance, the same object for every description.
        return ADVANCED_QUERY_CAPABILITIES;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("defaultVisibility")
    public boolean isDefaultVisibility() {
        return DEFAULT_VISIBILITY;
    }

    /**
     * Serialized as the nested advancedQueryCapabilities object; every value is a constant, and
     * these getters are its only JSON properties.
     */
    private static final class AdvancedQueryCapabilities {

        private static final boolean SUPPORTS_RETURNING_QUERY_EXTENT = true;
        private static final boolean SUPPORTS_STATISTICS = true;
        private static final boolean SUPPORTS_DISTINCT = true;
        private static final boolean SUPPORTS_PAGINATION = true;
        private static final boolean SUPPORTS_ORDER_BY = true;
        private static final boolean SUPPORTS_QUERY_WITH_DISTANCE = false;
        private static final boolean SUPPORTS_COUNT_DISTINCT = true;

        @JsonView(RestApi.Visible.class)
        @JsonProperty("supportsReturningQueryExtent")
        public boolean isSupportsReturningQueryExtent() {
            return SUPPORTS_RETURNING_QUERY_EXTENT;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("supportsStatistics")
        public boolean isSupportsStatistics() {
            return SUPPORTS_STATISTICS;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("supportsDistinct")
        public boolean isSupportsDistinct() {
            return SUPPORTS_DISTINCT;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("supportsPagination")
        public boolean isSupportsPagination() {
            return SUPPORTS_PAGINATION;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("supportsOrderBy")
        public boolean isSupportsOrderBy() {
            return SUPPORTS_ORDER_BY;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("supportsQueryWithDistance")
        public boolean isSupportsQueryWithDistance() {
            return SUPPORTS_QUERY_WITH_DISTANCE;
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("supportsCountDistinct")
        public boolean isSupportsCountDistinct() {
            return SUPPORTS_COUNT_DISTINCT;
        }

    }

    /**
     * Mutable collector for the constructor's inputs. Setters may be called in any order, and
     * repeated calls overwrite earlier values, since nothing is computed until build(). An unset
     * id serializes as 0 and every other unset input stays null.
     */
    public static class Builder {

        private int id;
        private String name;
        private String displayField;
        private String objectIdField;
        private Extent extent;
        private GeometryType geometryType;
        private DrawingInfoNode drawingInfo;
        private EntityType<com.esri.insights.api.analysis.Field> entityType;
        private String geometryFieldName;
        /**
         * Raw analysis fields that the constructor converts; build() requires this to be set
         * through withDatasetFields.
         */
        private List<com.esri.insights.api.analysis.Field> datasetFields;

        public Builder withName(final String name) {
            this.name = name;
            return this;
        }

        public Builder withEntityType(final EntityType<com.esri.insights.api.analysis.Field> entityType) {
            this.entityType = entityType;
            return this;
        }

        public Builder withExtent(final Extent extent) {
            this.extent = extent;
            return this;
        }

        public Builder withGeometryType(final GeometryType geometryType) {
            this.geometryType = geometryType;
            return this;
        }

        public Builder withGeometryFieldName(final String geometryFieldName) {
            this.geometryFieldName = geometryFieldName;
            return this;
        }

        public Builder withId(final int id) {
            this.id = id;
            return this;
        }

        public Builder withDatasetFields(final Collection<com.esri.insights.api.analysis.Field> fields) {
            this.datasetFields = ListUtils.newList(fields);
            return this;
        }

        public Builder withDisplayField(final String fieldName) {
            this.displayField = fieldName;
            return this;
        }

        public Builder withObjectIdField(final String fieldName) {
            this.objectIdField = fieldName;
            return this;
        }

        public Builder withDrawingInfo(final DrawingInfoNode drawingInfo) {
            this.drawingInfo = drawingInfo;
            return this;
        }

        public FeatureLayerDescription build() {
            // Each call creates a new description from the builder's current values and reads the
            // record-limit setting afresh, so one builder can produce several descriptions.
            return new FeatureLayerDescription(this);
        }
    }
}
