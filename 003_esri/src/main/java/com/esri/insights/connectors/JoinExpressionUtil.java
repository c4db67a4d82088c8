package com.esri.insights.connectors;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.JoinParameters;

import java.util.List;

/**
 * Interface that supports the creation of a join expression for a join between two datasets
 * @param <T> type of dataset, parameterized with type of field
 * @param <F> field type for use in implementation
 */
public interface JoinExpressionUtil<T extends Dataset<F>, F extends AbstractField> {
    /**
     * Implicitly public static final as an interface field. Shared message for implementations
     * that do not support a method.
     */
    String UNSUPPORTED_IN_CONNECTOR = "This method is not supported in this connector";

    /**
     * Generates a join expression for a join between two datasets.
     * @param left   The left dataset with which to join
     * @param right  The right dataset with which to join
     * @param joinCondition The join conditions
     * @param cancellationService The cancellation service
     */
    String useJoinExpression(T left, T right, List<JoinParameters.JoinCondition> joinCondition, CancellationService cancellationService);
}
