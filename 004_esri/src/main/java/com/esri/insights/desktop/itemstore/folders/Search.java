/*
 * Lists every folder row as JSON with no filter in the query. The username argument is only
 * stamped onto each result. listAll hands extractResults to the SQL runner as the result-set
 * callback. That callback walks the rows and turns a SQLException into an InsightsException
 * through propagate.
 */
package com.esri.insights.desktop.itemstore.folders;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

final class Search
{
    private Search()
    {
    }

    static List<Json> listAll(final String username)
    {
        final String sql = "SELECT " + Folders.ID + ", " + Folders.TITLE + ", " + Folders.CREATED + " FROM " + Folders.TABLE_NAME;
        return ItemStoreDataSource.INSTANCE.sqlRunner().query(sql, rs -> extractResults(username, rs), CancellationService.noop());
    }

    private static List<Json> extractResults(final String username, final ResultSet queryResult)
    {
        try
        {
            final List<Json> results = new ArrayList<>();
            while (queryResult.next())
            {
                // created is NOT NULL in the table, so getTimestamp yields a value and getTime
                // converts it to epoch milliseconds for putCreated.
                results.add(new Folders.FolderJson()
                    .putUsername(username)
                    .putId(queryResult.getString(Folders.ID))
                    .putCreated(queryResult.getTimestamp(Folders.CREATED).getTime())
                    .putTitle(queryResult.getString(Folders.TITLE))
                );
            }
            // An empty table gives an empty list, not null.
            return results;
        }
        catch (final SQLException e)
        {
            throw InsightsException.propagate(e);
        }
    }

}
