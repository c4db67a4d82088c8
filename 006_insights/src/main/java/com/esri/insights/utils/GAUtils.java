/*
 * Static helpers that name statistic output columns and map the count column of an aggregation to
 * the name a statistic asks for.
 */
package com.esri.insights.utils;

import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriStatisticType;
import com.esri.insights.tools.Statistic;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class GAUtils {

    private GAUtils() {
    }

    public static String getStatisticOutName(String fieldName, esriStatisticType statType) {
        // Joins the statistic type's string form and the field name with an underscore, with the
        // type first.
        return String.format("%s_%s", statType, fieldName);
    }

    public static Map<String, String> getAggrCountFieldRename(Dataset dataset, List<Statistic> statistics) {
        if (statistics != null) {
            // A statistic with a null field is taken as the count statistic, and the first one
            // found wins.
            Optional<Statistic> renameCountStat = statistics.stream().filter(s -> s.field == null).findFirst();
            if (renameCountStat.isPresent()) {
                // Starts from COUNT and makes it unique against the dataset's field names. The map
                // goes from that name to the statistic's outField, and null is returned when there
                // is no list or no count statistic.
                String countField = Utils.getUniqueNameFor("COUNT", dataset.getFieldNames(), Utils.Suffixer.EMPTY);
                return Collections.singletonMap(countField, renameCountStat.get().outField);
            }
        }
        return null;
    }

}
