/*
 * Adapts a feature-layer dialect to the renderer's query-result interface, so renderer code can
 * get classification statistics, frequency tables and unique values. Each query method passes the
 * stored layer and classification parameters to the dialect and copies the dialect's records into
 * renderer record types. Any exception is wrapped in a RendererException with a query-specific
 * error code. The renderer's own arguments are not passed on; what gets queried is fixed by the
 * constructor's parameters.
 */
package com.esri.ads2.utils;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.results.FrequencyRecord;
import com.esri.ads.dialect.results.StatisticsRecord;
import com.esri.ads.dialect.results.UniqueValueRecord;
import com.esri.common.renderer.QueryResultProvider;
import com.esri.common.renderer.RendererErrorCode;
import com.esri.common.renderer.RendererException;
import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;
import com.esri.common.renderer.esriClassificationType;
import com.esri.common.renderer.esriNormalizationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONObject;

public class RendererResultProvider implements QueryResultProvider {

    /**
     * Set once by the constructor and handed unchanged to every dialect call; together these
     * decide which layer is queried and how.
     */
    IClassificationParameters params;
    IFeatureLayerSupport dialect;
    IFeatureLayer featureLayerInfo;


    public RendererResultProvider(IFeatureLayerSupport dialect,
                                  IClassificationParameters params,
                                  IFeatureLayer featureLayerInfo
                                  ) {
        this.params = params;
        this.dialect = dialect;
        this.featureLayerInfo = featureLayerInfo;
    }

    @Override
    public ClassificationStatistics classificationStatistics(
            esriClassificationType classificationType,
            esriNormalizationType normalizationType,
            String normalizationField,
            String classificationField) throws RendererException {
        try {
            // The method's arguments play no part here; the statistics depend only on params, so
            // different fields need a provider built with different parameters.
            StatisticsRecord stats = dialect.classificationStatistics(featureLayerInfo, params);
            // Min, max, sum, average and standard deviation are passed by position, so their order
            // must match the ClassificationStatistics constructor.
            return new ClassificationStatistics(stats.min(),
                    stats.max(), stats.sum(), stats.avg(), stats.stddev());
        } catch (Exception e) {
            throw new RendererException(RendererErrorCode.CLASSIFICATION_QUERY_ERROR, e);
        }
    }

    @Override
    public List<ClassFreqRecord> classificationFrequency(esriNormalizationType norm,
                                                         String normalizationField,
                                                         String classificationField) throws RendererException {
        try {
            // The iterator is drained inside the try block, so errors raised while advancing it
            // are wrapped the same way as errors from the query itself.
            Iterator<FrequencyRecord> frequencyRecords = dialect.classificationFrequency(featureLayerInfo, params);
            List<ClassFreqRecord> results = new ArrayList<>();
            while (frequencyRecords.hasNext()){
                FrequencyRecord record = frequencyRecords.next();
                // Value, count and frequency are copied one to one; the list keeps the dialect's
                // order, and an empty iterator yields an empty list.
                ClassFreqRecord freqRecord = new ClassFreqRecord(record.getValue(), record.getCount(), record.getFrequency());
                results.add(freqRecord);
            }
            return results;
        } catch (Exception e) {
            throw new RendererException(RendererErrorCode.FEQUENCY_QUERY_ERROR, e);
        }
    }

    @Override
    public List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueFields) throws RendererException {
        try {
            // uniqueFields is not consulted; the unique-value query is driven entirely by params.
            Iterator<UniqueValueRecord> recordIterator = dialect.classificationUniqueValues(featureLayerInfo, params);
            List<ClassUniqueValRecord> results = new ArrayList<>();
            while (recordIterator.hasNext()){
                UniqueValueRecord record = recordIterator.next();
                // Frequency is passed before the value array, matching the constructor's argument
                // order.
                results.add(new ClassUniqueValRecord(record.getFrequency(), record.getValues()));
            }
            return results;
        } catch (Exception e) {
            throw new RendererException(RendererErrorCode.FEQUENCY_QUERY_ERROR, e);
        }
    }

    @Override
    public JSONArray classificationUnclassedLODValues(JSONObject jsonObject) throws RendererException {
        throw new NotImplementedException("classificationUnclassedLODValues");
    }
}
