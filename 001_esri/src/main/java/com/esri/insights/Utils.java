/*
 * Builds unique names and random ids. getUniqueNameFor first shortens a name until its UTF-8 size
 * fits the limit, then keeps renaming it through renameDuplicate until no existing name equals it,
 * ignoring case. Each rename bumps a numeric suffix matched by the chosen Suffixer's pattern, and
 * re-trims the base so the suffix still fits. generateId is independent of the naming helpers.
 */
package com.esri.insights;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils {

  private Utils() {
    throw new IllegalAccessError("Utility class");
  }

  /**
   * With no practical length limit, only the duplicate suffixing applies.
   */
  public static String getUniqueNameFor(String name, Collection<String> otherNames, Suffixer suffixer) {
    return getUniqueNameFor(name, otherNames, Integer.MAX_VALUE, suffixer);
  }

  /**
   * Generate a new name not present in the otherNames collection by adding a numeric suffix like name_1 or name_2 etc.
   *
   * @param name       the name for which ensure uniqueness
   * @param otherNames other names to consider when calculating if the name is unique
   * @param suffixer   choice of adding number as a pattern --> _1 or with nothing at all --> 1
   */
  public static String getUniqueNameFor(String name,
                                        Collection<String> otherNames,
                                        int maxLength,
                                        Suffixer suffixer) {
    name = trim(name, maxLength);
    final AtomicReference<String> current = new AtomicReference<>(name);
    // Each pass rescans all otherNames, so a taken "a_1" pushes the result on to "a_2".
    while (otherNames.stream().anyMatch(otherName -> otherName.equalsIgnoreCase(current.get()))) {
      current.set(renameDuplicate(current.get(), maxLength, suffixer));
    }
    return current.get();
  }

  public static String trim(String name, int length) {
    // The size is counted in UTF-8 bytes, but one char is removed per pass.
    while (byteLength(name) > length) {
      name = name.substring(0, name.length() - 1);
    }
    return name;
  }

  /**
   * With UNDERSCORE, "sales_3" becomes "sales_4", while "sales" and "sales_" both become
   * "sales_1". With EMPTY, "sales3" becomes "sales4" and "sales" becomes "sales1".
   */
  private static String renameDuplicate(String name, int maxLength, Suffixer suffixer) {
    String baseName = name;
    String startsAt = "1";
    String suffix;
    Matcher matcher = suffixer.pattern.matcher(name);
    if (matcher.matches()) {
      baseName = matcher.group("name");
      String seq = matcher.group("suffix");
      if (seq != null && !seq.isEmpty()) {
        // BigInteger avoids overflow on very long digit runs.
        BigInteger s = new BigInteger(seq).add(BigInteger.ONE);
        suffix = suffixer.separator + s;
      } else {
        suffix = suffixer.separator + startsAt;
      }
    } else {
      suffix = suffixer.separator + startsAt;
    }
    name = trim(baseName, maxLength - suffix.length()) + suffix;
    return name;
  }

  private static int byteLength(CharSequence chars) {
    int count = 0;

    // Counts UTF-8 bytes: 'a' is 1, 'é' is 2, '€' is 3, and a surrogate pair is 4, with its low
    // half skipped.
    for (int i = 0, len = chars.length(); i < len; i++) {
      char ch = chars.charAt(i);
      if (ch <= 0x7F) {
        count++;
      } else if (ch <= 0x7FF) {
        count += 2;
      } else if (Character.isHighSurrogate(ch)) {
        count += 4;
        ++i;
      } else {
        count += 3;
      }
    }

    return count;
  }

  public static String generateId() {
    UUID uuid = UUID.randomUUID();
    int byteSize = 16;
    ByteBuffer bb = ByteBuffer.wrap(new byte[byteSize]);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    // The 16 bytes encode to 24 characters including "==" padding. Stripping '-', '_' and '='
    // leaves at most 22 characters.
    return Base64.getUrlEncoder()
            .encodeToString(bb.array())
            .replaceAll("[-_=]", "");
  }

  public static class Suffixer {
    public final static Suffixer UNDERSCORE = new Suffixer(Pattern.compile("(?<name>.*)_(?<suffix>\\d*)$"), "_");
    /**
     * The lazy name group lets the trailing \d* take every trailing digit.
     */
    public final static Suffixer EMPTY = new Suffixer(Pattern.compile("(?<name>.*?)(?<suffix>\\d*)$"), "");

    final Pattern pattern;
    final String separator;

    Suffixer(Pattern pattern, String separator) {
      this.pattern = pattern;
      this.separator = separator;
    }
  }
}
