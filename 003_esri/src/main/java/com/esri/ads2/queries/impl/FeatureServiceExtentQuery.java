package com.esri.ads2.queries.impl;

import com.esri.ads2.queries.config.CountOrExtentConfig;

/**
 * The count, and the extent when asked for, of the features a request matches.
 */
public class FeatureServiceExtentQuery extends FeatureServiceSelectQuery {

  public FeatureServiceExtentQuery(CountOrExtentConfig config) {
    super(config);
  }
}
