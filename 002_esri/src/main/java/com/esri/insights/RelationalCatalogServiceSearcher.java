/*
 * Finds hosted RelationalCatalogServer services in the ArcGIS config store and limits results to
 * those the caller can reach. find scans every hosted service configuration and keeps services
 * whose connection properties name the requested datastore type and contain every requested
 * user-defined key and value. It then keeps only the portal item ids that itemProvider resolves.
 * getAdminProperties loads one service by name, applies the same item check, and binds its JSON to
 * RCSLimitedAdminProperties. Admin and other failures are rethrown through
 * InsightsException.propagate.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceCfg;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.portal.ServiceItem;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RelationalCatalogServiceSearcher {
    private final ConfigStore configStore;
    /**
     * Maps a portal item id to its ServiceItem; a null result or any exception counts as no
     * access.
     */
    private final Function<String, ServiceItem> itemProvider;

    public RelationalCatalogServiceSearcher(ConfigStore configStore, Function<String, ServiceItem> itemProvider) {
        this.configStore = configStore;
        this.itemProvider = itemProvider;
    }

    public List<String> find(Map<String, Object> props, String relationalDatastoreType) {
        try {
            ServiceCfg[] serviceCfgs = configStore.getAllServiceCfgs("Hosted");
            // All matching runs first, then each collected item id is checked for access one by
            // one.
            return getMatchingRCSItemIds(props, relationalDatastoreType, serviceCfgs).stream()
                    .filter(this::canAccessItem)
                    .collect(Collectors.toList());
        } catch (AdminException e) {
            throw InsightsException.propagate(e);
        }
    }

    public RCSLimitedAdminProperties getAdminProperties(Map<String, Object> props) {

        try {
            String type = "RelationalCatalogServer";
            // The "name" key is required; if it is missing, the call on null throws, and the catch
            // below rethrows that through InsightsException.
            String name = props.get("name").toString();
            Service service = configStore.getService("Hosted", name, type);
            String portalItemId = service.getPortalItemId();
            // Returns null instead of throwing when the item cannot be reached, so callers must
            // handle null.
            if (!canAccessItem(portalItemId)) {
                return null;
            }
            // The service JSON is turned into a string and parsed into a Jackson node so it can be
            // bound to the annotated class.
            JsonNode serviceNode = JsonUtils.toJsonNode(service.toJSON(true).toString());
            return JsonUtils.readValue(serviceNode, JsonUtils.readerFor(RCSLimitedAdminProperties.class));
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Swallows every exception, so one failing item lookup drops only that id and does not abort
     * find.
     */
    private boolean canAccessItem(String item) {
        try {
            ServiceItem serviceItem = itemProvider.apply(item);
            return serviceItem != null;
        } catch (Exception e) {
            return false;
        }
    }

    private List<String> getMatchingRCSItemIds(Map<String, Object> props, String relationalDatastoreType, ServiceCfg[] serviceCfgs) throws AdminException {
        String type = "RelationalCatalogServer";
        List<String> matchingRCSs = new ArrayList<>();

        for (ServiceCfg serviceCfg : serviceCfgs) {
            if (type.equals(serviceCfg.getType())) {
                // Loads the full service for each RCS configuration; an AdminException here ends
                // the whole search.
                Service service = configStore.getService("Hosted", serviceCfg.getName(), type);
                Map<String, Object> userDefinedProperties = getUserDefinedPropertiesFromRCS(relationalDatastoreType, service);

                // Null means the datastore type differs or the properties are missing, so the
                // service is skipped.
                if (userDefinedProperties != null && rcsMatches(userDefinedProperties, props)) {
                    matchingRCSs.add(service.getPortalItemId());
                }
            }
        }

        return matchingRCSs;
    }

    /**
     * Every entry in props must match, so an empty props map matches every RCS of the type. A key
     * set to null in props matches an RCS that lacks it. For example, {host:"db1"} matches
     * {host:"db1", port:5432}. Values are compared with equals, so an Integer and a Long with the
     * same number do not match.
     */
    private static boolean rcsMatches(Map<String, Object> userDefinedProperties, Map<String, Object> props) {
        return props.entrySet().stream().allMatch(e ->  {
            Object v = userDefinedProperties.get(e.getKey());
            if (v == null) {
                return e.getValue() == null;
            }

            return v.equals(e.getValue());
        });
    }

    private static Map<String, Object> getUserDefinedPropertiesFromRCS(String relationalDatastoreType, Service service) {
        JSONObject jsonProperties = service.getJsonProperties();

        if (jsonProperties.has("connectionProperties")) {
            JSONObject connectionProperties = service.getJsonProperties().getJSONObject("connectionProperties");

            // Both keys must exist, and the datastore type must match exactly, including letter
            // case.
            if (connectionProperties.has("userDefinedProperties") && connectionProperties.has("relationalDatastoreType") &&
                    relationalDatastoreType.equals(connectionProperties.getString("relationalDatastoreType"))) {
                return convertUserDefinedPropertiesToMap(connectionProperties.getJSONArray("userDefinedProperties"));
            }
        }

        return null;
    }

    private static Map<String, Object> convertUserDefinedPropertiesToMap(JSONArray userDefinedProperties) {
        Map<String, Object> props = new HashMap<>();

        // Entries without both "name" and "value" are skipped; if a name repeats, the last value
        // wins.
        for (int i = 0; i < userDefinedProperties.length(); ++i) {
            JSONObject userDefinedProperty = userDefinedProperties.getJSONObject(i);
            if (userDefinedProperty.has("name") && userDefinedProperty.has("value")) {
                String name = userDefinedProperty.getString("name");
                Object value = userDefinedProperty.get("value");

                props.put(name, value);
            }
        }

        return props;
    }
}
