/*
 * One input address for batch geocoding: a map of address fields plus a numeric id. When
 * serialized, only the attributes property appears, holding the address fields with the id added
 * under OBJECTID.
 */
package com.esri.insights.geocoding;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class Address {

    private final Map<String, String> theAddress;
    private final int id;

    public Address(int id, Map<String, String> address) {
        this.id = id;
        this.theAddress = address;
    }

    @JsonProperty("attributes")
    public Map<String, Object> getAttributes() {
        HashMap<String, Object> attributes = new HashMap<>(theAddress);
        // The result is a new map, so the stored address is left unchanged; an OBJECTID key
        // already in the address is overwritten by the id.
        attributes.put("OBJECTID", id);
        return attributes;
    }

    @JsonIgnore
    public Map<String, String> getAddress() {
        return theAddress;
    }

    @JsonIgnore
    public int getId() {
        return id;
    }
}
