/*
 * Collects a dataset's field names in getFields() order and hands them, with Utils.Suffixer.EMPTY,
 * to Utils.getUniqueNameFor to produce a field name that is not already taken.
 */
package com.esri.insights.datasets;

import com.esri.insights.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

public final class DatasetUtils {

    private DatasetUtils() {
        // Throwing here makes even reflective construction fail, so the class is used only through
        // its static methods.
        throw new IllegalAccessError();
    }

    public static List<String> getFieldNames(Dataset<? extends Dataset.Field> dataset) {
        return dataset.getFields().stream().map(Dataset.Field::getName).collect(Collectors.toList());
    }

    public static String getUniqueFieldName(String name, Dataset<? extends Dataset.Field> dataset) {
        return Utils.getUniqueNameFor(name, getFieldNames(dataset), Utils.Suffixer.EMPTY);
    }

    /**
     * Same lookup as the dataset overload, but the names are read from the given field list
     * instead of from a dataset's getFields().
     */
    public static String getUniqueFieldName(String name, List<? extends Dataset.Field> fields) {
        return Utils.getUniqueNameFor(name, fields.stream().map(Dataset.Field::getName).collect(Collectors.toList()), Utils.Suffixer.EMPTY);
    }
}
