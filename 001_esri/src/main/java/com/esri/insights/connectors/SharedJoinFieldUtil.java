package com.esri.insights.connectors;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.JoinParameters;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static util class with shared methods for joining fields
 */
public final class SharedJoinFieldUtil {

    /**
     * Static methods only, so instances are not allowed.
     */
    private SharedJoinFieldUtil() {

    }

    /**
     * Get map for the required to update fields
     *
     * @param leftDataset    source dataset
     * @param rightDataset   target dataset
     * @param joinConditions join conditions
     * @return collection of map where first element has new field type value for source dataset and second
     *     element contains new field type value for target dataset
     */
    public static List<Map<String, FieldType>> getFieldsToUpdate(final Dataset leftDataset, final Dataset rightDataset,
                                                                 final Collection<JoinParameters.JoinCondition> joinConditions) {
        // Keyed by field name, not internal name. A field used in several conditions keeps the
        // type set by the last one.
        final Map<String, FieldType> leftFieldsTypeToUpdate = new HashMap<>();
        final Map<String, FieldType> rightFieldsTypeToUpdate = new HashMap<>();

        for (JoinParameters.JoinCondition c : joinConditions) {
            final FieldType leftType = leftDataset.getField(c.getLeft()).getType();
            final FieldType rightType = rightDataset.getField(c.getRight()).getType();

            //if left data type is the same as right - don't need an update
            if (leftType.equals(rightType)) {
                continue;
            }

            // Two different integer types are both widened to INT.
            if (leftType.isInteger() && rightType.isInteger()) {
                //default Integer type
                leftFieldsTypeToUpdate.put(leftDataset.getField(c.getLeft()).getName(), FieldType.INT);
                rightFieldsTypeToUpdate.put(rightDataset.getField(c.getRight()).getName(), FieldType.INT);
            } else if ((leftType.isInteger() || leftType.isFloatingPoint()) && (rightType.isInteger() || rightType.isFloatingPoint())) {
                //any double type
                leftFieldsTypeToUpdate.put(leftDataset.getField(c.getLeft()).getName(), FieldType.DOUBLE);
                rightFieldsTypeToUpdate.put(rightDataset.getField(c.getRight()).getName(), FieldType.DOUBLE);
            } else if (isValidCastType(leftType) && isValidCastType(rightType)) {
                //any other type that can be cast to String type
                leftFieldsTypeToUpdate.put(leftDataset.getField(c.getLeft()).getName(), FieldType.STRING);
                rightFieldsTypeToUpdate.put(rightDataset.getField(c.getRight()).getName(), FieldType.STRING);
            } else {
                // Raised when the types differ and either side is BLOB, RASTER or GEOMETRY.
                throw new IllegalStateException("Cannot assign a valid field type.");
            }
        }
        // Position matters: index 0 holds the left dataset's updates and index 1 the right
        // dataset's.
        final List<Map<String, FieldType>> fieldsToUpdate = Lists.newArrayList();
        fieldsToUpdate.add(leftFieldsTypeToUpdate);
        fieldsToUpdate.add(rightFieldsTypeToUpdate);

        return fieldsToUpdate;
    }

    public static boolean isValidCastType(FieldType type) {
        switch (type) {
            case BLOB:
            case RASTER:
            case GEOMETRY:
                return false;
            default:
                return true;
        }
    }

}
