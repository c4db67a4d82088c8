/*
 * Describes a string-valued connection property that never has a default and also carries an
 * extension, which is written out under the RestApi.Visible view.
 */
package com.esri.insights.connector.jdbc.connection;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class FileBase64Property extends UserDefinedProperty<String> {

  private final String extension;

  protected FileBase64Property(
          @JsonProperty(value = "name") String name,
          @JsonProperty(value = "alias") String alias,
          @JsonProperty(value = "required") boolean isRequired,
          @JsonProperty(value = "extension") String extension) {
    // The default is fixed to null, so getDefaultValue always returns null for this type.
    super(name, alias, isRequired, null);
    this.extension = extension;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "extension")
  public String getExtension() {
    return extension;
  }

}
