/*
 * Removes items either by id, optionally limited to one folder, or by item type.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Class to exercise delete operations
 */
public class Delete
{

    protected Delete()
    {
    }

    /**
     * Executes a deletion in Items
     *
     * @param id     ID
     * @param folder FolderId
     */
    static boolean execute(final String id, @Nullable final String folder)
    {
        // With id 'a' and folder 'f', the WHERE becomes id = ? AND ownerFolder = ? with both
        // bound. A null folder leaves the filter empty, so only the id is matched.
        final String sql = new StringTemplate("DELETE FROM ${table} WHERE " + ItemStore.ID + " = ? ${folderFilter};")
            .put("table", ItemStore.TABLE_NAME)
            .put("folderFilter", folder == null ? "" : "AND " + ItemStore.FOLDER + " = ?")
            .build();
        // The parameter list is chosen by the same null test as the filter, so its length always
        // matches the placeholders.
        final List<Object> parameters = folder != null ? List.of(id, folder) : List.of(id);
        // Returns true when at least one row was removed. It returns false when the id is unknown
        // or belongs to a different folder.
        return ItemStoreDataSource.INSTANCE.sqlRunner().executeUpdate(sql, parameters, CancellationService.noop()) >= 1;
    }

    /**
     * Executes conditional delete from Items
     *
     * @param type service type
     */
    static void execute(final ItemType type)
    {
        final String sql = String.format("DELETE FROM %s WHERE %s = ?", ItemStore.TABLE_NAME, ItemStore.TYPE);
        // Binds the type's item-store string, so every item of that type goes.
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, List.of(type.itemStoreType()), CancellationService.noop());
    }
}
