/*
 * Maps the eight date-part roles to lowercase base names, such as DAY_OF_WEEK to "dayofweek", and
 * to aliases with the first letter capitalised, such as "Dayofweek"; roles outside the immutable
 * map yield null from getDateComponentName.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.analysis.Role;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class DateTimeFieldNameService {

  private final static Map<Role, String> dateComponentNames = Map.of(
    Role.SECOND, "second",
    Role.MINUTE, "minute",
    Role.HOUR, "hour",
    Role.DAY_OF_WEEK, "dayofweek",
    Role.DAY_OF_MONTH, "dayofmonth",
    Role.MONTH, "month",
    Role.QUARTER, "quarter",
    Role.YEAR, "year");

  private DateTimeFieldNameService() {
    throw new IllegalAccessError("DateTimeFieldNameService class cannot be instantialized");
  }

  public static String getDateComponentName(Role role) {
    return dateComponentNames.get(role);
  }

  /**
   * StringUtils.capitalize returns null for null, so an unmapped role gives a null alias too.
   */
  public static String getDateComponentAlias(Role role) {
    return StringUtils.capitalize(dateComponentNames.get(role));
  }

}
