/*
 * Describes one dataset entity: its feature layer query, key field, id and service definition.
 * Jackson builds it as EntityImpl, and id and service definition are written only under the
 * View.Internal view.
 */
package com.esri.insights.datasets;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = EntityImpl.class)
public interface Entity {

    FeatureLayerQuery getFeatureLayer();
    void setFeatureLayer(FeatureLayerQuery featureLayer);

    String getKeyField();
    void setKeyField(String keyField);

    @JsonView(View.Internal.class)
    String getId();
    void setId(String id);

    @JsonView(View.Internal.class)
    String getServiceDefinition();
    void setServiceDefinition(String serviceDefinition);
}
