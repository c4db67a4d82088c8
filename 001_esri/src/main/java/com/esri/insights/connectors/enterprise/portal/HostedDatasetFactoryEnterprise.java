/*
 * Specialises the shared hosted dataset factory for an enterprise portal. It decides from a
 * service's admin info and its backing data item whether a feature layer lives in the managed
 * relational data store. It looks up that data item through the provider, using the datasource
 * name in the admin info. When the layer is hosted, it turns it into a PostgreSQL dataset through
 * FeatureLayerUtils.
 */
package com.esri.insights.connectors.enterprise.portal;

import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.FeatureLayerUtils;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.AdminFeatureServiceInfoProvider;
import com.esri.insights.portal.FeatureLayerItemProvider;
import com.esri.insights.portal.HostedDatasetFactory;

public class HostedDatasetFactoryEnterprise extends HostedDatasetFactory<PostgresDataset>
{
    private final DataItemProvider dataItemProvider;

    public HostedDatasetFactoryEnterprise(
            AdminFeatureServiceInfoProvider adminFeatureServiceInfoProvider,
            FeatureLayerItemProvider featureLayerItemProvider,
            DataItemProvider dataItemProvider)
    {
        super(adminFeatureServiceInfoProvider, featureLayerItemProvider);
        this.dataItemProvider = dataItemProvider;
    }

    @Override
    protected HostedDataset<PostgresDataset> addAsHosted(
            AdminFeatureServiceInfo adminFeatureServiceInfo,
            boolean lowerCaseFieldNames,
            String featureLayerUrl,
            int layerId)
    {
        // The dataset is built against the relational data store with the SDE spatial type, and
        // the last argument is passed as null; the result pairs it with that layer's entry from
        // the admin info.
        PostgresDataset dataset = FeatureLayerUtils.addAsDataset(
                adminFeatureServiceInfo,
                featureLayerUrl,
                layerId,
                "arcgis-relational-datastore",
                SpatialType.SDE,
                null
        );
        return new HostedDataset<>(dataset, adminFeatureServiceInfo.getLayer(layerId));
    }

    @Override
    protected boolean isHosted(AdminFeatureServiceInfo adminFeatureServiceInfo, String featureLayerUrl)
    {
        AdminFeatureServiceInfo.AdminServiceInfo adminServiceInfo = adminFeatureServiceInfo.getAdminServiceInfo();
        // Each link of the admin info chain must be present; if any is null, the layer is not
        // hosted and no data item lookup is made.
        if (adminServiceInfo != null
                && adminServiceInfo.getDatabase() != null
                && adminServiceInfo.getDatabase().getDatasource() != null
                && adminServiceInfo.getDatabase().getDatasource().getName() != null)
        {
            String datasourceName = adminServiceInfo.getDatabase().getDatasource().getName();

            DataItem dataItem = dataItemProvider.getDataItem(datasourceName);
            // All three must hold: type egdb, provider ArcGIS Data Store, and the managed flag;
            // for example, a managed egdb from another provider gives false.
            return "egdb".equals(dataItem.getType())
                    && "ArcGIS Data Store".equals(dataItem.getProvider())
                    && dataItem.getInfo().isManaged();
        }
        return false;
    }
}
