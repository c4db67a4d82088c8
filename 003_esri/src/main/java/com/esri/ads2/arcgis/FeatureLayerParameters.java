/*
 * Carries every option of one feature layer request in a single object that a query, a count and a
 * classification can each read through its own interface. The fields are package-private, so code
 * in this package fills them directly. Apart from setGeometry there is no setter, and each getter
 * of the outer class hands back the stored value or list itself, not a copy. Three nested classes
 * hold the parts that need more structure: an output statistic, a sort key and a classification
 * definition, each fixed at construction.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriClassificationMethod;
import com.esri.ads.dialect.featurelayer.esriClassificationType;
import com.esri.ads.dialect.featurelayer.esriNormalizationType;
import com.esri.ads.dialect.featurelayer.esriOrderByDirection;
import com.esri.ads.dialect.featurelayer.esriQueryMode;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.sql.Timestamp;
import java.util.List;

/**
 * The parameters of one feature layer request, as read by {@link FeatureLayerParameterBuilder}.
 * They serve a query, a count and a classification alike.
 */
public class FeatureLayerParameters implements IFeatureLayerParameters, ICountParameters, IClassificationParameters {

    /**
     * The flags start at the values a plain query needs: no count-only or extent-only result,
     * geometry returned, no distinct values and no ids-only result. They are boxed, so package
     * code can still set one to null, and its getter would then return that null.
     */
    Boolean returnCountOnly = false;
    Boolean returnExtentOnly = false;
    /**
     * Requests run in the ARCGISSERVER query mode unless package code replaces this value.
     */
    esriQueryMode queryMode = esriQueryMode.ARCGISSERVER;
    /**
     * The filter is held as a parsed ICondition tree rather than as where-clause text; null means
     * no condition was set.
     */
    ICondition where;
    List<Long> objectIds;
    List<Timestamp> timeFilter;
    Geometry geometry;
    String geometryType;
    SpatialReference inSR;
    String spatialRel;
    List<IField> outFields;
    Boolean returnGeometry = true;
    /**
     * These output options stay null until set, so a reader can tell an absent value from a zero.
     */
    Double maxAllowableOffset;
    Integer geometryPrecision;
    SpatialReference outSR;
    Boolean returnDistinctValues = false;
    Boolean returnIdsOnly = false;
    List<IOrderBy> orderByFields;
    List<String> groupByForStatistics;
    List<IOutStatistic> outStatistics;
    /**
     * Paging values are boxed as well: null means no offset or no record limit was given, which
     * differs from 0.
     */
    Integer resultOffset;
    Integer resultRecordCount;
    IClassificationDefinition classificationDefinition;
    /**
     * Unlike the fields above, these are primitive ints, so an unset value reads as 0, never null,
     * and the getters return that 0 as it is.
     */
    int maxUniqueValues;
    int maxSampleSize;

    @Override
    public Boolean isReturnCountOnly() {
        return returnCountOnly;
    }

    @Override
    public Boolean isReturnExtentOnly() {
        return returnExtentOnly;
    }

    @Override
    public esriQueryMode getQueryMode() {
        return queryMode;
    }

    @Override
    public ICondition getWhere() {
        return where;
    }

    @Override
    public List<Long> getObjectIds() {
        return objectIds;
    }

    @Override
    public List<Timestamp> getTimeFilter() {
        return timeFilter;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * This is the only setter. Being public, unlike the fields, it lets code outside this package
     * replace the query geometry after the object is built.
     */
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public String getGeometryType() {
        return geometryType;
    }

    @Override
    public SpatialReference getInSR() {
        return inSR;
    }

    @Override
    public String getSpatialRel() {
        return spatialRel;
    }

    @Override
    public List<IField> getOutFields() {
        return outFields;
    }

    @Override
    public Boolean isReturnGeometry() {
        return returnGeometry;
    }

    @Override
    public Double getMaxAllowableOffset() {
        return maxAllowableOffset;
    }

    @Override
    public Integer getGeometryPrecision() {
        return geometryPrecision;
    }

    @Override
    public SpatialReference getOutSR() {
        return outSR;
    }

    @Override
    public Boolean isReturnDistinctValues() {
        return returnDistinctValues;
    }

    @Override
    public Boolean isReturnIdsOnly() {
        return returnIdsOnly;
    }

    @Override
    public List<IOrderBy> getOrderByFields() {
        return orderByFields;
    }

    @Override
    public List<String> getGroupByForStatistics() {
        return groupByForStatistics;
    }

    @Override
    public List<IOutStatistic> getOutStatistics() {
        return outStatistics;
    }

    @Override
    public Integer getResultOffset() {
        return resultOffset;
    }

    @Override
    public Integer getResultRecordCount() {
        return resultRecordCount;
    }

    @Override
    public IClassificationDefinition getClassificationDefinition() {
        return classificationDefinition;
    }

    @Override
    public int getMaxUniqueValues() {
        return maxUniqueValues;
    }

    @Override
    public int getMaxSampleSize() {
        return maxSampleSize;
    }

    /**
     * A statistic over a field, returned under its own name.
     */
    public static class OutStatistic implements IOutStatistic {

        /**
         * Final fields are set once by the constructor, which stores its arguments without
         * checking them for null.
         */
        private final esriStatisticType statisticType;
        private final IField onStatisticField;
        private final String outStatisticFieldName;

        public OutStatistic(esriStatisticType statisticType, IField onStatisticField, String outStatisticFieldName) {
            this.statisticType = statisticType;
            this.onStatisticField = onStatisticField;
            this.outStatisticFieldName = outStatisticFieldName;
        }

        @Override
        public esriStatisticType getStatisticType() {
            return statisticType;
        }

        @Override
        public IField getOnStatisticField() {
            return onStatisticField;
        }

        @Override
        public String getOutStatisticFieldName() {
            return outStatisticFieldName;
        }
    }

    /**
     * Sorting on a field or on an out statistic.
     */
    public static class OrderBy implements IOrderBy {

        /**
         * A key holds both a field and an out statistic. The constructor stores both as given, so
         * the code reading the key decides which one applies.
         */
        private final IField field;
        private final IOutStatistic outStatistic;
        private final esriOrderByDirection direction;

        public OrderBy(IField field, IOutStatistic outStatistic, esriOrderByDirection direction) {
            this.field = field;
            this.outStatistic = outStatistic;
            this.direction = direction;
        }

        @Override
        public IField getField() {
            return field;
        }

        @Override
        public IOutStatistic getOutStatistic() {
            return outStatistic;
        }

        @Override
        public esriOrderByDirection getDirection() {
            return direction;
        }
    }

    /**
     * How a renderer classifies the features: by class breaks or by unique values.
     */
    public static class ClassificationDefinition implements IClassificationDefinition {

        /**
         * The classification options are kept as the strings supplied; enum forms come only from
         * the getters whose names end in Value.
         */
        private final String type;
        private final String classificationField;
        private final String classificationMethod;
        private final String normalizationField;
        private final String normalizationType;
        private final List<String> uniqueValueFields;

        public ClassificationDefinition(String type, String classificationField, String classificationMethod,
                                        String normalizationField, String normalizationType, List<String> uniqueValueFields) {
            this.type = type;
            this.classificationField = classificationField;
            this.classificationMethod = classificationMethod;
            this.normalizationField = normalizationField;
            this.normalizationType = normalizationType;
            this.uniqueValueFields = uniqueValueFields;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public esriClassificationType getTypeValue() {
            // Converts the stored text through esriClassificationType.fromString on every call.
            // Nothing is cached, and the constructor never converts, so building the object does
            // not depend on the text.
            return esriClassificationType.fromString(type);
        }

        @Override
        public String getClassificationField() {
            return classificationField;
        }

        @Override
        public String getClassificationMethod() {
            return classificationMethod;
        }

        @Override
        public esriClassificationMethod getClassificationMethodValue() {
            // Like getTypeValue, this converts the stored method text anew on each call.
            return esriClassificationMethod.fromString(classificationMethod);
        }

        @Override
        public String getNormalizationField() {
            return normalizationField;
        }

        @Override
        public String getNormalizationType() {
            return normalizationType;
        }

        @Override
        public esriNormalizationType getNormalizationTypeValue() {
            // The normalization type text is likewise converted only here, on each call.
            return esriNormalizationType.fromString(normalizationType);
        }

        @Override
        public List<String> getUniqueValueFields() {
            // The list is returned as stored, so a change made through it is seen by every later
            // caller.
            return uniqueValueFields;
        }
    }
}
