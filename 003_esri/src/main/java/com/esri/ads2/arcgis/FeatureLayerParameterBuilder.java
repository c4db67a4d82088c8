/*
 * Collects a feature query's parameters from strings into one FeatureLayerParameters object, which
 * every setter writes to and build returns. Each setter parses its value at once, so bad input
 * fails at the call that sets it. The exception is orderByFields, which is kept as text and
 * resolved by build or buildCountParameters, because its names may refer to out statistics. Field
 * names are looked up in featureLayer.getFields(). Setters return the builder so calls can be
 * chained.
 */
package com.esri.ads2.arcgis;

import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.esriOrderByDirection;
import com.esri.ads.dialect.featurelayer.esriQueryMode;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.util.ADSUtil;
import com.esri.ads.util.WebUtil;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the text parameters of a feature layer request, as a feature service receives them, into
 * {@link FeatureLayerParameters}. Field names resolve against the layer's fields; a blank
 * parameter leaves its default.
 */
public class FeatureLayerParameterBuilder {

    private static final String DEFAULT_SPATIAL_REL = "esriSpatialRelIntersects";

    protected final IFeatureLayer featureLayer;
    /**
     * Shared by every setter and returned as it is, not copied, by both build methods, so setter
     * calls made after build still change the returned object.
     */
    protected final FeatureLayerParameters parameters = new FeatureLayerParameters();
    /**
     * Kept as raw text until build, when the out statistics are known whatever order the setters
     * ran in.
     */
    private String orderByFields;

    public FeatureLayerParameterBuilder(IFeatureLayer featureLayer) {
        this.featureLayer = featureLayer;
        // These defaults hold when the matching setter is never called: an empty out field list
        // and an intersects relation.
        parameters.outFields = new ArrayList<>();
        parameters.spatialRel = DEFAULT_SPATIAL_REL;
    }

    public FeatureLayerParameterBuilder setWhere(String where) {
        // Parsed at once against the layer's fields; blank text clears the condition.
        parameters.where = WebUtil.isBlank(where) ? null : Expressions.parseCondition(where, featureLayer.getFields());
        return this;
    }

    /**
     * Object ids separated by commas.
     */
    public FeatureLayerParameterBuilder setObjectIds(String objectIds) {
        // Example: " 1, 2,,3 " gives [1, 2, 3], because split trims items and drops empty ones; an
        // item that is not a number throws NumberFormatException.
        parameters.objectIds = WebUtil.isBlank(objectIds) ? null
                : split(objectIds).stream().map(Long::valueOf).collect(Collectors.toList());
        return this;
    }

    /**
     * One instant, or start and end, in epoch milliseconds; "null" leaves an end open.
     */
    public FeatureLayerParameterBuilder setTime(String time) {
        if (WebUtil.isBlank(time)) {
            parameters.timeFilter = null;
        } else {
            List<Timestamp> filter = new ArrayList<>();
            // The -1 limit keeps trailing empty items, so "1000," gives a start of 1000 ms and a
            // null, open end, while "1000" gives a single instant.
            for (String part : time.split(",", -1)) {
                String value = part.trim();
                filter.add(value.isEmpty() || "null".equalsIgnoreCase(value) ? null : new Timestamp(Long.parseLong(value)));
            }
            parameters.timeFilter = filter;
        }
        return this;
    }

    /**
     * The filter geometry as JSON, or as "x,y" or "xmin,ymin,xmax,ymax"; its spatial reference is
     * inSR, or else the one given with the geometry.
     */
    public FeatureLayerParameterBuilder setGeometryFilter(String geometry, String geometryType, String inSR) {
        // Stored as given, without checking it against the kind of geometry that is parsed.
        parameters.geometryType = geometryType;
        // inSR is parsed first, so the geometry's own spatial reference is used only when inSR
        // yields none.
        parameters.inSR = ADSUtil.jsonToSpatialReference(inSR);
        if (WebUtil.isBlank(geometry)) {
            parameters.geometry = null;
        } else if (geometry.trim().startsWith("{")) {
            MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(geometry);
            parameters.geometry = mapGeometry.getGeometry();
            if (parameters.inSR == null) {
                parameters.inSR = mapGeometry.getSpatialReference();
            }
        } else {
            // Example: "1,2" gives a point at (1, 2) and "0,0,10,5" gives an envelope from (0, 0)
            // to (10, 5); any other count of numbers throws.
            double[] c = split(geometry).stream().mapToDouble(Double::parseDouble).toArray();
            if (c.length == 2) {
                parameters.geometry = new Point(c[0], c[1]);
            } else if (c.length == 4) {
                parameters.geometry = new Envelope(c[0], c[1], c[2], c[3]);
            } else {
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid geometry: " + geometry);
            }
        }
        return this;
    }

    public FeatureLayerParameterBuilder setSpatialRel(String spatialRel) {
        parameters.spatialRel = WebUtil.isBlank(spatialRel) ? DEFAULT_SPATIAL_REL : spatialRel;
        return this;
    }

    public FeatureLayerParameterBuilder setReturnGeometry(String returnGeometry) {
        // Geometry is returned unless the parameter is given and is something other than true.
        parameters.returnGeometry = bool(returnGeometry, true);
        return this;
    }

    /**
     * "*" for every field of the layer, or names separated by commas.
     */
    public FeatureLayerParameterBuilder setOutFields(String outFields) {
        if (WebUtil.isBlank(outFields)) {
            // A blank value resets the list to empty, not to null.
            parameters.outFields = new ArrayList<>();
        } else if ("*".equals(outFields.trim())) {
            // A copy of the layer's field list, so later changes to parameters.outFields leave the
            // layer's list untouched.
            parameters.outFields = new ArrayList<>(featureLayer.getFields());
        } else {
            // Each name goes through field, so an unknown name throws ADS_INVALID_FIELD.
            parameters.outFields = split(outFields).stream().map(this::field).collect(Collectors.toList());
        }
        return this;
    }

    public FeatureLayerParameterBuilder setMaxAllowableOffset(String maxAllowableOffset) {
        // Text that is not a number throws NumberFormatException.
        parameters.maxAllowableOffset = WebUtil.isBlank(maxAllowableOffset) ? null : Double.valueOf(maxAllowableOffset.trim());
        return this;
    }

    public FeatureLayerParameterBuilder setGeometryPrecision(String geometryPrecision) {
        parameters.geometryPrecision = integer(geometryPrecision);
        return this;
    }

    public FeatureLayerParameterBuilder setOutSR(String outSR) {
        parameters.outSR = ADSUtil.jsonToSpatialReference(outSR);
        return this;
    }

    public FeatureLayerParameterBuilder setReturnDistinctValues(String returnDistinctValues) {
        parameters.returnDistinctValues = bool(returnDistinctValues, false);
        return this;
    }

    public FeatureLayerParameterBuilder setReturnIdsOnly(String returnIdsOnly) {
        parameters.returnIdsOnly = bool(returnIdsOnly, false);
        return this;
    }

    public FeatureLayerParameterBuilder setReturnCountOnly(String returnCountOnly) {
        parameters.returnCountOnly = bool(returnCountOnly, false);
        return this;
    }

    public FeatureLayerParameterBuilder setReturnExtentOnly(String returnExtentOnly) {
        parameters.returnExtentOnly = bool(returnExtentOnly, false);
        return this;
    }

    /**
     * Field or out statistic names, each with an optional ASC or DESC, separated by commas. They
     * are resolved when the parameters are built, after the out statistics are known.
     */
    public FeatureLayerParameterBuilder setOrderByFields(String orderByFields) {
        this.orderByFields = orderByFields;
        return this;
    }

    public FeatureLayerParameterBuilder setGroupByForStatistics(String groupByForStatistics) {
        // The names are kept as text and are not checked against the layer's fields.
        parameters.groupByForStatistics = WebUtil.isBlank(groupByForStatistics) ? null : split(groupByForStatistics);
        return this;
    }

    /**
     * A JSON array of {statisticType, onStatisticField, outStatisticFieldName}.
     */
    public FeatureLayerParameterBuilder setOutStatistics(String outStatistics) {
        if (WebUtil.isBlank(outStatistics)) {
            parameters.outStatistics = null;
        } else {
            List<IOutStatistic> statistics = new ArrayList<>();
            JSONArray array = new JSONArray(outStatistics);
            for (int i = 0; i < array.length(); i++) {
                JSONObject statistic = array.getJSONObject(i);
                // An unknown type, for which fromString returns null, is reported as GENERAL_ERROR
                // together with the given text.
                esriStatisticType type = esriStatisticType.fromString(statistic.getString("statisticType"));
                if (type == null) {
                    throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid statisticType: " + statistic.getString("statisticType"));
                }
                IField onField = field(statistic.getString("onStatisticField"));
                // A missing or empty name is built from the enum constant's name, an underscore
                // and the field name: a constant named T on field POP gives T_POP.
                String outName = statistic.optString("outStatisticFieldName", "");
                statistics.add(new FeatureLayerParameters.OutStatistic(type, onField,
                        outName.isEmpty() ? type.name() + "_" + onField.getName() : outName));
            }
            parameters.outStatistics = statistics;
        }
        return this;
    }

    public FeatureLayerParameterBuilder setResultOffset(String resultOffset) {
        parameters.resultOffset = integer(resultOffset);
        return this;
    }

    public FeatureLayerParameterBuilder setResultRecordCount(String resultRecordCount) {
        parameters.resultRecordCount = integer(resultRecordCount);
        return this;
    }

    /**
     * A JSON classification definition: type (classBreaksDef or uniqueValueDef),
     * classificationField, classificationMethod, normalizationField, normalizationType and
     * uniqueValueFields.
     */
    public FeatureLayerParameterBuilder setClassificationDefinition(String classificationDefinition) {
        if (WebUtil.isBlank(classificationDefinition)) {
            parameters.classificationDefinition = null;
        } else {
            JSONObject definition = new JSONObject(classificationDefinition);
            List<String> uniqueValueFields = new ArrayList<>();
            // Only uniqueValueFields is read as an array. The other keys are taken as text,
            // default to null when missing, and are not checked against the layer's fields.
            JSONArray fields = definition.optJSONArray("uniqueValueFields");
            if (fields != null) {
                for (int i = 0; i < fields.length(); i++) {
                    uniqueValueFields.add(fields.getString(i));
                }
            }
            parameters.classificationDefinition = new FeatureLayerParameters.ClassificationDefinition(
                    definition.optString("type", null),
                    definition.optString("classificationField", null),
                    definition.optString("classificationMethod", null),
                    definition.optString("normalizationField", null),
                    definition.optString("normalizationType", null),
                    uniqueValueFields);
        }
        return this;
    }

    protected FeatureLayerParameterBuilder setQueryMode(esriQueryMode queryMode) {
        // Protected, so only subclasses choose the query mode; no string setter maps to it.
        parameters.queryMode = queryMode;
        return this;
    }

    public IFeatureLayerParameters build() {
        // Each call resolves the order by text again and replaces the previous list.
        parameters.orderByFields = orderBy();
        return parameters;
    }

    public ICountParameters buildCountParameters() {
        // Returns the same object as build, seen through the count interface.
        parameters.orderByFields = orderBy();
        return parameters;
    }

    private List<IOrderBy> orderBy() {
        if (WebUtil.isBlank(orderByFields)) {
            return null;
        }
        List<IOrderBy> orderBy = new ArrayList<>();
        for (String item : split(orderByFields)) {
            // Example: "POP DESC" splits into POP and DESC. Any further words are ignored, and a
            // direction that fromString does not recognize falls back to ASC.
            String[] parts = item.split("\\s+");
            esriOrderByDirection direction = parts.length > 1 ? esriOrderByDirection.fromString(parts[1]) : esriOrderByDirection.ASC;
            // An out statistic whose name matches, ignoring case, takes priority over a layer
            // field of the same name. Only when no statistic matches is the name resolved as a
            // field, which throws when the field is unknown.
            IOutStatistic statistic = parameters.outStatistics == null ? null : parameters.outStatistics.stream()
                    .filter(s -> s.getOutStatisticFieldName().equalsIgnoreCase(parts[0])).findFirst().orElse(null);
            orderBy.add(new FeatureLayerParameters.OrderBy(statistic == null ? field(parts[0]) : null, statistic,
                    direction == null ? esriOrderByDirection.ASC : direction));
        }
        return orderBy;
    }

    /**
     * The layer's field of that name, matched exactly and else ignoring case.
     */
    protected IField field(String name) {
        // The case-insensitive pass takes the first match in list order, so with pop and POP both
        // present, Pop resolves to whichever of them comes first.
        IField field = ViewUtil.getFieldByName(featureLayer.getFields(), name);
        if (field == null) {
            field = featureLayer.getFields().stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
        if (field == null) {
            throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, name);
        }
        return field;
    }

    private static List<String> split(String list) {
        // Splits on commas only, trims each item and drops empty ones, so "a, ,b" gives [a, b] and
        // a string of only commas gives an empty list.
        return Arrays.stream(list.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static Boolean bool(String value, boolean defaultValue) {
        // Lower-casing with the root locale keeps the result independent of the default locale.
        // Boolean.valueOf then gives true only for "true", so any other text, including 1, gives
        // false.
        return WebUtil.isBlank(value) ? defaultValue : Boolean.valueOf(value.trim().toLowerCase(Locale.ROOT));
    }

    private static Integer integer(String value) {
        // Blank text gives null, which leaves the value unset; text that is not an int, such as
        // 2.5 or a number beyond the int range, throws NumberFormatException.
        return WebUtil.isBlank(value) ? null : Integer.valueOf(value.trim());
    }
}
