/*
 * Holds a dialect's rules for quoting and naming identifiers, bound from JSON under the same
 * property names the getters write back. findMissingSettings reports, as readable strings and
 * without throwing, which required rules the dialect's configuration left out.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class SQLIdentifier {

  /**
   * The four settings that findMissingSettings checks are object types, so a missing JSON entry
   * stays null and can be detected.
   */
  private final Character escapeCharacter;

  private final String charactersToEscape;

  private final Character openEnquoteCharacter;

  private final Character closeEnquoteCharacter;

  /**
   * Boxed so that a missing "maximum identifier length" entry stays null instead of defaulting to
   * zero.
   */
  private final Integer maxLength;

  private final String tablePrefix;

  private final String indexPrefix;

  public SQLIdentifier(@JsonProperty("escape character") Character escapeCharacter,
                       @JsonProperty("characters to escape") String charactersToEscape,
                       @JsonProperty("open enquote") Character openEnquoteCharacter,
                       @JsonProperty("close enquote") Character closeEnquoteCharacter,
                       @JsonProperty("maximum identifier length") Integer maxLength,
                       @JsonProperty("table prefix") String tablePrefix,
                       @JsonProperty("index prefix") String indexPrefix) {
    this.escapeCharacter = escapeCharacter;
    this.charactersToEscape = charactersToEscape;
    this.openEnquoteCharacter = openEnquoteCharacter;
    this.closeEnquoteCharacter = closeEnquoteCharacter;
    this.maxLength = maxLength;
    this.tablePrefix = tablePrefix;
    this.indexPrefix = indexPrefix;
  }

  @JsonProperty("escape character")
  public Character getEscapeCharacter() {
    return escapeCharacter;
  }

  @JsonProperty("characters to escape")
  public String getCharactersToEscape() {
    return charactersToEscape;
  }

  @JsonProperty("open enquote")
  public Character getOpenEnquoteCharacter() {
    return openEnquoteCharacter;
  }

  @JsonProperty("close enquote")
  public Character getCloseEnquoteCharacter() {
    return closeEnquoteCharacter;
  }

  @JsonProperty("maximum identifier length")
  public Integer getMaxLength() {
    return maxLength;
  }

  @JsonProperty("table prefix")
  public String getTablePrefix() {
    return tablePrefix;
  }

  @JsonProperty("index prefix")
  public String getIndexPrefix() {
    return indexPrefix;
  }


  /**
   * Checks the escape character, both enquote characters and the maximum length; characters to
   * escape and the two prefixes may be absent without being reported. For example, settings with
   * only the two enquote characters give two entries, escape character then max length. Complete
   * settings give an empty list.
   */
  public static List<String> findMissingSettings(SQLDialect dialect) {
    List<String> missing = new ArrayList<>();
    SQLIdentifier settings = dialect.getIdentifierSetting();
    if (settings.escapeCharacter == null) {
      missing.add("identifier setting: escape character");
    }
    if (settings.openEnquoteCharacter == null) {
      missing.add("identifier setting: open enquote character");
    }
    if (settings.closeEnquoteCharacter == null) {
      missing.add("identifier setting: close enquote character");
    }
    if (settings.maxLength == null) {
      missing.add("identifier setting: max length");
    }
    return missing;
  }
}
