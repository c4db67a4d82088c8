package com.esri.insights.desktop.itemstore.itemgroup;

import com.esri.insights.api.json.Json;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Gets item group ID
 */
public final class ItemGroup
{
    public static final String GROUP_ID = "groupId";
    public static final String ITEM_ID = "itemId";
    public static final String TABLE_NAME = "itemgroup";

    private ItemGroup()
    {
    }

    /**
     * Initializes the TABLE_NAME
     */
    public static void init()
    {
        Create.execute();
    }

    /**
     * Searches item groups
     *
     * @param itemId ID of the item
     * @return A set of ID groups String
     */
    public static Set<String> searchGroups(final String itemId)
    {
        // Returns an empty set when the item is in no group.
        final List<Json> itemGroups = Search.execute(itemId);
        return itemGroups.stream()
            .map(i -> i.toJsonNode().get("groupId").asText())
            .collect(Collectors.toSet());
    }

    /**
     * Inserts a item, group pair into itemgroup TABLE_NAME
     *
     * @param groupId ID of the group
     * @param itemId  ID of the item
     */
    public static void insert(final String groupId, final String itemId)
    {
        Insert.execute(groupId, itemId);
    }

    /**
     * Deletes an item, group pair from the itemgroup TABLE_NAME
     *
     * @param groupId ID of the group
     * @param itemId  ID of the item
     */
    public static void delete(final String groupId, final String itemId)
    {
        Delete.execute(groupId, itemId);
    }
}
