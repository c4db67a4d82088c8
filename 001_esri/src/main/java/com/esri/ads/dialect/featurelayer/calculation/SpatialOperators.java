/*
 * Lists the supported spatial relations. Each has a full name equal to its constant name and,
 * except esriSpatialRelIndexIntersects, one short alternate. Unlike the other operator lookups,
 * fromString returns an empty Optional instead of null when the text is null or unknown.
 */
package com.esri.ads.dialect.featurelayer.calculation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * Supported Spatial Operators.
 *
 */
public enum SpatialOperators implements IConditionOperator {

    esriSpatialRelIntersects("esriSpatialRelIntersects", "INTERSECTS"),
    esriSpatialRelWithin("esriSpatialRelWithin", "WITHIN"),
    esriSpatialRelContains("esriSpatialRelContains", "CONTAINS"),
    esriSpatialRelTouches("esriSpatialRelTouches", "TOUCHES"),
    esriSpatialRelOverlaps("esriSpatialRelOverlaps", "OVERLAPS"),
    esriSpatialRelCrosses("esriSpatialRelCrosses", "CROSSES"),
    esriSpatialRelEnvelopeIntersects("esriSpatialRelEnvelopeIntersects", "ENVELOPE_INTERSECTS"),
    esriSpatialRelIndexIntersects("esriSpatialRelIndexIntersects");

    private final String name;

    private final Set<String> alternatives;

    private SpatialOperators(String name, String... altNames) {
        this.name = name;
        this.alternatives = new HashSet<>();
        this.alternatives.addAll(Arrays.asList(altNames));
    }

    public static Optional<SpatialOperators> fromString(String text) {
        if (text != null) {
            for (SpatialOperators b : SpatialOperators.values()) {
                // A full-name match ignores case, so "ESRISPATIALRELWITHIN" finds
                // esriSpatialRelWithin.
                if (text.equalsIgnoreCase(b.getName())) {
                    return Optional.of(b);
                }
                // A short-name match is exact: "WITHIN" finds esriSpatialRelWithin, while "within"
                // gives an empty result.
                if (b.alternateNames().contains(text)) {
                    return Optional.of(b);
                }

            }
        }
        return Optional.empty();
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Set<String> alternateNames() {
        return this.alternatives;
    }

}
