/*
 * Enterprise variant of the add-feature-layer parameters: Jackson builds it from outDataset and
 * params, and it reports PortalEnterpriseConnector.ID as its connector id.
 */
package com.esri.insights.connectors.enterprise.portal.params;

import com.esri.insights.api.ToolType;
import com.esri.insights.connectors.enterprise.portal.PortalEnterpriseConnector;
import com.esri.insights.connectors.portal.params.AddPortalFeatureLayer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Pins deserialization to this concrete class, because the parent is abstract and cannot be
 * instantiated.
 */
@JsonDeserialize(as = AddPortalEnterpriseFeatureLayer.class)
@ToolType(name = "add-feature-layer")
public class AddPortalEnterpriseFeatureLayer extends AddPortalFeatureLayer
{
    public AddPortalEnterpriseFeatureLayer(
            @JsonProperty("outDataset") String outDataset,
            @JsonProperty("params") Params params)
    {
        super(outDataset, params);
    }

    @Override
    public String getConnectorId()
    {
        return PortalEnterpriseConnector.ID;
    }
}
