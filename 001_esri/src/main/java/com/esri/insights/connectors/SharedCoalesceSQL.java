/*
 * Builds comma-separated SQL select fragments that merge each join condition's left and right key
 * columns into one output column with COALESCE. The left value is used when it is not null,
 * otherwise the right one. The left and right variants differ only in how the output column is
 * named. Equal field types are coalesced as they are; otherwise both sides are cast to a shared
 * integer, double or text type supplied by the subclass. The expressions assume the query aliases
 * the datasets as l and r.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.utils.StringTemplate;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Shared coalesce SQL builder for RDBMS
 *
 * @param <T> dataset type
 */
public abstract class SharedCoalesceSQL<T extends Dataset<? extends Field>> {

    /**
     * Template keys used by both COALESCE templates.
     */
    private static final String RIGHT = "rightField";

    private static final String LEFT = "leftField";

    /**
     * When types of left and right fields are the same there is no need to use
     * COALESCE with casting, otherwise Coalesce is used with casting. Here we build a "COALESCE" expression
     * to merge columns with different names but that have same values.
     * <pre>
     *     For different types of left and right fields:
     * COALESCE(CAST(l.${leftField} AS ${type}), CAST(r.${rightField} AS ${type})) AS ...
     *     where type is integer or double for numeric fields and text otherwise
     *     For same types of left and right fields:
     * COALESCE(l.${leftField}, r.${rightField}) AS ...
     * </pre>
     *
     * @param leftDataset    left source dataset
     * @param rightDataset   right source dataset
     * @param joinConditions join conditions
     * @return coalesce and cast join fields expression
     */
    public String getLeftJoinFieldsExpression(final T leftDataset, final T rightDataset,
                                              final Collection<JoinParameters.JoinCondition> joinConditions) {

        return joinConditions.stream().map(c -> {
            // The merged column takes the left field's internal name.
            final String finalColumnName = getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName());

            // FieldType is an enum, so == compares the constants directly.
            if (leftDataset.getField(c.getLeft()).getType() == rightDataset.getField(c.getRight()).getType()) {
                return getCoalesceExpression(leftDataset, rightDataset, c, finalColumnName);
            } else {
                return getCoalesceExpressionByCasting(leftDataset, rightDataset, c, finalColumnName,
                    leftDataset.getField(c.getLeft()).getType(), rightDataset.getField(c.getRight()).getType());
            }
        }).collect(Collectors.joining(","));
    }

    /**
     * Like the left variant, but each merged column is named from
     * sourceRightFieldNameToResultField. Every right field of a condition must be a key there, or
     * the lookup yields null and the call throws NullPointerException.
     */
    public String getRightJoinFieldsExpression(final T leftDataset, final T rightDataset,
                                               final Collection<JoinParameters.JoinCondition> joinConditions,
                                               final Map<String, RightField> sourceRightFieldNameToResultField) {
        return joinConditions.stream().map(c -> {
            final String finalColumnName = getFinalColumnName(rightDataset, sourceRightFieldNameToResultField, c);

            if (leftDataset.getField(c.getLeft()).getType() == rightDataset.getField(c.getRight()).getType()) {
                return getCoalesceExpression(leftDataset, rightDataset, c, finalColumnName);
            } else {
                return getCoalesceExpressionByCasting(leftDataset, rightDataset, c, finalColumnName,
                    leftDataset.getField(c.getLeft()).getType(), rightDataset.getField(c.getRight()).getType());
            }
        }).collect(Collectors.joining(","));
    }

    private String getCoalesceExpression(final T leftDataset, final T rightDataset,
                                         final JoinParameters.JoinCondition c, final String finalColumnName) {
        // Example: left internal name a, right b and output a give COALESCE(l.a, r.b) AS a, with
        // each name passed through commonEscapeIdentifier.
        return new StringTemplate("COALESCE(l.${leftField}, r.${rightField}) AS ${outfield}")
            .put(RIGHT, commonEscapeIdentifier(getInternalName(rightDataset, rightDataset.getField(c.getRight()).getName())))
            .put(LEFT, commonEscapeIdentifier(getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName())))
            .put("outfield", commonEscapeIdentifier(finalColumnName))
            .build();
    }

    private String getCoalesceExpressionByCasting(final T leftDataset, final T rightDataset,
                                                  final JoinParameters.JoinCondition c,
                                                  final String finalColumnName,
                                                  final FieldType leftType, final FieldType rightType) {
        // Two numeric sides use the integer type only if both are integers. An INT joined to a
        // DOUBLE casts both to the double type.
        if (leftType.isNumeric() && rightType.isNumeric()) {
            return new StringTemplate("COALESCE(CAST(l.${leftField} AS ${type}), CAST(r.${rightField} AS ${type})) AS ${field}")
                .put(LEFT, commonEscapeIdentifier(getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName())))
                .put(RIGHT, commonEscapeIdentifier(getInternalName(rightDataset, rightDataset.getField(c.getRight()).getName())))
                .put("type", (leftType.isInteger() && rightType.isInteger()) ? getIntegerDataType() : getDoubleDataType())
                .put("field", commonEscapeIdentifier(finalColumnName))
                .build();
        }

        // Mixed non-numeric pairs, such as integer with text, are both cast to text. A blob,
        // raster or geometry side falls through to the exception.
        if (isValidCastType(leftType) && isValidCastType(rightType)) {
            return new StringTemplate("COALESCE(CAST(l.${leftField} AS ${type}), CAST(r.${rightField} AS ${type})) AS ${field}")
                .put(LEFT, commonEscapeIdentifier(getInternalName(leftDataset, leftDataset.getField(c.getLeft()).getName())))
                .put(RIGHT, commonEscapeIdentifier(getInternalName(rightDataset, rightDataset.getField(c.getRight()).getName())))
                .put("type", getTextDataType())
                .put("field", commonEscapeIdentifier(finalColumnName))
                .build();
        }
        // Reached only when either side is blob, raster or geometry.
        throw new IllegalStateException("Cannot cast field to a valid field type.");
    }

    /**
     * Blob, raster and geometry cannot be cast; every other type can.
     */
    private static boolean isValidCastType(FieldType type) {
        switch (type) {
            case BLOB:
            case RASTER:
            case GEOMETRY:
                return false;
            default:
                return true;
        }
    }

    private String getFinalColumnName(final T rightDataset,
                                      final Map<String, RightField> sourceRightFieldNameToResultField,
                                      final JoinParameters.JoinCondition condition) {
        // Looks up the result field by the right field's source name.
        final String targetInternalName = sourceRightFieldNameToResultField.get(
                rightDataset.getField(condition.getRight()).getName())
            .getTargetInternalName();

        // Yields the mapped internal name, which differs from the source name when the field was
        // renamed in the result.
        return targetInternalName.equals(rightDataset.getField(condition.getRight()).getName())
            ? rightDataset.getField(condition.getRight()).getName() : targetInternalName;
    }

    /**
     * Quotes a column name for the target SQL dialect.
     */
    protected abstract String commonEscapeIdentifier(String identifier);

    /**
     * Turns a field's name in a dataset into the column name used in SQL.
     */
    protected abstract String getInternalName(Dataset<? extends Field> dataset, String fieldName);

    /**
     * SQL type name used when both sides are cast to text.
     */
    protected abstract String getTextDataType();

    protected abstract String getIntegerDataType();

    protected abstract String getDoubleDataType();
}
