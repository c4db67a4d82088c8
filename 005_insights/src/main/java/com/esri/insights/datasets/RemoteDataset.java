package com.esri.insights.datasets;

/**
 * Marker interface for Simple Datasets whose data resides remotely.
 */
public interface RemoteDataset extends SimpleDataset {
}
