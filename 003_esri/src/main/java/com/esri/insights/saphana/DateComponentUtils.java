/*
 * Builds integer date-part fields (year, quarter, month, day of month, day of week, hour, minute,
 * second) for a date field, plus the HANA SQL that computes them. Each createDateComponentFields
 * overload asks DateRoleUtils which roles apply to the field type and calls newDatePartField once
 * per role. That method picks a unique name and internal name, or takes them from a requested
 * rename, and attaches an expression from getExpression. The caller's name sets are changed as
 * names are taken, so later fields and later calls see them as used. createDateComponentSql and
 * createDateComponentsSql turn a date field's child fields into comma-separated expression AS
 * column lists for a SELECT.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.utils.DateRoleUtils;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.connectors.DateTimeFieldNameService;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.saphana.dataset.HanaField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static com.esri.insights.api.FieldType.INT;
import static com.esri.insights.api.utils.FieldConverter.getDatasetFieldType;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static java.lang.String.format;
import static java.util.Collections.emptyMap;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;

/**
 * Date component related utils
 */
public final class DateComponentUtils {

    private DateComponentUtils() {
    }

    /**
     * Create date component fields for input field
     *
     * @param dateField                                      input date field
     * @param usedFieldNames                                 field names that can not be used when creating new names for date component fields
     * @param usedFieldInternalNames                         field internal names that can not be used when creating new names for date component fields
     * @return list of date component fields with dateParts role based on date input field dateParts roles
     */
    public static List<HanaField> createDateComponentFields(Field dateField,
                                                            Set<String> usedFieldNames,
                                                            Set<String> usedFieldInternalNames) {
        // The field is first converted to its dataset field type, which both selects the date
        // parts and types the template field.
        FieldType datasetFieldType = getDatasetFieldType(dateField);
        return DateRoleUtils.getDateParts(datasetFieldType).stream().map(f -> {
            // The template carries only the name and type, so expressions read whatever internal
            // name the builder assigns, and no rename map applies on this path.
            HanaField newField = new HanaField.Builder(dateField.getName(), datasetFieldType).build();
            HanaField field = newDatePartField(f, newField, newField.getInternalName(), usedFieldNames, usedFieldInternalNames, emptyMap());
            // Recording each new name lets FieldUtils.getUniqueName avoid it when naming the next
            // role's field.
            usedFieldNames.add(field.getName());
            return field;
        }).collect(toList());
    }

    /**
     * Create date component fields using the date field's internal name and type
     *
     * @param dateField             input date field
     * @param usedFieldNames        field names that can not be used when creating new names for date component fields
     * @param usedFieldInternalNames field internal names that can not be used when creating new names for date component fields
     * @return list of date component fields with dateParts role based on date input field dateParts roles
     */
    public static List<HanaField> createDateComponentFields(HanaField dateField, Set<String> usedFieldNames, Set<String> usedFieldInternalNames) {
        // Expressions read the field's own internal name, and its type chooses the parts.
        return createDateComponentFields(dateField, dateField.getInternalName(), usedFieldNames, usedFieldInternalNames, dateField.getType());
    }

    public static List<HanaField> createDateComponentFields(HanaField dateField,
                                                            String internalName,
                                                            Set<String> usedFieldNames,
                                                            Set<String> usedFieldInternalNames,
                                                            FieldType fieldType) {
        return createDateComponentFields(dateField, internalName, usedFieldNames, usedFieldInternalNames, fieldType, emptyMap());
    }

    public static List<HanaField> createDateComponentFields(HanaField dateField,
                                                            String internalName,
                                                            Set<String> usedFieldNames,
                                                            Set<String> usedFieldInternalNames,
                                                            FieldType fieldType,
                                                            Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        return DateRoleUtils.getDateParts(fieldType).stream().map(f -> {
            HanaField field = newDatePartField(f, dateField, internalName, usedFieldNames, usedFieldInternalNames, requestedDateChildFieldRenameMap);
            usedFieldNames.add(field.getName());
            return field;
        }).collect(toList());
    }

    public static List<String> createDateComponentSql(Collection<HanaField> fields) {
        List<String> sqlForDateFields = new ArrayList<>();
        // Collectors.toMap throws IllegalStateException on duplicate keys, so the field names
        // passed in must be distinct.
        Map<String, HanaField> fieldsMap = fields.stream().collect(toMap(com.esri.insights.api.analysis.Field::getName, f -> f));
        for (HanaField field : fields) {
            // Only date-typed fields without a coded value domain yield SQL, one string per field
            // covering all of its child fields.
            if (field.getType().isDateType() && field.getGdbDomain() == null) {
                // Child fields are looked up by name in the same collection, so every child must
                // be present in it; a missing one maps to null.
                sqlForDateFields.add(createDateComponentsSql(field.getChildFields().stream().map(fieldsMap::get).collect(toList())));
            }
        }
        return sqlForDateFields;
    }

    public static String createDateComponentsSql(Collection<HanaField> componentFields) {
        // E.g. year and month children give EXTRACT(YEAR FROM <col>) AS <quoted>,EXTRACT(MONTH
        // FROM <col>) AS <quoted>; an empty collection gives an empty string.
        return componentFields.stream().map(
                component -> format("%s AS %s", component.getExpression(), ENQUOTER.enquote(component.getInternalName()))
        ).collect(joining(","));

    }

    // internal

    private static HanaField newDatePartField(Role role, HanaField dateField, String dateFieldInternalName,
                                              Set<String> usedFieldNames, Set<String> usedFieldInternalNames,
                                              Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {

        // A requested rename matches when its parent date name equals this date field's name and
        // its role equals this role; only the map's values are searched, and the first match wins.
        Optional<RightDatePartField> optionalRightDatePartField = requestedDateChildFieldRenameMap.values().stream().filter(rightDatePartField -> rightDatePartField.getParentDateName().equals(dateField.getName()) && rightDatePartField.getRole() == role).findFirst();

        // Without a rename, the name is the role's component name, an underscore and the date
        // field's name, made unique against usedFieldNames.
        String datePartFieldName = (optionalRightDatePartField.isPresent()) ? optionalRightDatePartField.get().getTargetName() : FieldUtils.getUniqueName(DateTimeFieldNameService.getDateComponentName(role) + "_" + dateField.getName(), usedFieldNames);

        // Without a rename, the internal name starts from the chosen display name and is made
        // unique separately against usedFieldInternalNames; a renamed internal name is taken as
        // given.
        String internalFieldName = (optionalRightDatePartField.isPresent()) ? optionalRightDatePartField.get().getTargetInternalName() : FieldUtils.getUniqueName(datePartFieldName, usedFieldInternalNames);

        // The alias is not made unique, and with a rename it equals the target name.
        String alias = (optionalRightDatePartField.isPresent()) ? optionalRightDatePartField.get().getTargetName() : DateTimeFieldNameService.getDateComponentAlias(role) + "_" + dateField.getAlias();


        // Recorded here even for renamed fields so that later generated internal names avoid it;
        // display names are recorded by the callers.
        usedFieldInternalNames.add(internalFieldName);
        // Date parts are always INT, and their expression reads the parent date column, not the
        // new field's own column.
        return new HanaField.Builder(datePartFieldName, INT)
                .withInternalName(internalFieldName)
                .withExpression(getExpression(dateFieldInternalName, role))
                .withAlias(alias)
                .withRole(role)
                .build();
    }

    /**
     * Maps a date-part role to a HANA expression over the given column; any role not listed in the
     * switch throws IllegalStateException.
     */
    public static String getExpression(String dateFieldName, Role datePartFieldRole) {
        String sql;
        switch (datePartFieldRole) {
            case SECOND:
                // EXTRACT SECOND can return a fraction, so FLOOR keeps the value whole.
                sql = "FLOOR(EXTRACT(SECOND FROM %s))";
                break;
            case MINUTE:
                sql = "EXTRACT(MINUTE FROM %s)";
                break;
            case HOUR:
                sql = "EXTRACT(HOUR FROM %s)";
                break;
            case DAY_OF_WEEK:
                // The DAYOFWEEK result is lowered by one, so its first day becomes 0.
                sql = "(DAYOFWEEK(%s) - 1)";
                break;
            case DAY_OF_MONTH:
                sql = "EXTRACT(DAY FROM %s)";
                break;
            case MONTH:
                sql = "EXTRACT(MONTH FROM %s)";
                break;
            case QUARTER:
                // The last character of the QUARTER result is taken and converted to an integer.
                sql = "TO_INTEGER(RIGHT(QUARTER (%s),1))";
                break;
            case YEAR:
                sql = "EXTRACT(YEAR FROM %s)";
                break;
            default:
                throw new IllegalStateException("Cannot get SQL for field with role " + datePartFieldRole.name());
        }
        // An argument containing COALESCE is treated as an expression and inserted as is; anything
        // else is an identifier and is enquoted, e.g. role YEAR and column d give EXTRACT(YEAR
        // FROM <quoted d>).
        return format(sql, dateFieldName.contains("COALESCE") ? dateFieldName : ENQUOTER.enquote(dateFieldName));
    }
}
