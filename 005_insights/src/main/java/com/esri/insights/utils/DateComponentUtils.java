/*
 * Builds a fixed list of date components, from year through minute, and links each one to the
 * fieldRole whose name matches its lowercased label.
 */
package com.esri.insights.utils;

import com.esri.insights.enums.fieldRole;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class DateComponentUtils {

    public static class DateComponentField {
        public String component;
        public fieldRole role;
        public String label;

        /**
         * DOW and DAY are renamed to dayofweek and dayofmonth; fieldRole.valueOf throws
         * IllegalArgumentException if the resulting label matches no constant.
         */
        public DateComponentField(String component){
            this.component = component;
            label = component.toLowerCase();
            if(label.equals("dow")) {
                label =  "dayofweek";
            } else if(label.equals("day")) {
                label = "dayofmonth";
            }
            role = fieldRole.valueOf(label);
        }
    }

    /**
     * Built at class load, so a component without a matching role makes initialization of the
     * class fail.
     */
    public final static List<DateComponentField> parts = Lists.newArrayList("YEAR", "QUARTER", "MONTH", "DAY", "DOW", "HOUR", "MINUTE").stream().map(p -> new DateComponentField(p)).collect(Collectors.toList());
}
