/*
 * Registers this connector's types with the host: AddRemoteLayerParameters as the only tool
 * parameter class, five result classes, and SourceFeatureLayer as the only source class.
 */
package com.esri.insights.connectors.remote;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolTypeProvider;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceTypeProvider;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.connectors.remote.legacy.LegacyRemoteAndBDSDataset;
import com.esri.insights.connectors.remote.tools.AddRemoteLayerParameters;
import com.esri.insights.portal.SourceFeatureLayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class RemoteExtensionsProvider implements ToolTypeProvider, ResultTypeProvider, SourceTypeProvider {

  @Override
  public Collection<Class<? extends ToolParameters>> registerToolParameterClasses() {
    return Collections.singleton(AddRemoteLayerParameters.class);
  }

  @Override
  public Collection<Class<? extends Result>> registerResultClasses() {
    // Besides the current RemoteLayer and RemoteDataset, three legacy serialized forms are
    // registered so stored results in those shapes are recognized as results; RemoteConnector
    // upgrades legacy datasets read from the workspace.
    List<Class<? extends Result>> resultClasses = new ArrayList<>();
    resultClasses.add(RemoteLayer.class);
    resultClasses.add(RemoteDataset.class);

    resultClasses.add(LegacyRemoteAndBDSDataset.SerializedAsRemote.class);
    resultClasses.add(LegacyRemoteAndBDSDataset.SerializedAsRemoteDatasetImpl.class);
    resultClasses.add(LegacyRemoteAndBDSDataset.BDS.class);

    return resultClasses;
  }

  @Override
  public Collection<Class<? extends Source>> registerSourceClasses() {
    Collection<Class<? extends Source>> sourceClasses = new HashSet<>();
    sourceClasses.add(SourceFeatureLayer.class);
    return sourceClasses;
  }

}
