/*
 * Marks a datastore type whose configuration could not be loaded: it has no properties and its
 * REST view carries an `error` field that explains why.
 */
package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.Error;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

public class InvalidRelationalDatastoreType extends RelationalDatastoreTypeInfo {
  private final Error error;

  public InvalidRelationalDatastoreType(String id, String name, Error error) {
    super(id, name, List.of());
    this.error = error;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("error")
  public Error getError() {
    return error;
  }
}
