package com.esri.ads2.arcgis;

import com.esri.ads.dialect.IADSService;
import com.esri.ads.dialect.IRelationalDatastoreType;
import com.esri.ads2.factory.DialectRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A relational catalog service: the type of its datastore and the properties its owner set,
 * from jsonProperties.connectionProperties of the service's JSON.
 */
public class RelationalCatalogInfo implements IADSService {

    private final String relationalDatastoreTypeId;
    private final Map<String, Object> userProperties = new LinkedHashMap<>();

    public RelationalCatalogInfo(JSONObject serviceJson) {
        JSONObject connectionProperties = serviceJson.getJSONObject("jsonProperties").getJSONObject("connectionProperties");
        this.relationalDatastoreTypeId = connectionProperties.getString("relationalDatastoreType");
        JSONArray properties = connectionProperties.optJSONArray("userDefinedProperties");
        if (properties != null) {
            for (int i = 0; i < properties.length(); i++) {
                JSONObject property = properties.getJSONObject(i);
                userProperties.put(property.getString("name"), property.isNull("value") ? null : property.get("value"));
            }
        }
    }

    /**
     * The registered type of the datastore; null when the type was never registered.
     */
    @Override
    public IRelationalDatastoreType getRelationalDatastoreType() {
        return DialectRegistry.getInstance().getRelationalDatastoreType(relationalDatastoreTypeId);
    }

    @Override
    public Map<String, Object> getUserProperties() {
        return userProperties;
    }
}
