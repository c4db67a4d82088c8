/*
 * Joins two Oracle datasets on field equality. join checks that every join field is text or
 * date-like and resolves the field renames. The shared attribute-join utility then writes the SQL
 * over both sources, and the Oracle join service forms the new dataset from it. The utility calls
 * back into this class through the join-expression factory, which turns each condition into an
 * equality on comparable expressions and requests indexes on catalogued join fields as a side
 * effect. The fuzzy-match flag, fixed at construction, switches string comparisons to trimmed
 * values.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.DateComponentUtil;
import com.esri.insights.connectors.JoinExpressionUtil;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedAttributeJoinUtil;
import com.esri.insights.connectors.SharedJoinFieldUtil;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.tools.toolutils.DateComponentUtils;
import com.esri.insights.oracle.utils.OracleCoalesceSQL;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class OracleAttributeJoinService {

    private final OracleIndexService indexService;
    private final OracleJoinService joinService;
    /**
     * When true, any condition where either side is a STRING field compares both sides with
     * leading and trailing spaces trimmed.
     */
    private final boolean fuzzyMatch;
    private final SharedAttributeJoinUtil<OracleDataset, OracleField> attributeJoinUtil;

    public OracleAttributeJoinService(OracleIndexService indexService,
                                      OracleExtentService extentService,
                                      CardinalityServiceOracle cardinalityService, boolean fuzzyMatch) {
        this.indexService = indexService;
        this.fuzzyMatch = fuzzyMatch;
        joinService = new OracleJoinService(extentService, cardinalityService);
        // The join-expression factory captures this instance, so indexService and fuzzyMatch must
        // already be assigned, as they are above, before the utility is built.
        this.attributeJoinUtil = new SharedAttributeJoinUtil<>(new OracleCoalesceSQL(),
                createNewJoinExpressionUtil(),
                createNewDateComponentUtil(),
                IdentifierEnquoterOracle.ENQUOTER);
    }

    public OracleDataset join(OracleDataset leftDataset, OracleDataset rightDataset, JoinParameters.JoinType joinType,
                              List<JoinParameters.JoinCondition> joinConditions, Collection<JoinParameters.FieldRename> fieldRenames,
                              CancellationService cancellationService) {
        // Fields are looked up per condition in order, so leftFields and rightFields line up index
        // by index with joinConditions.
        List<OracleField> leftFields = joinConditions.stream().map(f -> leftDataset.getField(f.getLeft())).collect(Collectors.toList());
        // Validation runs before any SQL is built or any index requested, so a join field that is
        // neither alphanumeric nor a date type fails the call with an invalid-parameters error.
        leftFields.forEach(OracleAttributeJoinService::checkAlphanumericOrDateField);
        EntityType<OracleField> leftEntityType = leftDataset.getEntityTypeForFields(leftFields);
        List<OracleField> rightFields = joinConditions.stream().map(f -> rightDataset.getField(f.getRight())).collect(Collectors.toList());
        rightFields.forEach(OracleAttributeJoinService::checkAlphanumericOrDateField);
        EntityType<OracleField> rightEntityType = rightDataset.getEntityTypeForFields(rightFields);
        JoinHelperOracle joinHelper = new JoinHelperOracle();
        // Maps right-side field names to their result fields after the requested renames; the same
        // map is passed both to the SQL writer and to dataset creation.
        Map<String, RightField> renameFieldsMap = joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);
        QuerySpecification joinQuerySpec = generateAttributeJoinSql(leftDataset, rightDataset, joinType,
                joinConditions, renameFieldsMap, cancellationService);
        // Only a FULL join passes the two type-update maps from SharedJoinFieldUtil, elements 0
        // and 1 in the two slots after the rename map; every other join type passes null for both.
        if (joinType.equals(JoinParameters.JoinType.FULL)) {
            List<Map<String, FieldType>> fieldsToUpdate = SharedJoinFieldUtil.getFieldsToUpdate(leftDataset, rightDataset, joinConditions);
            return joinService.createDataset(leftDataset, leftDataset.getEntityTypes(), leftEntityType,
                    rightDataset, rightDataset.getEntityTypes(), rightEntityType,
                    joinQuerySpec, joinConditions, joinType, renameFieldsMap,
                    fieldsToUpdate.get(0), fieldsToUpdate.get(1), false, cancellationService);
        } else {
            return joinService.createDataset(leftDataset, leftDataset.getEntityTypes(), leftEntityType,
                    rightDataset, rightDataset.getEntityTypes(), rightEntityType,
                    joinQuerySpec, joinConditions, joinType, renameFieldsMap, null, null, false, cancellationService);
        }
    }

    /**
     * The utility writes the join SQL over each side's table source, and the result is wrapped in
     * a specification combined from both inputs' specifications rather than bound to one side.
     */
    private QuerySpecification generateAttributeJoinSql(OracleDataset leftDataset, OracleDataset rightDataset,
        JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions,
        Map<String, RightField> sourceRightFieldNameToResultField, CancellationService cancellationService) {
        String joinSql = attributeJoinUtil.getJoinSql(leftDataset, rightDataset, joinType, joinConditions,
                sourceRightFieldNameToResultField, cancellationService, leftDataset.getQuerySpec().getTableSource(),
                rightDataset.getQuerySpec().getTableSource());
        final QuerySpecification combinedQuerySpec = QuerySpecification.combine(leftDataset.getQuerySpec(),
                rightDataset.getQuerySpec());
        return QuerySpecification.newInstance(joinSql,
                combinedQuerySpec);
    }

    /**
     * Builds the ON clause: one equality per condition joined with AND, so two conditions give A=B
     * AND C=D; the prefixes l. and r. qualify each side's column.
     */
    private String getJoinExpression(OracleDataset leftDataset, OracleDataset rightDataset,
        List<JoinParameters.JoinCondition> joinConditions, CancellationService cancellationService) {
        return joinConditions.stream().map(j -> {
            OracleField leftField = leftDataset.getField(j.getLeft());
            OracleField rightField = rightDataset.getField(j.getRight());
            // A TIMESTAMP paired with a TIME, in either order, makes both sides compare as
            // HH24:MI:SS text, that is, time of day only.
            boolean castBothToTimestamp = (leftField.getType() == FieldType.TIMESTAMP &&
                            rightField.getType() == FieldType.TIME) ||
                    (rightField.getType() == FieldType.TIMESTAMP && leftField.getType() == FieldType.TIME);
            // For TIMESTAMP against DATE both sides become YYYY-MM-DD text; e.g. left TIMESTAMP
            // and right DATE give TO_CHAR(CAST(l.<a> AS DATE), 'YYYY-MM-DD') = TO_CHAR(r.<b>,
            // 'YYYY-MM-DD').
            String left = getTrimExpresssion(leftField, rightField, "l.", castBothToTimestamp, (leftField.getType() == FieldType.TIMESTAMP && rightField.getType() == FieldType.DATE));
            String right = getTrimExpresssion(rightField, leftField, "r.", castBothToTimestamp, (rightField.getType() == FieldType.TIMESTAMP && leftField.getType() == FieldType.DATE));
            // Each join field with a catalog id gets an index request while the expression is
            // built, once for every condition it appears in.
            if (leftField.getCatalogId() != null){
                indexService.newIndex(List.of(leftField), leftDataset, cancellationService);
            }
            if(rightField.getCatalogId() != null){
                indexService.newIndex(List.of(rightField), rightDataset, cancellationService);
            }
            return left + "=" + right;
        }).collect(Collectors.joining(" AND "));
    }

    private static void checkAlphanumericOrDateField(OracleField field) {
        if (!field.getType().isAlphaNumeric() && !field.getType().isDateType()) {
            throw InsightsException.invalidParameters(String.format("Not an alphanumeric or date field: %s [%s]", field.getName(), field.getType()));
        }
    }

    /**
     * Returns the SQL for firstField's side of one equality. The branches are checked in order, so
     * fuzzy trimming wins over every date conversion when either field is STRING. A pair matching
     * no branch compares the quoted column as is.
     */
    private String getTrimExpresssion(OracleField firstField, OracleField secondField, String prefix, boolean castBothToTimestamp, boolean castFirstAsDate) {
        if (fuzzyMatch && (firstField.getType() == FieldType.STRING || secondField.getType() == FieldType.STRING)) {
            return new StringTemplate("LTRIM(RTRIM(${field}))")
                    .put("field", prefix + IdentifierEnquoterOracle.ENQUOTER.enquote(firstField.getInternalName()))
                    .build();
        }
        else if (castBothToTimestamp){
            return "TO_CHAR(" + prefix + IdentifierEnquoterOracle.ENQUOTER.enquote(firstField.getInternalName()) + ",'HH24:MI:SS')";
        }
        else if (castFirstAsDate){
            return "TO_CHAR(CAST(" + prefix + IdentifierEnquoterOracle.ENQUOTER.enquote(firstField.getInternalName()) +" AS DATE), 'YYYY-MM-DD')";
        }
        else if (firstField.getType() == FieldType.DATE && secondField.getType() == FieldType.TIMESTAMP){
            // This is the DATE side of a DATE/TIMESTAMP pair, formatted to match the YYYY-MM-DD
            // text produced for the timestamp side.
            return "TO_CHAR(" + prefix + IdentifierEnquoterOracle.ENQUOTER.enquote(firstField.getInternalName()) + ", 'YYYY-MM-DD')";
        }
        else {
            return prefix + IdentifierEnquoterOracle.ENQUOTER.enquote(firstField.getInternalName());
        }
    }

    /**
     * Delegates date-component fields and SQL to DateComponentUtils; the table and
     * enquoteParentField arguments are not passed on. A null join field, internal name, used-name
     * set or date format is rejected with UnsupportedOperationException.
     */
    private static DateComponentUtil<OracleField> createNewDateComponentUtil() {
        return new DateComponentUtil<>() {
            @Override
            public List<OracleField> createDateComponentFields(OracleField joinField, String internalName, String table, Set<String> usedFieldNames, Set<String> usedInternalNames, FieldType dateFormat, boolean enquoteParentField, Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
                if (joinField == null || internalName == null || usedFieldNames == null || usedInternalNames == null || dateFormat == null){
                    throw new UnsupportedOperationException("This method is not supported in this connector");
                }
                return DateComponentUtils.createDateComponentFields(joinField, internalName, usedFieldNames, usedInternalNames, dateFormat, requestedDateChildFieldRenameMap);
            }

            @Override
            public String createDateComponentsSql(List<OracleField> childFields) {
                return DateComponentUtils.createDateComponentsSql(childFields);
            }
        };
    }

    /**
     * Supplies the utility's ON-clause builder as a lambda over getJoinExpression, so index
     * requests and the fuzzy and date rules apply to every join the utility writes; any null
     * argument is rejected with UnsupportedOperationException.
     */
    public JoinExpressionUtil<OracleDataset, OracleField> createNewJoinExpressionUtil() {
        return (leftDataset, rightDataset, joinConditions, cancellationService) -> {
            if (leftDataset == null || rightDataset == null || joinConditions == null || cancellationService == null) {
                throw new UnsupportedOperationException("This method is not supported in this connector");
            } else {
                return getJoinExpression(leftDataset, rightDataset, joinConditions, cancellationService);
            }
        };
    }
}
