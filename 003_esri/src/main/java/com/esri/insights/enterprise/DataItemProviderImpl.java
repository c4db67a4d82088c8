/*
 * Looks up a dataspace item by path through the site's DataspaceManager and copies its path, type
 * name, provider and managed flag into the connector-side DataItem. AdminException is rethrown as
 * InsightsException.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.insights.api.InsightsException;
import com.esri.insights.connectors.enterprise.portal.DataItem;
import com.esri.insights.connectors.enterprise.portal.DataItemProvider;

public class DataItemProviderImpl implements DataItemProvider {
    @Override
    public DataItem getDataItem(String datasourceName) {
        try {
            DataspaceManager dataspaceManager = SiteManager.getInstance().getDataspaceManager();
            com.esri.arcgis.discovery.admin.dataspace.DataItem item = dataspaceManager.findItemByPath(datasourceName);
            // Of the item's info object, only the boolean "isManaged" value is carried over.
            return new DataItem(item.getPath(), item.getType().getName(), item.getProvider(),
                    new DataItem.Info(item.getInfo().getBoolean("isManaged"))
            );
        } catch (AdminException e) {
            throw InsightsException.propagate(e);
        }
    }
}
