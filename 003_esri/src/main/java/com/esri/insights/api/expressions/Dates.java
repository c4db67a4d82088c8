/*
 * Groups the date and time expression nodes: literals holding java.sql values, part extraction,
 * and the current time, date and timestamp nodes. Every node here except Extract reports
 * FieldType.DATE, and Extract reports INT. The DATE nodes also implement DeterministicFormat and
 * pin a Format of DATE, TIME or TIMESTAMP. Since their field type is the same, that Format is what
 * tells a date, a time of day and a full timestamp apart.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Format;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

public interface Dates {

  class DateLiteral extends Literal<java.sql.Date> implements DeterministicFormat {

    public DateLiteral(java.sql.Date value) {
      super(value);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.DATE;
    }

    @Override
    public Format format() {
      return Format.DATE;
    }
  }

  /**
   * Still reports FieldType.DATE; only format() returning TIME marks it as a time of day.
   */
  class TimeLiteral extends Literal<java.sql.Time> implements DeterministicFormat {

    public TimeLiteral(java.sql.Time value) {
      super(value);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.DATE;
    }

    @Override
    public Format format() {
      return Format.TIME;
    }
  }

  /**
   * Pairs DATE field type with TIMESTAMP format, the same default FieldReference gives DATE fields
   * without a format.
   */
  class TimestampLiteral extends Literal<Timestamp> implements DeterministicFormat {

    public TimestampLiteral(Timestamp value) {
      super(value);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.DATE;
    }

    @Override
    public Format format() {
      return Format.TIMESTAMP;
    }
  }

  /**
   * Pulls one part, chosen by operator, out of its parameter, and the result is always INT. The
   * constructor applies no type check of its own.
   */
  class Extract extends UnaryFunction {

    private final Operator operator;

    public Extract(Operator operator, Expression parameter) {
      super(parameter);
      this.operator = operator;
    }

    public Operator getOperator() {
      return operator;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.INT;
    }

    /**
     * Parts Extract can select; a visitor reads the chosen one through getOperator.
     */
    public enum Operator {
      YEAR, MONTH, DAY, DAYOFWEEK, HOUR, MINUTE, SECOND
    }
  }

  /**
   * The three current-value nodes have no children and are never window functions, so they
   * implement Expression directly rather than extending a function base.
   */
  class CurrentTime implements Expression, DeterministicFormat {

    @Override
    public void accept(ExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public List<Expression> getChildren() {
      return Collections.emptyList();
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.DATE;
    }

    @Override
    public Format format() {
      return Format.TIME;
    }

    @Override
    public boolean isWindowFunction() {
      return false;
    }
  }

  class CurrentDate implements Expression, DeterministicFormat {

    @Override
    public void accept(ExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public List<Expression> getChildren() {
      return Collections.emptyList();
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.DATE;
    }

    @Override
    public Format format() {
      return Format.DATE;
    }

    @Override
    public boolean isWindowFunction() {
      return false;
    }
  }

  /**
   * Differs from CurrentDate and CurrentTime only in its TIMESTAMP format.
   */
  class CurrentTimestamp implements Expression, DeterministicFormat {

    @Override
    public void accept(ExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public List<Expression> getChildren() {
      return Collections.emptyList();
    }

    @Override
    public FieldType getFieldType() {
      return FieldType.DATE;
    }

    @Override
    public Format format() {
      return Format.TIMESTAMP;
    }

    @Override
    public boolean isWindowFunction() {
      return false;
    }
  }
}
