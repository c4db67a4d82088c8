/*
 * One geocode input row, held as an attribute map that keeps insertion order. It is seeded with
 * OBJECTID from the constructor, so OBJECTID serializes first, followed by whatever addAttribute
 * adds.
 */
package com.esri.insights.tools.locate;

import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

public class Record {
    private static final String OBJECTID_KEY = "OBJECTID";

    public Map<String, Object> attributes;

    public Record(int objectid) {
        attributes = new ListOrderedMap();
        attributes.put(OBJECTID_KEY, objectid);
    }

    public void addAttribute(String key, Object object) {
        attributes.put(key, object);
    }
}
