/*
 * Builds the SQL for an attribute join of two JDBC datasets and wraps it as a new dataset. join
 * first resolves how each right field is renamed, then getJoinSql picks one of two query shapes. A
 * FULL join coalesces the key columns and, as a side effect, fills the caller's maps with
 * date-part child fields for keys that have them. Any other join type selects every left column
 * plus the included right columns. Both shapes use getJoinExpression for the ON clause, and the
 * parameters and CTEs of both source datasets are merged into the result.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.tools.toolutils.JdbcCoalesceSQL;
import com.esri.insights.connector.jdbc.tools.toolutils.JoinHelperJDBC;
import com.esri.insights.connector.jdbc.utils.DateComponentGenerator;
import com.esri.insights.connectors.DateComponentUtil;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedCoalesceSQL;
import com.esri.insights.connectors.SharedJoinFieldUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AttributeJoinServiceJDBC extends JoinServiceJDBC {

  /**
   * When true, key values are trimmed of spaces and lower-cased before comparison, but only on
   * dialects with the number-to-string join capability, since that step sits inside the capability
   * branch.
   */
  private final boolean isIgnoreCasingAndWhitespace;

  public AttributeJoinServiceJDBC(SQLDialect sqlDialect,
                                  CancellationService cancellationService,
                                  CardinalityServiceJDBC cardinalityService,
                                  ExtentServiceJDBC extentService,
                                  DatasetJDBC leftDataset,
                                  DatasetJDBC rightDataset,
                                  boolean isIgnoreCasingAndWhitespace) {
    super(sqlDialect, cancellationService, cardinalityService, extentService, leftDataset, rightDataset);
    this.isIgnoreCasingAndWhitespace = isIgnoreCasingAndWhitespace;
  }

  /**
   * Renames are resolved before getJoinSql so right columns get their target internal names in the
   * SQL. The same rename map, and the child-field maps filled during SQL generation, are then
   * handed to createDataset; on a FULL join put is called on any non-null child-field map, so such
   * maps must be mutable.
   */
  public DatasetJDBC join(JoinParameters.JoinType joinType,
                          List<JoinParameters.JoinCondition> joinConditions,
                          Collection<JoinParameters.FieldRename> fieldRenames,
                          List<Map<String, FieldType>> fieldsToUpdate,
                          Map<String, List<FieldJDBC>> newLeftChildFields,
                          Map<String, List<FieldJDBC>> newRightChildFields) {

    final JoinHelperJDBC joinHelper = new JoinHelperJDBC(sqlDialect);
    final Map<String, RightField> rightFieldsRenameMap = joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);
    final QuerySpecification joinQuerySpec = getJoinSql(joinType,
      joinConditions,
      rightFieldsRenameMap,
      fieldsToUpdate,
      newLeftChildFields,
      newRightChildFields);

    return createDataset(joinType, joinConditions, joinQuerySpec, rightFieldsRenameMap, fieldsToUpdate, newLeftChildFields, newRightChildFields);
  }

  @Override
  protected String getJoinExpression(List<JoinParameters.JoinCondition> joinConditions) {

    // Each condition becomes one equality between aliased columns, and all of them are joined with
    // AND. Mixed temporal types are reduced to their shared part first: TIME against TIMESTAMP
    // compares only the time, and DATE against TIMESTAMP only the date. Both sides are wrapped so
    // the two expressions stay alike.
    return joinConditions.stream()
      .map(j -> {
        final FieldJDBC leftField = leftDataset.getField(j.getLeft());
        final FieldJDBC rightField = rightDataset.getField(j.getRight());
        final FieldType leftType = leftField.getType();
        final FieldType rightType = rightField.getType();
        String left = "l." + sqlDialect.enquote(leftField.getInternalName());
        String right = "r." + sqlDialect.enquote(rightField.getInternalName());
        if ((leftType == FieldType.TIME && rightType == FieldType.TIMESTAMP) || (leftType == FieldType.TIMESTAMP && rightType == FieldType.TIME)) {
          right = sqlDialect.getFunction(SQLFunctionName.EXTRACT_TIME).translate(right);
          left = sqlDialect.getFunction(SQLFunctionName.EXTRACT_TIME).translate(left);
        }
        if ((leftType == FieldType.DATE && rightType == FieldType.TIMESTAMP) || (leftType == FieldType.TIMESTAMP && rightType == FieldType.DATE)) {
          right = sqlDialect.getFunction(SQLFunctionName.EXTRACT_DATE).translate(right);
          left = sqlDialect.getFunction(SQLFunctionName.EXTRACT_DATE).translate(left);
        }
        // compare both sides as text so numbers can be joined to strings
        if (sqlDialect.supportCapability(Capabilities.SUPPORT_JOIN_NUMBERS_STRING)) {
          // Worked case with ignore-casing on: a left key k becomes roughly LOWER(TRIM(' ',
          // CAST(l.k AS text))) in the dialect's syntax, so ' Abc' and 'abc' match. The cast is
          // applied whenever the capability holds, even when both keys already share a type.
          final String textType = sqlDialect.getColumnTypes().get(SQLParameterType.STRING);
          left = sqlDialect.getFunction(SQLFunctionName.CAST).translate(left, textType);
          right = sqlDialect.getFunction(SQLFunctionName.CAST).translate(right, textType);
          if (isIgnoreCasingAndWhitespace) {
            left = sqlDialect.getFunction(SQLFunctionName.LOWER).translate(sqlDialect.getFunction(SQLFunctionName.TRIM).translate("' '", left));
            right = sqlDialect.getFunction(SQLFunctionName.LOWER).translate(sqlDialect.getFunction(SQLFunctionName.TRIM).translate("' '", right));
          }
        }
        return left + "=" + right;
      })
      .collect(Collectors.joining(" AND "));
  }

  /**
   * Rejects any field whose type is not alphanumeric by throwing an invalid-parameters
   * InsightsException that names the field and its type; it returns normally otherwise.
   */
  public static void checkAlphanumericField(FieldJDBC field) {
    if (!field.getType().isAlphaNumeric()) {
      throw InsightsException.invalidParameters(String.format("Not an alphanumeric field: %s [%s]", field.getName(), field.getType()));
    }
  }

  public QuerySpecification getJoinSql(JoinParameters.JoinType joinType,
                                       List<JoinParameters.JoinCondition> joinConditions,
                                       Map<String, RightField> sourceRightFieldNameToResultField,
                                       List<Map<String, FieldType>> fieldsToUpdate,
                                       Map<String, List<FieldJDBC>> newLeftChildFields,
                                       Map<String, List<FieldJDBC>> newRightChildFields) {

    final String joinSql;
    // Only the FULL branch coalesces keys, since in an unmatched row of a full join either side's
    // key may be null. The child-field maps are filled only on this branch.
    if (joinType == JoinParameters.JoinType.FULL) {
      final JdbcCoalesceSQL coalesceUtil = new JdbcCoalesceSQL(sqlDialect, sourceRightFieldNameToResultField);
      joinSql = getFullJoinSql(joinConditions, sourceRightFieldNameToResultField, coalesceUtil);
      generateNewChildFields(joinConditions, sourceRightFieldNameToResultField, coalesceUtil, fieldsToUpdate, newLeftChildFields, newRightChildFields);
    } else {
      // The join type's enum name is pasted in front of JOIN, so each constant that reaches this
      // branch must be a valid SQL join keyword. A constant named X yields SELECT l.*, r."a",...
      // FROM (left) l X JOIN (right) r ON l."k"=r."k".
      joinSql = StringTemplate.format("SELECT l.*, ${rightFields} FROM (${left}) l ${joinType} JOIN (${right}) r ON ${leftToRightKeys}")
        .put("rightFields", rightDataset.getFields().stream()
          .filter(f -> isIncludedInResultSql(f, joinConditions, sourceRightFieldNameToResultField))
          .map(f -> getRightField(f, sourceRightFieldNameToResultField))
          .collect(Collectors.joining(",")))
        .put("left", getLeftSource(joinConditions))
        .put("joinType", joinType.name())
        .put("leftToRightKeys", getJoinExpression(joinConditions))
        .put("right", getRightSource(joinConditions, sourceRightFieldNameToResultField))
        .build();
    }
    // The join SQL refers to both sources, so the parameters and CTEs of both dataset queries are
    // gathered into one specification that the new query is built on.
    final QuerySpecification combinedQuerySpec = QuerySpecification.gatherParamsAndCTEs(leftDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()),
      rightDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()));

    return QuerySpecification.newInstance(joinSql, combinedQuerySpec);
  }

  private boolean isIncludedInResultSql(FieldJDBC field, List<JoinParameters.JoinCondition> joinConditions, Map<String, RightField> sourceRightFieldNameToResultField) {
    // A right field stays in the output if it is not excluded from the query, if it is a right
    // join key, or if it is a child field tied to a right key or a rename. Both sets are rebuilt
    // on every call.
    final Set<FieldJDBC> rightJoinFields = joinConditions.stream().map(f -> rightDataset.getField(f.getRight())).collect(Collectors.toSet());
    final Set<FieldJDBC> rightChildFieldsInJoinOrRename = getChildFieldsInRightConditionAndRename(joinConditions.stream().map(JoinParameters.JoinCondition::getRight).collect(Collectors.toList()), sourceRightFieldNameToResultField);
    return (!field.isExcludedFromQuery()) || rightJoinFields.contains(field) || rightChildFieldsInJoinOrRename.contains(field);
  }

  private String getFullJoinSql(List<JoinParameters.JoinCondition> joinConditions, Map<String, RightField> sourceRightFieldNameToResultField, JdbcCoalesceSQL coalesceUtil) {

    // Neutral fields are those not named as a key in any condition (matched by name) and not
    // excluded. Keys come from the coalesce expressions instead. Left neutral fields keep their
    // internal names, while right ones go through getRightField for renames.
    final String leftNeutralFields = leftDataset.getFields().stream()
      .filter(f -> joinConditions.stream().noneMatch(c -> f.getName().equals(leftDataset.getField(c.getLeft()).getName())))
      .filter(f -> !f.isExcludedFromQuery())
      .map(f -> "l." + sqlDialect.enquote(f.getInternalName()))
      .collect(Collectors.joining(","));

    final String rightNeutralFields = rightDataset.getFields().stream()
      .filter(f -> joinConditions.stream().noneMatch(c -> f.getName().equals(rightDataset.getField(c.getRight()).getName())))
      .filter(f -> !f.isExcludedFromQuery())
      .map(f -> getRightField(f, sourceRightFieldNameToResultField))
      .collect(Collectors.joining(","));

    return StringTemplate.format("SELECT ${leftNeutralFields}, ${leftJoinFields}, ${rightNeutralFields}, ${rightJoinFields} FROM (${left}) l FULL JOIN (${right}) r ON ${leftToRightKeys}")
      .put("leftNeutralFields", leftNeutralFields)
      .put("leftJoinFields", coalesceUtil.getLeftJoinFieldsExpression(leftDataset, rightDataset, joinConditions))
      .put("rightNeutralFields", rightNeutralFields)
      .put("rightJoinFields", coalesceUtil.getRightJoinFieldsExpression(leftDataset, rightDataset, joinConditions, sourceRightFieldNameToResultField))
      .put("left", getLeftSource(joinConditions))
      .put("leftToRightKeys", getJoinExpression(joinConditions))
      .put("right", getRightSource(joinConditions, sourceRightFieldNameToResultField))
      .build();

  }

  private void generateNewChildFields(List<JoinParameters.JoinCondition> joinConditions,
                                      Map<String, RightField> sourceRightFieldNameToResultField,
                                      JdbcCoalesceSQL coalesceUtil,
                                      List<Map<String, FieldType>> fieldsToUpdate,
                                      Map<String, List<FieldJDBC>> newLeftChildFields,
                                      Map<String, List<FieldJDBC>> newRightChildFields) {

    // filterDatasetFields returns one list per side, index 0 for left and 1 for right. Their names
    // and internal names are passed on as already used, so generated child fields avoid those
    // names.
    final List<FieldJDBC>[] filteredFields = coalesceUtil.filterDatasetFields(leftDataset, rightDataset, joinConditions);
    final DateComponentUtil<FieldJDBC> dateUtils = newDateUtils(sqlDialect);

    joinConditions.forEach((JoinParameters.JoinCondition c) -> {

      // fieldsToUpdate must hold at least two entries: left type overrides at 0 and right at 1.
      // Either entry may be null, in which case fields keep their own types.
      final Map<String, FieldType> leftFieldsTypeToUpdate = fieldsToUpdate.get(0);
      final Map<String, FieldType> rightFieldsTypeToUpdate = fieldsToUpdate.get(1);
      final FieldJDBC left = leftDataset.getField(c.getLeft());
      final FieldJDBC right = rightDataset.getField(c.getRight());
      // Only keys with child fields need new children. The coalesce SQL is built once per
      // condition, using any overridden key types, and the same expression feeds both sides' child
      // generation.
      if (left.hasChildFields() || right.hasChildFields()) {
        final String coalesceSql = coalesceUtil.getCoalesceSql(leftDataset,
          rightDataset,
          (leftFieldsTypeToUpdate != null && leftFieldsTypeToUpdate.containsKey(left.getName())) ? leftFieldsTypeToUpdate.get(left.getName()) : left.getType(),
          (rightFieldsTypeToUpdate != null && rightFieldsTypeToUpdate.containsKey(right.getName())) ? rightFieldsTypeToUpdate.get(right.getName()) : right.getType(),
          c);

        if (left.hasChildFields()) {
          updateLeftChildFields(dateUtils, coalesceSql, leftFieldsTypeToUpdate, filteredFields[0], left, right, newLeftChildFields);
        }
        if (right.hasChildFields()) {
          updateRightChildFields(dateUtils, coalesceSql, rightFieldsTypeToUpdate, sourceRightFieldNameToResultField, filteredFields[1], left, right, newRightChildFields);
        }
      }

    });

  }

  private void updateLeftChildFields(DateComponentUtil<FieldJDBC> dateUtils,
                                     String coalesceSql,
                                     Map<String, FieldType> leftFieldsTypeToUpdate,
                                     List<FieldJDBC> filteredFields,
                                     FieldJDBC left,
                                     FieldJDBC right,
                                     Map<String, List<FieldJDBC>> newLeftChildFields) {

    // A null map means no left children are generated. Otherwise children are built over the
    // coalesce expression, typed by the effective type of the key pair, with no renames. Each
    // child is then rebuilt so a type override keyed by its name wins, and the list replaces any
    // earlier entry for the same parent name.
    if (newLeftChildFields != null) {
      final List<FieldJDBC> leftChildFields = dateUtils.createDateComponentFields(left,
        coalesceSql,
        leftDataset.getName(),
        filteredFields.stream().map(AbstractField::getName).collect(Collectors.toSet()),
        filteredFields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toSet()),
        SharedJoinFieldUtil.getEffectiveFieldType(left, right),
        false,
        Collections.emptyMap());
      newLeftChildFields.put(left.getName(), leftChildFields.stream()
        .map(f -> ((FieldJDBC.Builder) new FieldJDBC.Builder<>(f).withType(
          (leftFieldsTypeToUpdate != null && leftFieldsTypeToUpdate.containsKey(f.getName())) ?
            leftFieldsTypeToUpdate.get(f.getName()) :
            f.getType()))
          .build())
        .collect(Collectors.toList()));
    }

  }

  private void updateRightChildFields(DateComponentUtil<FieldJDBC> dateUtils,
                                      String coalesceSql,
                                      Map<String, FieldType> rightFieldsTypeToUpdate,
                                      Map<String, RightField> sourceRightFieldNameToResultField,
                                      List<FieldJDBC> filteredFields,
                                      FieldJDBC left,
                                      FieldJDBC right,
                                      Map<String, List<FieldJDBC>> newRightChildFields) {
    // Same flow as the left side, except that requested renames of right date-part fields come
    // from the rename map, so the generated children carry those names.
    if (newRightChildFields != null) {
      final Map<String, RightDatePartField> requestedDateChildFieldRenameMap = SharedCoalesceSQL.getRequiredNewDatePartFields(sourceRightFieldNameToResultField, rightDataset);
      final List<FieldJDBC> rightChildFields = dateUtils.createDateComponentFields(right,
        coalesceSql,
        rightDataset.getName(),
        filteredFields.stream().map(AbstractField::getName).collect(Collectors.toSet()),
        filteredFields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toSet()),
        SharedJoinFieldUtil.getEffectiveFieldType(right, left),
        false,
        requestedDateChildFieldRenameMap);
      newRightChildFields.put(right.getName(), rightChildFields.stream()
        .map(f -> ((FieldJDBC.Builder) new FieldJDBC.Builder<>(f).withType(
          (rightFieldsTypeToUpdate != null && rightFieldsTypeToUpdate.containsKey(f.getName())) ?
            rightFieldsTypeToUpdate.get(f.getName()) :
            f.getType()))
          .build())
        .collect(Collectors.toList()));
    }
  }

  private String getRightField(FieldJDBC f, Map<String, RightField> sourceRightFieldNameToResultField) {
    // The rename map must hold an entry for every right field that reaches here. If the target
    // internal name equals the current one, the column is selected as is. Otherwise it is aliased:
    // internal name pop with target pop_1 gives r."pop" AS "pop_1" in the dialect's quoting.
    final String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
    if (targetInternalName.equals(f.getInternalName())) {
      return "r." + sqlDialect.enquote(f.getInternalName());
    } else {
      return "r." + sqlDialect.enquote(f.getInternalName()) + " AS " + sqlDialect.enquote(targetInternalName);
    }
  }

  private static DateComponentUtil<FieldJDBC> newDateUtils(SQLDialect sqlDialect) {

    // Adapts the shared date-component interface to DateComponentGenerator for this dialect. The
    // table and enquoteParentField arguments are ignored. A null join field, expression, used-name
    // set or date type raises UnsupportedOperationException instead of producing fields.
    return new DateComponentUtil<FieldJDBC>() {
      @Override
      public List<FieldJDBC> createDateComponentFields(FieldJDBC joinField,
                                                       String internalName,
                                                       String table,
                                                       Set<String> usedFieldNames,
                                                       Set<String> usedInternalNames,
                                                       FieldType dateFormat,
                                                       boolean enquoteParentField,
                                                       Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        if (joinField != null
          && internalName != null
          && usedFieldNames != null
          && usedInternalNames != null && dateFormat != null) {
          return DateComponentGenerator.generateFields(sqlDialect, joinField.getName(),
            joinField.getAlias(),
            internalName,
            usedFieldNames,
            usedInternalNames,
            dateFormat,
            requestedDateChildFieldRenameMap);
        } else {
          throw new UnsupportedOperationException("This method is not supported in this connector");
        }
      }

      @Override
      public String createDateComponentsSql(List<FieldJDBC> childFields) {
        return DateComponentGenerator.generateSql(sqlDialect.getIdentifierEnquoter(), childFields);
      }
    };

  }

  @Override
  protected State getState() {
    // The joined dataset's state combines both inputs' states through State.mix.
    return State.mix(leftDataset.getState(), rightDataset.getState());
  }

}
