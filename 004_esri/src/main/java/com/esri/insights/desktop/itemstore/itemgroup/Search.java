package com.esri.insights.desktop.itemstore.itemgroup;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to assist with SELECT queries
 */
public class Search
{

    protected Search()
    {
    }

    /**
     * Executes a SELECT query to get an Json result for searching
     *
     * @param itemId ID of item
     * @return A list of json results
     */
    static List<Json> execute(final String itemId)
    {
        final List<Object> parameters = new ArrayList<>();
        parameters.add(itemId);
        // The column names are written out here and must stay equal to ItemGroup.GROUP_ID and
        // ITEM_ID. getResults reads them by those constants.
        final String sql = String.format("SELECT * FROM %s WHERE itemId = ?;", ItemGroup.TABLE_NAME);
        return ItemStoreDataSource.INSTANCE.sqlRunner().query(sql, parameters, Search::getResults, CancellationService.noop());
    }

    /**
     * Gets the results from a ResultSet object
     *
     * @param resultSet ResultSet
     * @return a list of results
     */
    private static List<Json> getResults(final ResultSet resultSet)
    {
        try
        {
            final List<Json> results = new ArrayList<>();
            // An item with no groups yields an empty list, not null.
            while (resultSet.next())
            {
                final String groupId = resultSet.getString(ItemGroup.GROUP_ID);
                final String itemId = resultSet.getString(ItemGroup.ITEM_ID);
                final Json result = new Json()
                    .put(ItemGroup.GROUP_ID, groupId)
                    .put(ItemGroup.ITEM_ID, itemId);
                results.add(result);
            }
            return results;
        }
        catch (final SQLException e)
        {
            throw InsightsException.propagate(e);
        }
    }

}
