package com.esri.insights.utils;

import org.json.JSONObject;

/**
 * Interface for metadata collection utilities.
 */
public interface IMetadataUtil {
  /**
   * Collects the metadata of an item.
   *
   * @param id Item id
   * @param itemDetail The JSON object with the item's metadata
   * @throws Exception if the collection fails
   */
  void collectMetadata(String id, JSONObject itemDetail) throws Exception;
}
