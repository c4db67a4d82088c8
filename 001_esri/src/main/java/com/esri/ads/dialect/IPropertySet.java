/*
 * Holds named values stored as Objects and read back raw or through typed getters; keySet lists
 * the names.
 */
package com.esri.ads.dialect;

import java.util.Set;

public interface IPropertySet {
    void set(String name, Object value);

    Object get(String name);

    String getString(String name);

    Boolean getBoolean(String name);

    Integer getInteger(String name);

    Double getDouble(String name);

    Set<String> keySet();
}
