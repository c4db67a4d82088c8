/*
 * Mutable description of a feature layer query that callers build up through constructors, public
 * fields, addFilter and setWhere, then turn into a client Query with getQuery. Jackson maps the
 * public fields directly, except that group-by fields travel as one comma-joined string and the
 * distinct flag is neither written nor read. The is/has checks report which parts of the query are
 * set.
 */
package com.esri.insights.datasets;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.client.Query;
import com.esri.insights.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class FeatureLayerQuery {

    public String url;
    public String where;
    public Boolean emptyGeometry;
    /**
     * Ignored as a field so that Jackson goes through the string getter and setter below instead.
     */
    @JsonIgnore
    public List<String> groupByFieldsForStatistics;
    public JsonNode geometry;
    public String geometryType;
    public String time;
    public String outFields;
    public List<FeatureLayer.Statistic> outStatistics;
    @JsonIgnore
    public boolean distinct;

    public FeatureLayerQuery() {
    }

    public FeatureLayerQuery(String url) {
        this.url = url;
    }

    /**
     * Stores true or null, never false, so emptyGeometry is set only when an empty geometry is
     * requested.
     */
    public FeatureLayerQuery(String url, boolean empty) {
        this.url = url;
        this.emptyGeometry = empty ? true : null;
    }

    /**
     * Copies only url, where, group-by fields and statistics; geometry, geometryType, time,
     * outFields, emptyGeometry and distinct stay at their defaults. Both lists are new lists, and
     * each statistic is passed to Statistic's constructor that takes a Statistic.
     */
    public FeatureLayerQuery(FeatureLayerQuery fs) {
        this.url = fs.url;
        this.where = fs.where;
        if (fs.groupByFieldsForStatistics != null) {
            this.groupByFieldsForStatistics = new ArrayList<>(fs.groupByFieldsForStatistics);
        }
        if (fs.outStatistics != null) {
            this.outStatistics = fs.outStatistics.stream().map(FeatureLayer.Statistic::new).collect(Collectors.toList());
        }
    }

    /**
     * isFiltered treats a null result from Utils.jsonNodeToString as meaning there is no spatial
     * filter.
     */
    public String getGeometryJson() {
        return Utils.jsonNodeToString(geometry);
    }

    @JsonProperty("groupByFieldsForStatistics")
    public String getGroupByFieldsForStatisticsAsString() {
        if (groupByFieldsForStatistics != null) {
            return groupByFieldsForStatistics.stream().collect(Collectors.joining(","));
        }
        return null;
    }

    @JsonProperty("groupByFieldsForStatistics")
    public void setGroupByFieldsForStatisticsFromString(String groupByFieldsForStatistics) {
        if (groupByFieldsForStatistics != null && !groupByFieldsForStatistics.isEmpty()) {
            this.groupByFieldsForStatistics = Arrays.asList(groupByFieldsForStatistics.split(","));
        }
    }

    /**
     * Parenthesising both sides keeps ORs inside either side from leaking: where "x=1 OR y=2" plus
     * filter "z=3" becomes "(x=1 OR y=2) AND (z=3)".
     */
    public void addFilter(String filter) {
        if (where != null) {
            where = String.format("(%s) AND (%s)", where, filter);
        } else {
            where = filter;
        }
    }

    @JsonIgnore
    public boolean isFiltered() {
        return where != null || time != null || getGeometryJson() != null;
    }

    @JsonIgnore
    public boolean hasStatistics() {
        return outStatistics != null && !outStatistics.isEmpty();
    }

    @JsonIgnore
    public boolean hasGroupByFields() {
        return groupByFieldsForStatistics != null && !groupByFieldsForStatistics.isEmpty();
    }

    @JsonIgnore
    public Query getQuery() {
        Query query = new Query();
        query.where = where;
        query.geometryJSON = getGeometryJson();
        query.time = time;
        query.outFields = outFields;
        query.outStatistics = outStatistics;
        query.groupByFieldsForStatistics = groupByFieldsForStatistics;
        query.returnDistinctValues = distinct;
        return query;
    }

    /**
     * Builds on getQuery() and adds the geometry output settings on top.
     */
    public Query getQuery(boolean returnGeometry, FeatureClass.SpatialReference outSR) {
        Query query = getQuery();
        query.returnGeometry = returnGeometry;
        query.outSR = outSR;
        return query;
    }

    public void setWhere(String where) {
        this.where = where;
    }
}
