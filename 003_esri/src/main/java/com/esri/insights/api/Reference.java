/*
 * Immutable pair of a Type category and a name that identifies something by value. equals and
 * hashCode both use the two fields, so two references built from the same type and name act as the
 * same map key. Both getters are hidden from Jackson serialization.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

public class Reference {

    private final Type type;
    private final String name;

    public Reference(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    @JsonIgnore
    public Type getType() {
        return type;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Reference reference = (Reference) o;
        // The type is compared with == because enum constants are singletons. Objects.equals
        // treats two null names as equal.
        return type == reference.type &&
               Objects.equals(name, reference.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    public enum Type {
        TABLE,
        INDEX,
        SERVICE_ITEM,
        ADS,
        INSIGHTS_FS,
        CACHED_LAYER,
        USAGE_EVENT,
        SERVICE,
    }
}
