/*
 * Describes a query against a remote feature layer (URL, where clause, spatial filter, statistics,
 * grouping and field selection) as a dataset that Jackson can write and read. Jackson builds
 * instances through the nested Builder, which takes the URL and layer metadata as constructor
 * arguments and everything else through with-methods. build() works out the dataset's single
 * entity type from the layer metadata. With no statistics and no grouping, the fields are the
 * layer's own fields plus one location field; otherwise they are the group-by fields followed by
 * the statistic output fields. build() then sets the connector id, name, live state and source,
 * and getBuilderClone turns a dataset back into a Builder so a variant can be built.
 */
package com.esri.insights.connectors.remote.dataset;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.OutStatistic;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.portal.Layer;
import com.esri.insights.portal.SourceFeatureLayer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * NON_EMPTY leaves null and empty values, such as an unset where clause or an empty statistics
 * list, out of the JSON; reading goes through Builder rather than a constructor.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ResultType(name = "remote-dataset")
@JsonDeserialize(builder = RemoteDataset.Builder.class)
public final class RemoteDataset extends AbstractDataset<RemoteField> {

    /**
     * Fallback name for the location field when the layer reports a geometry type but lists no
     * field of type GEOMETRY.
     */
    private static final String GEOMETRY_FIELD_NAME = "shape";

    private final String url;
    private final String where;
    private final MapGeometry geometry;
    private final List<OutStatistic> outStatistics;
    private final String token;
    private final List<String> groupByFieldsForStatistics;
    private final Layer layerInfo;
    private final String spatialRel;
    private final String geometryType;
    /**
     * Null means no field filter was given; includeField treats null and empty alike, keeping
     * every non-geometry field.
     */
    private final Set<String> includedFields;

    private RemoteDataset(Builder builder) {
        super(builder);
        this.url = builder.url;
        this.where = builder.where;
        this.geometry = builder.geometry;
        this.outStatistics = ListUtils.newList(builder.outStatistics);
        this.token = builder.token;
        this.groupByFieldsForStatistics = ListUtils.newList(builder.groupByFieldsForStatistics);
        this.layerInfo = builder.layerInfo;
        this.spatialRel = builder.spatialRel;
        this.geometryType = builder.geometryType;
        // The builder's set is wrapped as a read-only view, and a null set stays null rather than
        // becoming an empty set.
        if (builder.includedFields != null) {
            this.includedFields = Collections.unmodifiableSet(builder.includedFields);
        } else {
            this.includedFields = null;
        }
    }

    @JsonPOJOBuilder
    public static class Builder extends AbstractDataset.Builder<RemoteField, Builder> {

        /**
         * url and layerInfo are set only by the constructors; build() reads the name, object id
         * field, fields and service item id from layerInfo, so it must be non-null by then.
         */
        private final String url;
        private final Layer layerInfo;
        private String where;
        private MapGeometry geometry;
        /**
         * These lists start empty rather than null so that build() can test isEmpty() directly.
         */
        private List<OutStatistic> outStatistics = new ArrayList<>();
        private List<String> groupByFieldsForStatistics = new ArrayList<>();
        private String token;
        private String spatialRel;
        private String geometryType;
        private Set<String> includedFields;

        /**
         * Jackson calls this constructor with the url and layerInfo properties of the JSON, then
         * applies the remaining properties through the annotated with-methods.
         */
        public Builder(@JsonProperty("url") String url, @JsonProperty("layerInfo") Layer layerInfo) {
            this.url = url;
            this.layerInfo = layerInfo;
        }

        /**
         * Copies every property of an existing dataset, including base-class values through
         * super(from). build() later recomputes the entity type, name, state and source from
         * layerInfo and url anyway.
         */
        public Builder(RemoteDataset from) {
            super(from);
            this.url = from.getUrl();
            this.layerInfo = from.getLayerInfo();
            this.token = from.getToken();
            this.geometry = from.getGeometry();
            this.spatialRel = from.getSpatialRel();
            this.geometryType = from.getGeometryType();
            this.where = from.getWhere();
            this.outStatistics = ListUtils.newList(from.getOutStatistics());
            this.groupByFieldsForStatistics = ListUtils.newList(from.getGroupByFieldsForStatistics());
            // Takes the stored read-only set as it is, without wrapping it again.
            this.includedFields = from.getIncludedFields();
        }

        @JsonProperty("token")
        public Builder withToken(String token) {
            this.token = token;
            return this;
        }

        @JsonProperty("geometry")
        public Builder withGeometry(MapGeometry geometry) {
            this.geometry = geometry;
            return this;
        }

        @JsonProperty("spatialRel")
        public RemoteDataset.Builder withSpatialRel(String spatialRel) {
            this.spatialRel = spatialRel;
            return this;
        }

        @JsonProperty("geometryType")
        public RemoteDataset.Builder withGeometryType(String geometryType) {
            this.geometryType = geometryType;
            return this;
        }

        @JsonProperty("where")
        public Builder withWhere(String where) {
            this.where = where;
            return this;
        }

        @JsonProperty("outStatistics")
        public Builder withOutStatistics(List<OutStatistic> outStatistics) {
            this.outStatistics = ListUtils.newList(outStatistics);
            return this;
        }

        @JsonProperty("groupByFieldsForStatistics")
        public Builder withGroupByFieldsForStatistics(List<String> groupByFieldsForStatistics) {
            this.groupByFieldsForStatistics = ListUtils.newList(groupByFieldsForStatistics);
            return this;
        }

        /**
         * Returns this typed as the subclass so that the base class's with-methods chain back to
         * RemoteDataset.Builder.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public RemoteDataset build() {
            // Key fields: the group-by fields if any; otherwise the statistics' output field names,
            // e.g. sums on "pop" and "area" give their two output names as keys; with neither,
            // the layer's object id field.
            final List<String> keyFields;
            if (groupByFieldsForStatistics.isEmpty()) {
                if (outStatistics.isEmpty()) {
                    keyFields = Collections.singletonList(layerInfo.getObjectIdField());
                } else {
                    keyFields = outStatistics.stream().map(OutStatistic::getOutStatisticFieldName).collect(Collectors.toList());
                }
            } else {
                keyFields = groupByFieldsForStatistics;
            }

            // Each call to build() overwrites the entity types, connector id, name, state and
            // source, replacing any values set on the builder earlier or copied from another
            // dataset.
            withEntityTypes(Collections.singletonList(getEntityType(layerInfo, keyFields, createFields())));
            withConnectorId("remote-connector");
            withName(layerInfo.getName());
            withState(State.LIVE);
            // The source points at the layer's service item id and this dataset's URL.
            withSource(new SourceFeatureLayer(layerInfo.getServiceItemId(), url, true));
            return new RemoteDataset(this);
        }

        /**
         * Without a type-id field or any declared types, the entity type holds only keys and
         * fields. Otherwise each layer type becomes a subtype, and the domains of fields and
         * subtypes are gathered into one collection.
         */
        private static EntityType<RemoteField> getEntityType(Layer layer, List<String> keyFields, List<RemoteField> fields) {
            EntityType<RemoteField> entityType;
            if (layer.getTypeIdField() == null || layer.getTypes().isEmpty()) {
                entityType = new EntityType<>(keyFields, fields);
            } else {
                // Each layer type keeps its id and name, and every entry of its domain map is
                // converted into a CodedValueDomainDataset under the same field key.
                Collection<SubtypeDataset> subtypes = layer.getTypes().stream().map(s -> {
                    Map<String, CodedValueDomainDataset> subtypeDomainMap =
                            s.getDomains().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                                e -> new CodedValueDomainDataset(e.getValue())));
                    return new SubtypeDataset(s.getId(), s.getName(), subtypeDomainMap);
                }).collect(Collectors.toList());

                Collection<CodedValueDomainDataset> domains = getDomains(subtypes, fields);

                entityType = new EntityType<>(keyFields, fields, layer.getTypeIdField(), subtypes, domains);
            }
            return entityType;
        }

        /**
         * Collects the coded-value domains attached to fields together with those from all
         * subtypes, then keeps one domain per name. For example, a field domain and a subtype
         * domain both named "Status" end up as a single entry.
         */
        private static Collection<CodedValueDomainDataset> getDomains(Collection<SubtypeDataset> gdbTypes,
                                                                      List<RemoteField> fields) {
            Collection<CodedValueDomainDataset> fieldDomains = fields.stream()
                    .map(AdvancedField::getGdbDomain)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // distinct() drops domains that several subtypes share, judged by
            // CodedValueDomainDataset equality, before the name check that follows.
            Collection<CodedValueDomainDataset> subtypeDomains = gdbTypes.stream()
                    .map(s -> s.getGdbDomains().values())
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());

            return ListUtils.merge(fieldDomains, subtypeDomains)
                    .stream()
                    .filter(StreamUtils.distinctByKey(CodedValueDomainDataset::getName))
                    .collect(Collectors.toList());
        }

        /**
         * Picks the field list by mode. In plain mode it uses the layer's fields filtered by
         * includeField, plus a location field. In statistics mode it uses only the group-by and
         * statistic output fields, and adds no location field.
         */
        private List<RemoteField> createFields() {
            List<RemoteField> statFields = createOutStatisticsFields();
            List<RemoteField> groupByFields = createGroupByFields();
            if (groupByFields.isEmpty() && statFields.isEmpty()) {
                List<RemoteField> flds = layerInfo.getFields().stream().
                        filter(this::includeField).
                        map(f -> {
                            CodedValueDomainDataset codedValueDomainDataset = null;
                            // Only coded-value domains are carried over; fields with any other
                            // domain type get no gdb domain.
                            if (f.getDomain() != null && "codedValue".equals(f.getDomain().getType())) {
                                codedValueDomainDataset = new CodedValueDomainDataset(f.getDomain());
                            }
                            return new RemoteField.Builder(f.getName(), FieldConverter.getDatasetFieldType(f))
                                    .withAlias(f.getAlias())
                                    .withLength(f.getLength())
                                    .withGdbDomain(codedValueDomainDataset)
                                    .build();
                        }).
                        collect(Collectors.toList());
                // A location field is added only when the layer reports a geometry type. It takes
                // the name of the layer's first GEOMETRY field, or "shape" if the layer lists
                // none, because includeField removed geometry fields from the list above.
                if (layerInfo.getGeometryType() != null) {
                    String geometryFieldName = layerInfo.getFields()
                            .stream()
                            .filter(f -> f.getType() == EsriFieldType.GEOMETRY)
                            .map(Field::getName)
                            .findFirst()
                            .orElse(GEOMETRY_FIELD_NAME);
                    flds.add(new RemoteField.Builder(geometryFieldName, FieldType.GEOMETRY)
                            .withAlias("Location")
                            .withExtent(layerInfo.getExtent())
                            .withGeometryType(layerInfo.getGeometryType())
                            .withDrawingInfo(layerInfo.getDrawingInfo())
                            .withDisplayField(layerInfo.getDisplayField())
                            .build());
                }
                return flds;
            }
            // Group-by fields come first, then statistic outputs. For example, grouping by "state"
            // with a sum on "pop" gives "state", then the sum's output field.
            return ListUtils.merge(groupByFields, statFields);
        }

        /**
         * Geometry fields are always excluded here. With a non-empty includedFields the name must
         * match exactly; for example, {"pop"} over fields objectid, pop and shape keeps only pop.
         */
        private boolean includeField(Field f) {
            return f.getType() != EsriFieldType.GEOMETRY &&
                    (includedFields == null || includedFields.isEmpty() || includedFields.contains(f.getName()));
        }

        /**
         * Each group-by name is looked up in layerInfo, and the new field takes that field's name
         * and converted type with no alias or domain.
         */
        private List<RemoteField> createGroupByFields() {
            return groupByFieldsForStatistics.stream().map(f -> {
                com.esri.insights.api.featurelayer.Field groupByField = layerInfo.getField(f);
                return new RemoteField.Builder(groupByField.getName(), FieldConverter.getDatasetFieldType(groupByField))
                        .build();
            }).collect(Collectors.toList());
        }

        /**
         * Each statistic becomes a field named by its output name. With an input field, the
         * statistic type maps that field's dataset type to the result type. Without one, only
         * COUNT is accepted and gives DOUBLE; any other type throws IllegalArgumentException,
         * which aborts build().
         */
        private List<RemoteField> createOutStatisticsFields() {
            return outStatistics.stream().map(statistic -> {
                final FieldType outType;
                if (statistic.getOnStatisticField() != null) {
                    com.esri.insights.api.featurelayer.Field onField = layerInfo.getField(statistic.getOnStatisticField());
                    outType = statistic.getStatisticType().getResultFieldType(FieldConverter.getDatasetFieldType(onField));
                } else {
                    if (statistic.getStatisticType() == StatisticType.COUNT) {
                        outType = FieldType.DOUBLE;
                    } else {
                        throw new IllegalArgumentException("Field cannot be null with statistic " + statistic.getStatisticType());
                    }
                }
                return new RemoteField.Builder(statistic.getOutStatisticFieldName(), outType).build();
            }).collect(Collectors.toList());
        }

        /**
         * A null argument leaves the current set unchanged instead of clearing it.
         */
        @JsonProperty("includedFields")
        public RemoteDataset.Builder withIncludedFields(Set<String> includedFields) {
            if (includedFields != null) {
                this.includedFields = Collections.unmodifiableSet(includedFields);
            }
            return this;
        }
    }

    @JsonProperty("groupByFieldsForStatistics")
    public List<String> getGroupByFieldsForStatistics() {
        return ListUtils.newList(groupByFieldsForStatistics);
    }

    @JsonProperty("url")
    public String getUrl() {
        return this.url;
    }

    @JsonProperty("where")
    public String getWhere() {
        return where;
    }

    @JsonProperty("geometry")
    public MapGeometry getGeometry() {
        return geometry;
    }

    @JsonProperty("spatialRel")
    public String getSpatialRel() {
        return spatialRel;
    }

    @JsonProperty("geometryType")
    public String getGeometryType() {
        return geometryType;
    }

    @JsonProperty("outStatistics")
    public List<OutStatistic> getOutStatistics() {
        return ListUtils.newList(outStatistics);
    }

    @JsonProperty("token")
    public String getToken() {
        return token;
    }

    @JsonProperty("layerInfo")
    public Layer getLayerInfo() {
        return layerInfo;
    }

    /**
     * Null when no field filter was given, in which case NON_EMPTY leaves it out of the JSON.
     */
    @JsonProperty("includedFields")
    public Set<String> getIncludedFields() {
        return includedFields;
    }

    /**
     * Lets callers derive a changed copy; calling build() on the clone recomputes the derived
     * values from the copied layerInfo and url.
     */
    @Override
    public Builder getBuilderClone() {
        return new Builder(this);
    }
}
