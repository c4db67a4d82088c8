/*
 * Renames a folder by id. Because it returns nothing, a caller cannot tell whether any row
 * matched.
 */
package com.esri.insights.desktop.itemstore.folders;

import com.esri.insights.api.CancellationService;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

import java.util.List;

final class Update
{
    private Update()
    {
    }

    public static void folderTitle(final String folderId, final String title)
    {
        final String sql = "UPDATE " + Folders.TABLE_NAME + " SET " + Folders.TITLE + " = ? WHERE " + Folders.ID + " = ?";
        // Bind order is title then id, matching the two placeholders.
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, List.of(title, folderId), CancellationService.noop());
    }
}
