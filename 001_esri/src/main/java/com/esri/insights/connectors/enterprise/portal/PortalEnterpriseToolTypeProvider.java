/*
 * Exposes the single parameter class this connector defines, AddPortalEnterpriseFeatureLayer,
 * through registerToolParameterClasses.
 */
package com.esri.insights.connectors.enterprise.portal;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolTypeProvider;
import com.esri.insights.connectors.enterprise.portal.params.AddPortalEnterpriseFeatureLayer;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class PortalEnterpriseToolTypeProvider implements ToolTypeProvider
{
    public static final String NAME = "ArcGIS Enterprise Connector";

    private static final Set<Class<? extends ToolParameters>> TOOL_PARAMETERS = new ImmutableSet.Builder<Class<? extends ToolParameters>>()
            .add(AddPortalEnterpriseFeatureLayer.class)
            .build();
            
    public Collection<Class<? extends ToolParameters>> registerToolParameterClasses()
    {
        // A new ArrayList is returned on each call, so callers can modify it without touching the
        // immutable set.
        return new ArrayList<>(TOOL_PARAMETERS);
    }

}
