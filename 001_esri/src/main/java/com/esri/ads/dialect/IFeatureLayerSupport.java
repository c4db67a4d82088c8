/*
 * Declares the read queries a dialect answers for a feature layer: counts and extents, feature
 * iterators, object ids, single-feature lookup, classification results and binned summaries. Every
 * method takes the layer definition first and either a parameter object or an object id second,
 * and any of them may throw a checked Exception.
 */
package com.esri.ads.dialect;

import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.results.Count;
import com.esri.ads.dialect.results.CountOrExtent;
import com.esri.ads.dialect.results.Feature;
import com.esri.ads.dialect.results.FrequencyRecord;
import com.esri.ads.dialect.results.StatisticsRecord;
import com.esri.ads.dialect.results.UniqueValueRecord;

import java.util.Iterator;

/**
 * Extending AutoCloseable lets callers hold an implementation in try-with-resources.
 */
public interface IFeatureLayerSupport extends AutoCloseable {
    /**
     * Takes the narrower ICountParameters and returns only a Count, unlike countOrExtent, which
     * takes the full feature-layer parameters and returns a CountOrExtent.
     */
    Count countOnly(IFeatureLayer viewDefinition, ICountParameters parameters) throws Exception;

    CountOrExtent countOrExtent(IFeatureLayer viewDefinition, IFeatureLayerParameters parameters)
            throws Exception;

    Iterator<Feature> query(IFeatureLayer viewDefinition, IFeatureLayerParameters parameters)
            throws Exception;

    /**
     * Uses the same parameter type and result type as query.
     */
    Iterator<Feature> queryDistinct(IFeatureLayer viewDefinition, IFeatureLayerParameters parameters)
            throws Exception;

    /**
     * Returns the object ids as Integer values rather than whole features.
     */
    Iterator<Integer> objectIds(IFeatureLayer viewDefinition, IFeatureLayerParameters parameters)
            throws Exception;

    //Includes statistics and statsDefinitions
    Iterator<Feature> outStatistics(IFeatureLayer viewDefinition, IFeatureLayerParameters parameters)
            throws Exception;

    /**
     * Returns a single Feature given an ObjectID
     */
    Feature feature(IFeatureLayer viewDefinition, long objectId) throws Exception;

    /**
     * The three classification methods share IClassificationParameters; frequency and unique
     * values come back as record iterators, while statistics returns a single record.
     */
    Iterator<FrequencyRecord> classificationFrequency(IFeatureLayer viewDefinition, IClassificationParameters parameters)
            throws Exception;

    Iterator<UniqueValueRecord> classificationUniqueValues(IFeatureLayer viewDefinition, IClassificationParameters parameters)
            throws Exception;

    StatisticsRecord classificationStatistics(IFeatureLayer viewDefinition, IClassificationParameters parameters)
            throws Exception;

    /**
     * Generates a Binned/Summarized dataset based on provided parameters
     */
    Iterator<Feature> generateBins(IFeatureLayer viewDefinition, ISummaryBinsParameters parameters)
            throws Exception;

}
