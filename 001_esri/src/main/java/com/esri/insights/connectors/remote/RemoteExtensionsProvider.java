/*
 * Registers the remote connector's one tool parameter class and the result classes it can read and
 * write. The result list holds the current RemoteLayer and RemoteDataset types followed by three
 * nested legacy forms of LegacyRemoteAndBDSDataset.
 */
package com.esri.insights.connectors.remote;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolTypeProvider;
import com.esri.insights.connectors.remote.dataset.RemoteDataset;
import com.esri.insights.connectors.remote.legacy.LegacyRemoteAndBDSDataset;
import com.esri.insights.connectors.remote.tools.AddRemoteLayerParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RemoteExtensionsProvider implements ToolTypeProvider, ResultTypeProvider {

    public Collection<Class<? extends ToolParameters>> registerToolParameterClasses() {
        // AddRemoteLayerParameters is the only tool parameter type, matching the only tool that
        // RemoteConnector.createTool builds.
        return Collections.singleton(AddRemoteLayerParameters.class);
    }

    public Collection<Class<? extends com.esri.insights.api.Result>> registerResultClasses() {
        List<Class<? extends Result>> resultClasses = new ArrayList<>();
        resultClasses.add(RemoteLayer.class);
        resultClasses.add(RemoteDataset.class);
        //previous versions of the connector that we still want to be able to read
        resultClasses.add(LegacyRemoteAndBDSDataset.SerializedAsRemote.class);
        resultClasses.add(LegacyRemoteAndBDSDataset.SerializedAsRemoteDatasetImpl.class);
        resultClasses.add(LegacyRemoteAndBDSDataset.BDS.class);
        return resultClasses;
    }
}
