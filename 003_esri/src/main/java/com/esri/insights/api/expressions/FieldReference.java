/*
 * Leaf expression naming a field, with its declared type and an optional Format. It has no
 * children, renders as its bare name in asText and is never a window function. DATE fields always
 * end up with a non-null format.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Format;

import java.util.Collections;
import java.util.List;

public class FieldReference implements Expression, DeterministicFormat {
  private final String name;
  private final FieldType fieldType;
  private final Format format;

  public FieldReference(String name, FieldType type) {
    this.name = name;
    this.fieldType = type;
    // A DATE field defaults to TIMESTAMP; every other type keeps a null format, so format() can
    // return null.
    if (type == FieldType.DATE) {
      this.format = Format.TIMESTAMP;
    }
    else {
      this.format = null;
    }
  }

  public FieldReference(String name, FieldType type, Format format) {
    this.name = name;
    this.fieldType = type;
    // An explicit format wins for any type. A null format falls back to TIMESTAMP only for DATE,
    // so (name, INT, null) keeps null.
    if (format == null && type == FieldType.DATE) {
      this.format = Format.TIMESTAMP;
    }
    else {
      this.format = format;
    }
  }

  public String getName() {
    return name;
  }

  @Override
  public Format format() {
    return this.format;
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public List<Expression> getChildren() {
    return Collections.emptyList();
  }

  @Override
  public FieldType getFieldType() {
    return fieldType;
  }

  @Override
  public String asText() {
    return name;
  }

  @Override
  public boolean isWindowFunction() {
    return false;
  }

  /**
   * Shows only the name, not the type or format.
   */
  @Override
  public String toString() {
    return "FieldReference{" +
        "name='" + name + '\'' +
        '}';
  }
}
