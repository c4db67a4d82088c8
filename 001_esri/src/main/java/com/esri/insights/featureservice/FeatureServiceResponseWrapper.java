/*
 * Common type for the per-layer results that a multi-layer query returns.
 */
package com.esri.insights.featureservice;

public interface FeatureServiceResponseWrapper {
}
