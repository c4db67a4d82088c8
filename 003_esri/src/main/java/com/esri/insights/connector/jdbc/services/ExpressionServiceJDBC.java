/*
 * Static helpers that collect the field names referenced anywhere in an expression tree and, from
 * those names, the dataset fields marked as excluded from queries.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public final class ExpressionServiceJDBC {

  private ExpressionServiceJDBC() {
    throw new IllegalAccessError("can't be instantiated");
  }

  /**
   * Walks the tree with a deque instead of recursion; FieldReference nodes count as leaves, and
   * duplicate names collapse in the set, so visiting order does not affect the result.
   */
  public static Set<String> getAllFieldsInExpression(Expression expression) {
    Set<String> fields = new HashSet<>();
    Deque<Expression> deque = new ArrayDeque<>();
    deque.add(expression);

    while (!deque.isEmpty()) {
      Expression current = deque.pop();
      if (current instanceof FieldReference) {
        fields.add(((FieldReference) current).getName());
      } else {
        deque.addAll(current.getChildren());
      }
    }

    return fields;
  }

  /**
   * Each referenced name is looked up in the dataset, and only fields flagged as excluded from the
   * query are kept.
   */
  public static Set<FieldJDBC> getNoQueryFieldsInExpression(DatasetJDBC dataset, Expression expression) {
    Set<String> namesAllFields = getAllFieldsInExpression(expression);
    return namesAllFields
      .stream()
      .filter(name -> dataset.getField(name).isExcludedFromQuery())
      .map(dataset::getField)
      .collect(Collectors.toSet());
  }
}
