/*
 * Derives integer date-part fields from a date or time field and renders them as SQL Server
 * DATEPART expressions. createDateComponentFields asks DateRoleUtils which parts apply to the
 * field type and builds one SqlServerField per part. Each part gets either a caller-requested name
 * from the rename map or a generated one. The name sets passed in are shared and mutated: each new
 * field's name and internal name are added, so later fields and later calls see them as used.
 * createDateComponentsSql turns built fields into a select list, and getExpressionWithAlias
 * renders a single part without building a field.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.utils.DateRoleUtils;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connectors.DateTimeFieldNameService;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.SqlServerNameSanitizer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class DateComponentUtils {
    private DateComponentUtils() {
    }

    public static List<SqlServerField> createDateComponentFields(SqlServerField dateField, Set<String> usedFieldNames,
        Set<String> userInternalFieldNames) {
        // Uses the field's own internal name and type, with no requested renames.
        return createDateComponentFields(dateField, dateField.getInternalName(), usedFieldNames, userInternalFieldNames,
            dateField.getType(), Collections.emptyMap());
    }

    public static List<SqlServerField> createDateComponentFields(SqlServerField dateField, String internalName, Set<String> usedFieldNames,
        Set<String> usedInternalNames, FieldType fieldType) {
        return createDateComponentFields(dateField, internalName, usedFieldNames, usedInternalNames, fieldType, Collections.emptyMap());
    }

    public static List<SqlServerField> createDateComponentFields(SqlServerField dateField, String internalName, Set<String> usedFieldNames,
        Set<String> usedInternalNames, FieldType fieldType, Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        // Parts are built in the order getDateParts returns them. Each field's name is recorded
        // before the next one is built, so the next generated name is chosen against it.
        return DateRoleUtils.getDateParts(fieldType).stream()
            .map(f -> {
                SqlServerField field = newDatePartField(f, dateField, internalName, usedFieldNames, usedInternalNames,
                    requestedDateChildFieldRenameMap);
                usedFieldNames.add(field.getName());
                return field;
            })
            .collect(Collectors.toList());
    }

    private static SqlServerField newDatePartField(Role role, SqlServerField dateField, String dateFieldInternalName,
        Set<String> usedFieldNames,
        Set<String> userInternalFieldNames, Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        // A requested rename applies only when its parent date name equals this field's name and
        // its role matches. The first match in the map's iteration order wins.
        Optional<RightDatePartField> optionalRightDatePartField = requestedDateChildFieldRenameMap.values().stream()
            .filter(rightDatePartField -> rightDatePartField.getParentDateName().equals(dateField.getName())
                && rightDatePartField.getRole() == role).findFirst();

        // Requested names are used as given and are not checked against the used sets. Generated
        // names join the component name and the date field's name with an underscore and are made
        // unique among usedFieldNames.
        String fieldName = optionalRightDatePartField.isPresent() ?
            optionalRightDatePartField.get().getTargetName()
            : FieldUtils.getUniqueName(DateTimeFieldNameService.getDateComponentName(role) + "_" + dateField.getName(),
            usedFieldNames);

        String internalFieldName = optionalRightDatePartField.isPresent() ?
            optionalRightDatePartField.get().getTargetInternalName()
            : SqlServerNameSanitizer.getValidUnescapedFieldName(fieldName, userInternalFieldNames);

        // With a rename, the alias is the requested target name. Otherwise it joins the component
        // alias and the date field's alias.
        String alias = optionalRightDatePartField.isPresent() ?
            optionalRightDatePartField.get().getTargetName()
            :  DateTimeFieldNameService.getDateComponentAlias(role) + "_" + dateField.getAlias();

        // The expression is built from dateFieldInternalName, which the longer overloads allow to
        // differ from the field's own internal name.
        SqlServerField newField = new SqlServerField.Builder(fieldName, FieldType.INT)
            .withInternalName(internalFieldName)
            .withExpression(getExpression(dateFieldInternalName, role))
            .withAlias(alias)
            .withRole(role)
            .build();

        // Recording both names here means the callers' sets hold every field produced.
        usedFieldNames.add(newField.getName());
        userInternalFieldNames.add(newField.getInternalName());

        return newField;
    }

    public static String createDateComponentsSql(Collection<SqlServerField> componentFields) {
        // Example: a YEAR field over created with internal name year_created gives DATEPART(YEAR,
        // <created>) AS <year_created>, where <x> is the quoted name. Entries are joined by commas
        // with no spaces.
        return componentFields.stream().map(component -> String.format("%s AS %s", component.getExpression(),
            IdentifierEnquoterMSSQL.ENQUOTER.enquote(component.getInternalName()))).collect(Collectors.joining(","));
    }

    public static String getExpression(String dateFieldName, Role datePartFieldRole) {

        String sql;

        // Time parts cast to datetime2 so that DATEPART receives a value carrying a time of day.
        // Date parts pass the value unchanged.
        switch (datePartFieldRole) {
            case SECOND:
                sql = "DATEPART(SECOND, CAST(%s as datetime2))";
                break;
            case MINUTE:
                sql = "DATEPART(MINUTE, CAST(%s AS datetime2))";
                break;
            case HOUR:
                sql = "DATEPART(HOUR, CAST(%s AS datetime2))";
                break;
            case DAY_OF_WEEK:
                // After String.format, %% becomes %. Adding @@DATEFIRST - 1 and taking mod 7 makes
                // the number independent of the session's first-day setting. With DATEFIRST 7,
                // Sunday has dw 1 and gives (1+7-1)%7 = 0. With DATEFIRST 1, Sunday has dw 7 and
                // gives (7+1-1)%7 = 0. Saturday gives 6 in both.
                sql = "((DATEPART(dw, %s) + @@DATEFIRST - 1) %% 7)";
                break;
            case DAY_OF_MONTH:
                sql = "DATEPART(DAY, %s)";
                break;
            case MONTH:
                sql = "DATEPART(MONTH, %s)";
                break;
            case QUARTER:
                sql = "DATEPART(QUARTER, %s)";
                break;
            case YEAR:
                sql = "DATEPART(YEAR, %s)";
                break;
            default:
                // Roles without a DATEPART mapping throw instead of producing an empty expression.
                throw new IllegalStateException("Cannot get SQL for field with role " + datePartFieldRole.name());
        }
        // names that already contain a COALESCE expression are used without quoting
        return String.format(sql, (dateFieldName.contains("COALESCE") ?
            dateFieldName : IdentifierEnquoterMSSQL.ENQUOTER.enquote(dateFieldName)));
    }

    /**
     * Unlike getExpression, this form never casts to datetime2 and always quotes the date field
     * name, even if it contains COALESCE. It also appends AS with the quoted part name, as in
     * DATEPART(MONTH, <d>) AS <month_d>.
     */
    public static String getExpressionWithAlias(String dateFieldName, Role datePartFieldRole, String datePartFieldName) {

        String sql;

        switch (datePartFieldRole) {
            case SECOND:
                sql = "DATEPART(SECOND, %s) AS %s";
                break;
            case MINUTE:
                sql = "DATEPART(MINUTE, %s) AS %s";
                break;
            case HOUR:
                sql = "DATEPART(HOUR, %s) AS %s";
                break;
            case DAY_OF_WEEK:
                sql = "((DATEPART(dw, %s) + @@DATEFIRST - 1) %% 7) AS %s";
                break;
            case DAY_OF_MONTH:
                sql = "DATEPART(DAY, %s) AS %s";
                break;
            case MONTH:
                sql = "DATEPART(MONTH, %s) AS %s";
                break;
            case QUARTER:
                sql = "DATEPART(QUARTER, %s) AS %s";
                break;
            case YEAR:
                sql = "DATEPART(YEAR, %s) AS %s";
                break;
            default:
                throw new IllegalStateException("Cannot get SQL for field with role " + datePartFieldRole.name());
        }
        // The date field fills the first placeholder and the part name the second, both quoted.
        return String.format(sql, IdentifierEnquoterMSSQL.ENQUOTER.enquote(dateFieldName),
            IdentifierEnquoterMSSQL.ENQUOTER.enquote(datePartFieldName));
    }
}
