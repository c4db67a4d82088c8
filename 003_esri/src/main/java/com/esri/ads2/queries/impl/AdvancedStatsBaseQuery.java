package com.esri.ads2.queries.impl;

import com.esri.ads2.queries.config.AdvancedStatsConfig;

/**
 * The rows of a view that an advanced statistic is computed from.
 */
public class AdvancedStatsBaseQuery extends FeatureServiceSelectQuery {

  public AdvancedStatsBaseQuery(AdvancedStatsConfig config) {
    super(config);
  }
}
