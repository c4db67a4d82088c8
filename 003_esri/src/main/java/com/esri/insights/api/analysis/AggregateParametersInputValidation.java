package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;

import java.util.Collection;

/**
 * Static checks used by AggregateParameters.validate; each throws INVALID_PARAMETER when its rule
 * fails.
 */
final class AggregateParametersInputValidation {

    private AggregateParametersInputValidation() {
    }

    //Validates if the fields specified in statistics exists in data set
    static void checkForUnknownFieldsInStatistics(Dataset dataset, Collection<Statistic> statistics) {
        // A COUNT with no field needs no dataset field; every other statistic must name a field
        // the dataset has.
        if (!statistics.stream().allMatch(s -> dataset.hasField(s.getField())
                || ( s.getField() == null && s.getType() == StatisticType.COUNT ))) {
            throw Errors.INVALID_PARAMETER.exception("statistics");
        }
    }

    //Checks that outFields are only specified together with a groupBy
    static void checkForOutFieldsSpecifiedWithNoGroupBy(Collection<String> groupBy,
                                                        Collection<String> outFields) {
        if (groupBy.isEmpty() && !outFields.isEmpty()) {
            throw Errors.INVALID_PARAMETER.exception("groupBy must not be empty when outFields is non-empty");
        }
    }

    //Checks that at least one statistic or group by is specified
    static void checkForNoStatisticsAndNoGroupBy(Collection<String> groupBy,
                                                 Collection<Statistic> statistics) {
        if (groupBy.isEmpty() && statistics.isEmpty()) {
            throw Errors.INVALID_PARAMETER.exception("no statistics to calculate");
        }
    }

    //Checks that groupBy is not performed on geometric field
    static void checkForGroupByOnGeometricField(Dataset dataset,
                                                Collection<String> groupBy) {
        // Assumes every groupBy name exists, because the result of getField is dereferenced;
        // checkForUnknownFields on groupBy must run first.
        if (groupBy.stream().anyMatch(s -> dataset.getField(s).getType() == FieldType.GEOMETRY)) {
            throw Errors.INVALID_PARAMETER.exception("group by geometry is not allowed");
        }
    }

    //Validates the statistic operations performed on dataset
    static void validateStatisticOperations(Dataset dataset, Collection<Statistic> statistics) {
        if (statistics.stream().anyMatch(statistic -> checkForInValidStatisticFields(dataset, statistic))) {
            throw Errors.INVALID_PARAMETER.exception("Invalid statistic operation performed");
        }
    }

    //Validates that at most one spatial extent has been specified
    static void validateAtMostOneSpatialExtent(Collection<Statistic> statistics) {
        // Example: two SPATIAL_EXTENT statistics give a count of 2 and are rejected; zero or one
        // passes.
        if (statistics.stream().filter(s -> s.getType() == StatisticType.SPATIAL_EXTENT).count() > 1) {
            throw Errors.INVALID_PARAMETER.exception("only one spatial extent operation is allowed");
        }
    }

    //Throws if any of the listed fields is not present in the specified dataset
    static void checkForUnknownFields(Dataset dataset, Collection<String> parameterList, String errorMessage) {
        if (!parameterList.stream().allMatch(dataset::hasField)) {
            throw Errors.INVALID_PARAMETER.exception(errorMessage);
        }
    }

    static void checkForNumericFieldType(Dataset dataset, String fieldName) {
        Field field = dataset.getField(fieldName);
        // An unknown field is reported the same way as a non-numeric one.
        if (field == null || !field.getType().isNumeric()) {
            throw Errors.INVALID_PARAMETER.exception(fieldName + " is not of numeric type");
        }
    }

    //Returns true if fields marked in statistics are not valid for any statistic
    //operation performed on dataset
    private static boolean checkForInValidStatisticFields(Dataset dataset, Statistic statistic) {
        // Returns true when the statistic is invalid. A field missing from the dataset passes only
        // for COUNT.
        boolean invalid = false;
        if (!dataset.hasField(statistic.getField())) {
            if (statistic.getType() != StatisticType.COUNT) {
                invalid = true;
            }
        } else {
            invalid = !isValidStatisticOperationOnDataSet(dataset, statistic);
        }
        return invalid;
    }

    //validates whether percentile calculation is valid for the data set
    private static boolean isValidPercentileType(Statistic statistic, Field field) {
        boolean isValid = false;
        Double value = statistic.getValue();
        // Percentiles are fractions in [0, 1]. 0.5 and 1 pass, while 50 or a missing value is
        // rejected before the field type is read.
        if (value != null && value >= 0 && value <= 1) {
            isValid = field.getType().isNumeric();
        }
        return isValid;
    }

    //Validate if operation performed can be done on the statistic supplied
    private static boolean isValidStatisticOperationOnDataSet(Dataset dataset, Statistic statistic) {
        boolean isValidOperation = false;
        Field field = dataset.getField(statistic.getField());
        // Only the listed types can pass; any other type falls to default and stays invalid.
        switch (statistic.getType()) {
            case AVG:
            case SUM:
            case STDDEV:
            case VAR:
            case MEDIAN:
                isValidOperation = field.getType().isNumeric();
                break;
            case PERCENTILE:
                isValidOperation = isValidPercentileType(statistic, field);
                break;
            // COUNT is valid on a field of any type.
            case COUNT:
                isValidOperation = true;
                break;
            case MAX:
            case MIN:
            case COUNT_DISTINCT:
            case MODE:
                isValidOperation = isValidStatisticOperation(field);
                break;
            // SPATIAL_EXTENT requires a geometry field.
            case SPATIAL_EXTENT:
                if (field.getType() == FieldType.GEOMETRY) {
                    isValidOperation = true;
                }
                break;
            default:
                break;
        }
        return isValidOperation;
    }

    /**
     * Rule for MAX, MIN, COUNT_DISTINCT and MODE: numeric, string and date fields only.
     */
    private static boolean isValidStatisticOperation(Field field) {
        return field.getType().isNumeric() ||
                field.getType() == FieldType.STRING ||
                field.getType().isDateType();
    }
}
