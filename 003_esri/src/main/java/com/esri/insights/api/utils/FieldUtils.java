/*
 * Derives field names that are unique ignoring case and fit a length limit, picks a field to
 * display, and sanitizes names for ArcGIS-style fields. getUniqueName trims the name, then keeps
 * renaming it by appending or incrementing a trailing number until no existing name matches
 * ignoring case. ArcGISNameSanitizer first cleans the characters, then passes the result to
 * getUniqueName with a length cap.
 */
package com.esri.insights.api.utils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Field;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FieldUtils {
  /**
   * The lazy name group and the trailing digit group split "col12" into "col" and "12"; a name
   * without trailing digits gets an empty suffix.
   */
  private static final Pattern NAME_PATTERN = Pattern.compile("(?<name>.*?)(?<suffix>\\d*)$");

  private FieldUtils() {
    throw new IllegalAccessError("utility class");
  }

  public static String getUniqueName(String fieldName, Set<String> otherFieldNames) {
    return getUniqueName(fieldName, otherFieldNames, Integer.MAX_VALUE);
  }

  public static String getUniqueName(
      String fieldName, Set<String> otherFieldNames, int maxByteLength) {
    String name = IdentifierUtils.trim(fieldName, maxByteLength);
    // Each pass raises the suffix by one, so with "a" and "a1" taken, "A" becomes "A1" and then
    // "A2".
    while (existsIgnoreCase(name, otherFieldNames)) {
      name = renameDuplicate(name, maxByteLength);
    }
    return name;
  }

  private static boolean existsIgnoreCase(String name, Set<String> otherNames) {
    // A full scan is used because the Set's own contains check is case-sensitive; it runs on every
    // loop pass.
    return otherNames.stream().anyMatch(f -> f.equalsIgnoreCase(name));
  }

  /**
   * Append 1 to the name, or increment the name if it already ends with a number
   *
   * @param name original name
   * @param maxLength maximum name length
   * @return the renamed version of the name
   */
  private static String renameDuplicate(final String name, final int maxLength) {
    final String suffix;
    String baseName = name;
    Matcher matcher = NAME_PATTERN.matcher(name);
    if (matcher.matches()) {
      baseName = matcher.group("name");
      String seq = matcher.group("suffix");
      if ((seq != null) && !seq.isEmpty()) {
        // The digit run is parsed as a BigInteger, so a run of any length is accepted.
        BigInteger s = new BigInteger(seq);
        s = s.add(BigInteger.ONE);
        suffix = "" + s;
      } else {
        suffix = "1";
      }
    } else {
      suffix = "1";
    }
    // The base is trimmed to maxLength minus the suffix length so the appended digits still fit;
    // for "col9" the base "col" and suffix "10" give "col10".
    return IdentifierUtils.trim(baseName, maxLength - suffix.length()) + suffix;
  }

  // todo: maybe we should move this logic to utils for features
  public static String getDisplayField(Collection<? extends Field> fields) {
    // Preference order: the first field whose name contains "name" in any case, then the first
    // STRING, then the first INT, then the first non-geometry field, with the collection's
    // iteration order deciding ties.
    Field displayField =
        fields.stream()
            .filter(f -> f.getName().toLowerCase(Locale.ENGLISH).contains("name"))
            .findFirst()
            .orElse(null);
    if (displayField == null) {
      displayField =
          fields.stream().filter(f -> f.getType() == FieldType.STRING).findFirst().orElse(null);
    }

    if (displayField == null) {
      displayField =
          fields.stream().filter(f -> f.getType() == FieldType.INT).findFirst().orElse(null);
    }

    if (displayField == null) {
      displayField =
          fields.stream()
              .filter(f -> f.getType() != FieldType.GEOMETRY)
              .findFirst()
              .orElse(null);
    }

    if (displayField != null) {
      return displayField.getName();
    }

    // Reached for an empty collection or when every field is a geometry.
    return null;
  }

  public static final class ArcGISNameSanitizer {
    private ArcGISNameSanitizer() {}

    private static final Pattern FIRST_CHAR_IS_NOT_LETTER = Pattern.compile("^[^\\p{L}]");
    private static final Pattern VALID_CHARS = Pattern.compile("[^\\p{L}0-9_]");
    private static final char FIRST_CHAR = 'f';
    private static final int MAX_LENGTH = 64;

    public static String getValidUnescapedFieldName(String name, Set<String> otherFields) {
      // MAX_LENGTH is the uniqueness cap here; the overload below takes another limit, but
      // cleanName still cuts at MAX_LENGTH first.
      return FieldUtils.getUniqueName(cleanName(name), otherFields, MAX_LENGTH);
    }

    public static String getValidUnescapedFieldName(
        String name, Set<String> otherFields, int maxLength) {
      return FieldUtils.getUniqueName(cleanName(name), otherFields, maxLength);
    }

    public static String cleanName(String suggestion) {
      String name = suggestion;
      // The prefix is added before invalid characters are replaced, so "1st col" becomes "f1st
      // col" and then "f1st_col".
      if (FIRST_CHAR_IS_NOT_LETTER.matcher(suggestion).find()) {
        name = FIRST_CHAR + name;
      }
      // Anything other than a Unicode letter, an ASCII digit or an underscore becomes an
      // underscore.
      name = VALID_CHARS.matcher(name).replaceAll("_");
      if (name.length() > MAX_LENGTH) {
        // Names longer than MAX_LENGTH are cut to MAX_LENGTH - 1, that is 63, characters.
        name = name.substring(0, MAX_LENGTH - 1);
      }
      return name;
    }
  }
}
