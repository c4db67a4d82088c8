package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.InsightsException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Each type has a create-item parameter name, a stored item store type and a set of searchable
 * names. The stored type is always in the searchable set.
 */
public enum ItemType {
    WORKSPACESERVICE("workspaceService", "Insights Workbook"),
    RCS("relationalCatalogService", "Relational Database Connection", "Relational Database", "RelationalCatalogServer"),
    MODEL("Insights Model"),
    PAGE("Insights Page"),
    THEME("Insights Theme"),
    FEATURESERVICE("featureService", "Feature Service"),
    /**
     * Lookups are case-sensitive, so the lower-case spelling must be listed as its own alias.
     */
    WEBMAP("Web Map", "Web Map", "web map"),
    ARCGISCONNECTION("arcgisConnection", "ArcGIS Connection");

    private final String typeCreateItemParameter;
    private final String typeItemStore;
    private final Set<String> searchableTypes = new HashSet<>();

    /**
     * One name serves all three roles. MODEL, for example, uses "Insights Model" as parameter,
     * stored type and only searchable name.
     */
    ItemType(final String type) {
        this(type, type, type);
    }

    /**
     * The stored type is passed again as the single extra name, so the searchable set holds just
     * that value.
     */
    ItemType(final String typeCreateItemParameter, final String typeItemStore) {
        this(typeCreateItemParameter, typeItemStore, typeItemStore);
    }

    ItemType(final String typeCreateItemParameter, final String typeItemStore, final String... otherTypes) {
        this.typeCreateItemParameter = typeCreateItemParameter;
        this.typeItemStore = typeItemStore;
        this.searchableTypes.add(typeItemStore);
        this.searchableTypes.addAll(Arrays.asList(otherTypes));
    }

    /**
     * @param text which represents some ItemType
     * @return Some {@link ItemType} if found
     */
    public static Optional<ItemType> fromTextIfFound(final String text) {
        ItemType[] itemTypes = values();
        for (ItemType type : itemTypes) {
            if (type.typeCreateItemParameter.equals(text)) {
                return Optional.of(type);
            }
            if (type.searchableTypes.contains(text)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /**
     * @param text which represents some ItemType
     * @return {@link ItemType}
     * @throws InsightsException if not found
     */
    public static ItemType fromText(final String text) {
        return fromTextIfFound(text).orElseThrow(() -> InsightsException.unknown("unsupported type"));
    }

    /**
     * @param type item type
     * @return true if there should be an item store field 'url'
     */
    public static boolean hasURL(ItemType type) {
        return type == WORKSPACESERVICE || type == RCS || type == PAGE || type == FEATURESERVICE;
    }

    /**
     * @param typeText internal api type
     * @return true if there should be an item store field 'url'
     */
    public static boolean hasURL(String typeText) {
        // Unknown text throws instead of returning false.
        ItemType type = fromText(typeText);
        return hasURL(type);
    }

    public String itemStoreType() {
        return typeItemStore;
    }
}
