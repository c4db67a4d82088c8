/*
 * Helpers for a calculated field: collecting the field names an expression refers to, and wrapping
 * a dataset's query in a SELECT that appends the calculated column and optional date-part columns.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

public interface CalcFieldUtils {

  /**
   * Walks the expression tree with a work queue instead of recursion. A FieldReference is recorded
   * and not descended into; every other node adds its children. A name referenced several times
   * appears once in the set.
   */
  static Set<String> getFields(Expression expression) {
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
   * Without date parts the result is SELECT t.*, calc AS name FROM (source) t. With them, the
   * calculation moves into a LATERAL subquery aliased d, so the date-part expressions in the outer
   * list can refer to its column. A null list and an empty list both take the simple path.
   */
  static String buildSql(PostgresDataset dataset, PostgresField calculatedField, List<PostgresField> dateComponentFields) {
    StringJoiner expressionsFromCalculation = new StringJoiner(", ");
    expressionsFromCalculation.add(calculatedField.getExpression() + " AS " + IdentifierEnquoterPostgres.ENQUOTER.enquote(calculatedField.getInternalName()));
    if (dateComponentFields != null && !dateComponentFields.isEmpty()) {
      StringJoiner expressionFromDateParts = new StringJoiner(", ");
      for (PostgresField field : dateComponentFields) {
        expressionFromDateParts.add(field.getExpression() + " AS " + IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()));
      }

      StringTemplate template =
        new StringTemplate("SELECT t.*, d.*, ${dates} FROM (${table}) t, LATERAL (SELECT ${calcs} ) as d")
          .put("dates", expressionFromDateParts.toString())
          .put("calcs", expressionsFromCalculation.toString())
          .put("table", dataset.getQuerySpec().getTableSource());
      return template.build();

    } else {

      StringTemplate template =
        new StringTemplate("SELECT t.*, ${calcs} FROM (${table}) t")
          .put("calcs", expressionsFromCalculation.toString())
          .put("table", dataset.getQuerySpec().getTableSource());
      return template.build();
    }
  }
}
