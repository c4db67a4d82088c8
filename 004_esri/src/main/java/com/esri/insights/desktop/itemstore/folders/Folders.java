/*
 * Public entry point for the folders table. Each static method forwards to a package-private
 * helper that builds parameterized SQL against the shared item-store data source. init creates the
 * table the other methods read and write, so it has to run first. The name constants are shared by
 * those helpers so SQL column names and JSON keys stay the same.
 */
package com.esri.insights.desktop.itemstore.folders;

import com.esri.insights.api.json.Json;

import java.util.List;

/**
 * Json wrappers and methods for accessing the folders table.
 */
public final class Folders
{
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String CREATED = "created";
    public static final String TABLE_NAME = "folders";

    /**
     * Fluent Json builder where each put returns this so calls chain. The username key is not a
     * table column and is always filled from the caller.
     */
    protected static class FolderJson extends Json
    {
        public FolderJson putUsername(final String username)
        {
            put("username", username);
            return this;
        }

        public FolderJson putId(final String id)
        {
            put(Folders.ID, id);
            return this;
        }

        public FolderJson putTitle(final String title)
        {
            put(Folders.TITLE, title);
            return this;
        }

        /**
         * Stores epoch milliseconds as a Double, so 1000 becomes 1000.0.
         */
        public FolderJson putCreated(final long created)
        {
            put(Folders.CREATED, Double.valueOf(created));
            return this;
        }
    }

    private Folders()
    {
    }

    public static void init()
    {
        Create.execute();
    }

    public static List<Json> listAllFolders(final String username)
    {
        return Search.listAll(username);
    }

    public static Json createFolder(final String username, final String title)
    {
        return Insert.newFolder(username, title);
    }

    public static Json deleteFolder(final String username, final String folderId)
    {
        return Delete.execute(username, folderId);
    }

    public static void updateFolderTitle(final String folderId, final String title)
    {
        Update.folderTitle(folderId, title);
    }
}
