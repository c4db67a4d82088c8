/*
 * Immutable kernel label with a name, a display name and a language, read from and written to JSON
 * through the RestApi.Visible getters. The display name uses the snake_case key display_name in
 * both directions, while the Java side calls it displayName.
 */
package com.esri.insights.jupyter.pojos;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class KernelLabel {

  private final String name;
  private final String displayName;
  private final String language;

  /**
   * The JSON key display_name binds to displayName here; the getter at the same key keeps output
   * symmetric with input.
   */
  public KernelLabel(@JsonProperty(value = "name") String name,
                     @JsonProperty(value = "display_name") String displayName,
                     @JsonProperty(value = "language") String language) {
    this.name = name;
    this.displayName = displayName;
    this.language = language;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "name")
  public String getName() {
    return name;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "display_name")
  public String getDisplayName() {
    return displayName;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "language")
  public String getLanguage() {
    return language;
  }

  /**
   * Values are quoted as given, so a missing display name prints as displayName='null'.
   */
  @Override
  public String toString() {
    return "KernelLabel{" +
        "name='" + name + '\'' +
        ", displayName='" + displayName + '\'' +
        ", language='" + language + '\'' +
        '}';
  }
}
