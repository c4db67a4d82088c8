/*
 * Converts a legacy remote or BDS dataset into a RemoteLayer by taking the feature layer query of
 * its entity keyed e0 and copying the URL, where clause, out statistics and group-by fields.
 * Entities under other keys are not read.
 */
package com.esri.insights.connectors.remote;

import com.esri.insights.connectors.remote.legacy.LegacyEntity;
import com.esri.insights.connectors.remote.legacy.LegacyFeatureLayerQuery;
import com.esri.insights.connectors.remote.legacy.LegacyRemoteAndBDSDataset;

import java.util.Map;

/**
 * Upgrades instances of LegacyRemoteAndBDSDataset to RemoteLayer
 */
public final class RemoteLayerUpgrader {

    private static final String DEFAULT_ENTITYE = "e0";

    private RemoteLayerUpgrader() {}

    /**
     * The entity map must hold an e0 entry with a feature layer query, since both are dereferenced
     * without checks.
     */
    public static RemoteLayer upgrade(LegacyRemoteAndBDSDataset dataset) {
        Map<String, LegacyEntity> entities = dataset.getEntities();
        LegacyEntity e0 = entities.get(DEFAULT_ENTITYE);
        LegacyFeatureLayerQuery query = e0.getFeatureLayer();
        return new RemoteLayer(query.getUrl(), query.getWhere(), query.getOutStatistics(), query.getGroupByFieldsForStatistics());
    }
}
