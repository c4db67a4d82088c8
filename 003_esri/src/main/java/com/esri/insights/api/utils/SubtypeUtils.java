/*
 * Copies a subtype dataset, keeping only the coded-value domains of the given fields and renaming
 * their keys through an optional field map.
 */
package com.esri.insights.api.utils;

import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.SubtypeDataset;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class SubtypeUtils {

    private SubtypeUtils() {
        throw new IllegalAccessError("utility class");
    }

    public static SubtypeDataset getUpdatedSubtype(SubtypeDataset subtypeDataset,
                                                       Set<String> fieldNames,
                                                       Map<String, String> originalTargetFieldMap) {
        // Domains {a, b} with fieldNames {a} and map {a→x} give {x: domain of a}. A null map keeps
        // names unchanged. Two kept fields renamed to one target make toMap throw
        // IllegalStateException.
        Map<String, CodedValueDomainDataset> validFieldDomainMap = subtypeDataset.getGdbDomains().entrySet()
                .stream()
                .filter(e -> fieldNames.contains(e.getKey()))
                .collect(Collectors.toMap(e -> originalTargetFieldMap != null && originalTargetFieldMap.containsKey(
                        e.getKey()) ? originalTargetFieldMap.get(e.getKey()) : e.getKey(), Map.Entry::getValue));
        return new SubtypeDataset(subtypeDataset.getId(), subtypeDataset.getName(), validFieldDomainMap);
    }
}
