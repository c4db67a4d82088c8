/*
 * Resolves the one layer or table a feature-layer endpoint points at. It loads the admin service
 * definition, then picks the entry whose id matches the layer number in the endpoint URL.
 */
package com.esri.insights.client;

import com.esri.insights.LayerDefinition;

import java.util.Optional;

/**
 * Adapter for the FS admin services that exposes layer definitions.
 */
public class FeatureLayerAdmin extends FeatureServiceAdmin {

    public FeatureLayerAdmin(ServiceEndPoint url) {
        super(url);
    }

    public Optional<LayerDefinition> getLayerDefinitionOpt(boolean checkFromRDS) {
        // Empty when the definition can't be read, fails the relational-store filter, or when the
        // URL carries no layer number.
        return getServiceDefinitionOpt(checkFromRDS).flatMap(serviceDefinition -> getLayerDefinitionOpt(serviceDefinition.jsonProperties));
    }

    public Optional<LayerDefinition> getLayerDefinitionOpt(FeatureServiceAdmin.Definition definition) {
        final Optional<Integer> layerIdOpt = getLayerId();
        return layerIdOpt.flatMap(definition::getLayerOrTable);
    }

}
