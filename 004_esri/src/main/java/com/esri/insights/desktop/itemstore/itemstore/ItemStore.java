package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.itemstore.Version;
import com.esri.insights.rcs.ConnectionProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Sets;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Wrapper for the SQL items table, other layers should know nothing about the store other than using this interface.
 */
public final class ItemStore
{
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String TEXT = "text";
    public static final String NUM_VIEWS = "numViews";
    public static final String NAME = "name";
    public static final String TAGS = "tags";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";
    public static final String DESCRIPTION = "description";
    public static final String LICENSE_INFO = "licenseInfo";
    public static final String CONTENT_STATUS = "contentStatus";
    public static final String THUMBNAIL = "thumbnail";
    public static final String FOLDER = "ownerFolder";
    static final String TABLE_NAME = "items";
    /**
     * The order defines the column order of every insert built by Insert.execute.
     */
    static final List<String> COLUMNS = Arrays.asList(
        ID, TITLE, TYPE, TEXT, NUM_VIEWS, NAME, TAGS, CREATED, MODIFIED, DESCRIPTION, LICENSE_INFO, CONTENT_STATUS, THUMBNAIL, FOLDER
    );
    static final Map<String, Integer> COLUMN_TYPES = new HashMap<>();

    /**
     * Passing null as the folder means no folder filter is applied.
     */
    public static final String ANY_FOLDER = null;

    /**
     * The exclusion sets name columns left out of search results. TEXT is dropped everywhere
     * except INCLUDE_ALL lookups.
     */
    private static final Set<String> INCLUDE_ALL = Collections.emptySet();
    private static final Set<String> SEARCH_RESULT_EXCLUSIONS = Set.of(TEXT, FOLDER);
    private static final Set<String> GROUP_RESULT_EXCLUSIONS = Set.of(TEXT);
    private static final Set<String> ITEM_INFO_EXCLUSIONS = Set.of(TEXT);

    static
    {
        COLUMN_TYPES.put(ID, Types.VARCHAR);
        COLUMN_TYPES.put(TITLE, Types.VARCHAR);
        COLUMN_TYPES.put(TYPE, Types.VARCHAR);
        COLUMN_TYPES.put(TEXT, Types.CLOB);
        COLUMN_TYPES.put(NUM_VIEWS, Types.INTEGER);
        COLUMN_TYPES.put(NAME, Types.VARCHAR);
        COLUMN_TYPES.put(TAGS, Types.ARRAY);
        COLUMN_TYPES.put(CREATED, Types.TIMESTAMP);
        COLUMN_TYPES.put(MODIFIED, Types.TIMESTAMP);
        COLUMN_TYPES.put(DESCRIPTION, Types.CLOB);
        COLUMN_TYPES.put(LICENSE_INFO, Types.CLOB);
        COLUMN_TYPES.put(CONTENT_STATUS, Types.VARCHAR);
        COLUMN_TYPES.put(THUMBNAIL, Types.VARCHAR);
        COLUMN_TYPES.put(FOLDER, Types.VARCHAR);
    }

    private ItemStore()
    {
    }

    /**
     * Initializes the TABLE_NAME
     *
     * @param from the version to upgrade from
     */
    public static void init(final Version from)
    {
        // Only PREVIEW_3_4 is altered in place. Every other version runs the create, which leaves
        // an existing table untouched.
        if (from == Version.PREVIEW_3_4)
        {
            Create.upgradeFromPreview34();
        }
        else
        {
            Create.execute();
        }
    }

    /**
     * Inserts workspace
     *
     * @param name             Name of the Workspace
     * @param internalItemType Internal Workspace Service Type
     * @return ID of Workspace inserted
     */
    public static String insertWorkspace(final String name, final ItemType internalItemType)
    {
        // A null type falls back to WORKSPACESERVICE.
        if (internalItemType == null)
        {
            return Insert.execute(name, ItemType.WORKSPACESERVICE.itemStoreType());
        }
        else
        {
            return Insert.execute(name, internalItemType.itemStoreType());
        }
    }

    /**
     * Inserts an RCS connection
     *
     * @param name                 Name of the item
     * @param connectionProperties the connection properties
     * @return ID of the inserted item
     */
    public static String insertRCS(final String name, final ConnectionProperties connectionProperties)
    {
        // The connection properties are kept as JSON in the text column.
        final JsonNode connectionNode = JsonUtils.toJsonNode(connectionProperties);
        return Insert.execute(name, ItemType.RCS.itemStoreType(), connectionNode);
    }

    /**
     * Insertion for featureService
     *
     * @param name of Feature Service
     * @return ID of featureService insert
     */
    public static String insertFeatureService(final String name)
    {
        return Insert.execute(name, ItemType.FEATURESERVICE.itemStoreType());
    }

    /**
     * @param itemType the type of the item
     * @param title the title of the item
     * @param tags the tags of the item
     * @param text the JSON text representation of a document item
     * @param description the description
     * @param licenseInfo free text for licensing information
     * @param name the name of the item
     * @param thumbnail URL to a resource
     * @return ID of an inserted item
     */
    public static String insertItem(
        final ItemType itemType, final String title, final String tags, final String text, final String description,
        final String licenseInfo, final String name, final String thumbnail
    )
    {
        // Null arguments are left out of the map so the column defaults apply, for example '{}'
        // for text and 1 for numViews. No folder is set, so the new item has a null ownerFolder.
        // name must be unique in the table.
        final Map<String, String> input = new HashMap<>();
        input.put(ItemStore.TYPE, itemType.itemStoreType());
        input.put(ItemStore.NAME, name);
        if (title != null)
        {
            input.put(ItemStore.TITLE, title);
        }
        if (text != null)
        {
            input.put(ItemStore.TEXT, text);
        }
        if (tags != null)
        {
            input.put(ItemStore.TAGS, tags);
        }
        if (description != null)
        {
            input.put(ItemStore.DESCRIPTION, description);
        }
        if (licenseInfo != null)
        {
            input.put(ItemStore.LICENSE_INFO, licenseInfo);
        }
        if (thumbnail != null)
        {
            input.put(ItemStore.THUMBNAIL, thumbnail);
        }
        return Insert.execute(input);
    }

    /**
     * Update fields of an item
     *
     * @param id the item ID
     * @param folder the folder ID
     * @param title the title of the item
     * @param tags the tags of the item
     * @param text the JSON text representation of the document
     * @param description the description
     * @param licenseInfo free text for licensing information
     * @param thumbnail URL to a resource
     * @return the result of the update
     */
    public static boolean update(
        final String id, @Nullable final String folder, final Object title, final Object tags, final Object text, final Object description,
        final Object licenseInfo, final Object thumbnail
    )
    {
        // A HashMap accepts null arguments, which Map.of would reject.
        final Map<String, Object> inputParameter = new HashMap<>();
        inputParameter.put(ItemStore.TITLE, title);
        inputParameter.put(ItemStore.TAGS, tags);
        inputParameter.put(ItemStore.TEXT, text);
        inputParameter.put(ItemStore.DESCRIPTION, description);
        inputParameter.put(ItemStore.LICENSE_INFO, licenseInfo);
        inputParameter.put(ItemStore.THUMBNAIL, thumbnail);
        return Update.execute(id, folder, inputParameter);
    }

    /**
     * Updates the content status of an item
     *
     * @param id            the item ID
     * @param contentStatus the target content status
     */
    public static void setContentStatus(final String id, final String contentStatus)
    {
        // Map.of rejects null values, so a null status is passed as Update.CLEAR_VALUE.
        Update.execute(id, ANY_FOLDER, Map.of(ItemStore.CONTENT_STATUS, contentStatus == null ? Update.CLEAR_VALUE : contentStatus));
    }

    /**
     * Searches in the Workspace group using paging
     *
     * @param sortField sorting field
     * @param sortOrder sorting order
     * @param limit     query result limit
     * @param offset    query result offset (the first n results to skip)
     * @param query     the search query
     * @return A list of Json Search results
     */
    public static List<Json> search(final String sortField, final String sortOrder, final int limit, final int offset, final String query)
    {
        return Search.execute(sortField, sortOrder, limit, offset, query, SEARCH_RESULT_EXCLUSIONS);
    }

    /**
     * Searches in the Workspace group without paging
     *
     * @param sortField sorting field
     * @param sortOrder sorting order
     * @param query     the search query
     * @return A list of Json Search results
     */
    public static List<Json> search(final String sortField, final String sortOrder, final String query)
    {
        return Search.execute(sortField, sortOrder, query, SEARCH_RESULT_EXCLUSIONS);
    }

    /**
     * Searches in the Workspace group
     *
     * @param serviceType the type of item to search
     * @return Workspace ID search results
     */
    public static List<Json> search(final ItemType serviceType)
    {
        return Search.findItemsForType(serviceType, INCLUDE_ALL);
    }

    /**
     * Finds an item
     *
     * @param itemId ID of the item
     * @return Search results
     */
    public static Json findItem(final String itemId, @Nullable final String folderId)
    {
        return Search.execute(itemId, folderId, ITEM_INFO_EXCLUSIONS);
    }

    /**
     * Finds a definition of a report or dashboard
     *
     * @param itemId ID of the item
     * @return Search results
     */
    public static JsonNode findItemData(final String itemId, @Nullable final String folderId)
    {
        // Every column except TEXT is excluded, so only the text definition is kept. Returns null
        // when the item is absent.
        final Json item = Search.execute(itemId, folderId, Sets.difference(Set.copyOf(COLUMNS), Set.of(ItemStore.TEXT)));
        return item == null ? null : item.toJsonNode().get(ItemStore.TEXT);
    }

    /**
     * Finds a service using name and type
     *
     * @param serviceName Name of the service
     * @param serviceType Type of service
     * @return Search results
     */
    public static Json findService(final String serviceName, final ItemType serviceType)
    {
        return Search.execute(serviceName, serviceType, INCLUDE_ALL);
    }

    /**
     * Finds the members of a group
     *
     * @param groupId ID of group
     * @return A List of Json search results
     */
    public static List<Json> findGroupMembers(final String groupId)
    {
        return Search.findItemsForGroup(groupId, GROUP_RESULT_EXCLUSIONS);
    }

    /**
     * Moves items to another folder
     *
     * @param items    the item IDs
     * @param folderId the target folder ID
     * @return A list of Json update results on success
     */
    public static List<Json> moveItems(final List<String> items, @Nullable final String folderId)
    {
        return Update.moveToFolder(items, folderId);
    }

    /**
     * Deletes an item
     *
     * @param id       ID
     * @param folderId FolderId
     * @return Boolean value of deletion true or false
     */
    public static boolean delete(final String id, @Nullable final String folderId)
    {
        // Returns false when no row matched the id and, if one is given, the folder.
        return Delete.execute(id, folderId);
    }

    /**
     * Deletes an item(s)
     *
     * @param type service type
     */
    public static void delete(final ItemType type)
    {
        Delete.execute(type);
    }
}
