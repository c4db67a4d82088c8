/*
 * Builds the "outputName" parameter for a job submit. It holds a name plus, when a target feature
 * service is given, that service's URL and item id.
 */
package com.esri.insights.gp.dsl;

import com.esri.insights.gp.GPFeatureService;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OutputName {

   private final ServiceProperty serviceProperties;
   /**
    * Not final because it stays null when no service item is given.
    */
   private ItemProperties itemProperties;

   public OutputName(String name, GPFeatureService serviceItem) {
      // With a service item both property objects are filled. Without one, serviceUrl is null and
      // itemProperties is never set, so its getter returns null.
      if (serviceItem != null) {
         serviceProperties = new ServiceProperty(name, serviceItem.getUrl());
         itemProperties = new ItemProperties(serviceItem.getItemId());
      } else {
         serviceProperties = new ServiceProperty(name);
      }
   }

   @JsonProperty("serviceProperties")
   public ServiceProperty getServiceProperties() {
      return serviceProperties;
   }

   @JsonProperty("itemProperties")
   public ItemProperties getItemProperties() {
      return itemProperties;
   }

   static class ServiceProperty {
      ServiceProperty(String name, String serviceUrl) {
         this.name = name;
         this.serviceUrl = serviceUrl;
      }

      ServiceProperty(String name) {
         this(name, null);
      }

      @JsonProperty("name")
      public final String name;
      @JsonProperty("serviceUrl")
      public final String serviceUrl;
   }

   static class ItemProperties {
      public ItemProperties(String itemId) {
         this.itemId = itemId;
      }

      @JsonProperty("itemId")
      public final String itemId;
   }

}
