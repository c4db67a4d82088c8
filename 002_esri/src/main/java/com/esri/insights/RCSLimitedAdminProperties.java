/*
 * Reads a hosted service's JSON through Jackson constructor binding into a reduced, read-only
 * object and writes it back with only selected fields under the RestApi.Visible view. Private
 * nested classes follow two paths: jsonProperties.connectionProperties.userDefinedProperties, and
 * portalProperties.portalItems. Null fields are left out of the output, and the outer class and
 * most nested classes skip unknown input fields. On output, user-defined properties whose name is
 * "password" in any letter case are dropped, and "type" is always a fixed value.
 */
package com.esri.insights;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RCSLimitedAdminProperties {
    /**
     * Written as "type" whatever the input held; no constructor parameter reads an incoming
     * "type".
     */
    private static final String TYPE = "RelationalCatalogServer";

    private final String serviceName;
    private final String description;
    private final JsonProperties jsonProperties;
    private final PortalProperties portalProperties;

    /**
     * Jackson calls this with whichever of the four fields are present; absent ones arrive as null
     * and are then left out on serialization because of NON_NULL.
     */
    public RCSLimitedAdminProperties(@JsonProperty("serviceName") String serviceName,
                                     @JsonProperty("description") String description,
                                     @JsonProperty("jsonProperties") JsonProperties jsonProperties,
                                     @JsonProperty("portalProperties") PortalProperties portalProperties) {
        this.serviceName = serviceName;
        this.description = description;
        this.jsonProperties = jsonProperties;
        this.portalProperties = portalProperties;
    }

    @JsonView({RestApi.Visible.class})
    @JsonProperty("type")
    public String getType() {
        return TYPE;
    }

    @JsonView({RestApi.Visible.class})
    @JsonProperty("serviceName")
    public String getServiceName() {
        return serviceName;
    }

    @JsonView({RestApi.Visible.class})
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonView({RestApi.Visible.class})
    @JsonProperty("jsonProperties")
    public JsonProperties getJsonProperties() {
        return jsonProperties;
    }

    @JsonView({RestApi.Visible.class})
    @JsonProperty("portalProperties")
    public PortalProperties getPortalProperties() {
        return portalProperties;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class JsonProperties {
        private final ConnectionProperties connectionProperties;

        public JsonProperties(@JsonProperty("connectionProperties") ConnectionProperties connectionProperties) {
            this.connectionProperties = connectionProperties;
        }

        @JsonView({RestApi.Visible.class})
        @JsonProperty("connectionProperties")
        public ConnectionProperties getConnectionProperties() {
            return connectionProperties;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class PortalProperties {
        private final List<PortalItem> portalItems;

        public PortalProperties(@JsonProperty("portalItems") List<PortalItem> portalItems) {
            // Copies the list so later changes to the caller's list do not reach this object.
            this.portalItems = new ArrayList<>(portalItems);
        }

        @JsonView({RestApi.Visible.class})
        @JsonProperty("portalItems")
        public List<PortalItem> getPortalItems() {
            // Returns a copy each time, so callers cannot change the stored list.
            return new ArrayList<>(portalItems);
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ConnectionProperties {
        private String relationalDatastoreType;
        private List<Property> userDefinedProperties;

        public ConnectionProperties(@JsonProperty("relationalDatastoreType") String relationalDatastoreType,
                                    @JsonProperty("userDefinedProperties") List<Property> userDefinedProperties) {
            this.relationalDatastoreType = relationalDatastoreType;
            // A missing list becomes an empty one, so filteredUserProperties can stream it without
            // a null check.
            this.userDefinedProperties = userDefinedProperties == null ? new ArrayList<>() : new ArrayList<>(userDefinedProperties);
        }

        @JsonView({RestApi.Visible.class})
        @JsonProperty("relationalDatastoreType")
        public String getRelationalDatastoreType() {
            return relationalDatastoreType;
        }

        @JsonView({RestApi.Visible.class})
        @JsonProperty("userDefinedProperties")
        public List<Property> getUserDefinedProperties() {
            // Filtering runs on every read; the stored list still holds every entry, including
            // password ones.
            return filteredUserProperties();
        }

        /**
         * Drops an entry only when its whole lower-cased name is in the removal list. For example,
         * names "User", "PASSWORD" and "dbPassword" give "User" and "dbPassword".
         */
        private List<Property> filteredUserProperties() {
            List<String> remove = List.of("password");
            return userDefinedProperties.stream()
                    .filter(p -> !remove.contains(p.name.toLowerCase(Locale.ENGLISH)))
                    .collect(Collectors.toList());
        }
    }

    /**
     * The value is kept as a plain Object, so it holds whatever JSON type Jackson binds: string,
     * number, boolean, list or map.
     */
    private static class Property {
        private String name;
        private Object value;

        public Property(@JsonProperty("name") String name, @JsonProperty("value") Object value) {
            this.name = name;
            this.value = value;
        }

        @JsonView({RestApi.Visible.class})
        @JsonProperty("name")
        public String getName() {
            return name;
        }

        @JsonView({RestApi.Visible.class})
        @JsonProperty("value")
        public Object getValue() {
            return value;
        }
    }

    /**
     * One entry of portalProperties.portalItems: an item id paired with its item type.
     */
    private static class PortalItem {
        private final String itemID;
        private final String type;

        public PortalItem(@JsonProperty("itemID") String itemID, @JsonProperty("type") String type) {
            this.itemID = itemID;
            this.type = type;
        }

        @JsonView({RestApi.Visible.class})
        @JsonProperty("itemID")
        public String getItemID() {
            return itemID;
        }

        @JsonView({RestApi.Visible.class})
        @JsonProperty("type")
        public String getType() {
            return type;
        }
    }
}
