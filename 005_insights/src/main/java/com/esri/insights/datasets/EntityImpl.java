/*
 * Mutable Jackson-bound holder for an entity: id, key field and feature layer come in through the
 * constructor, while the service definition starts null and changes only through its setter.
 */
package com.esri.insights.datasets;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

class EntityImpl implements Entity {

    private String id;
    private String keyField;
    private FeatureLayerQuery featureLayer;
    private String serviceDefinition;

    /**
     * Jackson builds instances through this constructor; serviceDefinition is not a parameter
     * here, so a new entity has a null service definition until setServiceDefinition is called.
     */
    @JsonCreator
    EntityImpl(@JsonProperty("id") String id,
               @JsonProperty("keyField") String keyField,
               @JsonProperty("featureLayer") FeatureLayerQuery featureLayer) {
        this.id = id;
        this.keyField = keyField;
        this.featureLayer = featureLayer;
    }

    @Override
    public FeatureLayerQuery getFeatureLayer() {
        return featureLayer;
    }

    @Override
    public void setFeatureLayer(FeatureLayerQuery featureLayer) {
        this.featureLayer = featureLayer;
    }

    @Override
    public String getKeyField() {
        return keyField;
    }

    @Override
    public void setKeyField(String name) {
        this.keyField = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getServiceDefinition() {
        return serviceDefinition;
    }

    @Override
    public void setServiceDefinition(String serviceDefinition) {
        this.serviceDefinition = serviceDefinition;
    }
}
