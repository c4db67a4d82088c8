/*
 * Reconciles field types on the two sides of a join. getFieldsToUpdate picks, for each join
 * condition, a common type that the left and right key fields are cast to, and isValidCastType
 * decides which types may fall back to text. calculateFieldInclusion and getEffectiveFieldType
 * handle a timestamp key joined to a date-only or time-only key: the key is treated as the
 * narrower type, and only the child fields of the part the other key lacks are kept.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Role;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SharedJoinFieldUtil {

  private SharedJoinFieldUtil() {
  }

  /**
   * Returns two maps: index 0 for left field names, index 1 for right. Matching conditions add
   * nothing, and a field used in several conditions keeps the type from the last one.
   */
  public static List<Map<String, FieldType>> getFieldsToUpdate(
      Dataset leftDataset,
      Dataset rightDataset,
      Collection<JoinParameters.JoinCondition> joinConditions) {
    Map<String, FieldType> leftFieldsTypeToUpdate = new HashMap<>();
    Map<String, FieldType> rightFieldsTypeToUpdate = new HashMap<>();

    for (JoinParameters.JoinCondition c : joinConditions) {

      FieldType leftType = leftDataset.getField(c.getLeft()).getType();
      FieldType rightType = rightDataset.getField(c.getRight()).getType();
      if (leftType.equals(rightType)) {
        continue;
      }

      // The integer test must come before the numeric one, or two integer fields would be widened
      // to DOUBLE; a pair where only one side is integer reaches the DOUBLE branch when both are
      // numeric.
      if (leftType.isInteger() && rightType.isInteger()) {
        // we should harmonize to the same Integer data type
        leftFieldsTypeToUpdate.put(leftDataset.getField(c.getLeft()).getName(), FieldType.INT);
        rightFieldsTypeToUpdate.put(rightDataset.getField(c.getRight()).getName(), FieldType.INT);
      } else if (leftType.isNumeric() && rightType.isNumeric()) {
        leftFieldsTypeToUpdate.put(leftDataset.getField(c.getLeft()).getName(), FieldType.DOUBLE);
        rightFieldsTypeToUpdate.put(rightDataset.getField(c.getRight()).getName(), FieldType.DOUBLE);
      } else if (leftType.isDateType() && rightType.isDateType()) {
        // Two different date-like types each keep their own type, so they are listed without being
        // changed.
        leftFieldsTypeToUpdate.put(leftDataset.getField(c.getLeft()).getName(), leftType);
        rightFieldsTypeToUpdate.put(rightDataset.getField(c.getRight()).getName(), rightType);
      } else if (isValidCastType(leftType) && isValidCastType(rightType)) {
        leftFieldsTypeToUpdate.put(leftDataset.getField(c.getLeft()).getName(), FieldType.STRING);
        rightFieldsTypeToUpdate.put(rightDataset.getField(c.getRight()).getName(), FieldType.STRING);
      } else {
        throw new IllegalStateException("Cannot assign a valid field type.");
      }
    }

    List<Map<String, FieldType>> fieldsToUpdate = Lists.newArrayList();
    fieldsToUpdate.add(leftFieldsTypeToUpdate);
    fieldsToUpdate.add(rightFieldsTypeToUpdate);
    return fieldsToUpdate;
  }

  public static boolean isValidCastType(FieldType type) {
    switch (type) {
      case BLOB: // can't cast blob to varchar
      case RASTER: // can't cast raster to varchar
      case GEOMETRY: // can't cast st_geometry to varchar
        return false;
      default:
        return true;
    }
  }

  public static boolean calculateFieldInclusion(AbstractField field, AbstractField thisJoinField,
      AbstractField otherJoinField) {
    // Fields that are not children of this join key, matched by name, are always kept.
    if (thisJoinField.getChildFields().stream().anyMatch(child -> field.getName().equals(child))) {
      // Example: a TIMESTAMP key joined to a DATE key keeps only its hour, minute and second
      // children; joined to a TIME key it keeps only the date parts. Any other pairing drops every
      // child of the key.
      if (thisJoinField.getType() == FieldType.TIMESTAMP && otherJoinField.getType() == FieldType.DATE) {
        return field.getRole() == Role.HOUR
            || field.getRole() == Role.MINUTE
            || field.getRole() == Role.SECOND;
      } else if (thisJoinField.getType() == FieldType.TIMESTAMP && otherJoinField.getType() == FieldType.TIME) {
        return field.getRole() == Role.YEAR
            || field.getRole() == Role.QUARTER
            || field.getRole() == Role.MONTH
            || field.getRole() == Role.DAY_OF_MONTH
            || field.getRole() == Role.DAY_OF_WEEK;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  /**
   * Matches calculateFieldInclusion: a TIMESTAMP key compared with a DATE or TIME key is treated
   * as that narrower type, and any other key keeps its own type.
   */
  public static FieldType getEffectiveFieldType(AbstractField joinField, AbstractField otherJoinField) {
    if (joinField.getType() == FieldType.TIMESTAMP && otherJoinField.getType() == FieldType.DATE) {
      return FieldType.DATE;
    } else if (joinField.getType() == FieldType.TIMESTAMP && otherJoinField.getType() == FieldType.TIME) {
      return FieldType.TIME;
    } else {
      return joinField.getType();
    }
  }
}
