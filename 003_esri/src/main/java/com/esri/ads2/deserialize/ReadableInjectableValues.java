package com.esri.ads2.deserialize;

import com.fasterxml.jackson.databind.InjectableValues;

import java.util.HashMap;
import java.util.Map;

/**
 * Values handed to the deserializers of a view, keyed by class name, that can be read back and
 * copied into the next set.
 */
public class ReadableInjectableValues extends InjectableValues.Std {

    private static final long serialVersionUID = 1L;

    public ReadableInjectableValues() {
        super();
    }

    public ReadableInjectableValues(Map<String, Object> values) {
        super(new HashMap<>(values));
    }

    public Map<String, Object> getValues() {
        return new HashMap<>(_values);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) _values.get(type.getName());
    }
}
