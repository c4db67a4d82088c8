/*
 * A single entry point that loads an iterator of features somewhere.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.featurelayer.Feature;

import java.util.Iterator;

public interface DataLoader {
    void loadData(Iterator<Feature> featureIterator);
}
