/*
 * Keeps named values in insertion order and reads them back with conversion. get hides JSON null.
 * The string, boolean, integer and double getters build on get: they pass null through and convert
 * any other value from its number type or from its text.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IPropertySet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Named values. The typed getters convert between numbers, booleans and their text forms, and
 * read JSON null as null.
 */
public class PropertySet implements IPropertySet {

    /**
     * LinkedHashMap makes keySet iterate in the order in which names were first set; setting an
     * existing name replaces its value without moving it.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public PropertySet() {
    }

    /**
     * Takes the top-level values of the object; nested objects and arrays stay JSON. A null
     * object gives an empty set.
     */
    public PropertySet(JSONObject jsonObject) {
        if (jsonObject != null) {
            for (String key : jsonObject.keySet()) {
                properties.put(key, jsonObject.get(key));
            }
        }
    }

    @Override
    public void set(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public Object get(String name) {
        Object value = properties.get(name);
        // JSONObject.NULL is what the JSON constructor stores for a JSON null. Reporting it as
        // null makes the typed getters treat it like a missing name.
        return JSONObject.NULL.equals(value) ? null : value;
    }

    @Override
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public Boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any non-Boolean value goes through its text. Boolean.valueOf is true only for "true",
        // ignoring case, so 1 or yes give false.
        return Boolean.valueOf(value.toString());
    }

    @Override
    public Integer getInteger(String name) {
        Object value = get(name);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            // Other numbers are narrowed: 3.9 gives 3, and a long outside the int range wraps
            // around.
            return ((Number) value).intValue();
        }
        // Text is trimmed first, so " 42 " gives 42; text that is not an integer, such as 4.5,
        // throws NumberFormatException.
        return Integer.valueOf(value.toString().trim());
    }

    @Override
    public Double getDouble(String name) {
        Object value = get(name);
        if (value == null || value instanceof Double) {
            return (Double) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Text is trimmed before parsing; text that is not a number throws NumberFormatException.
        return Double.valueOf(value.toString().trim());
    }

    @Override
    public Set<String> keySet() {
        return properties.keySet();
    }
}
