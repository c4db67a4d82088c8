/*
 * Static helpers for HANA work: reading the session's current schema, listing key field names,
 * cleaning field names, and building random table names and identifiers within HANA's
 * 127-character identifier limit.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.IdentifierUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;

public final class HanaUtils {

  public static final int MAX_HANA_IDENTIFIER_LENGTH = 127;

  private static final Pattern FIELD_NAME_INVALID = Pattern.compile("[^\\p{L}0-9_]");

  private HanaUtils() {
  }

  public static String getSchema(HanaSQLRunner sqlRunner) {
    // DUMMY holds one row, so next() is not checked before reading the first column.
    return sqlRunner.query("SELECT CURRENT_SCHEMA FROM DUMMY", resultSet -> {
      resultSet.next();
      return resultSet.getString(1);
    }, CancellationService.noop());
  }


  /**
   * Returns the internal database names of the key fields, in the order getKeyFields gives them.
   */
  public static List<String> getInteralKeyFieldNames(EntityType<HanaField> entityType) {
    return entityType.getKeyFields(entityType.getFields()).stream()//
        .map(HanaField::getInternalName)//
        .collect(Collectors.toList());
  }

  /**
   * Replaces invalid characters, then makes the name unique against otherNames within 127
   * characters.
   */
  public static String getValidFieldName(String fieldName, Set<String> otherNames) {
    return FieldUtils.getUniqueName(getSanitizedFieldName(fieldName), otherNames, MAX_HANA_IDENTIFIER_LENGTH);
  }

  /**
   * Each character that is not a Unicode letter, ASCII digit or underscore becomes one underscore,
   * so the length is kept: "unit price ($)" becomes "unit_price____".
   */
  public static String getSanitizedFieldName(final String name) {
    return FIELD_NAME_INVALID.matcher(name).replaceAll("_");
  }
  
  private static final int SHORT_ID_LENGTH = 16;

  /**
   * The name is "$IN_", then the prefix, then 16 random alphanumerics, passed through
   * IdentifierUtils.trim with the 127 limit. This overload spends one query fetching the current
   * schema.
   */
  public static CatalogTable generateRandomTable(HanaSQLRunner sqlRunner, String prefix) {
    final String baseName = "$IN_" + prefix + RandomStringUtils.randomAlphanumeric(SHORT_ID_LENGTH);
    final String tableName = IdentifierUtils.trim(baseName, MAX_HANA_IDENTIFIER_LENGTH);
    String schema = HanaUtils.getSchema(sqlRunner);
    return new CatalogTable(schema, tableName);
  }

  /**
   * Same naming as the overload above, but it uses the given schema and runs no query.
   */
  public static CatalogTable generateRandomTable(String schema, String prefix) {
    final String baseName = "$IN_" + prefix + RandomStringUtils.randomAlphanumeric(SHORT_ID_LENGTH);
    final String tableName = IdentifierUtils.trim(baseName, MAX_HANA_IDENTIFIER_LENGTH);
    return new CatalogTable(schema, tableName);
  }
  
  /**
   * Built the same way as the table names, but without the "$IN_" prefix.
   */
  public static String generateRandomIdentifier(String prefix) {
    final String baseName = prefix + RandomStringUtils.randomAlphanumeric(SHORT_ID_LENGTH);
    return IdentifierUtils.trim(baseName, MAX_HANA_IDENTIFIER_LENGTH);

  }  


}
