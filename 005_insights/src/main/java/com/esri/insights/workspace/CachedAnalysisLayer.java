/*
 * Tracks one cached analysis layer: its table name, item id, URL and last edit date, plus a
 * progress value that getStatus turns into a Status together with the created flag. The
 * five-argument constructor is the one Jackson uses, taking every value from JSON properties. The
 * four-argument constructor builds a new layer that starts out CREATED. Calling done() or failed()
 * then moves the layer to CACHED or ERROR.
 */
package com.esri.insights.workspace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CachedAnalysisLayer {
  private final String tableName;
  private final String itemId;
  private final String url;
  private final Long lastEditDate;
  /**
   * Null means the layer is cached, -1 means loading failed, and any other value means it is still
   * loading.
   */
  private Integer progress;
  private boolean created = false;

  public CachedAnalysisLayer(@JsonProperty("tableName") String tableName, @JsonProperty("progress") Integer progress,
                             @JsonProperty("itemId") String itemId, @JsonProperty("url") String url,
                             @JsonProperty("lastEditDate") Long lastEditDate) {
    this.progress = progress;
    this.tableName = tableName;
    this.itemId = itemId;
    this.url = url;
    this.lastEditDate = lastEditDate;
  }

  /**
   * Starts progress at 0 and sets created. A new layer therefore reports CREATED, and after done()
   * it reports CACHED.
   */
  public CachedAnalysisLayer(String tableName, String itemId, String layerUrl, Long lastEditDate) {
    this(tableName, 0, itemId, layerUrl, lastEditDate);
    created = true;
  }

  @JsonIgnore
  public Integer getProgress() {
    return progress;
  }

  @JsonIgnore
  public String getCatalogId() {
    return tableName;
  }

  @JsonProperty
  public String getItemId() {
    return itemId;
  }

  @JsonProperty
  public String getUrl() {
    return url;
  }

  @JsonProperty
  public Long getLastEditDate() {
    return lastEditDate;
  }

  @JsonIgnore
  public Status getStatus() {
    // created is cleared by done() and failed(), so a layer from the four-argument constructor
    // reports CREATED only until loading finishes.
    if (created) {
      return Status.CREATED;
    } else if (progress == null) {
      return Status.CACHED;
    } else if (progress == -1) {
      return Status.ERROR;
    } else {
      return Status.LOADING;
    }
  }

  public void done() {
    created = false;
    progress = null;
  }

  /**
   * The exception is not kept; only progress -1 records the failure, which getStatus reports as
   * ERROR.
   */
  public void failed(Exception e) {
    created = false;
    progress = -1;
  }

  public enum Status {
    ERROR,
    LOADING,
    CACHED,
    CREATED
  }
}
