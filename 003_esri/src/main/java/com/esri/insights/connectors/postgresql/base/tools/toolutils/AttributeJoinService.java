/*
 * Builds an attribute join of two PostgreSQL datasets on one or more field pairs and returns the
 * joined dataset. The join method first checks every left and right join field, resolves each
 * side's entity type and builds the right-field rename map. It then asks the shared attribute-join
 * utility for the SQL and hands all of it to JoinService to create the result. The shared utility
 * is wired with two callbacks defined here: one renders the join expression and creates missing
 * indexes, the other builds date-part fields. Full joins also pass per-side field type updates.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters.FieldRename;
import com.esri.insights.api.analysis.JoinParameters.JoinCondition;
import com.esri.insights.api.analysis.JoinParameters.JoinType;
import com.esri.insights.connectors.DateComponentUtil;
import com.esri.insights.connectors.JoinExpressionUtil;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedAttributeJoinUtil;
import com.esri.insights.connectors.SharedJoinFieldUtil;
import com.esri.insights.connectors.postgresql.base.CardinalityServicePostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

public class AttributeJoinService {

  /**
   * Creates the result dataset from the generated SQL; built once from the constructor's
   * collaborators.
   */
  private final JoinService joinService;
  /**
   * Used only by the join expression callback, to escape join columns and to create indexes on
   * them.
   */
  private final PostgresIndexService indexService;
  /**
   * Produces the join SQL; it holds the callbacks created below, so it calls back into this
   * instance.
   */
  private final SharedAttributeJoinUtil<PostgresDataset, PostgresField> attributeJoinUtil;

  public AttributeJoinService(ExtentService extentService,
                              ResultReceiver resultReceiver,
                              SQLRunner sqlRunner,
                              CardinalityServicePostgres cardinalityService,
                              PostgresIndexService indexService) {

    this.joinService = new JoinService(extentService, sqlRunner, cardinalityService, resultReceiver);
    this.indexService = indexService;
    // The join expression lambda captures this instance and reads indexService only when the
    // utility invokes it, not while it is being built here.
    this.attributeJoinUtil = new SharedAttributeJoinUtil<>(new PostgresServerCoalesceSQL(),
      createNewJoinExpressionUtil(), createNewDateComponentUtil(), ENQUOTER);

  }

  /**
   * Rejects a join field whose type is neither alphanumeric nor a date, with an invalid-parameters
   * error naming the field and its type.
   */
  private static void checkAlphanumericOrDateField(PostgresField field) {
    if (!field.getType().isAlphaNumeric() && !field.getType().isDateType()) {
      throw InsightsException.invalidParameters(String.format("Not an alphanumeric or date field: %s [%s]",
        field.getName(), field.getType()));
    }
  }

  public PostgresDataset join(PostgresDataset leftDataset,
                              PostgresDataset rightDataset,
                              JoinType joinType,
                              List<JoinCondition> joinConditions,
                              Collection<FieldRename> fieldRenames,
                              boolean mergeEntities,
                              CancellationService cancellationService) {

    // One left field per join condition, in condition order; a field named by two conditions is
    // looked up twice.
    List<PostgresField> leftFields = joinConditions
      .stream()
      .map(f -> leftDataset.getField(f.getLeft()))
      .collect(Collectors.toList());
    // All left fields are checked before any right field, and both sides before any SQL is
    // generated, so an invalid join fails before indexes are created or SQL is run.
    leftFields.forEach(AttributeJoinService::checkAlphanumericOrDateField);
    EntityType<PostgresField> leftEntityType = leftDataset.getEntityTypeForFields(leftFields);

    List<PostgresField> rightFields = joinConditions
      .stream()
      .map(f -> rightDataset.getField(f.getRight()))
      .collect(Collectors.toList());
    rightFields.forEach(AttributeJoinService::checkAlphanumericOrDateField);
    EntityType<PostgresField> rightEntityType = rightDataset.getEntityTypeForFields(rightFields);

    JoinHelperPostgres joinHelper = new JoinHelperPostgres();
    // Maps right field names to their result fields after the requested renames; the same map
    // feeds both the SQL and the result dataset, so their column names agree.
    Map<String, RightField> renameFieldsMap = joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);
    String sql = generateAttributeJoinSql(leftDataset, rightDataset, joinType, joinConditions, renameFieldsMap, cancellationService);

    // For a FULL join, entries 0 and 1 of the list from getFieldsToUpdate are passed as the left
    // and right field type updates; every other join type passes null for both.
    if (joinType.equals(JoinType.FULL)) {
      List<Map<String, FieldType>> fieldsToUpdate = SharedJoinFieldUtil.getFieldsToUpdate(leftDataset, rightDataset, joinConditions);
      return joinService.createDataset(leftDataset, leftDataset.getEntityTypes(), leftDataset.getRelationships(), leftEntityType,
        rightDataset, rightDataset.getEntityTypes(), rightDataset.getRelationships(), rightEntityType,
        sql, joinConditions, joinType, renameFieldsMap, fieldsToUpdate.get(0), fieldsToUpdate.get(1),
        false, mergeEntities, cancellationService);
    } else {
      return joinService.createDataset(leftDataset, leftDataset.getEntityTypes(), leftDataset.getRelationships(), leftEntityType,
        rightDataset, rightDataset.getEntityTypes(), rightDataset.getRelationships(), rightEntityType,
        sql, joinConditions, joinType, renameFieldsMap, null, null, false, mergeEntities, cancellationService);
    }
  }


  private String generateAttributeJoinSql(final PostgresDataset leftDataset, final PostgresDataset rightDataset, final JoinType joinType, final List<JoinCondition> joinConditions, final Map<String, RightField> sourceRightFieldNameToResultField, final CancellationService cancellationService) {
    return attributeJoinUtil.getJoinSql(leftDataset,
      rightDataset,
      joinType,
      joinConditions,
      sourceRightFieldNameToResultField,
      cancellationService,
      leftDataset.getQuerySpec().getTableSource(),
      rightDataset.getQuerySpec().getTableSource()
    );
  }

  /**
   * Renders the conditions as left=right pairs joined by AND, each side being the index service's
   * escaped expression with prefix l. or r.; two conditions give two pairs around one AND. As a
   * side effect, each side whose field has a table gets an index if it is missing; a field without
   * a table gets none.
   */
  private String getJoinExpression(PostgresDataset leftDataset, PostgresDataset rightDataset, List<JoinCondition> joinConditions, CancellationService cancellationService) {
    return joinConditions
      .stream()
      .map(j -> {
        PostgresField leftField = leftDataset.getField(j.getLeft());
        PostgresField rightField = rightDataset.getField(j.getRight());
        // l. and r. are the table aliases this expression assumes for the left and right sides.
        String left = indexService.getLeftFieldEscapedExpresssion(leftField, rightField, "l.");
        String right = indexService.getRightFieldEscapedExpresssion(leftField, rightField, "r.");
        if (leftField.getTable() != null) {
          indexService.createIndexIfMissingLeft(leftField, rightField, cancellationService);
        }
        if (rightField.getTable() != null) {
          indexService.createIndexIfMissingRight(leftField, rightField, cancellationService);
        }
        return left + "=" + right;
      })
      .collect(Collectors.joining(" AND "));
  }

  private static DateComponentUtil<PostgresField> createNewDateComponentUtil() {
    return new DateComponentUtil<PostgresField>() {
      @Override
      public List<PostgresField> createDateComponentFields(PostgresField joinField, String internalName, String table, Set<String> usedFieldNames, Set<String> usedInternalNames, FieldType dateFormat, boolean enquoteParentField, Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        // A null in any of these arguments raises UnsupportedOperationException; otherwise the
        // parent field's name and alias go to DateComponentUtils, and the rename map, which is not
        // null-checked, is passed straight through.
        if (joinField == null ||
          internalName == null ||
          table == null ||
          usedFieldNames == null ||
          usedInternalNames == null ||
          dateFormat == null) {
          throw new UnsupportedOperationException("This method is not supported in this connector");
        } else {
          return DateComponentUtils.createDateComponentFields(joinField.getName(), internalName, joinField.getAlias(), table, usedFieldNames, usedInternalNames, dateFormat, enquoteParentField, requestedDateChildFieldRenameMap);
        }
      }

      @Override
      public String createDateComponentsSql(List<PostgresField> childFields) {
        return DateComponentUtils.createDateComponentsSql(childFields);
      }
    };
  }

  /**
   * Returns a callback that rejects null arguments with UnsupportedOperationException and
   * otherwise delegates to getJoinExpression, which also creates indexes.
   */
  public JoinExpressionUtil<PostgresDataset, PostgresField> createNewJoinExpressionUtil() {
    return (leftDataset, rightDataset, joinConditions, cancellationService) -> {
      if (leftDataset == null ||
        rightDataset == null ||
        joinConditions == null ||
        cancellationService == null) {
        throw new UnsupportedOperationException("This method is not supported in this connector");
      } else {
        return getJoinExpression(leftDataset, rightDataset, joinConditions, cancellationService);
      }
    };
  }

}
