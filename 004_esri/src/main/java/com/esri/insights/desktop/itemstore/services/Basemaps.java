/*
 * Defines two vector-tile gray basemaps, stores them as web map items in a basemap gallery group,
 * and reads the default one back. store builds each basemap's JSON and matches it against the
 * group's existing members by name. It then either updates the matching item or inserts a new one
 * and adds it to the group. getDefaultBasemap relies on that layout: it finds the member named
 * after the default basemap id and returns the "baseMap" object from its item data.
 */
package com.esri.insights.desktop.itemstore.services;

import com.esri.insights.api.json.Json;
import com.esri.insights.desktop.itemstore.itemgroup.ItemGroup;
import com.esri.insights.desktop.itemstore.itemstore.ItemStore;
import com.esri.insights.desktop.itemstore.itemstore.ItemType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public final class Basemaps {

    public static final String BASEMAP_GALLERY_GROUP_QUERY = "BasemapGalleryGroupQuery";
    public static final String BASEMAP_GALLERY_GROUP = "BasemapGalleryGroup";

    /**
     * Written into the item text of each basemap in store as well as into DEFAULT_EXTENT, so
     * changing it affects both.
     */
    public static final Json SPATIAL_REFERENCE = new Json().put("wkid", 102100);

    public static final Json DEFAULT_EXTENT = new Json()
            .put("xmin", -20037507.0671618427)
            .put("xmax", 20037507.0671618427)
            .put("ymin", -30240971.9583861716)
            .put("ymax", 18418386.3090784661)
            .put("spatialReference", SPATIAL_REFERENCE);

    private static final String GRAY_BASEMAP_FOLDER = "gray_canvas";
    /**
     * Serves as the light gray basemap's id and, through store, as the item name that
     * getDefaultBasemap searches for, so both uses stay tied to this one value.
     */
    private static final String DEFAULT_BASEMAP = "light_gray_canvas";

    private Basemaps() {

    }

    /**
     * Returns an empty JSON object when no group member carries the default name, for example
     * before store has ever run.
     */
    public static JsonNode getDefaultBasemap() {
        final List<Json> existingItems = ItemStore.findGroupMembers(BASEMAP_GALLERY_GROUP);
        for (Json existing : existingItems) {
            JsonNode node = existing.toJsonNode();
            final String name = node.get("name").asText();
            final String itemId = node.get("id").asText(); // real id
            if (DEFAULT_BASEMAP.equals(name)) {
                // Reads back the "baseMap" field that store placed in the item text alongside the
                // spatial reference.
                return ItemStore.findItemData(itemId, ItemStore.ANY_FOLDER).get("baseMap");
            }
        }
        return new Json().toJsonNode();
    }

    private static List<Json> getAllBasemaps(String portalUrl) {
        final List<Json> allBasemaps = new ArrayList<>();
        final String base = "basemaps/" + GRAY_BASEMAP_FOLDER;
        final String basemapUrl = "http://" + portalUrl + "/" + base;
        // light
        Json lightGray = new Json()
                .put("id", DEFAULT_BASEMAP)
                .put("title", "Light Gray Canvas")
                .put("thumbnail", base + "/esriinfo/thumbnail/light_gray.jpg")
                .put("styleUrl", basemapUrl + "/p12/resources/styles/light_gray.json");
        allBasemaps.add(createBasemap(lightGray));
        // dark
        Json darkGray = new Json()
                .put("id", "dark_gray_canvas")
                .put("title", "Dark Gray Canvas")
                .put("thumbnail", base + "/esriinfo/thumbnail/dark_gray.jpg")
                .put("styleUrl", basemapUrl + "/p12/resources/styles/dark_gray.json");
        allBasemaps.add(createBasemap(darkGray));
        return allBasemaps;
    }

    /**
     * Wraps the style URL in a one-entry VectorTileLayer list and copies id, title and thumbnail
     * to the top level. styleUrl is not kept at the top level.
     */
    private static Json createBasemap(Json basemapInfo) {
        final Json baseMapLayer = new Json()
                .put("layerType", "VectorTileLayer")
                .put("styleUrl", basemapInfo.toJsonNode().get("styleUrl"));
        final List<Json> baseMapLayers = new ArrayList<>();
        baseMapLayers.add(baseMapLayer);
        return new Json()
                .put("id", basemapInfo.toJsonNode().get("id"))
                .put("title", basemapInfo.toJsonNode().get("title"))
                .put("thumbnail", basemapInfo.toJsonNode().get("thumbnail"))
                .put("baseMapLayers", baseMapLayers);
    }

    public static void store(String portalUrl) {
        final List<Json> allBasemaps = getAllBasemaps(portalUrl);
        // Fetched once before the loop, so matching only sees items that existed when store was
        // called.
        final List<Json> existingItems = ItemStore.findGroupMembers(BASEMAP_GALLERY_GROUP);
        for (Json basemap : allBasemaps) {
            final JsonNode node = basemap.toJsonNode();
            // The basemap id becomes the item name, which is the key used to find the item again
            // on later calls.
            final String name = node.get("id").asText();
            final String title = node.get("title").asText();
            final String thumbnail = node.get("thumbnail").asText();
            final String text = new Json()
                    .put("baseMap", basemap)
                    .put("spatialReference", SPATIAL_REFERENCE).toJsonNode().toString();

            String existingItemId = null;
            for (Json existing : existingItems) {
                String exName = existing.toJsonNode().get("name").asText();
                if (exName.equals(name)) {
                    existingItemId = existing.toJsonNode().get("id").asText();
                    break;
                }
            }

            if (existingItemId != null) {
                // Updating keeps the item id, so the group membership added at insert time still
                // holds and no second group entry is created.
                ItemStore.update(existingItemId, ItemStore.ANY_FOLDER, title, null, text, null, null, thumbnail);
            } else {
                String itemId = ItemStore.insertItem(ItemType.WEBMAP, title, null, text, null, null, name, thumbnail);
                ItemGroup.insert(BASEMAP_GALLERY_GROUP, itemId);
            }
        }
    }
}
