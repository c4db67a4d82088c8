/*
 * Keeps a registry of field names and their internal names, seeded from existing fields and grown
 * as new internal names are generated; every taken internal name is passed to the generator so it
 * can avoid reusing one.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.analysis.InternalField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

public class InternalFieldNameService<T extends InternalField> {
    protected final Set<String> allInternalNames = new HashSet<>();
    protected final Map<String, String> nameToInternalName = new HashMap<>();
    protected final BiFunction<String, Set<String>, String> validInternalNameGenerator;

    public InternalFieldNameService(Collection<T> seed, BiFunction<String, Set<String>, String> validInternalNameGenerator) {
        this.validInternalNameGenerator = validInternalNameGenerator;
        for (T field : seed) {
            allInternalNames.add(field.getInternalName());
            nameToInternalName.put(field.getName(), field.getInternalName());
        }
    }

    /**
     * The new name is recorded both as taken and under fieldName, so a later call for another
     * field sees it; a repeat call with the same fieldName replaces the mapping but leaves the
     * earlier internal name marked taken.
     */
    public String generateInternalName(String fieldName) {
        String internalName = validInternalNameGenerator.apply(fieldName, allInternalNames);
        allInternalNames.add(internalName);
        nameToInternalName.put(fieldName, internalName);
        return internalName;
    }

    /**
     * The mapping function only throws, so an unknown name raises IllegalStateException and
     * nothing is added to the map.
     */
    public String getInternalName(String name) {
        return nameToInternalName.computeIfAbsent(name, n -> {
            throw new IllegalStateException("internal name for field not found: " + n);
        });
    }

    public UnaryOperator<String> fieldNameToInternalName() {
        return this::getInternalName;
    }
}
