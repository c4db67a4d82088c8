/*
 * Quotes and escapes SQL identifiers for a JDBC dialect, building on IdentifierEnquoter. The
 * constructor passes a set holding only the NUL character, and turns the characters-to-escape
 * string into a set, or uses just the escape character when that string is null.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.Set;
import java.util.stream.Collectors;

public class IdentifierEnquoterJDBC extends IdentifierEnquoter {
  public IdentifierEnquoterJDBC(Character escapeCharacter, String charactersToEscape, char openEnquoteCharacter, char closeEnquoteCharacter) {
    super(Set.of('\0'),
      charactersToEscape == null ?
        Set.of(escapeCharacter)
        : charactersToEscape.chars().mapToObj(i -> (char) i).collect(Collectors.toSet())
      , escapeCharacter, openEnquoteCharacter, closeEnquoteCharacter);
  }

  /**
   * Puts escapeCharacter before every character found in escapeCharacters. For example, with
   * escape '"' and set {'"'}, a"b becomes a""b.
   */
  public String escape(String input) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < input.toCharArray().length; i++) {
      char ch = input.charAt(i);
      if (escapeCharacters.contains(ch)) {
        sb.append(escapeCharacter);
      }
      sb.append(ch);
    }
    return sb.toString();
  }

}
