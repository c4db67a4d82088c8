/*
 * Jackson model of a relational catalog server entry. On reading, it flattens the nested
 * jsonProperties.connectionProperties object and an optional portalProperties block into flat
 * fields. On writing, it uses different names, so serviceName appears as "id". The item id
 * survives a round trip because a one-item PortalProperties is rebuilt on demand.
 */
package com.esri.insights.rcs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

public class RelationalCatalogServer {
  private final String serviceName;
  private final ConnectionProperties connectionProperties;
  private final String itemId;

  public RelationalCatalogServer(@JsonProperty("serviceName") String serviceName,
                                 @JsonProperty("jsonProperties") JsonProperties jsonProperties,
                                 @Nullable @JsonProperty("portalProperties") PortalProperties portalProperties) {
    this.serviceName = serviceName;
    // Only the connectionProperties inside jsonProperties are kept, so jsonProperties must be
    // present in the input.
    this.connectionProperties = jsonProperties.connectionProperties;
    // A missing portalProperties block leaves itemId null, and so does a block whose portalItems
    // list is empty.
    if (portalProperties == null) {
      this.itemId = null;
    } else {
      this.itemId = portalProperties.getItemId();
    }
  }

  @JsonProperty("id")
  public String getId() {
    return serviceName;
  }

  @JsonProperty("connectionProperties")
  public ConnectionProperties getConnectionProperties() {
    return connectionProperties;
  }

  /**
   * Kept out of JSON, so the datastore type appears only inside the serialized
   * connectionProperties.
   */
  @JsonIgnore
  public String getConnector() {
    return connectionProperties.getRelationalDatastoreType();
  }

  @Nullable
  @JsonProperty("itemId")
  public String getItemId() {
    return itemId;
  }

  /**
   * Returns null when there is no item id, so a server built without portal data gives back null
   * rather than an empty item list.
   */
  @Nullable
  public PortalProperties getPortalProperties() {
    if (itemId == null) {
      return null;
    }
    return new PortalProperties(List.of(new PortalProperties.PortalItem(itemId)));
  }


  /**
   * Used only to unwrap the nested JSON object during construction. It has no getter and is not
   * kept after the constructor runs.
   */
  public static class JsonProperties {
    private final ConnectionProperties connectionProperties;

    public JsonProperties(@JsonProperty("connectionProperties") ConnectionProperties connectionProperties) {
      this.connectionProperties = connectionProperties;
    }
  }

}
