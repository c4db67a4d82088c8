/*
 * Describes a join tool run. A left dataset id and a list of JoinInfo entries, each with a right
 * dataset id, a join type, a list of JoinCondition entries, field renames and a merge flag.
 * validate accepts exactly one JoinInfo and resolves the left dataset and each right dataset
 * through the ResultProvider. For every condition it checks that both fields exist. EQUALS
 * conditions must pair alphanumeric or date fields, and INTERSECTS conditions must pair geometry
 * fields. A final pass classifies each JoinInfo through getJoinConditionType. That call throws
 * when one JoinInfo mixes operators, and a spatial JoinInfo may have only one condition.
 * getInputIds lists the left dataset first and then each right dataset.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@JsonDeserialize(as = JoinParameters.class)
@ToolType(name = JoinParameters.NAME)
public class JoinParameters extends ToolParameters {

  public static final String NAME = "join";

  private final Params params;

  public JoinParameters(@JsonProperty("outDataset") String outDataset,
                        @JsonProperty("params") Params params) {
    super(outDataset);
    this.params = params;
  }

  /**
   * Passes if both types are alphanumeric, or otherwise if both are date types. A DATE paired with
   * a TIME then fails the second check even after passing the first.
   */
  private static void checkAlphaNumericOrDateTypes(Field leftField, Field rightField) {
    if (!leftField.getType().isAlphaNumeric() || !rightField.getType().isAlphaNumeric()) {
      if (!leftField.getType().isDateType()
          || !rightField.getType().isDateType()) {
        throw Errors.INVALID_PARAMETER.exception("Join field is not alphanumeric or a date");
      }
    }
    if ((leftField.getType() == FieldType.DATE && rightField.getType() == FieldType.TIME)
        || (leftField.getType() == FieldType.TIME && rightField.getType() == FieldType.DATE)) {
      throw Errors.INVALID_PARAMETER.exception("Unable to join a date field with a time field");
    }
  }

  /**
   * Both sides must be GEOMETRY; one geometry side paired with anything else fails.
   */
  private static void checkSpatialTypes(Field leftField, Field rightField) {
    if (!(leftField.getType() == FieldType.GEOMETRY && rightField.getType() == FieldType.GEOMETRY)) {
      throw Errors.INVALID_PARAMETER.exception("Join field is not geometry");
    }
  }

  public Params getParams() {
    return params;
  }

  @Override
  public void validate(ResultProvider resultProvider) {
    // An empty list or two or more entries are rejected. This also means the toMap below never
    // sees a duplicate key, which would make it throw IllegalStateException.
    if (params.getJoin().size() != 1) {
      throw InsightsException.invalidParameters("join");
    }
    Dataset<?> leftDataset = resultProvider.get(params.leftDataset, Dataset.class);

    // The map is keyed by right dataset id; with the single JoinInfo allowed it holds exactly one
    // entry.
    Map<String, List<JoinCondition>> joinConditions =
        params.join.stream()
            .collect(Collectors.toMap(JoinInfo::getRightDataset, JoinInfo::getFields));

    joinConditions.forEach((id, joins) -> {
      Dataset rightDataset = resultProvider.get(id, Dataset.class);
      joins.forEach(joinCondition -> {
        // Existence is tested before getField, so a missing name surfaces as FIELD_NOT_FOUND
        // carrying that name.
        if (!leftDataset.hasField(joinCondition.left)) {
          throw Errors.FIELD_NOT_FOUND.exception("name", joinCondition.left);
        }
        if (!rightDataset.hasField(joinCondition.right)) {
          throw Errors.FIELD_NOT_FOUND.exception("name", joinCondition.right);
        }
        Field leftField = leftDataset.getField(joinCondition.left);
        Field rightField = rightDataset.getField(joinCondition.right);
        // op is never null because JoinCondition defaults it to EQUALS, so each condition goes
        // through exactly one of these two checks.
        if (joinCondition.op == JoinOperator.EQUALS) {
          checkAlphaNumericOrDateTypes(leftField, rightField);
        }
        if (joinCondition.op == JoinOperator.INTERSECTS) {
          checkSpatialTypes(leftField, rightField);
        }
      });
    });

    // Runs after the field checks, so a JoinInfo that mixes = and INTERSECTS passes the per-field
    // checks above and fails only here, inside getJoinConditionType.
    params.getJoin().forEach(join -> {
      if (join.getJoinConditionType() == JoinConditionType.SPATIAL && join.getFields().size() > 1) {
        throw InsightsException.invalidParameters("Only one spatial join condition supported");
      }
    });
  }

  @Override
  public List<String> getInputIds() {
    // Order is left first, then each right dataset in list order, e.g. left "a" joined to "b"
    // gives ["a", "b"].
    List<String> inputs = Lists.newArrayList(params.getLeftDataset());

    for (JoinInfo joinInfo : params.getJoin()) {
      inputs.add(joinInfo.getRightDataset());
    }

    return inputs;
  }

  @Override
  public String toString() {
    return "JoinParameters{params=" + params + "} " + super.toString();
  }

  public enum JoinType {
    @JsonProperty("INNER")
    INNER,
    @JsonProperty("LEFT")
    LEFT,
    @JsonProperty("RIGHT")
    RIGHT,
    @JsonProperty("FULL")
    FULL
  }

  /**
   * Serialized by symbol rather than by name: EQUALS is written as "=" and INTERSECTS as
   * "INTERSECTS".
   */
  public enum JoinOperator {
    EQUALS("="),
    INTERSECTS("INTERSECTS");

    private final String symbol;

    JoinOperator(String symbol) {
      this.symbol = symbol;
    }

    @JsonCreator
    public static JoinOperator forSymbol(String symbol) {
      for (JoinOperator joinOperator : JoinOperator.values()) {
        if (joinOperator.symbol.equals(symbol)) {
          return joinOperator;
        }
      }
      return null;
    }

    @JsonValue
    public String toValue() {
      return symbol;
    }
  }

  public enum JoinConditionType {
    SPATIAL, ATTRIBUTE
  }

  public static class Params {

    private final String leftDataset;
    private final List<JoinInfo> join;
    /**
     * Primitive flag, so a missing JSON value normally binds to false.
     */
    private final boolean ignoreCasingAndWhitespace;

    public Params(@JsonProperty("leftDataset") String leftDataset,
                  @JsonProperty("join") List<JoinInfo> joinInfo,
                  @JsonProperty("ignoreCasingAndWhitespace") boolean ignoreCasingAndWhitespace) {
      this.leftDataset = leftDataset;
      this.join = ListUtils.newList(joinInfo);
      this.ignoreCasingAndWhitespace = ignoreCasingAndWhitespace;
    }

    @JsonProperty("leftDataset")
    public String getLeftDataset() {
      return leftDataset;
    }

    @JsonProperty("join")
    public List<JoinInfo> getJoin() {
      return ListUtils.newList(join);
    }

    @JsonProperty("ignoreCasingAndWhitespace")
    public boolean isIgnoreCasingAndWhitespace() {
      return ignoreCasingAndWhitespace;
    }

    @JsonIgnore
    public boolean hasSpatialJoin() {
      return join.stream().anyMatch(j -> j.getJoinConditionType() == JoinConditionType.SPATIAL);
    }
  }

  /**
   * One comparison between a field name in the left dataset and a field name in the right dataset.
   */
  public static class JoinCondition {

    private final String left;

    private final String right;

    private final JoinOperator op;

    public JoinCondition(@JsonProperty("left") String left,
                         @JsonProperty("right") String right,
                         @JsonProperty("op") JoinOperator op) {
      this.left = left;
      this.right = right;
      // A missing or unrecognised op becomes EQUALS, making attribute equality the default.
      this.op = MoreObjects.firstNonNull(op, JoinOperator.EQUALS);
    }

    @JsonProperty("left")
    public String getLeft() {
      return left;
    }

    @JsonProperty("right")
    public String getRight() {
      return right;
    }

    @JsonProperty("op")
    public JoinOperator getOp() {
      return op;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof JoinCondition)) return false;
      JoinCondition that = (JoinCondition) o;
      return getLeft().equals(that.getLeft()) &&
          getRight().equals(that.getRight()) &&
          getOp() == that.getOp();
    }

    @Override
    public int hashCode() {
      return Objects.hash(getLeft(), getRight(), getOp());
    }

    @Override
    public String toString() {
      return "JoinCondition{" +
          "left='" + left + '\'' +
          ", right='" + right + '\'' +
          ", op=" + op +
          '}';
    }
  }

  public static class JoinInfo {

    private final String rightDataset;
    private final JoinType type;
    private final List<JoinCondition> fields;
    private final Collection<FieldRename> renameFields;
    private final boolean mergeEntities;

    public JoinInfo(@JsonProperty("rightDataset") String rightDataset,
                    @JsonProperty("type") JoinType type,
                    @JsonProperty("fields") Collection<JoinCondition> fields,
                    @JsonProperty("renameFields") Collection<FieldRename> renameFields,
                    @JsonProperty("mergeEntities") boolean mergeEntities) {
      this.rightDataset = rightDataset;
      // An absent type means an INNER join.
      this.type = MoreObjects.firstNonNull(type, JoinType.INNER);
      this.fields = ListUtils.newList(fields);
      this.renameFields = ListUtils.newList(renameFields);
      this.mergeEntities = mergeEntities;
    }

    @JsonProperty("rightDataset")
    public String getRightDataset() {
      return rightDataset;
    }

    @JsonProperty("type")
    public JoinType getType() {
      return type;
    }

    @JsonProperty("fields")
    public List<JoinCondition> getFields() {
      return ListUtils.newList(fields);
    }

    @JsonProperty("renameFields")
    public Collection<FieldRename> getRenameFields() {
      return ListUtils.newList(renameFields);
    }

    @JsonProperty("mergeEntities")
    public boolean isMergeEntities() {
      return mergeEntities;
    }

    public JoinConditionType getJoinConditionType() {
      // Worked cases: [INTERSECTS] gives SPATIAL, [=, =] gives ATTRIBUTE, and [=, INTERSECTS]
      // reaches the throw. allMatch is true on an empty stream, so a JoinInfo with no conditions
      // counts as SPATIAL.
      if (fields.stream().allMatch(j -> j.getOp() == JoinOperator.INTERSECTS)) {
        return JoinConditionType.SPATIAL;
      } else if (fields.stream().allMatch(j -> j.getOp().equals(JoinOperator.EQUALS))) {
        return JoinConditionType.ATTRIBUTE;
      }
      throw InsightsException.unknown("unsupported"); // mixing spatial & attribute conditions is not allowed
    }

    @Override
    public String toString() {
      return "JoinInfo{" +
          "rightDataset='" + rightDataset + '\'' +
          ", type=" + type +
          ", fields=" + fields +
          ", renameFields=" + renameFields +
          ", mergeEntities=" + mergeEntities +
          '}';
    }
  }

  /**
   * Maps a field name of the joined data to the name it takes in the output.
   */
  public static class FieldRename {
    private final String field;
    private final String outField;

    public FieldRename(@JsonProperty("field") String field, @JsonProperty("outField") String outField) {
      this.field = field;
      this.outField = outField;
    }

    @JsonProperty("field")
    public String getField() {
      return field;
    }

    @JsonProperty("outField")
    public String getOutField() {
      return outField;
    }

    @Override
    public String toString() {
      return "FieldRename{" +
          "field='" + field + '\'' +
          ", outField='" + outField + '\'' +
          '}';
    }
  }

}
