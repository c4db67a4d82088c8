/*
 * Holds the pattern tokens one database uses for each date and time part, such as year, month
 * names, hours, minutes and the AM/PM marker. DateNumberFormatService hands an instance to
 * DateTimeFormatService to turn a detected Java date pattern into the database's own pattern
 * syntax. The nested Builder gathers tokens through chained setters, and build passes them all to
 * the constructor, which gives unset tokens their defaults.
 */
package com.esri.insights.connectors;

public class DatabaseDateFormat {
  private final String year2Digit;
  private final String year4Digit;
  private final String fullMonth;
  private final String shortMonth;
  private final String numericMonth;
  private final String day;
  private final String hour24;
  private final String hour12;
  private final String minute;
  private final String second;
  private final String fractionalSecond;
  private final String secondWithFractionalSecond;
  private final String ampm;

  /**
   * Every argument left null falls back to a fixed default token, for example a null hour24
   * becomes "hh24" and a null minute becomes "mi"; the one exception is
   * secondWithFractionalSecond, which is stored as given.
   */
  public DatabaseDateFormat(String year2Digit, String year4Digit,
                            String fullMonth, String shortMonth, String numericMonth,
                            String day, String hour24, String hour12, String minute, String second,
                            String fractionalSecond, String secondWithFractionalSecond, String ampm) {

    this.year2Digit = year2Digit == null ? "yy" : year2Digit;
    this.year4Digit = year4Digit == null ? "yy" : year4Digit;

    this.fullMonth = fullMonth == null ? "month" : fullMonth;
    this.shortMonth = shortMonth == null ? "mon" : shortMonth;
    this.numericMonth = numericMonth == null ? "MM" : numericMonth;


    this.day = day == null ? "dd" : day;

    this.hour24 = hour24 == null ? "hh24" : hour24;
    this.hour12 = hour12 == null ? "hh" : hour12;

    this.minute = minute == null ? "mi" : minute;
    this.second = second == null ? "ss" : second;

    this.fractionalSecond = fractionalSecond == null ? "ms" : fractionalSecond;

    // Its null state is what useIntegratedSecondWithFractional reports, so substituting a default
    // here would make that method always return true.
    this.secondWithFractionalSecond = secondWithFractionalSecond;

    this.ampm = ampm == null ? "am" : ampm;
  }

  public String getYear2Digit() {
    return year2Digit;
  }

  public String getYear4Digit() {
    return year4Digit;
  }

  public String getFullMonth() {
    return fullMonth;
  }

  public String getShortMonth() {
    return shortMonth;
  }

  public String getNumericMonth() {
    return numericMonth;
  }

  public String getDay() {
    return day;
  }

  public String getHour24() {
    return hour24;
  }

  public String getHour12() {
    return hour12;
  }

  public String getMinute() {
    return minute;
  }

  public String getSecond() {
    return second;
  }

  public String getFractionalSecond() {
    return fractionalSecond;
  }

  public String getSecondWithFractionalSecond() {
    return secondWithFractionalSecond;
  }

  public String getAmpm() {
    return ampm;
  }

  /**
   * True only when a combined seconds-with-fractional-seconds token was supplied; the separate
   * second and fractionalSecond getters still return their own values or defaults either way.
   */
  public boolean useIntegratedSecondWithFractional() {
    return secondWithFractionalSecond != null;
  }


  /**
   * Every field starts null, and the with-methods may be called in any order or skipped; skipped
   * tokens reach the constructor as null and so take its defaults. Calling a with-method twice
   * keeps the last value.
   */
  public static class Builder {
    private String year2Digit;
    private String year4Digit;
    private String fullMonth;
    private String shortMonth;
    private String numericMonth;
    private String day;
    private String hour24;
    private String hour12;
    private String minute;
    private String second;
    private String fractionalSecond;
    private String secondWithFractionalSecond;
    private String ampm;

    public Builder withYear2Digit(String year2Digit) {
      this.year2Digit = year2Digit;
      return this;
    }

    public Builder withYear4Digit(String year4Digit) {
      this.year4Digit = year4Digit;
      return this;
    }

    public Builder withFullMonth(String fullMonth) {
      this.fullMonth = fullMonth;
      return this;
    }

    public Builder withShortMonth(String shortMonth) {
      this.shortMonth = shortMonth;
      return this;
    }

    public Builder withNumericMonth(String numericMonth) {
      this.numericMonth = numericMonth;
      return this;
    }

    public Builder withDay(String day) {
      this.day = day;
      return this;
    }

    public Builder withHour24(String hour24) {
      this.hour24 = hour24;
      return this;
    }

    public Builder withHour12(String hour12) {
      this.hour12 = hour12;
      return this;
    }

    public Builder withMinute(String minute) {
      this.minute = minute;
      return this;
    }

    public Builder withSecond(String second) {
      this.second = second;
      return this;
    }

    public Builder withFractionalSecond(String fractionalSecond) {
      this.fractionalSecond = fractionalSecond;
      return this;
    }

    public Builder withSecondWithFractionalSecond(String secondWithFractionalSecond) {
      this.secondWithFractionalSecond = secondWithFractionalSecond;
      return this;
    }

    public Builder withAmpm(String ampm) {
      this.ampm = ampm;
      return this;
    }

    /**
     * Each call makes a new instance from the current field values, so one builder can yield
     * several formats.
     */
    public DatabaseDateFormat build() {
      return new DatabaseDateFormat(year2Digit, year4Digit, fullMonth, shortMonth, numericMonth, day,
        hour24, hour12, minute, second, fractionalSecond, secondWithFractionalSecond, ampm);
    }
  }
}
