/*
 * Creates datasets for feature layers stored in the managed relational data store. isHosted
 * follows the service's admin info to its data source name and checks the matching data item.
 * addAsHosted registers one layer as a PostgreSQL dataset through FeatureLayerUtils and pairs it
 * with that layer's info from the admin description. The SQL runner given at construction is used
 * for each dataset created.
 */
package com.esri.insights.connectors.enterprise.portal;

import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.FeatureLayerUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.AdminFeatureServiceInfoProvider;
import com.esri.insights.portal.FeatureLayerItemProvider;
import com.esri.insights.portal.HostedDatasetFactory;

public class HostedDatasetFactoryEnterprise extends HostedDatasetFactory<PostgresDataset> {

  private final DataItemProvider dataItemProvider;
  private final SQLRunner sqlRunner;


  public HostedDatasetFactoryEnterprise(AdminFeatureServiceInfoProvider adminFeatureServiceInfoProvider,
      FeatureLayerItemProvider featureLayerItemProvider, DataItemProvider dataItemProvider, PostgreSQLRunner
                                            sqlRunner) {
    super(adminFeatureServiceInfoProvider, featureLayerItemProvider);
    this.dataItemProvider = dataItemProvider;
    this.sqlRunner = sqlRunner;
  }

  @Override
  protected HostedDatasetFactory.HostedDataset<PostgresDataset> addAsHosted(AdminFeatureServiceInfo adminFeatureServiceInfo, boolean lowerCaseFieldNames, String featureLayerUrl, int layerId) {
    // The data store name and the SDE spatial type are fixed for every layer; the last argument is
    // passed as null.
    PostgresDataset dataset = FeatureLayerUtils.addAsDataset(sqlRunner, adminFeatureServiceInfo, featureLayerUrl, layerId,
        "arcgis-relational-datastore", SpatialType.SDE, null);
    return new HostedDataset<>(dataset,
        adminFeatureServiceInfo.getLayer(layerId));
  }

  @Override
  protected boolean isHosted(AdminFeatureServiceInfo featureServiceInfo, String featureServiceUrl) {
    AdminFeatureServiceInfo.AdminServiceInfo adminServiceInfo = featureServiceInfo.getAdminServiceInfo();
    // Any missing link in the admin info chain means not hosted, and no data item is looked up.
    if (adminServiceInfo == null || adminServiceInfo.getDatabase() == null || adminServiceInfo.getDatabase().getDatasource() == null ||
        adminServiceInfo.getDatabase().getDatasource().getName() == null) {
      return false;
    }
    String datasourceName = adminServiceInfo.getDatabase().getDatasource().getName();
    DataItem dataItem = dataItemProvider.getDataItem(datasourceName);
    // All three must hold: type "egdb", provider "ArcGIS Data Store", and info marked managed.
    return "egdb".equals(dataItem.getType()) && "ArcGIS Data Store".equals(dataItem.getProvider()) && dataItem
        .getInfo().isManaged();
  }
}
