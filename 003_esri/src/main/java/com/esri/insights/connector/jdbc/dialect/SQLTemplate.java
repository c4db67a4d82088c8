/*
 * Fills numbered `$n` placeholders in a SQL string with argument text. The constructor collects
 * each distinct placeholder once and sorts them by number, so arguments bind in numeric order
 * rather than in order of appearance. `translate` does the substitution in two passes, so text
 * inside one argument is never treated as a placeholder.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.InsightsException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;

public class SQLTemplate {
  private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\d+");
  private static final int TOKEN_SIZE = 6;
  private final List<String> placeholders = new ArrayList<>();
  private String template;

  public SQLTemplate(String str) {
    this.template = str;
    Matcher matcher = PLACEHOLDER_PATTERN.matcher(str);
    while (matcher.find()) {
      String placeholder = matcher.group();
      if (!placeholders.contains(placeholder)) {
        placeholders.add(placeholder);
      }
    }
    // Gaps are allowed: for "$1 and $3", two arguments bind to $1 and $3, in that order.
    placeholders.sort(Comparator.comparing(s -> Integer.valueOf(s.substring(1))));
  }

  public String getTemplate() {
    return template;
  }
  /**
   * The argument count must equal the number of distinct placeholders. For example, "$2 < $1 OR $1
   * IS NULL" needs exactly two. A collection becomes its elements joined with commas and no
   * spaces, so [1, 2] becomes "1,2". A null argument fails on `toString`.
   */
  public String translate(Object... args) {
    if (!(args.length == placeholders.size())) {
      throw InsightsException.unknown(String.format("Failed to translate %s: incorrect number of arguments are passed in", template));
    }
    Map<String, String> temporaryTokenMap = new HashMap<>();
    String finalSql = template;
    for (int i = 0; i < args.length; i++) {
      String argSql;
      if (args[i] instanceof Collection) {
        Collection<?> collection = (Collection<?>) args[i];
        argSql = collection.stream().map(Object::toString).collect(Collectors.joining(","));
      } else {
        argSql = args[i].toString();
      }
      String token = "$".concat(RandomStringUtils.randomAlphabetic(TOKEN_SIZE));
      temporaryTokenMap.put(token, argSql);
      // The lookahead keeps $1 from matching inside $10. Each placeholder first becomes a random
      // token, and real values go in only in the final loop, so an argument containing "$2" is not
      // replaced again by a later pass.
      finalSql = finalSql.replaceAll(Pattern.quote(placeholders.get(i)) + "(?!\\d)", Matcher.quoteReplacement(token));
    }
    for (var tokenArg : temporaryTokenMap.entrySet()) {
      finalSql = finalSql.replace(tokenArg.getKey(), tokenArg.getValue());
    }
    return finalSql;
  }
}
