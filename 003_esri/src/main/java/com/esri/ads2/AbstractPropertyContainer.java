/*
 * Implements the property-set interface by passing every call to the set held in the propertySet
 * field.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IPropertySet;

import java.util.Set;

/**
 * An object whose properties live in a property set it holds; subclasses may replace the set.
 */
public abstract class AbstractPropertyContainer implements IPropertySet {

    /**
     * Each instance starts with its own new PropertySet. A subclass that assigns another set moves
     * all reads and writes to it, and values stored before the switch stay in the old set.
     */
    protected IPropertySet propertySet = new PropertySet();

    @Override
    public void set(String name, Object value) {
        propertySet.set(name, value);
    }

    @Override
    public Object get(String name) {
        return propertySet.get(name);
    }

    @Override
    public String getString(String name) {
        return propertySet.getString(name);
    }

    @Override
    public Boolean getBoolean(String name) {
        return propertySet.getBoolean(name);
    }

    @Override
    public Integer getInteger(String name) {
        return propertySet.getInteger(name);
    }

    @Override
    public Double getDouble(String name) {
        return propertySet.getDouble(name);
    }

    @Override
    public Set<String> keySet() {
        return propertySet.keySet();
    }
}
