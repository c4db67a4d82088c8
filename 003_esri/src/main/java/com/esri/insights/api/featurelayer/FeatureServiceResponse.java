package com.esri.insights.api.featurelayer;

/**
 * Marker interface for feature service response objects
 */
@SuppressWarnings("squid:S1609")
public interface FeatureServiceResponse {
}
