/*
 * Creates the folders table, with id as primary key and a required title and created timestamp,
 * only when it is absent, so calling it on an existing database changes nothing.
 */
package com.esri.insights.desktop.itemstore.folders;

import com.esri.insights.api.CancellationService;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

final class Create
{
    private Create()
    {
    }

    static void execute()
    {
        final String sql = "CREATE TABLE IF NOT EXISTS folders" +
            "(" +
            "    id      VARCHAR(255) NOT NULL PRIMARY KEY," +
            "    title   VARCHAR(1000) NOT NULL," +
            "    created TIMESTAMP NOT NULL" +
            ");";
        ItemStoreDataSource.INSTANCE.sqlRunner().execute(sql, CancellationService.noop());
    }
}
