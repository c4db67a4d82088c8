/*
 * Resolves the item-id path segment to an item resource bound to this collection's folder.
 */
package com.esri.insights.desktop.itemstore.rest;

import javax.annotation.Nullable;
import javax.ws.rs.Path;

@Path("/")
public class Items extends Resource {

    private final String folder;

    public Items(@Nullable String folder) {
        this.folder = folder;
    }

    /**
     * Sub-resource locator with no HTTP method: each request creates a new item resource that
     * shares this folder.
     */
    @Path("/{itemId}")
    public Item item() {
        return new Item(folder);
    }

}
