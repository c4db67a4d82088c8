package com.esri.insights.desktop.itemstore.itemgroup;

import com.esri.insights.api.CancellationService;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to exercise delete operations
 */
public class Delete
{
    protected Delete()
    {
    }

    /**
     * Executes a deletion in itemgroup
     *
     * @param groupId ID of the group
     * @param itemId  ID of the item
     */
    static void execute(final String groupId, final String itemId)
    {
        // Removes every copy of the pair, including duplicates left by repeated inserts.
        final String sql = String.format("DELETE FROM %s WHERE groupId = ? AND itemId = ?", ItemGroup.TABLE_NAME);
        final List<Object> parameters = new ArrayList<>();
        parameters.add(groupId);
        parameters.add(itemId);
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, parameters, CancellationService.noop());
    }
}
