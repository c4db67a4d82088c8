/*
 * Contract for single-entity datasets, adding service-definition access whose getter appears only
 * in the Internal JSON view.
 */
package com.esri.insights.datasets;

import com.fasterxml.jackson.annotation.JsonView;

public interface SimpleDataset extends QueryableDataset<Dataset.Field.Simple>, QueryableDataset.QueryableSingleEntity {

    @JsonView(View.Internal.class)
    String getServiceDefinition();

    void setServiceDefinition(String serviceDefinition);
}
