/*
 * Datasets that can hand out the feature layer query behind a geometry field, plus a single-entity
 * variant whose one query Jackson neither reads nor writes.
 */
package com.esri.insights.datasets;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface QueryableDataset<T extends Dataset.Field> extends Dataset<T> {

    FeatureLayerQuery getFeatureLayerQueryFor(String geometryFieldInternalName);

    interface QueryableSingleEntity extends Dataset.SingleEntity {

        @JsonIgnore
        FeatureLayerQuery getFeatureLayerQuery();

        @JsonIgnore
        void setFeatureLayerQuery(FeatureLayerQuery featureLayer);

    }

}
