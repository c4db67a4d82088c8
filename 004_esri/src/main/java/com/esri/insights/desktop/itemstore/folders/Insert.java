/*
 * Adds a folder row and returns its JSON, using a random numeric id generated here.
 */
package com.esri.insights.desktop.itemstore.folders;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

import java.util.Arrays;

import org.apache.commons.lang3.RandomStringUtils;

public final class Insert
{
    /**
     * The length of ids
     */
    private static final int LENGTH = 32;

    private Insert()
    {
    }

    static Json newFolder(final String username, final String title)
    {
        // random(32, false, true) draws digits only, giving a 32-character string of 0-9, and
        // uniqueness is left to the primary key.
        final String id = RandomStringUtils.random(LENGTH, false, true);
        final String sql = "INSERT INTO " +
            Folders.TABLE_NAME + " (" + Folders.ID + ", " + Folders.TITLE + ", " + Folders.CREATED + ") VALUES (?, ?, NOW())";
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, Arrays.asList(new Object[]{id, title}), CancellationService.noop());
        // created is set by NOW() in SQL, so the returned JSON has no created field.
        return new Folders.FolderJson().putId(id).putUsername(username).putTitle(title);
    }
}
