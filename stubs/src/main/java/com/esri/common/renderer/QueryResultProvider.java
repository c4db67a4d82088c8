// Stand-in for QueryResultProvider of the maker's com.esri.common.renderer library (not served by any
// registry): the data source RendererUtil asks for statistics, value frequencies and unique values.
package com.esri.common.renderer;

import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface QueryResultProvider {

    ClassificationStatistics classificationStatistics(esriClassificationType classificationType,
                                                      esriNormalizationType normalizationType,
                                                      String normalizationField,
                                                      String classificationField) throws RendererException;

    /**
     * One record per distinct (normalized) value, in ascending value order.
     */
    List<ClassFreqRecord> classificationFrequency(esriNormalizationType normalizationType,
                                                  String normalizationField,
                                                  String classificationField) throws RendererException;

    List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueValueFields) throws RendererException;

    JSONArray classificationUnclassedLODValues(JSONObject jsonObject) throws RendererException;
}
