package com.esri.insights.connector.jdbc.utils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.utils.DateRoleUtils;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connectors.DateTimeFieldNameService;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds INT date-part fields (year, month, hour and so on) from a parent date field, plus the SQL
 * that computes them. It has only static methods, and the constructor throws, so no instance can
 * be made.
 */
public final class DateComponentGenerator {

  private DateComponentGenerator() {
    throw new IllegalAccessError("DateComponentGenerator class is not instantiable");
  }

  /**
   * Same as the full overload but with no preselected right-side fields, so every name is newly
   * generated.
   */
  public static List<FieldJDBC> generateFields(SQLDialect sqlDialect, String parentFieldName,
                                               String parentFieldAlias, String parentFieldInternalName,
                                               Set<String> usedFieldNames, Set<String> usedInternalNames,
                                               FieldType dateFormat) {
    return generateFields(sqlDialect, parentFieldName, parentFieldAlias, parentFieldInternalName, usedFieldNames, usedInternalNames, dateFormat, Collections.emptyMap());
  }

  /**
   * Generate list of fields containing the year, month, second, etc. components of the given date field, following
   * the rules of the connector.
   *
   * @param sqlDialect                        SQL dialect
   * @param parentFieldName                   parent date field name
   * @param parentFieldAlias                  parent date field alias
   * @param parentFieldInternalName           parent date field internal name
   * @param usedFieldNames                    field name collection used to generate new field names
   * @param usedInternalNames                 internal field name collection used to generate new field internal names
   * @param dateFormat                        FieldType (date or time) of the parent field
   * @param requestedDateChildFieldRenameMap  map of "preselected" rightDatePartFields in the query windows to reuse/rename the right datepart fields on the right side
   * @return                                  list of date component fields
   */
  public static List<FieldJDBC> generateFields(SQLDialect sqlDialect, String parentFieldName,
                                               String parentFieldAlias, String parentFieldInternalName,
                                               Set<String> usedFieldNames, Set<String> usedInternalNames,
                                               FieldType dateFormat, Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
    // Adds one field per role from DateRoleUtils.getDateParts, in that order. Each call adds its
    // names to the used sets, so later parts steer clear of names taken by earlier ones.
    List<FieldJDBC> datePartFields = new ArrayList<>();

    for (Role datePart : DateRoleUtils.getDateParts(dateFormat)) {
      datePartFields.add(newDatePartField(sqlDialect, datePart, parentFieldName, parentFieldInternalName,
        parentFieldAlias, usedFieldNames, usedInternalNames, requestedDateChildFieldRenameMap));
    }

    return datePartFields;
  }

  /**
   * Joins each field's full expression with bare commas. An empty list yields an empty string.
   */
  public static String generateSql(IdentifierEnquoter enquoter, List<FieldJDBC> dateComponentFields) {
    return dateComponentFields.stream()
      .map(f -> f.fullExpressionForSQL(enquoter))
      .collect(Collectors.joining(","));
  }

  /**
   * Create new date part field.
   *
   * @param sqlDialect                       SQL dialect
   * @param role                             role for which to generate a date part field
   * @param parentFieldName                  parent field name
   * @param parentFieldInternalName          parent field internal name
   * @param parentFieldAlias                 parent field alias
   * @param usedFieldNames                   field name collection used to generate new field names
   * @param usedInternalNames                internal field name collection used to generate new field internal names
   * @param requestedDateChildFieldRenameMap the reference to the hashMap of renamed (reusable on the right side) rightDatePartFieldNames
   * @return JDBC field
   */
  private static FieldJDBC newDatePartField(SQLDialect sqlDialect, Role role, String parentFieldName,
                                            String parentFieldInternalName, String parentFieldAlias,
                                            Set<String> usedFieldNames, Set<String> usedInternalNames,
                                            Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {

    // A preselected entry matches on both parent date name and role. The map keys are not
    // consulted, and if several entries match, the first one found wins.
    Optional<RightDatePartField> optionalRightDatePartField =
      requestedDateChildFieldRenameMap.values().stream().filter(rightDatePartField ->
        rightDatePartField.getParentDateName().equals(parentFieldName) && rightDatePartField.getRole() == role)
        .findFirst();

    // A preselected target name is used as given, without the uniqueness check. Otherwise the base
    // is the component name, an underscore and the parent name, e.g. "year_" plus the parent name,
    // passed through getUniqueName against usedFieldNames.
    String newFieldName = (optionalRightDatePartField.isPresent()) ? optionalRightDatePartField.get()
      .getTargetName() : FieldUtils.getUniqueName(DateTimeFieldNameService.getDateComponentName(role) + "_" + parentFieldName, usedFieldNames);
    // Recorded even when reused, so no later field can claim the same name.
    usedFieldNames.add(newFieldName);

    // Same base as the field name but checked against its own set, so the internal name can end up
    // with a different suffix.
    String newInternalFieldName = (optionalRightDatePartField.isPresent()) ? optionalRightDatePartField.get()
      .getTargetInternalName() : FieldUtils.getUniqueName(DateTimeFieldNameService.getDateComponentName(role) + "_" + parentFieldName, usedInternalNames);
    usedInternalNames.add(newInternalFieldName);

    // When preselected, the alias equals the target name. Otherwise it is the capitalized
    // component, e.g. "Year_" plus the parent alias. Aliases are never made unique.
    String alias = (optionalRightDatePartField.isPresent()) ? optionalRightDatePartField.get()
      .getTargetName() : DateTimeFieldNameService.getDateComponentAlias(role) + "_" + parentFieldAlias;
    String datePartSql = createDateComponentExpression(sqlDialect, parentFieldInternalName, role);

    //exclude date derivates Fields from Query
    return new FieldJDBC.Builder<>(newFieldName, FieldType.INT)
      .withInternalName(newInternalFieldName)
      .withAlias(alias)
      .withExpression(datePartSql)
      .withRole(role)
      .withExcludedFromQuery(true)
      .build();

  }

  /**
   * An internal name containing COALESCE is taken as an expression and passed through unquoted.
   * Anything else is quoted as an identifier before it goes into the dialect's extract function.
   */
  private static String createDateComponentExpression(SQLDialect dialect, String dateFieldInternalName, Role role) {
    IdentifierEnquoter enquoter = dialect.getIdentifierEnquoter();
    return fetchSqlFunction(dialect, role)
      .translate(dateFieldInternalName.contains("COALESCE") ? dateFieldInternalName : enquoter.enquote(dateFieldInternalName));
  }

  /**
   * Maps each of the eight supported roles to the dialect's extract function. Any other role
   * throws IllegalStateException.
   */
  public static SQLFunction fetchSqlFunction(SQLDialect dialect, Role role) {
    SQLFunction function;

    switch (role) {
      case YEAR:
        function = dialect.getFunction(SQLFunctionName.EXTRACT_YEAR);
        break;
      case QUARTER:
        function = dialect.getFunction(SQLFunctionName.EXTRACT_QUARTER);
        break;
      case MONTH:
        function = dialect.getFunction(SQLFunctionName.EXTRACT_MONTH);
        break;
      case DAY_OF_MONTH:
        function = dialect.getFunction(SQLFunctionName.EXTRACT_DOM);
        break;
      case DAY_OF_WEEK:
        function = dialect.getFunction(SQLFunctionName.EXTRACT_DOW);
        break;
      case HOUR:
        function = dialect.getFunction(SQLFunctionName.EXTRACT_HOUR);
        break;
      case MINUTE:
        function = dialect.getFunction(SQLFunctionName.EXTRACT_MINUTE);
        break;
      case SECOND:
        function = dialect.getFunction(SQLFunctionName.EXTRACT_SECOND);
        break;
      default:
        throw new IllegalStateException("invalid role type");
    }

    return function;
  }

}
