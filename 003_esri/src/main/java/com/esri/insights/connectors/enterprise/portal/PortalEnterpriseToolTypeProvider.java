/*
 * Declares the tool parameter classes this connector registers, which is only
 * AddPortalEnterpriseFeatureLayer.
 */
package com.esri.insights.connectors.enterprise.portal;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolTypeProvider;
import com.esri.insights.connectors.enterprise.portal.params.AddPortalEnterpriseFeatureLayer;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class PortalEnterpriseToolTypeProvider implements ToolTypeProvider {

  public static final String NAME = "ArcGIS Enterprise Connector";
  private static final Set<Class<? extends ToolParameters>> TOOL_PARAMETERS = new ImmutableSet.Builder<Class<? extends ToolParameters>>().add(
      AddPortalEnterpriseFeatureLayer.class).build();

  @Override
  public Collection<Class<? extends ToolParameters>> registerToolParameterClasses() {
    // Returns a new list on every call, so a caller's changes never reach the shared immutable
    // set.
    return new ArrayList<>(TOOL_PARAMETERS);
  }
}
