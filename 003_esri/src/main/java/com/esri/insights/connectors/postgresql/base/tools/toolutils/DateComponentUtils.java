/*
 * Given a parent date field and its date format, the main createDateComponentFields builds one INT
 * field per date part from getDateParts. Each field gets a name, an alias, the source table and a
 * FLOOR(EXTRACT(...))::int expression over the parent's internal name. The shorter overloads
 * default enquoting of the parent to true and the rename map to empty. Chosen names are added to
 * the caller's used-name sets, so those sets must be mutable and shared by calls whose names must
 * not collide. createDateComponentsSql turns the finished fields into a select list.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connectors.DateTimeFieldNameService;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static com.esri.insights.api.FieldType.INT;
import static com.esri.insights.api.utils.DateRoleUtils.getDateParts;
import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;
import static java.lang.String.format;
import static java.util.stream.Collectors.joining;

/**
 * Creates integer fields for the parts of a date field, like year and month,
 * each computed from the parent date field with EXTRACT.
 */
public final class DateComponentUtils {

  private DateComponentUtils() {
  }

  /**
   * Enquotes the parent field and applies no renames.
   */
  public static List<PostgresField> createDateComponentFields(String parentFieldName,
                                                              String parentFieldInternalName,
                                                              String parentFieldAlias,
                                                              String table,
                                                              Set<String> usedFieldNames,
                                                              Set<String> usedInternalNames,
                                                              FieldType dateFormat) {
    return createDateComponentFields(parentFieldName, parentFieldInternalName, parentFieldAlias, table, usedFieldNames, usedInternalNames, dateFormat, true);
  }

  public static List<PostgresField> createDateComponentFields(String parentFieldName,
                                                              String parentFieldInternalName,
                                                              String parentFieldAlias,
                                                              String table,
                                                              Set<String> usedFieldNames,
                                                              Set<String> usedInternalNames,
                                                              FieldType dateFormat,
                                                              boolean enquoteParentField) {
    return createDateComponentFields(parentFieldName, parentFieldInternalName, parentFieldAlias, table, usedFieldNames, usedInternalNames, dateFormat, enquoteParentField, Collections.emptyMap());
  }

  /**
   * Fields come out in the order getDateParts returns the parts. A format with no parts yields an
   * empty list, and a part that getPostgresFn does not map makes the whole call throw.
   */
  public static List<PostgresField> createDateComponentFields(String parentFieldName,
                                                              String parentFieldInternalName,
                                                              String parentFieldAlias,
                                                              String table,
                                                              Set<String> usedFieldNames,
                                                              Set<String> usedInternalNames,
                                                              FieldType dateFormat,
                                                              boolean enquoteParentField,
                                                              Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
    List<PostgresField> datePartFields = new ArrayList<>();

    for (Role datePart : getDateParts(dateFormat)) {
      datePartFields.add(
        newDatePartField(
          datePart,
          parentFieldName,
          parentFieldInternalName,
          parentFieldAlias,
          table,
          usedFieldNames,
          usedInternalNames,
          enquoteParentField,
          requestedDateChildFieldRenameMap));
    }
    return datePartFields;
  }

  /**
   * Each field becomes its expression AS its enquoted internal name, joined by commas without
   * spaces; an empty collection gives an empty string.
   */
  public static String createDateComponentsSql(Collection<PostgresField> componentFields) {
    return componentFields
      .stream()
      .map(component -> format("%s AS %s", component.getExpression(), ENQUOTER.enquote(component.getInternalName())))
      .collect(joining(","));
  }

  /**
   * Maps a date-part role to the PostgreSQL EXTRACT keyword: DAY_OF_WEEK uses DOW, where Sunday is
   * 0, and DAY_OF_MONTH uses DAY. Any other role throws UnsupportedOperationException.
   */
  private static String getPostgresFn(Role role) {
    String postgresFn = "";
    switch (role) {
      case SECOND:
        postgresFn = "SECOND";
        break;
      case MINUTE:
        postgresFn = "MINUTE";
        break;
      case HOUR:
        postgresFn = "HOUR";
        break;
      case DAY_OF_WEEK:
        postgresFn = "DOW";
        break;
      case DAY_OF_MONTH:
        postgresFn = "DAY";
        break;
      case MONTH:
        postgresFn = "MONTH";
        break;
      case QUARTER:
        postgresFn = "QUARTER";
        break;
      case YEAR:
        postgresFn = "YEAR";
        break;
      default:
        throw new UnsupportedOperationException("fields expected to be date PARTS");
    }
    return postgresFn;
  }

  //new field is INT and created from date field.
  private static PostgresField newDatePartField(Role role,
                                                String parentFieldName,
                                                String parentFieldInternalName,
                                                String parentFieldAlias,
                                                String sourceTable,
                                                Set<String> usedFieldNames,
                                                Set<String> usedInternalNames,
                                                boolean enquoteParentField,
                                                Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
    // A rename entry applies only when both its parent date name and its role match; if several
    // match, the first in the map's iteration order wins.
    Optional<RightDatePartField> optionalRightDatePartField = requestedDateChildFieldRenameMap
      .values()
      .stream()
      .filter(rightDatePartField -> rightDatePartField.getParentDateName().equals(parentFieldName) && rightDatePartField.getRole() == role)
      .findFirst();

    // A rename's target name is used as is, with no uniqueness check. Otherwise the base is the
    // part's component name, an underscore and the parent name, made unique against
    // usedFieldNames, so a second call for the same part and parent gets a different name.
    String newFieldName = optionalRightDatePartField.isPresent() ? optionalRightDatePartField.get().getTargetName() : FieldUtils.getUniqueName(DateTimeFieldNameService.getDateComponentName(role) + "_" + parentFieldName, usedFieldNames);
    // Recording the name lets the next part, or the next call sharing this set, avoid it.
    usedFieldNames.add(newFieldName);

    // Internal names are made unique separately against usedInternalNames from the same base, so
    // the name and internal name can differ when only one set already holds the base.
    String newInternalFieldName = optionalRightDatePartField.isPresent() ? optionalRightDatePartField.get().getTargetInternalName() : FieldUtils.getUniqueName(DateTimeFieldNameService.getDateComponentName(role) + "_" + parentFieldName, usedInternalNames);
    usedInternalNames.add(newInternalFieldName);

    // A rename sets the alias to the target name; otherwise the alias joins the component alias to
    // the parent's alias, not to its name.
    String alias = optionalRightDatePartField.isPresent() ? optionalRightDatePartField.get().getTargetName() : DateTimeFieldNameService.getDateComponentAlias(role) + "_" + parentFieldAlias;

    // The source table recorded here matters to AttributeJoinService, which creates join indexes
    // only for fields that have a table.
    return new PostgresField.Builder(newFieldName, INT)
      .withInternalName(newInternalFieldName)
      .withAlias(alias)
      .withRole(role)
      .withTable(sourceTable)
      .withExpression(getExtractFn(role, parentFieldInternalName, enquoteParentField)).build();
  }

  /**
   * For example, DAY_OF_WEEK on internal name d without enquoting gives FLOOR(EXTRACT(DOW FROM
   * d))::int. FLOOR drops the fractional seconds that EXTRACT returns for SECOND, so the int cast
   * truncates instead of rounding up.
   */
  private static String getExtractFn(Role role, String dateFieldInternalName, boolean enquoteParentField) {
    return format("FLOOR(EXTRACT(%s FROM %s))::int",
      getPostgresFn(role),
      enquoteParentField ? ENQUOTER.enquote(dateFieldInternalName) : dateFieldInternalName);
  }

}
