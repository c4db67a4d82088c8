/*
 * Describes the output a geoprocessing job should create. It holds a service name, and when an
 * existing service item is given, that item's URL and item id as well.
 */
package com.esri.insights.gp.dsl;

import com.esri.insights.portal.ServiceItem;

public class OutputName {
    private final ServiceProperty serviceProperties;
    /**
     * This field is not final because only the branch with a service item assigns it; otherwise it
     * stays null.
     */
    private ItemProperties itemProperties;

    public OutputName(String name, ServiceItem serviceItem) {
        // With a service item, both its URL and its item id are recorded.
        if (serviceItem != null) {
            this.serviceProperties = new ServiceProperty(name, serviceItem.getUrl());
            this.itemProperties = new ItemProperties(serviceItem.getItemId());
        } else {
            // Without one, only the name is kept and serviceUrl is null.
            this.serviceProperties = new ServiceProperty(name);
        }


    }

    public ServiceProperty getServiceProperties() {
        return serviceProperties;
    }

    public ItemProperties getItemProperties() {
        return itemProperties;
    }

    /**
     * The fields are public so that they can be read directly as name and serviceUrl.
     */
    static class ServiceProperty {
        public final String name;
        public final String serviceUrl;

        ServiceProperty(String name, String serviceUrl) {
            this.name = name;
            this.serviceUrl = serviceUrl;
        }

        ServiceProperty(String name) {
            this(name, null);
        }
    }

    static class ItemProperties {
        public final String itemId;

        public ItemProperties(String itemId) {
            this.itemId = itemId;
        }
    }


}
