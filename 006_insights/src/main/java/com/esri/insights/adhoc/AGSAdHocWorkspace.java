/*
 * Ad hoc workspace layered on a relational data store workspace; it delegates dataset JSON
 * conversion to AGSDatasetJsonSerializer and counts a dataset as hosted exactly when it is a
 * HostedDataset.
 */
package com.esri.insights.adhoc;

import com.esri.insights.datasets.AGSDatasetJsonSerializer;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.workspace.RelationalDataStoreWorkspace;

public final class AGSAdHocWorkspace extends AdhocWorkspace {
    /**
     * The base workspace is also kept with its concrete type, because parsing needs its relational
     * data store service and its service URL provider.
     */
    private final RelationalDataStoreWorkspace relationalDataStoreWorkspace;

    public AGSAdHocWorkspace(RelationalDataStoreWorkspace baseWorkspace) {
        super(baseWorkspace);
        this.relationalDataStoreWorkspace = baseWorkspace;
    }

    @Override
    public String toInternalJson(Dataset dataset) {
        return AGSDatasetJsonSerializer.toInternalJson(dataset);
    }

    @Override
    public String toPublicJson(Dataset dataset) {
        return AGSDatasetJsonSerializer.toPublicJson(dataset);
    }

    @Override
    public Dataset fromJson(String json, boolean excludeFlatViewEntity) {
        // Parsed datasets are bound to this ad hoc workspace, while data access and service URLs
        // come from the underlying relational data store workspace.
        return AGSDatasetJsonSerializer.fromJson(json, excludeFlatViewEntity, this,
                relationalDataStoreWorkspace.relationalDataStoreService,
                relationalDataStoreWorkspace.getServiceUrlProvider());
    }

    @Override
    public boolean isHosted(Dataset<? extends Dataset.Field> dataset) {
        return dataset instanceof HostedDataset;
    }
}
