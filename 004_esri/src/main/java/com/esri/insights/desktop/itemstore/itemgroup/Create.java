/*
 * Creates the itemgroup table of group id and item id pairs when it is absent. Neither column is a
 * key, so the schema allows the same pair twice.
 */
package com.esri.insights.desktop.itemstore.itemgroup;

import com.esri.insights.api.CancellationService;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

/**
 * Class to help run DDL queries
 */
public class Create
{

    protected Create()
    {
    }

    /**
     * Runs DDL create queries
     */
    static void execute()
    {
        final String sql = "CREATE TABLE IF NOT EXISTS " + ItemGroup.TABLE_NAME +
            " (" + ItemGroup.GROUP_ID + " VARCHAR(255) NOT NULL, " + " " +
            ItemGroup.ITEM_ID + " VARCHAR(255) NOT NULL)";
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, CancellationService.noop());
    }
}
