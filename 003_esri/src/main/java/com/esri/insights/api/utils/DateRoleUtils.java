/*
 * Lists the date and time part roles a temporal field type can be split into. Timestamps get both
 * groups, DATE and TIME get one group each, and any other type, including null, throws.
 */
package com.esri.insights.api.utils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Role;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DateRoleUtils {

    private static final List<Role> DATE_PARTS = Lists.newArrayList(Role.YEAR, Role.QUARTER, Role.MONTH, Role.DAY_OF_MONTH, Role.DAY_OF_WEEK);
    private static final List<Role> TIME_PARTS = Lists.newArrayList(Role.HOUR, Role.MINUTE, Role.SECOND);

    private DateRoleUtils() {
    }

    public static List<Role> getDateParts(FieldType fieldType) {
        if (fieldType == FieldType.TIMESTAMP) {
            // For TIMESTAMP this gives 8 roles, date parts from YEAR to DAY_OF_WEEK and then HOUR,
            // MINUTE and SECOND.
            return Stream.concat(DATE_PARTS.stream(), TIME_PARTS.stream()).collect(Collectors.toList());
        }
        if (fieldType == FieldType.DATE) {
            // Returns a fresh ArrayList each time, so callers can change the result without
            // touching the shared constants.
            return new ArrayList<>(DATE_PARTS);
        }
        if (fieldType == FieldType.TIME) {
            return new ArrayList<>(TIME_PARTS);
        }
        // A null fieldType also ends here, with "null" in the message.
        throw InsightsException.unknown("unknown date fieldType " + fieldType);
    }
}
