package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads2.queries.config.MaterializeQueryConfig;

/**
 * Selects the features of a layer into a new SQL Server table with SELECT ... INTO.
 */
public class FeatureServiceMaterializeQuery extends com.esri.ads2.queries.impl.FeatureServiceMaterializeQuery {

    public FeatureServiceMaterializeQuery(MaterializeQueryConfig config) {
        super(config);
    }
}
