/*
 * Builds the items table schema along one of two paths the caller picks. execute creates the table
 * fresh, and upgradeFromPreview34 alters an existing one. Both fill ${...} placeholders through
 * StringTemplate with the shared table and column names, then run each statement on the item-store
 * SQL runner. The ownerFolder foreign key references the folders table, so that table must exist
 * first, and deleting a folder cascades to its items.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.desktop.itemstore.folders.Folders;

import java.util.List;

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
        // name is UNIQUE, so two items cannot share a name. modified is declared AS NOW(), and
        // ownerFolder may be null for an item in no folder.
        final String sql = new StringTemplate(
            "CREATE TABLE IF NOT EXISTS ${table} (" +
                "id VARCHAR(255) NOT NULL PRIMARY KEY, " +
                "title VARCHAR(1000), " +
                "type VARCHAR(255) NOT NULL, " +
                "text CLOB, " +
                "numViews INT(20), " +
                "name VARCHAR(255) NOT NULL UNIQUE, " +
                "tags ARRAY, " +
                "created TIMESTAMP, " +
                "modified TIMESTAMP AS NOW(), " +
                "description TEXT, " +
                "licenseInfo TEXT, " +
                "contentStatus VARCHAR(255), " +
                "thumbnail VARCHAR(1000), " +
                "ownerFolder VARCHAR(255) NULL, " +
                "FOREIGN KEY (ownerFolder) REFERENCES ${foldersTable}(${foldersTableId}) ON DELETE CASCADE" +
                ")"
        )
            .put("table", ItemStore.TABLE_NAME)
            .put("foldersTable", Folders.TABLE_NAME)
            .put("foldersTableId", Folders.ID)
            .build();
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, CancellationService.noop());
    }

    /**
     * The column additions use IF NOT EXISTS, so each one skips a column that is already present.
     * The table and column values come from constants, never from input.
     */
    static void upgradeFromPreview34()
    {
        // Add new columns
        final String addColumnTemplate = "ALTER TABLE ${table} ADD COLUMN IF NOT EXISTS ${column} ${columnType}";
        final String addDescriptionColumn = new StringTemplate(addColumnTemplate)
            .put("table", ItemStore.TABLE_NAME)
            .put("column", ItemStore.DESCRIPTION)
            .put("columnType", "TEXT")
            .build();
        final String addLicenseInfoColumn = new StringTemplate(addColumnTemplate)
            .put("table", ItemStore.TABLE_NAME)
            .put("column", ItemStore.LICENSE_INFO)
            .put("columnType", "TEXT")
            .build();
        final String addContentStatusColumn = new StringTemplate(addColumnTemplate)
            .put("table", ItemStore.TABLE_NAME)
            .put("column", ItemStore.CONTENT_STATUS)
            .put("columnType", "VARCHAR(255)")
            .build();
        final String addFolderColumn = new StringTemplate(addColumnTemplate)
            .put("table", ItemStore.TABLE_NAME)
            .put("column", ItemStore.FOLDER)
            .put("columnType", "VARCHAR(255)")
            .build();

        // Add foreign key constraint for new column
        final String addFolderForeignKey = new StringTemplate(
            "ALTER TABLE ${table} ADD FOREIGN KEY (${column}) REFERENCES ${foldersTable}(${foldersTableId}) ON DELETE CASCADE"
        )
            .put("table", ItemStore.TABLE_NAME)
            .put("column", ItemStore.FOLDER)
            .put("foldersTable", Folders.TABLE_NAME)
            .put("foldersTableId", Folders.ID)
            .build();

        // List order matters, because ownerFolder must be added before the foreign key that
        // references it. Once all statements have run, every ItemType.ARCGISCONNECTION item is
        // deleted.
        List.of(addDescriptionColumn, addLicenseInfoColumn, addContentStatusColumn, addFolderColumn, addFolderForeignKey)
            .forEach(sql -> ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, CancellationService.noop()));

        // Delete arcgis connections
        ItemStore.delete(ItemType.ARCGISCONNECTION);
    }
}
