/*
 * Derives integer date-part fields from an Oracle date field, using the roles
 * DateRoleUtils.getDateParts picks for its type, and renders the Oracle SQL that computes them.
 * Each createDateComponentFields overload loops over those roles and funnels into one shared
 * builder, newDatePartField. That builder either takes names from a caller-supplied rename entry
 * or generates unique ones. The caller-owned sets usedFieldNames and usedInternalNames are changed
 * as fields are made, so later parts and later fields avoid names already taken.
 * createDateComponentsSql then turns the built fields into a comma-separated SELECT-list fragment.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.utils.DateRoleUtils;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.connectors.DateTimeFieldNameService;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.utils.OracleUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;

public final class DateComponentUtils {
    /**
     * Maps the English day name to 0 for Sunday up to 6 for Saturday. Forcing
     * nls_date_language=english keeps the WHEN labels matching whatever the session language is,
     * and the Fm modifier drops the blank padding TO_CHAR adds to day names. The single %s is
     * filled by formatExpression.
     */
    private static final String CASE_DAY_OF_WEEK = " CASE TO_CHAR(%s, 'FmDay', " +
            "'nls_date_language=english') " +
            "  WHEN 'Sunday' THEN 0 " +
            "  WHEN 'Monday' THEN 1 " +
            "  WHEN 'Tuesday' THEN 2 " +
            "  WHEN 'Wednesday' THEN 3 " +
            "  WHEN 'Thursday' THEN 4 " +
            "  WHEN 'Friday' THEN 5 " +
            "  WHEN 'Saturday' THEN 6 END";

    private DateComponentUtils() {

    }

    /**
     * Each part's expression reads the parent through its quoted internal name. The part's display
     * name is added to usedFieldNames right after creation, so the next role in the loop sees it;
     * the internal name is recorded inside newDatePartField.
     */
    public static List<OracleField> createDateComponentFields(OracleField dateField, Set<String> usedFieldNames, Set<String> usedInternalNames) {
        return DateRoleUtils.getDateParts(dateField.getType()).stream().map(f -> {
            OracleField field = newDatePartField(f, dateField, usedFieldNames, usedInternalNames);
            usedFieldNames.add(field.getName());
            return field;
        }).collect(Collectors.toList());
    }

    public static List<OracleField> createDateComponentFields(OracleField dateField, String internalName, Set<String> usedFieldNames,
                                                              Set<String> usedInternalNames, FieldType fieldType) {
        return createDateComponentFields(dateField, internalName, usedFieldNames, usedInternalNames, fieldType, Collections.emptyMap());
    }

    /**
     * Unlike the first overload, the roles come from the given fieldType and the expression is
     * built by getExpression from internalName, so a COALESCE expression can stand in for the
     * column. Rename entries matching this parent and role override the generated names.
     */
    public static List<OracleField> createDateComponentFields(OracleField dateField, String internalName, Set<String> usedFieldNames,
                                                              Set<String> usedInternalNames, FieldType fieldType, Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        return DateRoleUtils.getDateParts(fieldType).stream().map(f -> {
            OracleField field = newDatePartField(f, dateField, internalName, usedFieldNames, usedInternalNames, requestedDateChildFieldRenameMap);
            usedFieldNames.add(field.getName());
            return field;
        }).collect(Collectors.toList());
    }

    /**
     * Works from an API Field: its type is converted to the dataset type, and a temporary
     * OracleField carrying only its name and that type drives generation.
     */
    static List<OracleField> createDateComponentFields(Field dateField, Set<String> usedFieldNames, Set<String> usedInternalNames) {
        FieldType datasetFieldType = FieldConverter.getDatasetFieldType(dateField);
        return DateRoleUtils.getDateParts(datasetFieldType).stream().map(f -> {
            OracleField field = newDatePartField(f, new OracleField.Builder(dateField.getName(), datasetFieldType)
                    .build(), usedFieldNames, usedInternalNames);
            usedFieldNames.add(field.getName());
            return field;
        }).collect(Collectors.toList());
    }

    private static OracleField newDatePartField(Role role, OracleField dateField, Set<String> usedFieldNames, Set<String> usedInternalNames) {
        return newDatePartField(role, dateField, usedFieldNames, usedInternalNames, Collections.emptyMap(),
                formatExpression(role, ENQUOTER.enquote(dateField.getInternalName())));
    }

    private static OracleField newDatePartField(Role role, OracleField dateField, String dateFieldInternalName, Set<String> usedFieldNames,
                                                Set<String> usedInternalNames, Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        return newDatePartField(role, dateField, usedFieldNames, usedInternalNames, requestedDateChildFieldRenameMap,
                getExpression(dateFieldInternalName, role));
    }

    private static OracleField newDatePartField(Role role, OracleField dateField, Set<String> usedFieldNames, Set<String> usedInternalNames,
                                                Map<String, RightDatePartField> requestedDateChildFieldRenameMap, String expression) {
        // Finds a rename entry whose parent date name equals this field's name and whose role
        // matches. Map keys are ignored, and the first match in the map's iteration order wins.
        Optional<RightDatePartField> optionalRightDatePartField = requestedDateChildFieldRenameMap.values().stream()
                .filter(rightDatePartField -> (rightDatePartField.getParentDateName().equals(dateField.getName()))
                        && rightDatePartField.getRole() == role).findFirst();
        // With a rename entry, its target names are used as given and are not checked against the
        // used sets. Otherwise the name is the role's component name, an underscore and the parent
        // name, made unique against usedFieldNames, and the internal name is derived from that
        // result.
        String datePartFieldName = optionalRightDatePartField.isPresent() ? optionalRightDatePartField.get().getTargetName() :
                OracleUtils.getValidFieldName(DateTimeFieldNameService.getDateComponentName(role) + "_" + dateField.getName(), usedFieldNames);
        String internalFieldName = optionalRightDatePartField.isPresent() ? optionalRightDatePartField.get().getTargetInternalName() :
                OracleUtils.getValidInternalFieldName(datePartFieldName, usedInternalNames);
        String alias = optionalRightDatePartField.isPresent() ? optionalRightDatePartField.get().getTargetName() :
                DateTimeFieldNameService.getDateComponentAlias(role) + "_" + dateField.getAlias();
        // Only the internal name is recorded here; each createDateComponentFields loop adds the
        // display name after this returns.
        usedInternalNames.add(internalFieldName);
        // Every part is an INT field with no stored column of its own: its value comes from the
        // expression, and its role tells consumers which part it is.
        return new OracleField.Builder(datePartFieldName, FieldType.INT)
                .withInternalName(internalFieldName)
                .withExpression(expression)
                .withAlias(alias)
                .withRole(role)
                .build();
    }

    /**
     * Produces expression AS quoted-internal-name pairs joined by commas, with no leading or
     * trailing comma; for example, two parts give two pairs and one comma, and an empty collection
     * gives an empty string.
     */
    public static String createDateComponentsSql(Collection<OracleField> componentFields) {
        return componentFields.stream()
                .map(component -> String.format("%s AS %s", component.getExpression(), ENQUOTER.enquote(component.getInternalName())))
                .collect(Collectors.joining(","));
    }

    public static String getExpression(String dateFieldName, Role datePartFieldRole) {
        // COALESCE expressions are used as they are; plain column names get quoted
        return formatExpression(datePartFieldRole, dateFieldName.contains("COALESCE") ? dateFieldName : ENQUOTER.enquote(dateFieldName));
    }

    /**
     * Fills the chosen template's single %s with the operand, and TO_NUMBER turns the TO_CHAR text
     * into a number. For example, MONTH on a March value gives the text '03' and the number 3, and
     * QUARTER gives 1 to 4. Roles outside these eight cases throw.
     */
    private static String formatExpression(Role datePartFieldRole, String dateOperand) {
        String sql;
        switch (datePartFieldRole) {
            case SECOND:
                sql = "TO_NUMBER(TO_CHAR(%s, 'ss'))";
                break;
            case MINUTE:
                sql = "TO_NUMBER(TO_CHAR(%s, 'mi')) ";
                break;
            case HOUR:
                sql = "TO_NUMBER(TO_CHAR(%s, 'hh24')) ";
                break;
            case DAY_OF_WEEK:
                // The CASE string already carries the %s, so the whole CASE is wrapped in
                // TO_NUMBER; a null date matches no WHEN and yields null.
                sql = "TO_NUMBER(" + CASE_DAY_OF_WEEK + ") ";
                break;
            case DAY_OF_MONTH:
                sql = "TO_NUMBER(TO_CHAR(%s, 'DD')) ";
                break;
            case MONTH:
                sql = "TO_NUMBER(TO_CHAR(%s, 'MM')) ";
                break;
            case QUARTER:
                sql = "TO_NUMBER(TO_CHAR(%s, 'Q')) ";
                break;
            case YEAR:
                sql = "TO_NUMBER(TO_CHAR(%s, 'YYYY')) ";
                break;
            default:
                throw new IllegalStateException("Cannot get SQL for field with role " + datePartFieldRole.name());
        }
        return String.format(sql, dateOperand);
    }

    /**
     * Builds a complete expression AS name item, quoting both the date field name and the part
     * name without the COALESCE check. There is no SECOND case, so SECOND reaches the default and
     * throws. DAY_OF_WEEK here uses Oracle's 'D' format model rather than the CASE mapping.
     */
    public static String getExpressionWithAlias(String dateFieldName, Role datePartFieldRole, String datePartFieldName) {
        String sql;
        switch (datePartFieldRole) {
            case MINUTE:
                sql = "TO_NUMBER(TO_CHAR(%s, 'mi')) AS %s";
                break;
            case HOUR:
                sql = "TO_NUMBER(TO_CHAR(%s, 'hh24'))  AS %s";
                break;
            case DAY_OF_WEEK:
                sql = "TO_NUMBER(TO_CHAR(%s, 'D'))  AS %s";
                break;
            case DAY_OF_MONTH:
                sql = "TO_NUMBER(TO_CHAR(%s, 'DD'))  AS %s";
                break;
            case MONTH:
                sql = "TO_NUMBER(TO_CHAR(%s, 'MM'))  AS %s";
                break;
            case QUARTER:
                sql = "TO_NUMBER(TO_CHAR(%s, 'Q'))  AS %s";
                break;
            case YEAR:
                sql = "TO_NUMBER(TO_CHAR(%s, 'YYYY'))  AS %s";
                break;
            default:
                throw new IllegalStateException("Cannot get SQL for field with role " + datePartFieldRole.name());
        }
        return String.format(sql, ENQUOTER.enquote(dateFieldName), ENQUOTER.enquote(datePartFieldName));
    }
}
