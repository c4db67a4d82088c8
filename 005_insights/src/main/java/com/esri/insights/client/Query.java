/*
 * Mutable set of feature layer query parameters, covering the where clause, object ids, time,
 * geometry, paging, statistics and the output spatial reference. The copy constructor copies each
 * field's value, so the lists and the outSR object are shared with the source, and a change made
 * to them through one query shows in the other.
 */
package com.esri.insights.client;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;

import java.util.List;

public class Query {
    public String where;
    public List<Integer> objectIds;
    public String time;
    public String geometryJSON;
    public String outFields;
    public boolean returnGeometry;
    public FeatureClass.SpatialReference outSR;
    /**
     * Null paging values mean not set, unlike the primitive flags, which default to false.
     */
    public Integer resultOffset;
    public Integer resultRecordCount;
    public List<String> groupByFieldsForStatistics;
    public List<FeatureLayer.Statistic> outStatistics;
    public boolean returnDistinctValues;

    public Query(Query query) {
        this.where = query.where;
        this.objectIds = query.objectIds;
        this.time = query.time;
        this.geometryJSON = query.geometryJSON;
        this.outFields = query.outFields;
        this.returnGeometry = query.returnGeometry;
        this.outSR = query.outSR;
        this.resultOffset = query.resultOffset;
        this.resultRecordCount = query.resultRecordCount;
        this.groupByFieldsForStatistics = query.groupByFieldsForStatistics;
        this.outStatistics = query.outStatistics;
        this.returnDistinctValues = query.returnDistinctValues;
    }

    public Query() {
    }
}
