/*
 * Infers which entity of a dataset a set of output fields belongs to. A single-entity dataset
 * always gives e0. For a multi-entity dataset, a given geometry field decides the entity.
 * Otherwise each entity's fields are counted, both in total and among the requested names. The
 * entities that cover every requested name are kept, and the one with the most fields wins. When
 * no entity qualifies, or the dataset is neither kind, the result is empty.
 */
package com.esri.insights.adhoc;

import com.esri.insights.datasets.Dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class AdhocUtils {
    private AdhocUtils() {
    }

    public static Optional<String> inferEntityFromOutFields(Dataset dataset, String outFields, String geometryField) {
        String entityId = null;
        if (dataset instanceof Dataset.SingleEntity) {
            entityId = "e0";
        } else if (dataset instanceof Dataset.MultiEntity) {
            if (geometryField != null && geometryField.length() > 0) {
                // The first entity that the geometry field reports wins, whatever outFields holds.
                Dataset.Field.Multi geom = (Dataset.Field.Multi)dataset.getField(geometryField);
                entityId = geom.getEntities().iterator().next();
            } else {
                // Example: "a, b,a" becomes {a, b}, so duplicate names collapse; a null outFields
                // throws NullPointerException here.
                Set<String> requestedFields = Arrays.stream(outFields.split(",")).map(String::trim).collect(Collectors.toSet());
                List<Dataset.Field.Multi> fields = dataset.getFields();
                Map<String, UsageRecord> usageRecordMap = buildFieldUsageMap(fields, requestedFields);
                List<String> candidates = new ArrayList();
                usageRecordMap.keySet().stream().filter((key) -> {
                    // An entity qualifies only when its requested count equals the number of
                    // distinct requested names.
                    return usageRecordMap.get(key).requested == requestedFields.size();
                }).forEach(candidates::add);
                if (candidates.size() > 1) {
                    // Sorts by total field count, largest first: if e1 has 5 fields and e2 has 3
                    // and both cover {a, b}, then e1 is chosen. On ties the stable sort keeps the
                    // HashMap key order.
                    Comparator<String> c = (e1, e2) -> {
                        return usageRecordMap.get(e2).total.compareTo(usageRecordMap.get(e1).total);
                    };
                    candidates.sort(c);
                    entityId = candidates.get(0);
                } else if (candidates.size() == 1) {
                    entityId = candidates.get(0);
                }

            }
        }
        return Optional.ofNullable(entityId);
    }

    private static Map<String, UsageRecord> buildFieldUsageMap(List<Dataset.Field.Multi> fields, Set<String> requestedFields) {
        Map<String, UsageRecord> usageRecordMap = new HashMap();

        for (Dataset.Field.Multi field : fields) {
            // A field listed under several entities counts toward each of them.
            field.getEntities().forEach((s) -> {
                UsageRecord usage;
                if (usageRecordMap.containsKey(s)) {
                    usage = (usageRecordMap.get(s));
                } else {
                    usage = new UsageRecord();
                }

                usage.total++;

                if (requestedFields.contains(field.getName())) {
                    usage.requested++;
                }

                // The put is needed for new records; for existing ones it stores the same object
                // again.
                usageRecordMap.put(s, usage);
            });
        }

        return usageRecordMap;
    }

    private static class UsageRecord {
        public Integer requested;
        public Integer total;

        private UsageRecord() {
            this.requested = 0;
            this.total = 0;
        }
    }
}
