package com.esri.insights.desktop.itemstore.itemgroup;

import com.esri.insights.api.CancellationService;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Inserts
 */
public class Insert
{

    protected Insert()
    {
    }

    /**
     * Executes an insertion
     *
     * @param groupId ID of the group
     * @param itemId  ID of the item
     */
    static void execute(final String groupId, final String itemId)
    {
        // Parameter order must match the column list: groupId first, then itemId.
        final List<Object> parameters = new ArrayList<>();
        parameters.add(groupId);
        parameters.add(itemId);
        // Nothing checks for an existing pair, so inserting twice stores two rows.
        final String sql = "INSERT INTO %s (groupId, itemId) VALUES (?, ?);";
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(String.format(sql, ItemGroup.TABLE_NAME), parameters,
            CancellationService.noop());
    }
}
