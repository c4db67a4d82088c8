/*
 * Builds the SQL text that joins two dataset subqueries, aliased l and r, on a join expression
 * supplied by a JoinExpressionUtil. For a full join, a SharedCoalesceSQL helper filters the fields
 * of both datasets and supplies the join-field expressions; other join types select l.* plus every
 * right field. Right fields are renamed through a caller-supplied map from source field name to
 * result field, so output column names follow that map.
 */
package com.esri.insights.connectors;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SharedAttributeJoinUtil<T extends Dataset<F>, F extends AbstractField> {
    private final SharedCoalesceSQL<T, F> coalesceUtil;
    private final JoinExpressionUtil<T, F> joinExpressionUtil;
    private final DateComponentUtil<F> dateComponentUtil;

    /**
     * Quotes every internal name placed in the SQL, both the l. and r. prefixed columns and the
     * aliases.
     */
    private final IdentifierEnquoter enquoter;

    public SharedAttributeJoinUtil(SharedCoalesceSQL<T, F> coalesceUtil,
                                   JoinExpressionUtil<T, F> joinExpressionUtil, DateComponentUtil<F> dateComponentUtil,
                                   IdentifierEnquoter enquoter) {
        this.coalesceUtil = coalesceUtil;
        this.joinExpressionUtil = joinExpressionUtil;
        this.dateComponentUtil = dateComponentUtil;
        this.enquoter = enquoter;
    }

    /**
     * leftTableSource and rightTableSource are inserted as they are, as subqueries; the join
     * type's enum name goes before JOIN, so FULL yields 'FULL JOIN'.
     * sourceRightFieldNameToResultField needs an entry for each right field that is emitted.
     */
    public String getJoinSql(T leftDataset, T rightDataset, JoinParameters.JoinType joinType,
                             List<JoinParameters.JoinCondition> joinConditions,
                             Map<String, RightField> sourceRightFieldNameToResultField,
                             CancellationService cancellationService,
                             String leftTableSource,
                             String rightTableSource) {

        String leftToRightKeys = joinExpressionUtil.useJoinExpression(leftDataset, rightDataset, joinConditions, cancellationService);

        // Index 0 holds the left dataset's kept fields and index 1 the right one's; the child
        // field strings below use the same indexing.
        List<F>[] datasetsFilteredFields = coalesceUtil.filterDatasetFields(leftDataset, rightDataset, joinConditions);

        String[] joinConditionChildFieldStrings = coalesceUtil.generateJoinConditionChildFieldStrings(datasetsFilteredFields, joinConditions, leftDataset, rightDataset, sourceRightFieldNameToResultField, dateComponentUtil);

        // Only a full join lists columns explicitly on both sides and adds the join-field
        // expressions from both sides; every other type takes l.* and the complete right field
        // list.
        if (JoinParameters.JoinType.FULL == joinType) {
            // A child string is appended with a leading comma only when it is not blank, so an
            // empty one leaves no dangling comma.
            return StringTemplate.format("SELECT ${leftFields},${leftJoinFields},${rightFields},${rightJoinFields} " +
                "FROM (${left}) l ${joinType} JOIN (${right}) r ON ${leftToRightKeys}")
                .put("leftFields", datasetsFilteredFields[0].stream()
                    .map(f -> "l." + enquoter.enquote(((InternalField) f).getInternalName()))
                    .collect(Collectors.joining(",")) +
                    ((!joinConditionChildFieldStrings[0].trim().isEmpty()) ? "," + joinConditionChildFieldStrings[0] : ""))
                .put("leftJoinFields", coalesceUtil.getLeftJoinFieldsExpression(leftDataset, rightDataset, joinConditions))
                .put("rightFields", datasetsFilteredFields[1].stream()
                    .map(f -> getRightField(f, sourceRightFieldNameToResultField))
                    .collect(Collectors.joining(",")) +
                    ((!joinConditionChildFieldStrings[1].trim().isEmpty()) ? "," + joinConditionChildFieldStrings[1] : ""))
                .put("rightJoinFields", coalesceUtil.getRightJoinFieldsExpression(leftDataset, rightDataset, joinConditions, sourceRightFieldNameToResultField))
                .put("left", leftTableSource)
                .put("joinType", joinType.name())
                .put("leftToRightKeys", leftToRightKeys)
                .put("right", rightTableSource)
                .build();
        }

        return StringTemplate.format("SELECT l.*,${rightFields} FROM (${left}) l ${joinType} JOIN (${right}) r " +
            "ON ${leftToRightKeys}")
            .put("rightFields", rightDataset.getFields().stream()
                .map(f -> getRightField(f, sourceRightFieldNameToResultField))
                .collect(Collectors.joining(",")))
            .put("left", leftTableSource)
            .put("joinType", joinType.name())
            .put("leftToRightKeys", leftToRightKeys)
            .put("right", rightTableSource)
            .build();
    }

    /**
     * Looks up the result field by source name; a missing entry makes get return null, and the
     * call on it then throws a NullPointerException. The casts require fields to be InternalField
     * instances. Example: internal name 'pop' with target 'pop_1' gives r.<quoted pop> AS <quoted
     * pop_1>, while equal names give just r.<quoted pop>.
     */
    private String getRightField(AbstractField f, Map<String, ? extends RightField> sourceRightFieldNameToResultField) {
        String targetInternalName = sourceRightFieldNameToResultField.get(f.getName()).getTargetInternalName();
        if (targetInternalName.equals(((InternalField)f).getInternalName())) { //do not use alias if matches with original field name
            return "r." + enquoter.enquote(((InternalField)f).getInternalName());
        }
        return "r." + enquoter.enquote(((InternalField)f).getInternalName()) +
            " AS " + enquoter.enquote(targetInternalName);
    }
}
