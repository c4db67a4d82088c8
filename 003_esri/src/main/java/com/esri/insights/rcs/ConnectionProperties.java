/*
 * Jackson-bound connection settings made of a datastore type string plus user-defined name/value
 * properties, which are read from and written to the "userDefinedProperties" JSON key. The
 * constructor passes the incoming list through ListUtils.newList, and the getter returns a fresh
 * ArrayList on every call, so changes to the returned list never reach the stored one.
 */
package com.esri.insights.rcs;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ConnectionProperties {
  private final String relationalDatastoreType;
  private List<UserProperty> userProperties;


  public ConnectionProperties(@JsonProperty("relationalDatastoreType") String relationalDatastoreType, @JsonProperty("userDefinedProperties") List<UserProperty> userProperties) {
    this.relationalDatastoreType = relationalDatastoreType;
    this.userProperties = ListUtils.newList(userProperties);
  }

  @JsonProperty("relationalDatastoreType")
  public String getRelationalDatastoreType() {
    return relationalDatastoreType;
  }

  @JsonProperty("userDefinedProperties")
  public List<UserProperty> getUserDefinedProperties() {
    return new ArrayList<>(userProperties);
  }


  /**
   * The value is typed as a plain Object, so it holds whatever Jackson produces for the JSON
   * value, whether a string, a number or a boolean.
   */
  public static class UserProperty {
    private final String name;
    private final Object value;

    public UserProperty(@JsonProperty("name") String name, @JsonProperty("value") Object value) {
      this.name = name;
      this.value = value;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("value")
    public Object getValue() {
      return value;
    }

    /**
     * Kept out of JSON. String.valueOf turns a null value into the text "null" instead of
     * returning null, so callers never get null back from this method.
     */
    @JsonIgnore
    public String getValueAsString() {
      return String.valueOf(value);
    }
  }
}
