/*
 * Builds an attribute join between two SQL Server datasets and returns the joined dataset. join
 * checks that every join field on both sides is alphanumeric or date typed, resolves the entity
 * types of those fields, and builds the rename map for right-side fields. generateAttributeJoinSql
 * then has the shared join utility produce the SQL, and the result goes to a new JoinService to
 * build the dataset. The shared utility is created once in the constructor and calls back into
 * this instance through two adapters: one writes the equality join expression and indexes
 * catalogued join fields, the other hands date-component work to DateComponentUtils.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.connectors.DateComponentUtil;
import com.esri.insights.connectors.JoinExpressionUtil;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedAttributeJoinUtil;
import com.esri.insights.connectors.SharedJoinFieldUtil;
import com.esri.insights.sqlserver.CardinalityServiceMSSQL;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.utils.SqlServerCoalesceSQL;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AttributeJoinService {

  private final SqlServerIndexService indexService;
  private final ExtentService extentService;
  private final CardinalityServiceMSSQL cardinalityService;
  /**
   * Holds the SQL Server coalesce builder, the enquoter and the two adapters built below, so every
   * join from this service writes its SQL the same way.
   */
  private final SharedAttributeJoinUtil<SqlServerDataset, SqlServerField> attributeJoinUtil;

  public AttributeJoinService(SqlServerIndexService indexService, ExtentService extentService, CardinalityServiceMSSQL cardinalityService) {
    this.indexService = indexService;
    this.extentService = extentService;
    this.cardinalityService = cardinalityService;
    // The join-expression adapter captures this instance, so the expression it builds uses the
    // indexService assigned above.
    this.attributeJoinUtil = new SharedAttributeJoinUtil<>(
        new SqlServerCoalesceSQL(),
        createNewJoinExpressionUtil(),
        createNewDateComponentUtil(),
        IdentifierEnquoterMSSQL.ENQUOTER);
  }

  /**
   * Rejects any field whose type is neither alphanumeric nor a date type, naming the field and its
   * type in the error; a numeric join field, for example, fails here before any SQL is built.
   */
  private static void checkAlphanumericOrDateField(SqlServerField field) {
    if (!field.getType().isAlphaNumeric() && !field.getType().isDateType()) {
      throw InsightsException.invalidParameters(String.format("Not an alphanumeric or date field: %s [%s]", field.getName(), field.getType()));
    }
  }

  /**
   * Field lists are built in join-condition order, so the left and right lists line up pairwise
   * with joinConditions.
   */
  public SqlServerDataset join(SqlServerDataset leftDataset,
                               SqlServerDataset rightDataset,
                               JoinParameters.JoinType joinType,
                               List<JoinParameters.JoinCondition> joinConditions,
                               Collection<JoinParameters.FieldRename> fieldRenames,
                               boolean mergeEntities,
                               ResultReceiver resultReceiver,
                               CancellationService cancellationService) {
    // the join fields must be alphanumeric or date fields
    List<SqlServerField> leftFields = joinConditions.stream().
        map(f -> leftDataset.getField(f.getLeft()))
        .collect(Collectors.toList());

    leftFields.forEach(AttributeJoinService::checkAlphanumericOrDateField);

    // The entity type is resolved from the join fields only, not from every field in the dataset.
    EntityType<SqlServerField> leftEntityType = leftDataset.getEntityTypeForFields(leftFields);

    List<SqlServerField> rightFields = joinConditions.stream().
        map(f -> rightDataset.getField(f.getRight()))
        .collect(Collectors.toList());

    rightFields.forEach(AttributeJoinService::checkAlphanumericOrDateField);

    EntityType<SqlServerField> rightEntityType = rightDataset.getEntityTypeForFields(rightFields);

    JoinHelperMSSQL joinHelper = new JoinHelperMSSQL();
    // Maps each source right-field name to its result field after renames; the same map is used to
    // write the SQL and to build the result dataset.
    Map<String, RightField> renameFieldsMap = joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);

    QuerySpecification joinQuerySpec = generateAttributeJoinSql(leftDataset,
        rightDataset,
        joinType,
        joinConditions,
        renameFieldsMap,
        cancellationService);

    // Only a FULL join passes field types to update: index 0 of the list goes with the left side
    // and index 1 with the right. Every other join type passes null for both.
    if (joinType.equals(JoinParameters.JoinType.FULL)) {
      List<Map<String, FieldType>> fieldsToUpdate = SharedJoinFieldUtil.getFieldsToUpdate(leftDataset, rightDataset, joinConditions);
      return new JoinService(extentService, cardinalityService, cancellationService).createDataset(leftDataset,
          leftDataset.getEntityTypes(),
          leftEntityType,
          rightDataset,
          rightDataset.getEntityTypes(),
          rightEntityType,
          joinQuerySpec,
          joinConditions,
          joinType,
          renameFieldsMap,
          fieldsToUpdate.get(0),
          fieldsToUpdate.get(1),
          false,
          mergeEntities
      );
    } else {
      return new JoinService(extentService, cardinalityService, cancellationService).createDataset(leftDataset,
          leftDataset.getEntityTypes(),
          leftEntityType,
          rightDataset,
          rightDataset.getEntityTypes(),
          rightEntityType,
          joinQuerySpec,
          joinConditions,
          joinType,
          renameFieldsMap,
          null,
          null,
          false,
          mergeEntities);
    }
  }

  /**
   * The join SQL reads from each dataset's own table source, and the returned spec wraps that SQL
   * around a spec combined from both inputs.
   */
  private QuerySpecification generateAttributeJoinSql(SqlServerDataset leftDataset,
                                                      SqlServerDataset rightDataset, JoinParameters.JoinType joinType,
                                                      List<JoinParameters.JoinCondition> joinConditions,
                                                      Map<String, RightField> sourceRightFieldNameToResultField,
                                                      CancellationService cancellationService) {

    // The shared utility calls back into getJoinExpression through the adapter from
    // createNewJoinExpressionUtil, so index creation happens while this SQL is built.
    String joinSql = attributeJoinUtil.getJoinSql(leftDataset,
        rightDataset,
        joinType,
        joinConditions,
        sourceRightFieldNameToResultField,
        cancellationService,
        leftDataset.getQuerySpec().getTableSource(),
        rightDataset.getQuerySpec().getTableSource());

    QuerySpecification combinedQuerySpec = QuerySpecification.combine(leftDataset.getQuerySpec(), rightDataset.getQuerySpec());
    return QuerySpecification.newInstance(joinSql, combinedQuerySpec);
  }

  // creates join expression as: l.<left field>=r.<right field>, conditions combined with AND
  private String getJoinExpression(SqlServerDataset leftDataset, SqlServerDataset rightDataset, List<JoinParameters.JoinCondition> joinConditions, CancellationService cancellationService) {
    // Each condition becomes one left=right term with l and r as table aliases, and the terms are
    // joined with " AND ". Two conditions give "l.a=r.b AND l.c=r.d" in shape, and an empty
    // condition list gives an empty string.
    return joinConditions.stream().map(j -> {
      SqlServerField leftField = leftDataset.getField(j.getLeft());
      SqlServerField rightField = rightDataset.getField(j.getRight());

      String left = "l." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(leftField.getInternalName());
      String right = "r." + IdentifierEnquoterMSSQL.ENQUOTER.enquote(rightField.getInternalName());

      // a timestamp joined against a time or date field is cast to that type
      left = castIfNeeded(leftField, rightField, left);
      // The cast is tried in both directions, so whichever side is the timestamp gets cast. A left
      // TIMESTAMP with a right DATE gives CAST(l.x AS DATE) on the left and the right side
      // unchanged.
      right = castIfNeeded(rightField, leftField, right);

      // fields with a catalog id get an index
      if (leftField.getCatalogId() != null) {
        // An index is requested once per condition for each side whose field has a non-null
        // catalog id.
        indexService.newIndex(List.of(leftField), leftDataset, cancellationService);
      }

      if (rightField.getCatalogId() != null) {
        indexService.newIndex(List.of(rightField), rightDataset, cancellationService);
      }

      return left + "=" + right;
    }).
        collect(Collectors.joining(" AND "));
  }

  /**
   * Casts only when this field is TIMESTAMP and the other is TIME or DATE. Two timestamps, or a
   * DATE facing a TIMESTAMP, come back unchanged.
   */
  private static String castIfNeeded(SqlServerField thisField, SqlServerField otherField, String fieldText) {
    if (thisField.getType() == FieldType.TIMESTAMP && otherField.getType() == FieldType.TIME) {
      return "CAST(" + fieldText + " AS TIME)";
    } else if (thisField.getType() == FieldType.TIMESTAMP && otherField.getType() == FieldType.DATE
    ) {
      return "CAST(" + fieldText + " AS DATE)";
    } else {
      return fieldText;
    }
  }

  private static DateComponentUtil<SqlServerField> createNewDateComponentUtil() {
    return new DateComponentUtil<>() {
      @Override
      public List<SqlServerField> createDateComponentFields(
          SqlServerField joinField, String internalName, String table, Set<String> usedFieldNames, Set<String> usedInternalNames, FieldType dateFormat, boolean enquoteParentField, Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
        // Throws if any of these arguments is null; otherwise the work goes to DateComponentUtils
        // with the field, internal name, used-name sets, date format and rename map.
        if (joinField == null || internalName == null || usedFieldNames == null || usedInternalNames == null || dateFormat == null) {
          throw new UnsupportedOperationException("This method is not supported in this connector");
        }
        return DateComponentUtils.createDateComponentFields(
            joinField,
            internalName,
            usedFieldNames,
            usedInternalNames,
            dateFormat,
            requestedDateChildFieldRenameMap);
      }

      @Override
      public String createDateComponentsSql(List<SqlServerField> childFields) {
        // Builds the SQL for the child fields that createDateComponentFields produced.
        return DateComponentUtils.createDateComponentsSql(childFields);
      }
    };
  }

  /**
   * The returned lambda throws if any argument is null; otherwise it builds the expression with
   * this instance's getJoinExpression, so indexes go through this service's indexService.
   */
  public JoinExpressionUtil<SqlServerDataset, SqlServerField> createNewJoinExpressionUtil() {
    return (leftDataset, rightDataset, joinConditions, cancellationService) -> {
      if (leftDataset == null || rightDataset == null || joinConditions == null || cancellationService == null) {
        throw new UnsupportedOperationException("This method is not supported in this connector");
      }
      return getJoinExpression(leftDataset, rightDataset, joinConditions, cancellationService);
    };
  }
}
