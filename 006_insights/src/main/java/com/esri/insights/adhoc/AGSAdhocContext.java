/*
 * Ad hoc context whose feature service access is a read-only wrapper around the relational store
 * context's service; it reuses that context's portal.
 */
package com.esri.insights.adhoc;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.Context;
import com.esri.insights.ReadOnlyFeatureServiceService;

public class AGSAdhocContext extends Context<ReadOnlyFeatureServiceService> {
    public AGSAdhocContext(ArcGISServerRelationalDataStoreContext context, AGSAdHocWorkspace agsAdHocWorkspace)
    {
        super(agsAdHocWorkspace, new ReadOnlyFeatureServiceService(context.featureServiceService), context.portal, null);
    }
}
