/*
 * Looks up a data item on the ArcGIS site by path through the dataspace manager and copies its
 * path, type name, provider and isManaged flag into the connector's own DataItem type.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.insights.connectors.enterprise.portal.DataItem;
import com.esri.insights.connectors.enterprise.portal.DataItemProvider;
import com.google.common.base.Throwables;

public class DataItemProviderImpl implements DataItemProvider {

    @Override
    public DataItem getDataItem(String datasourceName) {
        try {
            DataspaceManager dataspaceManager = SiteManager.getInstance().getDataspaceManager();
            com.esri.arcgis.discovery.admin.dataspace.DataItem item = dataspaceManager.findItemByPath(datasourceName);
            return new DataItem(
                    item.getPath(),
                    item.getType().getName(),
                    item.getProvider(),
                    new DataItem.Info(item.getInfo().getBoolean("isManaged"))
            );
        } catch (AdminException e) {
            // A failed lookup is rethrown unchecked through Throwables.propagate instead of being
            // returned as null.
            throw Throwables.propagate(e);
        }
    }

}
