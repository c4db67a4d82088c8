/*
 * Reduces a JSON portalItems array to the item id of its first entry, or to null when the array is
 * empty. Any later entries are ignored.
 */
package com.esri.insights.rcs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PortalProperties {
  private final String itemId;

  public PortalProperties(@JsonProperty("portalItems") List<PortalItem> portalItems) {
    this.itemId = portalItems.isEmpty() ? null : portalItems.get(0).getItemID();
  }

  public String getItemId() {
    return itemId;
  }

  /**
   * Bound from objects that carry an "itemID" key, spelled with exactly that capitalization.
   */
  public static class PortalItem {
    private final String itemID;

    public PortalItem(@JsonProperty(value = "itemID") String itemID) {
      this.itemID = itemID;
    }

    public String getItemID() {
      return itemID;
    }
  }
}
