/*
 * Holds a layer URL and filter string, bound from and written to JSON under the property names
 * "url" and "filter".
 */
package com.esri.insights.gp.dsl;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InputLayer {
   private final String url;
   private final String filter;

   public InputLayer(@JsonProperty("url") String url, @JsonProperty("filter") String filter) {
      this.url = url;
      this.filter = filter;
   }

   @JsonProperty("url")
   public String getUrl() {
      return url;
   }

   @JsonProperty("filter")
   public String getFilter() {
      return filter;
   }
}
