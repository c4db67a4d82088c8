/*
 * Builds an SQL attribute join of two SAP HANA datasets and turns it into a new dataset. join
 * looks up each condition's left and right fields, rejects any that are neither alphanumeric nor
 * date, resolves entity types and the rename map, then asks generateAttributeJoinSql for the
 * query, which hands off to the shared join utility. That utility is built in the constructor with
 * this class's own join-expression and date-component callbacks, so the join condition text comes
 * from getJoinExpression and castIfNeeded. The finished query goes to
 * HanaJoinService.createDataset, which produces the result.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters.FieldRename;
import com.esri.insights.api.analysis.JoinParameters.JoinCondition;
import com.esri.insights.api.analysis.JoinParameters.JoinType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.DateComponentUtil;
import com.esri.insights.connectors.JoinExpressionUtil;
import com.esri.insights.connectors.RightDatePartField;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedAttributeJoinUtil;
import com.esri.insights.connectors.SharedJoinFieldUtil;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.tools.HanaExtentService;
import com.esri.insights.saphana.tools.JoinHelperHana;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

public class HanaAttributeJoinService {

    /**
     * Creates the result dataset from the join query; built once per service from the receiver,
     * extent and cardinality services given to the constructor.
     */
    private final HanaJoinService joinService;

    /**
     * Shared join SQL builder; it calls back into the lambda from createNewJoinExpressionUtil for
     * condition text and into the date-component util for date child fields.
     */
    private final SharedAttributeJoinUtil<HanaDataset, HanaField> attributeJoinUtil;

    public HanaAttributeJoinService(ResultReceiver resultReceiver, HanaExtentService extentService, CardinalityServiceHana cardinalityService) {
        joinService = new HanaJoinService(resultReceiver, extentService, cardinalityService);
        // Wires the HANA coalesce column types, the join-expression and date-component callbacks
        // and HANA identifier quoting into the shared utility; getJoinSql later relies on all
        // four.
        attributeJoinUtil = new SharedAttributeJoinUtil<>(new HanaCoalesceSQL(), createNewJoinExpressionUtil(), createNewDateComponentUtil(), ENQUOTER);

    }

    /**
     * Throws invalid-parameters naming the field and its type; join calls it on every condition
     * field, left and right, before any SQL is built.
     */
    private static void checkAlphanumericOrDateField(HanaField field) {
        if (!field.getType().isAlphaNumeric() && !field.getType().isDateType())
            throw InsightsException.invalidParameters(String.format("Not an alphanumeric or date field: %s [%s]", field.getName(), field.getType()));
    }

    /**
     * Returns the first field's quoted internal name behind the prefix. If either field is STRING
     * the column is wrapped as LOWER(TRIM(...)) so the comparison ignores case and surrounding
     * blanks, e.g. prefix l. and column NAME give LOWER(TRIM(l. plus quoted NAME)). Because the
     * STRING test looks at both fields, both sides of a condition always get the same treatment.
     */
    private static String getTrimExpresssion(HanaField rightField, HanaField leftField, String prefix) {
        if (rightField.getType() != FieldType.STRING && leftField.getType() != FieldType.STRING) {
            return prefix + ENQUOTER.enquote(rightField.getInternalName());
        } else {
            return new StringTemplate("LOWER(TRIM(${field}))")
                    .put("field", prefix + ENQUOTER.enquote(rightField.getInternalName())).build();
        }
    }

    public HanaDataset join(HanaDataset leftDataset, HanaDataset rightDataset, JoinType joinType, List<JoinCondition> joinConditions, Collection<FieldRename> fieldRenames,
                            CancellationService cancellationService
    ) {

        // Resolves each condition's left name in order, so leftFields lines up index for index
        // with joinConditions.
        List<HanaField> leftFields = joinConditions.stream().map(f -> leftDataset.<HanaField>getField(f.getLeft())).collect(Collectors.toList());
        leftFields.forEach(HanaAttributeJoinService::checkAlphanumericOrDateField);
        EntityType<HanaField> leftEntityType = leftDataset.getEntityTypeForFields(leftFields);

        List<HanaField> rightFields = joinConditions.stream().map(f -> rightDataset.<HanaField>getField(f.getRight())).collect(Collectors.toList());
        rightFields.forEach(HanaAttributeJoinService::checkAlphanumericOrDateField);
        EntityType<HanaField> rightEntityType = rightDataset.getEntityTypeForFields(rightFields);

        JoinHelperHana joinHelper = new JoinHelperHana();
        // Maps right-side field names to their result fields after applying the requested renames;
        // the SQL builder and createDataset both receive this same map so column names agree.
        Map<String, RightField> renameFieldsMap = joinHelper.getRenameFieldsMap(leftDataset, rightDataset, fieldRenames);

        HanaQuery joinQuerySpec = generateAttributeJoinSql(leftDataset, rightDataset, joinType, joinConditions, renameFieldsMap);

        // Only a FULL join passes field maps from SharedJoinFieldUtil: index 0 goes in as the left
        // map and index 1 as the right. Every other join type passes null for both.
        if (joinType.equals(JoinType.FULL)) {
            List<Map<String, FieldType>> fieldsToUpdate = SharedJoinFieldUtil.getFieldsToUpdate(leftDataset, rightDataset, joinConditions);
            return joinService.createDataset(
                    /*left dataset=*/leftDataset,
                    /*left entity types=*/leftDataset.getEntityTypes(),
                    /*left entity type=*/leftEntityType,
                    /*right dataset=*/rightDataset,
                    /*right entity types=*/rightDataset.getEntityTypes(),
                    /*right entity type=*/rightEntityType,
                    /*join sql=*/joinQuerySpec,
                    /*JoinConditions=*/joinConditions,
                    /*JoinType=*/joinType,
                    /*Rename Map=*/renameFieldsMap,
                    /*Left Fields Map=*/fieldsToUpdate.get(0),
                    /*Right Fields Map=*/fieldsToUpdate.get(1),
                    false,
                    cancellationService
            );
        }

        return joinService.createDataset(
                /*left dataset=*/leftDataset,
                /*left entity types=*/leftDataset.getEntityTypes(),
                /*left entity type=*/leftEntityType,
                /*right dataset=*/rightDataset,
                /*right entity types=*/rightDataset.getEntityTypes(),
                /*right entity type=*/rightEntityType,
                /*join sql=*/joinQuerySpec,
                /*JoinConditions=*/joinConditions,
                /*JoinType=*/joinType,
                /*Rename Map=*/renameFieldsMap,
                /*Left Fields Map=*/null,
                /*Right Fields Map=*/null,
                false, cancellationService
        );
    }

    /**
     * Builds the join statement from both datasets' table sources, then wraps it in a query made
     * by HanaQuery.combine of the two input queries.
     */
    private HanaQuery generateAttributeJoinSql(HanaDataset leftDataset, HanaDataset rightDataset,
                                               JoinType joinType, List<JoinCondition> joinConditions,
                                               Map<String, RightField> sourceRightFieldNameToResultField) {
        String joinSql = attributeJoinUtil.getJoinSql(leftDataset, rightDataset, joinType, joinConditions, sourceRightFieldNameToResultField,
                null, leftDataset.getQuery().getTableSource(), rightDataset.getQuery().getTableSource());
        HanaQuery combinedQuerySpec = HanaQuery.combine(leftDataset.getQuery(), rightDataset.getQuery());
        return HanaQuery.newInstance(joinSql, combinedQuerySpec);
    }

    /**
     * Builds the join condition text as one equality per JoinCondition, joined with AND. For a
     * STRING left field NAME and STRING right field CODE the piece is
     * LOWER(TRIM(l.NAME))=LOWER(TRIM(r.CODE)) with quoted names; two conditions give two such
     * pieces separated by AND.
     */
    private static String getJoinExpression(
            HanaDataset leftDataset,
            HanaDataset rightDataset,
            List<JoinCondition> joinConditions
    ) {

        return joinConditions.stream().map(j -> {

            HanaField leftField = leftDataset.getField(j.getLeft());
            HanaField rightField = rightDataset.getField(j.getRight());

            // Trimming comes before casting, so a cast, when added, wraps the whole left or right
            // expression; the l. and r. prefixes assume those table aliases in the surrounding
            // join SQL.
            String left = getTrimExpresssion(leftField, rightField, "l.");
            String right = getTrimExpresssion(rightField, leftField, "r.");

            left = castIfNeeded(leftField, rightField, left);
            right = castIfNeeded(rightField, leftField, right);

            return left + "=" + right;
        }).collect(Collectors.joining(" AND "));
    }

    /**
     * Casts only a TIMESTAMP side down to the other side's type: TIMESTAMP against TIME becomes
     * CAST(x AS TIME), against DATE becomes CAST(x AS DATE). All other pairs, including two
     * TIMESTAMPs, are returned unchanged.
     */
    private static String castIfNeeded(HanaField thisField, HanaField otherField, String fieldText) {

        if (thisField.getType() == FieldType.TIMESTAMP && otherField.getType() == FieldType.TIME) {
            return "CAST(" + fieldText + " AS TIME)";
        } else if (thisField.getType() == FieldType.TIMESTAMP && otherField.getType() == FieldType.DATE) {
            return "CAST(" + fieldText + " AS DATE)";
        }

        return fieldText;
    }

    /**
     * Date part child fields for joins are delegated to DateComponentUtils only when join field,
     * internal name, both used-name sets and date format are all non-null; otherwise
     * UnsupportedOperationException is thrown.
     */
    private static DateComponentUtil<HanaField> createNewDateComponentUtil() {
        return new DateComponentUtil<HanaField>() {
            @Override
            public List<HanaField> createDateComponentFields(HanaField joinField, String internalName, String table, Set<String> usedFieldNames,
                                                             Set<String> usedInternalNames, FieldType dateFormat, boolean enquoteParentField,
                                                             Map<String, RightDatePartField> requestedDateChildFieldRenameMap) {
                if (joinField != null && internalName != null && usedFieldNames != null &&
                        usedInternalNames != null && dateFormat != null) {
                    return DateComponentUtils.createDateComponentFields(joinField, internalName,
                            usedFieldNames, usedInternalNames, dateFormat,
                            requestedDateChildFieldRenameMap);
                } else {
                    throw new UnsupportedOperationException("This method is not supported in this connector");
                }
            }

            @Override
            public String createDateComponentsSql(List<HanaField> childFields) {
                return DateComponentUtils.createDateComponentsSql(childFields);
            }
        };
    }

    /**
     * Lambda handed to the shared join utility; it needs both datasets and the condition list and
     * throws otherwise. The cancellation service is accepted but not consulted while building the
     * expression.
     */
    public JoinExpressionUtil<HanaDataset, HanaField> createNewJoinExpressionUtil() {
        return (leftDataset, rightDataset, joinConditions, cancellationService) -> {
            if (leftDataset != null && rightDataset != null && joinConditions != null) {
                return getJoinExpression(leftDataset, rightDataset, joinConditions);

            } else {
                throw new UnsupportedOperationException("This method is not supported in this connector");
            }
        };
    }

}
