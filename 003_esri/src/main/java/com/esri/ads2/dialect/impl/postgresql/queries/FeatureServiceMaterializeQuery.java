package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads2.queries.config.MaterializeQueryConfig;

/**
 * Selects the features of a layer into a new PostgreSQL table, created by CREATE TABLE ... AS.
 */
public class FeatureServiceMaterializeQuery extends com.esri.ads2.queries.impl.FeatureServiceMaterializeQuery {

    public FeatureServiceMaterializeQuery(MaterializeQueryConfig config) {
        super(config);
    }
}
