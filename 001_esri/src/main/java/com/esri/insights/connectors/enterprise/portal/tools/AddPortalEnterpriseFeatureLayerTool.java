/*
 * Enterprise form of the add-feature-layer tool. It wires the given providers into a
 * HostedDatasetFactoryEnterprise and passes that factory, with the URL and the field-name flag, to
 * the shared tool, which validates and executes.
 */
package com.esri.insights.connectors.enterprise.portal.tools;

import com.esri.insights.connectors.enterprise.portal.DataItemProvider;
import com.esri.insights.connectors.enterprise.portal.HostedDatasetFactoryEnterprise;
import com.esri.insights.connectors.portal.tools.AddPortalFeatureLayerTool;
import com.esri.insights.portal.AdminFeatureServiceInfoProvider;
import com.esri.insights.portal.FeatureLayerItemProvider;

public class AddPortalEnterpriseFeatureLayerTool extends AddPortalFeatureLayerTool {


    public AddPortalEnterpriseFeatureLayerTool(
            String url,
            boolean lowerCaseFieldNames,
            AdminFeatureServiceInfoProvider featureLayerProvider,
            FeatureLayerItemProvider featureLayerItemProvider,
            DataItemProvider dataItemProvider
    )
    {
        // The factory is created per tool, so each tool owns its own instance.
        super(
                url,
                lowerCaseFieldNames,
                new HostedDatasetFactoryEnterprise(
                        featureLayerProvider,
                        featureLayerItemProvider,
                        dataItemProvider));
    }
}
