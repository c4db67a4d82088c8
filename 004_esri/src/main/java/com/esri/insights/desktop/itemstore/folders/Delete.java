/*
 * Deletes a folder by id and returns a JSON description of what was removed, or null when no row
 * has that id and nothing is deleted. The title is looked up first, and the delete runs inside
 * that lookup's result-set callback only after a row matched.
 */
package com.esri.insights.desktop.itemstore.folders;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

import java.util.List;

final class Delete
{
    private Delete()
    {
    }

    static Json execute(final String username, final String folderId)
    {
        final String findSql = "SELECT " + Folders.TITLE + " FROM " + Folders.TABLE_NAME + " WHERE " + Folders.ID + " = ?";
        return ItemStoreDataSource.INSTANCE.sqlRunner().query(findSql, List.of(folderId), rs ->
        {
            if (rs.next())
            {
                final String deleteSql = "DELETE FROM " + Folders.TABLE_NAME + " WHERE " + Folders.ID + " = ?";
                ItemStoreDataSource.INSTANCE.sqlRunner().execute(deleteSql, List.of(folderId), CancellationService.noop());
                // The title comes from the lookup result set read before the delete, and the
                // username is the caller's argument rather than a stored column.
                return new Folders.FolderJson().putUsername(username).putId(folderId).putTitle(rs.getString("title"));
            }
            return null;
        }, CancellationService.noop());
    }
}
