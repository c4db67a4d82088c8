package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads2.queries.config.CountOrExtentConfig;

/**
 * The count, and the extent when asked for, of the features a request matches on SQL Server.
 */
public class FeatureServiceExtentQuery extends com.esri.ads2.queries.impl.FeatureServiceExtentQuery {

    public FeatureServiceExtentQuery(CountOrExtentConfig config) {
        super(config);
    }
}
