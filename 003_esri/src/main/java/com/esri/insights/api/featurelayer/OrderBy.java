/*
 * Parses and formats sort clauses: toList splits comma-separated text such as "name, age desc"
 * into OrderBy entries, each with a required field and a direction that defaults to ASC. The two
 * format methods render an entry after an already quoted column name for use in SQL.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.InsightsException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class OrderBy {
  private final String field;
  private final Direction direction;

  public OrderBy(String field, Direction direction) {
    this.field = Objects.requireNonNull(field, "OrderBy missing field");
    this.direction = Objects.requireNonNull(direction, "OrderBy missing direction");
  }

  public OrderBy(String field) {
    this(field, Direction.ASC);
  }

  public static List<OrderBy> toList(String text) {
    if (text == null) {
      throw new IllegalArgumentException("text");
    }
    List<OrderBy> orderBys = new ArrayList<>();
    for (String part : text.split(",")) {
      orderBys.add(fromString(part));
    }
    return orderBys;
  }

  private static OrderBy fromString(String text) {
    if (text == null) {
      throw new IllegalArgumentException("text");
    }
    text = text.trim();
    // Splitting on a single space means "age desc" gives two parts and a bare field one part;
    // anything else, including two spaces between words, reaches the exception below.
    String[] parts = text.split(" ");
    if (parts.length == 1) {
      return new OrderBy(parts[0].trim());
    }
    if (parts.length == 2) {
      return new OrderBy(parts[0].trim(), Direction.fromString(parts[1].trim()));
    }
    throw InsightsException.invalidParameters("orderByFields");
  }

  public String getField() {
    return field;
  }

  public Direction getDirection() {
    return direction;
  }

  public String getOrderByWithNullsPriority(String quotedColumnName) {
    return String.format("%s %s %s", quotedColumnName,
            direction, (direction == Direction.DESC) ? " nulls last" : " nulls first");
  }

  public String getOrderBy(String quotedColumnName) {
    return String.format("%s %s", quotedColumnName, direction);
  }

  public enum Direction {
    ASC, DESC;

    public static Direction fromString(String value) {
      // An unknown word such as up makes valueOf throw IllegalArgumentException; the English
      // locale keeps upper-casing independent of the default locale.
      return value == null ? null : valueOf(value.toUpperCase(Locale.ENGLISH));
    }
  }
}
