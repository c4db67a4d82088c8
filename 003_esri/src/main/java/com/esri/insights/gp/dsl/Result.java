/*
 * Holds the body of a job result request, whose "value" object carries the output "url" that
 * GpService returns.
 */
package com.esri.insights.gp.dsl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Result extends BaseResponse {
   private final Value value;

   /**
    * Jackson binds the JSON "value" field through this constructor parameter.
    */
   public Result(@JsonProperty("value") Value value) {
      this.value = value;
   }

   @JsonIgnore
   public Value getValue() {
      return value;
   }

   public static class Value {
      private final String url;

      public Value(@JsonProperty("url") String url) {
         this.url = url;
      }

      @JsonIgnore
      public String getUrl() {
         return url;
      }

   }

}
