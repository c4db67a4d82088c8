package com.esri.ads2.arcgis;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out names, "ads_0", "ads_1", ..., that are not among the names already in use nor handed
 * out before.
 */
public class UniqueNameGenerator {

    private static final String PREFIX = "ads_";

    private final Set<String> usedNames;
    private int counter = 0;

    public UniqueNameGenerator() {
        this(new HashSet<>());
    }

    public UniqueNameGenerator(Collection<String> usedNames) {
        this.usedNames = new HashSet<>(usedNames);
    }

    public synchronized String next() {
        String name;
        do {
            name = PREFIX + counter++;
        } while (usedNames.contains(name));
        usedNames.add(name);
        return name;
    }
}
