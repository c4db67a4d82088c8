/*
 * Describes a query against a remote feature layer (its url, where clause, spatial filter, out
 * statistics and group-by fields) as a dataset result that Jackson reads through the nested
 * Builder and writes without empty values. The Builder must get the url and layer info first; the
 * other settings are optional and chained. Its build step turns these into a single entity type:
 * it picks the key fields, then builds the field list from either the layer's own schema or the
 * group-by and statistic outputs. It also sets the connector id, uses the layer's name as the
 * dataset name, and marks the dataset live.
 */
package com.esri.insights.connectors.remote.dataset;

import com.esri.core.geometry.MapGeometry;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.OutStatistic;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.portal.Layer;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@ResultType(name = "remote-dataset")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonDeserialize(builder = RemoteDataset.Builder.class)
public final class RemoteDataset extends AbstractDataset<RemoteField> {
    /**
     * Name for the geometry field when the layer has a geometry type but lists no field of type
     * GEOMETRY.
     */
    private final static String GEOMETRY_FIELD_NAME = "shape";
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
     * Only reached from Builder.build, which has already set entity types, connector id, name and
     * state on the builder, so super(builder) picks them up.
     */
    private RemoteDataset(RemoteDataset.Builder builder) {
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
    }

    public List<String> getGroupByFieldsForStatistics() {
        return ListUtils.newList(groupByFieldsForStatistics);
    }

    public String getUrl() {
        return url;
    }

    public String getWhere() {
        return where;
    }

    public MapGeometry getGeometry() {
        return geometry;
    }

    public String getSpatialRel() {
        return spatialRel;
    }

    public String getGeometryType() {
        return geometryType;
    }

    public List<OutStatistic> getOutStatistics() {
        return ListUtils.newList(outStatistics);
    }

    public String getToken() {
        return token;
    }

    public Layer getLayerInfo() {
        return layerInfo;
    }

    /**
     * Jackson fills this builder: the constructor takes url and layerInfo, and it applies the
     * remaining JSON properties through the "with" methods before calling build. Both lists start
     * empty so the emptiness checks in build and createFields work when no statistics or group-by
     * are given.
     */
    public static class Builder extends AbstractDataset.Builder<RemoteField, Builder> {
        private final String url;
        private final Layer layerInfo;
        private String where;
        private MapGeometry geometry;
        private List<OutStatistic> outStatistics = new ArrayList<>();
        private List<String> groupByFieldsForStatistics = new ArrayList<>();
        private String token;
        private String spatialRel;
        private String geometryType;

        public Builder(@JsonProperty("url") String url, @JsonProperty("layerInfo") Layer layerInfo) {
            this.url = url;
            this.layerInfo = layerInfo;
        }

        public Builder withToken(String token) {
            this.token = token;
            return this;
        }

        public Builder withGeometry(MapGeometry geometry) {
            this.geometry = geometry;
            return this;
        }

        public Builder withSpatialRel(String spatialRel) {
            this.spatialRel = spatialRel;
            return this;
        }

        public Builder withGeometryType(String geometryType) {
            this.geometryType = geometryType;
            return this;
        }

        public Builder withWhere(String where) {
            this.where = where;
            return this;
        }

        public Builder withOutStatistics(List<OutStatistic> outStatistics) {
            this.outStatistics = ListUtils.newList(outStatistics);
            return this;
        }

        public Builder withGroupByFieldsForStatistics(List<String> groupByFieldsForStatistics) {
            this.groupByFieldsForStatistics = ListUtils.newList(groupByFieldsForStatistics);
            return this;
        }

        /**
         * Returning this lets the inherited setters, such as withName and withState, keep the
         * chain typed as this Builder.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public RemoteDataset build() {
            final List<String> keyFields;
            // Key fields come from the group-by fields if there are any, else from the statistic
            // output field names, else from the layer's object id field. With outStatistics on "pop"
            // and "area" and no group-by, the keys are the two statistics' output field names.
            if (groupByFieldsForStatistics.isEmpty()) {
                if (outStatistics.isEmpty()) {
                    keyFields = Collections.singletonList(layerInfo.getObjectIdField());
                } else {
                    keyFields = outStatistics.stream().map(OutStatistic::getOutStatisticFieldName).collect(Collectors.toList());
                }
            } else {
                keyFields = this.groupByFieldsForStatistics;
            }
            // Exactly one entity type is registered, pairing the chosen keys with the fields from
            // createFields.
            withEntityTypes(Collections.singletonList(new EntityType(keyFields, createFields())));
            withConnectorId("remote-connector");
            withName(layerInfo.getName());
            withState(State.LIVE);
            return new RemoteDataset(this);
        }

        /**
         * With no group-by fields and no statistics, the fields mirror the layer's schema.
         * Otherwise they are the group-by fields combined with the statistic output fields through
         * ListUtils.merge.
         */
        private List<RemoteField> createFields() {
            List<RemoteField> statFields = createOutStatisticsFields();
            List<RemoteField> groupByFields = createGroupByFields();
            if (groupByFields.isEmpty() && statFields.isEmpty()) {
                // Geometry fields are dropped here so the layer's geometry can be added once
                // below, with its extent, drawing info and display field.
                List<RemoteField> flds = layerInfo
                        .getFields()
                        .stream()
                        .filter(f -> f.getType() != FieldType.GEOMETRY)
                        .map(f -> new RemoteField.Builder(f.getName(), f.getType()).withAlias(f.getAlias()).withLength(f.getLength()).build())
                        .collect(Collectors.toList());
                // A layer without a geometry type gets no geometry field, even if its field list
                // contains one of type GEOMETRY.
                if (layerInfo.getGeometryType() != null) {
                    // Example: the fields OBJECTID, NAME and SHAPE (geometry) with geometry type
                    // set give OBJECTID and NAME, then SHAPE with the alias "Location". With no
                    // GEOMETRY field in the list, the name falls back to "shape".
                    String geometryFieldName = layerInfo.getFields()
                            .stream()
                            .filter(f -> f.getType() == FieldType.GEOMETRY)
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
            } else {
                return ListUtils.merge(groupByFields, statFields);
            }
        }

        /**
         * Each group-by name is looked up in the layer, and the result is used without a null
         * check, so every name must match a layer field. Only the name and type are kept, not the
         * alias or length.
         */
        private List<RemoteField> createGroupByFields() {
            return groupByFieldsForStatistics
                    .stream()
                    .map(f -> {
                        Field groupByField = layerInfo.getField(f);
                        return new RemoteField.Builder(groupByField.getName(), groupByField.getType()).build();
                    })
                    .collect(Collectors.toList());
        }

        /**
         * The output type of each statistic depends on its input field. A statistic on a field
         * takes the type its StatisticType derives from that field's type. COUNT with no field
         * gives DOUBLE, and any other statistic with no field throws IllegalArgumentException, so
         * build fails.
         */
        private List<RemoteField> createOutStatisticsFields() {
            return outStatistics.stream()
                    .map(statistic -> {
                        final FieldType outType;
                        if (statistic.getOnStatisticField() != null) {
                            Field onField = layerInfo.getField(statistic.getOnStatisticField());
                            outType = statistic.getStatisticType().getResultFieldType(onField.getType());
                        } else if (statistic.getStatisticType() == StatisticType.COUNT) {
                            outType = FieldType.DOUBLE;
                        } else {
                            throw new IllegalArgumentException("Field cannot be null with statistic " + statistic.getStatisticType());
                        }
                        // The field is named after the statistic's output name, which also becomes
                        // a key field in build when there are no group-by fields.
                        return new RemoteField.Builder(statistic.getOutStatisticFieldName(), outType).build();
                    })
                    .collect(Collectors.toList());
        }
    }
}
