package com.esri.insights.connectors;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the SQL select expressions that merge join key columns of two datasets. The expressions
 * assume the query aliases the left table "l" and the right table "r". Subclasses supply internal
 * names and the dialect's cast type names.
 */
public abstract class SharedCoalesceSQL<T extends Dataset<F>, F extends AbstractField> {

    protected static final String RIGHT = "rightField";
    protected static final String LEFT = "leftField";
    protected final IdentifierEnquoter enquoter;
    private final String textDataType;
    private final String intDataType;
    private final String doubleDataType;

    protected SharedCoalesceSQL(IdentifierEnquoter enquoter, String textDataType, String intDataType, String doubleDataType) {
        this.enquoter = enquoter;
        this.textDataType = textDataType;
        this.intDataType = intDataType;
        this.doubleDataType = doubleDataType;
    }

    /**
     * Gets the coalesce expressions for the {@code left join} (including right side fields).
     *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param joinConditions the list of join conditions
     * @return the coalesce expressions for the {@code left join} (including right side fields)
     */
    public String getLeftJoinFieldsExpression(T leftDataset, T rightDataset,
                                              Collection<JoinParameters.JoinCondition> joinConditions) {
        // One expression per join condition, comma-separated; no conditions give an empty string.
        return joinConditions.stream()
                .map(c -> {
                    //In coalesce expression, use the full name of the left field for output
                    String finalColumnName = getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName());
                    // For a left join the merged column takes the left field's name and type; the
                    // right join below uses the right field's name and type.
                    if (leftDataset.getField(c.getLeft()).getType() == rightDataset.getField(c.getRight()).getType()) {
                        return getCoalesceExpression(leftDataset, rightDataset, c, finalColumnName);
                    }
                    return getCoalesceExpressionByCasting(leftDataset, rightDataset, c, finalColumnName,
                            leftDataset.getField(c.getLeft()).getType(),
                            rightDataset.getField(c.getRight()).getType(),
                            leftDataset.getField(c.getLeft()).getType());
                })
                .collect(Collectors.joining(","));
    }

    /**
     * Gets the coalesce expressions for the {@code right join} (including left side fields).
     *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param joinConditions the list of join conditions
     * @return the coalesce expressions for the {@code right join} (including left side fields)
     */
    public String getRightJoinFieldsExpression(T leftDataset, T rightDataset,
                                               Collection<JoinParameters.JoinCondition> joinConditions, Map<String, ? extends RightField> sourceRightFieldNameToResultField) {
        return joinConditions.stream()
                .map(c -> {
                    // Every right join field name must have an entry in the map; a missing one
                    // makes get return null and throws NullPointerException.
                    String finalColumnName = sourceRightFieldNameToResultField.get(rightDataset.getField(c.getRight()).getName()).getTargetInternalName();
                    if (leftDataset.getField(c.getLeft()).getType() == rightDataset.getField(c.getRight()).getType()) {
                        return getCoalesceExpression(leftDataset, rightDataset, c, finalColumnName);
                    }
                    return getCoalesceExpressionByCasting(leftDataset, rightDataset, c, finalColumnName,
                            leftDataset.getField(c.getLeft()).getType(),
                            rightDataset.getField(c.getRight()).getType(),
                            rightDataset.getField(c.getRight()).getType());
                })
                .collect(Collectors.joining(","));
    }

    /**
     * Gets the coalesce expression ending with an output column alias.
     *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param c the join condition
     * @return the coalesce expression ending with an output column alias
     */
    public String getCoalesceExpression(T leftDataset, T rightDataset, JoinParameters.JoinCondition c, String finalColumnName) {
        return new StringTemplate("COALESCE(l.${" + LEFT + "}, r.${" + RIGHT + "}) AS ${outfield}")
                .put(RIGHT, enquoter.enquote(getInternalName(rightDataset, rightDataset.getField(c.getRight()).getName())))
                .put(LEFT, enquoter.enquote(getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName())))
                .put("outfield", enquoter.enquote(finalColumnName))
                .build();
    }

    /**
     * Gets the coalesce expression without an output alias.
     *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param c the join condition
     * @return the coalesce expression without an output alias
     */
    public String getCoalesceExpression(T leftDataset, T rightDataset, JoinParameters.JoinCondition c) {
        return new StringTemplate("COALESCE(l.${" + LEFT + "}, r.${" + RIGHT + "})")
                .put(RIGHT, enquoter.enquote(getInternalName(rightDataset, rightDataset.getField(c.getRight()).getName())))
                .put(LEFT, enquoter.enquote(getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName())))
                .build();
    }

    /**
     * Method that gets the coalesce expression by casting the field value until the field types of the left and right
    *  {@link Field}s matches (if necessary).
     *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param c th join condition
     * @return the coalesce expression by casting the field value
     */
    public String getCoalesceExpressionByCasting(T leftDataset, T rightDataset, JoinParameters.JoinCondition c,
                                                 String finalColumnName, FieldType leftType, FieldType rightType, FieldType finalFieldType) {
        String leftInternalName = getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName());
        String rightInternalName = getInternalName(rightDataset, rightDataset.getField(c.getRight()).getName());

        //cast when both of the field types are numeric to double or integer
        if (leftType.isNumeric() && rightType.isNumeric()) {
            return new StringTemplate("COALESCE(CAST(l.${" + LEFT + "} AS ${type}), CAST(r." +
                    "${" + RIGHT + "} AS ${type})) AS ${field}")
                    .put(LEFT, enquoter.enquote(leftInternalName))
                    .put(RIGHT, enquoter.enquote(rightInternalName))
                    .put("type", (leftType.isInteger() && rightType.isInteger()) ? getIntegerDataType()
                            : getDoubleDataType())
                    .put("field", enquoter.enquote(finalColumnName))
                    .build();
        }
        //cast when the field type of the left or right field is TIMESTAMP
        if (leftType == FieldType.TIMESTAMP) {
            if (finalFieldType == rightType) {
                return String.format("COALESCE(CAST(l.%s AS %s), r.%s) AS %s",
                        enquoter.enquote(leftInternalName),
                        rightType == FieldType.TIME ? "TIME" : "DATE",
                        enquoter.enquote(rightInternalName),
                        enquoter.enquote(finalColumnName));
            } else {
                return String.format("l.%s AS %s",
                        enquoter.enquote(leftInternalName),
                        enquoter.enquote(finalColumnName));
            }
        }
        // Mirror of the left TIMESTAMP case with the sides swapped.
        if (rightType == FieldType.TIMESTAMP) {
            if (finalFieldType == leftType) {
                return String.format("COALESCE(l.%s, CAST(r.%s AS %s)) AS %s",
                        enquoter.enquote(leftInternalName),
                        enquoter.enquote(rightInternalName),
                        leftType == FieldType.TIME ? "TIME" : "DATE",
                        enquoter.enquote(finalColumnName));
            } else {
                return String.format("r.%s AS %s",
                        enquoter.enquote(rightInternalName),
                        enquoter.enquote(finalColumnName));
            }
        }
        // cast to text when both the left and right field types are valid types
        if (isValidCastType(leftType) && isValidCastType(rightType)) {
            return new StringTemplate("COALESCE(CAST(l.${" + LEFT + "} AS ${type}), CAST(r." +
                    "${" + RIGHT + "} AS ${type})) AS ${field}")
                    .put(LEFT, enquoter.enquote(leftInternalName))
                    .put(RIGHT, enquoter.enquote(rightInternalName))
                    .put("type", getTextDataType())
                    .put("field", enquoter.enquote(finalColumnName))
                    .build();
        }
        throw new IllegalStateException("Cannot cast field to a valid field type.");
    }

    /**
     * Gets the coalesce expression by casting for the child date or time fields
    *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param joinCondition th join condition
     * @return the coalesce expression by casting for the child date or time fields
     */
    public String getChildDatetypeCoalesceExpressionByCasting(T leftDataset, T rightDataset,
                                                              JoinParameters.JoinCondition joinCondition,
                                                              FieldType leftType, FieldType rightType) {
        String leftInternalName = getInternalName(leftDataset, leftDataset.getField(joinCondition.getLeft()).getName());
        String rightInternalName = getInternalName(rightDataset, rightDataset.getField(joinCondition.getRight()).getName());
        // Child date parts need the timestamp reduced to the other side's DATE or TIME. No alias
        // is added because the expression is embedded in further SQL.
        if (leftType == FieldType.TIMESTAMP && rightType == FieldType.DATE) {
            return String.format("COALESCE(CAST(l.%s AS DATE), r.%s)",
                    enquoter.enquote(leftInternalName),
                    enquoter.enquote(rightInternalName));
        }
        if (leftType == FieldType.TIMESTAMP && rightType == FieldType.TIME) {
            return String.format("COALESCE(CAST(l.%s AS TIME), r.%s)",
                    enquoter.enquote(leftInternalName),
                    enquoter.enquote(rightInternalName));
        }
        if (rightType == FieldType.TIMESTAMP && leftType == FieldType.DATE) {
            return String.format("COALESCE(l.%s, CAST(r.%s AS DATE))",
                    enquoter.enquote(leftInternalName),
                    enquoter.enquote(rightInternalName));
        }
        if (rightType == FieldType.TIMESTAMP && leftType == FieldType.TIME) {
            return String.format("COALESCE(l.%s, CAST(r.%s AS TIME))",
                    enquoter.enquote(leftInternalName),
                    enquoter.enquote(rightInternalName));
        }
        throw new IllegalStateException("Cannot cast field to a valid field type.");
    }

    /**
     * Method that filters the dataset fields.
     *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param joinConditionsList the list of the join conditions
     * @return the filtered {@link Field}s
     */
    @SuppressWarnings("squid:S2209")
    public List<F>[] filterDatasetFields(Dataset<F> leftDataset, Dataset<F> rightDataset, List<JoinParameters.JoinCondition> joinConditionsList) {
        // Index 0 holds the left fields and 1 the right; the generic array creation is unchecked.
        List<F>[] finishedFields = new List[2];

        for (int i = 0; i < 2; i++) {
            Dataset<F> dataset = i == 0 ? leftDataset : rightDataset;

            final int finalI = i;
            // The first filter removes this side's join key fields, which are emitted as coalesce
            // expressions instead. The second keeps a field only if calculateFieldInclusion
            // accepts it for every condition. With no conditions every field is kept.
            finishedFields[i] = dataset.getFields().stream()
                    .filter(f -> joinConditionsList.stream().noneMatch(c ->
                                    f.getName()
                                            .equals(dataset.getField(finalI == 0 ? c.getLeft() :
                                                    c.getRight()).getName())
                            )
                    )
                    .filter(f ->
                            joinConditionsList.stream()
                                    .allMatch(c -> {
                                                F rightJoinField = rightDataset.getField(c.getRight());
                                                F leftJoinField = leftDataset.getField(c.getLeft());
                                                return SharedJoinFieldUtil.calculateFieldInclusion(f, finalI == 0 ? leftJoinField : rightJoinField,
                                                        finalI != 0 ? leftJoinField : rightJoinField);
                                            }
                                    )
                    ).collect(Collectors.toList());
        }
        return finishedFields;
    }

    /**
     * Method that generates the SQL code for creating the date time components.
     *
     * @param datasetsFilteredFields the filtered fields
     * @param joinConditions the join conditions
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param dateComponentUtil the {@link DateComponentUtil}
     * @return the SQL code for creating the date time components
     */
    public String[] generateJoinConditionChildFieldStrings(List<F>[] datasetsFilteredFields,
        List<JoinParameters.JoinCondition> joinConditions, T leftDataset, T rightDataset,
        Map<String, RightField> sourceRightFieldNameToResultField,
        DateComponentUtil<F> dateComponentUtil) {
        List<F> newLeftChildFields = new ArrayList<>();
        List<F> newRightChildFields = new ArrayList<>();
        String[] joinConditionChildFieldStrings = new String[2];
        // Child fields of every condition are collected per side, and each entry of the returned
        // pair holds the SQL for all of that side's child fields.
        for (JoinParameters.JoinCondition c : joinConditions) {
            // Left (0) must run before right (1) so the right side sees the names just created for
            // the left and avoids them.
            for (int i = 0; i < 2; i++) {
                List<F> childFields = getJoinChildFields(leftDataset, rightDataset,
                    datasetsFilteredFields, newLeftChildFields, c, i, sourceRightFieldNameToResultField,
                    dateComponentUtil);
                if (i == 1 && childFields != null) {
                    newRightChildFields.addAll(childFields);
                }
            }
        }
        if (!joinConditions.isEmpty()) {
            joinConditionChildFieldStrings[0] = dateComponentUtil.createDateComponentsSql(newLeftChildFields);
            joinConditionChildFieldStrings[1] = dateComponentUtil.createDateComponentsSql(newRightChildFields);
        }
        return joinConditionChildFieldStrings;
    }

    /**
     * Method that gets the child datetime {@link Field}s
     *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param datasetsFilteredFields the list of the filtered dataset {@link Field}s
     * @param newLeftChildFields the new child datetime {@link Field}s
     * @param joinCondition the join condition
     * @param sideIndex either 0 for the left dataset or 1 for the right dataset
     * @param dateComponentUtil the {@link DateComponentUtil}
     * @return the child datetime {@link Field}s
     */
    private List<F> getJoinChildFields(T leftDataset, T rightDataset, List<F>[] datasetsFilteredFields,
        List<F> newLeftChildFields, JoinParameters.JoinCondition joinCondition, int sideIndex,
        Map<String, RightField> sourceRightFieldNameToResultField,
        DateComponentUtil<F> dateComponentUtil) {
        T dataset;
        T otherDataset;
        String fieldName;
        String otherFieldName;
        Map<String, RightDatePartField> requiredNewDatePartFields;

        if (sideIndex == 0) {
            dataset = leftDataset;
            otherDataset = rightDataset;
            fieldName = joinCondition.getLeft();
            otherFieldName = joinCondition.getRight();
            // Only the right side carries requested names for its date-part fields; the left side
            // uses none.
            requiredNewDatePartFields = Collections.emptyMap();
        } else {
            dataset = rightDataset;
            otherDataset = leftDataset;
            fieldName = joinCondition.getRight();
            otherFieldName = joinCondition.getLeft();
            requiredNewDatePartFields = getRequiredNewDatePartFields(sourceRightFieldNameToResultField, rightDataset);
        }

        F joinField = dataset.getField(fieldName);
        F otherJoinField = otherDataset.getField(otherFieldName);

         // Get new child fields.
        List<F> newChildFields = getNewChildFields(leftDataset, rightDataset, dataset, joinField,
            otherJoinField, datasetsFilteredFields, newLeftChildFields, joinCondition, sideIndex,
            dateComponentUtil, requiredNewDatePartFields);
        return newChildFields;
    }

    /**
     * Method that gets the new child fields.
     *
     * @param leftDataset the left {@link Dataset}
     * @param rightDataset the right {@link Dataset}
     * @param dataset the {@link Dataset}
     * @param joinField the join {@link Field}
     * @param otherJoinField the other join {@link Field}
     * @param datasetsFilteredFields the dataset {@link Field}s
     * @param newLeftChildFields the new left child {@link Field}s
     * @param joinCondition the join condition
     * @param sideIndex the sideIndex
     * @param dateComponentUtil the {@link DateComponentUtil}
     * @return the new child fields
     */
    public List<F> getNewChildFields(T leftDataset, T rightDataset, T dataset, F joinField,
        F otherJoinField, List<F>[] datasetsFilteredFields, List<F> newLeftChildFields,
        JoinParameters.JoinCondition joinCondition, int sideIndex,
        DateComponentUtil<F> dateComponentUtil,
        Map<String, RightDatePartField> requiredNewDatePartFields) {
        List<F> newChildFields = new ArrayList<>();
        // Only join fields that have child fields and are InternalFields produce new children;
        // otherwise the list stays empty.
        if (joinField.getChildFields() != null && !joinField.getChildFields().isEmpty()) {
            FieldType effectiveFieldType = SharedJoinFieldUtil.getEffectiveFieldType(joinField, otherJoinField);
            // The coalesce is built from the condition's left and right fields whichever side is
            // processed, so both sides' children use the same merged expression.
            String coalesceSql = getCoalesceSql(leftDataset, rightDataset, leftDataset.getField(joinCondition.getLeft()).getType(), rightDataset.getField(joinCondition.getRight()).getType(), joinCondition);
            if (joinField instanceof InternalField) {
                newChildFields = createNewDateComponentFields(datasetsFilteredFields, dateComponentUtil, joinField,
                        coalesceSql, effectiveFieldType, sideIndex,
                        newLeftChildFields, dataset, requiredNewDatePartFields);

            }
        }
        return newChildFields;
    }

    public String getCoalesceSql(T leftDataset, T rightDataset, FieldType leftType, FieldType rightType, JoinParameters.JoinCondition joinCondition) {
        String coalesceSql;
        // Equal types, or TIME on a dataset without time support paired with TIMESTAMP, are merged
        // without a cast. Every other pair goes to the child casting method, which accepts only
        // TIMESTAMP with DATE or TIME.
        if (leftType == rightType
                || (leftType == FieldType.TIME && !leftDataset.timeSupported() && rightType == FieldType.TIMESTAMP)
                || (rightType == FieldType.TIME && !rightDataset.timeSupported() && leftType == FieldType.TIMESTAMP)) {
            coalesceSql = getCoalesceExpression(leftDataset, rightDataset, joinCondition);
        } else {
            coalesceSql = getChildDatetypeCoalesceExpressionByCasting(leftDataset, rightDataset, joinCondition,
                    leftDataset.getField(joinCondition.getLeft()).getType(),
                    rightDataset.getField(joinCondition.getRight()).getType());
        }
        return coalesceSql;
    }

    public static Map<String, RightDatePartField> getRequiredNewDatePartFields(Map<String, RightField> sourceRightFieldNameToResultField,
                                                                               Dataset<? extends AbstractField> rightDataset) {
        // Keeps only requested right result fields that are a child of some right field. The first
        // parent found is used, and entries without a parent are dropped.
        return sourceRightFieldNameToResultField
                .entrySet()
                .stream()
                .map(e -> {
                    AbstractField parentDateField = rightDataset
                            .getFields()
                            .stream()
                            .filter(f -> f.getChildFields().contains(e.getKey()))
                            .findFirst()
                            .orElse(null);

                    if (parentDateField == null) {
                        return null;
                    } else {
                        return Map.entry(e.getKey(), new RightDatePartField(e.getValue(),
                                rightDataset.getField(e.getKey()).getRole(),
                                parentDateField.getName()));
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private List<F> createNewDateComponentFields(List<F>[] datasetsFilteredFields, DateComponentUtil<F>
            dateComponentUtil, F joinField, String coalesceSql, FieldType effectiveFieldType, int sideIndex,
                                                 List<F> newLeftChildFields, T dataset,
                                                 Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        // Get list of used fields to avoid duplicates.
        // Also capture any newly created fields to avoid duplicates from newly created fields.
        List<F> usedFields = sideIndex == 0 ?
                datasetsFilteredFields[sideIndex] : Stream.concat(datasetsFilteredFields[sideIndex].stream(),
                Stream.concat(datasetsFilteredFields[0].stream(), newLeftChildFields.stream())).collect(Collectors.toList());
        Set<String> usedFieldNames = usedFields
                .stream()
                .map(AbstractField::getName)
                .collect(Collectors.toSet());
        Set<String> usedInternalNames = usedFields
                .stream()
                .map(f -> ((InternalField) f).getInternalName())
                .collect(Collectors.toSet());

        //creates list of new date child fields based on new join expression
        List<F> newChildFields = dateComponentUtil.createDateComponentFields(joinField, coalesceSql,
                dataset.getName(), usedFieldNames, usedInternalNames, effectiveFieldType, false, requestedDateChildFieldRenameMap);

        //adds new child fields to list of new left child fields if applicable
        if (sideIndex == 0 && newChildFields != null) {
            newLeftChildFields.addAll(newChildFields);
        }
        return newChildFields;
    }

    /**
     * Method that determines whether the given field type is valid for casting.
     *
     * @param type the field type
     * @return {@code true} if the given field type is valid; {@code false} otherwise
     */
    protected static boolean isValidCastType(FieldType type) {
        switch (type) {
            case BLOB:
            case RASTER:
            case GEOMETRY:
                return false;
            default:
                return true;
        }
    }

    /**
     * Method that gets the internal name of the given field in the dataset.
     *
     * @return the internal/system field name, not enquoted.
     */
    protected abstract String getInternalName(Dataset<? extends Field> dataset, String name);

    protected String getTextDataType() {
        return textDataType;
    }

    protected String getIntegerDataType() {
        return intDataType;
    }

    protected String getDoubleDataType() {
        return doubleDataType;
    }
}
