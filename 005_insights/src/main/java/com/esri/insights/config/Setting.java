/*
 * Pairs a setting name with a default and a string parser; ConfigManager reads the default through
 * the package-private getDefault.
 */
package com.esri.insights.config;

/**
 * A named setting with a default value that can be parsed from a configured string value.
 */
public abstract class Setting<T> {
  /**
   * java.lang types are written out in full because the nested Integer and String classes shadow
   * them inside this class.
   */
  private final java.lang.String name;
  private final T defaultValue;

  public Setting(java.lang.String name, T defaultValue) {
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public java.lang.String getName() {
    return name;
  }

  T getDefault() {
    return defaultValue;
  }

  public abstract T valueOf(java.lang.String value);

  public static class Integer extends Setting<java.lang.Integer> {

    public Integer(java.lang.String name, int defaultValue) {
      super(name, defaultValue);
    }

    @Override
    public java.lang.Integer valueOf(java.lang.String value) {
      // Non-numeric text such as "ten" throws NumberFormatException, and surrounding spaces are
      // not trimmed.
      return java.lang.Integer.parseInt(value);
    }
  }

  public static class String extends Setting<java.lang.String> {

    public String(java.lang.String name, java.lang.String defaultValue) {
      super(name, defaultValue);
    }

    @Override
    public java.lang.String valueOf(java.lang.String value) {
      return value;
    }
  }

}
