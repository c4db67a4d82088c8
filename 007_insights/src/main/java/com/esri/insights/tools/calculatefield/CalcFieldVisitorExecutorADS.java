/*
 * Translates a parsed calculate-field formula tree into an SQL-style expression string for an
 * analytic dataset. It works bottom-up: each visit method visits its child nodes, then combines
 * the Expression objects they return. Each Expression carries the generated text, a result field
 * type, and the containsField, reused, isAggregateFn and fromTable values that parents merge and
 * pass upward. Field references resolve first against earlier parsed expressions, whose text is
 * inlined in parentheses, and then against the dataset's fields. Each dataset field that resolves
 * is added to the caller's usedFields list. Type checks decide whether an operation emits SQL,
 * emits the literal text "null", or throws an InsightsException.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.InsightsException;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Implements the visitor pattern top to bottom from the syntax tree.
 */
public class CalcFieldVisitorExecutorADS extends AbstractParseTreeVisitor<Expression> implements CalcFieldVisitor<Expression> {

  /**
   * Dataset-level fields captured at construction; getField searches this collection by exact name
   * to resolve a formula's field reference.
   */
  private final Collection<? extends Dataset.Field> fields;
  /**
   * Caller-owned list that getField appends to, at most once per field, so the caller can read
   * which dataset fields the formula referenced after the visit. It must be mutable, because add
   * is called on it directly.
   */
  private final List<Dataset.Field> usedFields;
  /**
   * Source of the analytic dataset, which is used to find a field's storage form and to infer
   * decimal separators and date formats for field arguments.
   */
  private final ADSDataset<? extends Dataset.Field> dataset;
  /**
   * Expressions calculated earlier. visitField checks their outField names before the dataset
   * fields, so a formula can reference an earlier result by name. Every element needs a non-null
   * outField, because equals is called on it.
   */
  private List<Expression> parsedExpressions;
  private boolean needsView;

  /**
   * Positions of the three SUBSTITUTE arguments in the context's expression list: source text,
   * text to replace, and replacement.
   */
  public static final int SUBSTITUTE_SOURCE_CONTEXT = 0;
  public static final int SUBSTITUTE_TO_REPLACE = 1;
  public static final int SUBSTITUTE_REPLACEMENT = 2;

  /**
   * Class constructor, instantiates class correctly so we can perform recursions in accept method
   *
   * @param usedFields The fields used within the calculation
   * @param dataset    The dataset object upon which the calculation depends
   */
  public CalcFieldVisitorExecutorADS(List<Dataset.Field> usedFields, ADSDataset<? extends Dataset.Field> dataset, List<Expression> parsedExpressions) {
    // The field collection is taken from the dataset once here; getField searches this reference
    // and does not ask the dataset again.
    this.fields = dataset.getFields();
    this.usedFields = usedFields;
    this.dataset = dataset;
    this.parsedExpressions = parsedExpressions;
  }

  /**
   * Pass-through for the other-operator grammar level. It copies the child's text, type and its
   * containsField, fromTable and reused values into a new Expression.
   */
  @Override
  public Expression visitGoToOtherOp(CalcFieldParser.GoToOtherOpContext ctx) {
    Expression expr = visit(ctx.otherExpr());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.reused);
  }

  /**
   * The left operand comes from expression() and the right from otherExpr(). MINUS always emits
   * floating-point subtraction typed Double, whatever the operand types are. PLUS uses the
   * combined type from resultFieldType: a numeric type gives floating-point addition, and anything
   * else gives CONCAT.
   */
  @Override
  public Expression visitAddSubConcat(CalcFieldParser.AddSubConcatContext ctx) {
    Expression left, right;
    left = visit(ctx.expression());
    right = visit(ctx.otherExpr());
    // If we have a minus then is done for number and no concat so we may cast to float
    if (ctx.MINUS() != null) {
      // Casting the left operand to FLOAT makes the subtraction floating point instead of integer.
      // For example, 7 - 2 becomes "CAST(7 AS FLOAT) - 2", typed Double.
      return new Expression(String.format("CAST(%s AS FLOAT) - %s", left.expression, right.expression), esriFieldType.esriFieldTypeDouble);
    } else if (ctx.PLUS() != null) {
      // The combined operand type, not the operator, decides whether + means arithmetic or string
      // joining.
      esriFieldType finalType = CalcFieldUtilsBase.resultFieldType(left.type, right.type);
      if (finalType.isNumeric()) {
        // If we have a plus, then then we check whether it is a string or a number and do the appropriate operation
        return new Expression(String.format("CAST(%s AS FLOAT) + %s", left.expression, right.expression), esriFieldType.esriFieldTypeDouble);
      } else {
        // A non-numeric sum joins both operand texts and keeps the combined type instead of
        // forcing String. For example, 'a' + 'b' becomes CONCAT('a','b').
        return new Expression("CONCAT(" + getConcat(left) + "," + getConcat(right) + ")", finalType);
      }
    }
    // If we got here, we contain string concat
    return new Expression("CONCAT(" + getConcat(left) + "," + getConcat(right) + ")", esriFieldType.esriFieldTypeString);
  }

  /**
   * Negates by subtracting from zero instead of prefixing a minus sign, so the same wrapper works
   * on field names, function calls and parenthesised groups. For example, zeroMinus("(a+b)", true)
   * gives "(0 - (a+b))". When neg is false the text is returned unchanged.
   */
  private static String zeroMinus(String expression, boolean neg) {
    return neg ? String.format("(0 - %s)", expression) : expression;
  }

  /**
   * Pass-through for the power grammar level; it copies the child's text, type and its
   * containsField, fromTable and reused values.
   */
  @Override
  public Expression visitGoToPow(CalcFieldParser.GoToPowContext ctx) {
    Expression expr = visit(ctx.powExpr());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.reused);
  }

  /**
   * Handles multiplication, division and the six comparisons at one precedence level, with the
   * left operand from otherExpr and the right from powExpr. Comparisons are emitted without any
   * type check and are typed Double. Any other operator throws IllegalArgumentException.
   */
  @Override
  public Expression visitOtherOp(CalcFieldParser.OtherOpContext ctx) {
    Expression left, right;
    left = visit(ctx.otherExpr());
    right = visit(ctx.powExpr());

    if (ctx.MULTIPLY() != null) {
      // Starts as the literal text "null" and is replaced only when both operand types are
      // numeric. A string operand therefore yields a null value, not an error.
      String expr = "null";
      if (left.type.isNumeric() && right.type.isNumeric()) {
        // The outer parentheses keep the product a single term when a parent concatenates it into
        // a larger expression.
        expr = String.format("(CAST(%s AS FLOAT) * %s)", left.expression, right.expression);
      }
      return new Expression(expr, esriFieldType.esriFieldTypeDouble);
    } else if (ctx.DIVIDE() != null) {
      String expr = "null";
      if (left.type.isNumeric() && right.type.isNumeric()) {
        // NULLIF on the divisor turns a zero divisor into NULL, so the quotient becomes NULL
        // instead of causing a division error. For example, 6/0 emits "(CAST(6 AS FLOAT) /
        // NULLIF(0 , 0))".
        expr = String.format("(CAST(%s AS FLOAT) / NULLIF(%s , 0))", left.expression, right.expression);
      }
      return new Expression(expr, esriFieldType.esriFieldTypeDouble);
    } else if (ctx.GREATER_THAN() != null) {
      return new Expression((left.expression + " > " + right.expression), esriFieldType.esriFieldTypeDouble);
    } else if (ctx.LESS_THAN() != null) {
      return new Expression((left.expression + " < " + right.expression), esriFieldType.esriFieldTypeDouble);
    } else if (ctx.EQUAL() != null) {
      return new Expression((left.expression + " = " + right.expression), esriFieldType.esriFieldTypeDouble);
    } else if (ctx.LESS_THAN_EQUAL() != null) {
      return new Expression((left.expression + " <= " + right.expression), esriFieldType.esriFieldTypeDouble);
    } else if (ctx.GREATER_THAN_EQUAL() != null) {
      return new Expression((left.expression + " >= " + right.expression), esriFieldType.esriFieldTypeDouble);
    } else if (ctx.NOT_EQUAL() != null) {
      return new Expression((left.expression + " <> " + right.expression), esriFieldType.esriFieldTypeDouble);
    } else {
      throw new IllegalArgumentException("Error: comparison expression not supported");
    }
  }

  @Override
  public Expression visitGoToAtom(CalcFieldParser.GoToAtomContext ctx) {
    return visit(ctx.atom());
  }

  /**
   * The atom is the exponent and powExpr is the base. They are visited exponent first. The result
   * type is combined from both operands, but the containsField, fromTable and reused values come
   * only from the base.
   */
  @Override
  public Expression visitPow(CalcFieldParser.PowContext ctx) {
    Expression right = visit(ctx.atom());
    Expression left = visit(ctx.powExpr());
    return new Expression("POWER(" + getPower(left.expression, right) + ")", CalcFieldUtilsBase.resultFieldType(left.type, right.type), left.containsField, left.fromTable, left.reused);
  }

  /**
   * Joins every operand with OR through concatExpression, which rewrites the first operand's
   * Expression in place. The result is wrapped in parentheses, typed Integer, and gets a null
   * fromTable. For example, three operands a, b, c give "(a OR b OR c)".
   */
  @Override
  public Expression visitOr(CalcFieldParser.OrContext ctx) {
    List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
    Expression left = visit(expression.get(0));
    concatExpression(expression, left, "OR");
    return new Expression("(" + left.expression + ")", esriFieldType.esriFieldTypeInteger, left.containsField, null, left.reused,
      left.isAggregateFn, left.isCastToFloat, true);
  }

  /**
   * Same construction as visitOr, joining the operands with AND.
   */
  @Override
  public Expression visitAnd(CalcFieldParser.AndContext ctx) {
    List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
    Expression left = visit(expression.get(0));
    concatExpression(expression, left, "AND");
    return new Expression("(" + left.expression + ")", esriFieldType.esriFieldTypeInteger, left.containsField, null, left.reused,
      left.isAggregateFn, left.isCastToFloat, true);
  }

  /**
   * Returns the argument unchanged. The STDDEV wrapper and the numeric check are added by
   * visitGoToStDev, and the AVG, SUM, MIN and MAX bodies below follow the same split.
   */
  @Override
  public Expression visitStDev(CalcFieldParser.StDevContext ctx) {
    return visit(ctx.expression());
  }

  @Override
  public Expression visitAvg(CalcFieldParser.AvgContext ctx) {
    return visit(ctx.expression());
  }

  @Override
  public Expression visitSum(CalcFieldParser.SumContext ctx) {
    return visit(ctx.expression());
  }

  @Override
  public Expression visitMin(CalcFieldParser.MinContext ctx) {
    return visit(ctx.expression());
  }

  @Override
  public Expression visitMax(CalcFieldParser.MaxContext ctx) {
    return visit(ctx.expression());
  }

  /**
   * The caller must pass operand 0, already visited, as left. Operands from index 1 on are visited
   * in order and appended to left.expression with the operator between them. Only reused and
   * containsField are merged into left. With a single operand the loop never runs and left is
   * unchanged.
   */
  private void concatExpression(List<CalcFieldParser.ExpressionContext> expression, Expression left, String concatOperator){
    for (int i = 1; i < expression.size(); i++) {
      Expression right = visit(expression.get(i));
      left.expression = (new StringBuilder(left.expression).append(" ").append(concatOperator)
              .append(" ").append(right.expression)).toString();
      left.reused = left.reused || right.reused;
      left.containsField = left.containsField || right.containsField;
    }
  }

  /**
   * Builds a CASE expression from a condition, a true branch and an optional false branch. With
   * three arguments, both branches must be non-null or an IllegalArgumentException is thrown, and
   * the type comes from resultFieldType. With two arguments, the result takes the true branch's
   * type and the ELSE is NULL.
   */
  @Override
  public Expression visitIf(CalcFieldParser.IfContext ctx) {
    Expression condition = visit(ctx.expression(0));
    Expression trueExpr = visit(ctx.expression(1));
    if (ctx.expression().size() > 2) {
      Expression falseExpr = visit(ctx.expression(2));
      if (trueExpr != null && falseExpr != null)
        return new Expression(getIf(condition, trueExpr, falseExpr), CalcFieldUtilsBase.resultFieldType(trueExpr.type, falseExpr.type));
      else throw new IllegalArgumentException("Error retrieving IF expressions");
    }
    return new Expression(getIf(condition, trueExpr, null), trueExpr.type);
  }

  /**
   * The condition text goes through cleanIf before it is placed after WHEN. MessageFormat applies
   * quote rules only to the pattern, so quotes inside the argument texts are kept as they are.
   */
  private static String getIf(Expression condition, Expression trueExpr, Expression falseExpr) {
    if (falseExpr == null) {
      return MessageFormat.format("CASE WHEN {0} THEN {1} ELSE NULL END",
              ADSCalcUtils.cleanIf(condition.expression), trueExpr.expression);
    }
    // Branch types must both be numeric or must be equal. IF(c, 1, 2.5) passes because Integer and
    // Double are both numeric. IF(c, 'a', 1) throws DATATYPE_MISMATCH. The two-branch form skips
    // this check.
    if ((!trueExpr.type.isNumeric() || !falseExpr.type.isNumeric()) && !trueExpr.type.equals(falseExpr.type)) {
      throw new InsightsException(LogCode.DATATYPE_MISMATCH, ImmutableMap.of("expression_1", trueExpr.expression, "expression_2", falseExpr.expression));
    }
    return MessageFormat.format("CASE WHEN {0} THEN {1} ELSE {2} END",
            ADSCalcUtils.cleanIf(condition.expression), trueExpr.expression, falseExpr.expression);
  }

  /**
   * Chooses the Date call shape by argument count. Four or five arguments are padded with trailing
   * zeros to six, and seven arguments go through the AM/PM handling. The fifth and sixth arguments
   * pass through getTimeFraction. Any other count matches no case, so the result has null text
   * typed Date.
   */
  @Override
  public Expression visitDate(CalcFieldParser.DateContext ctx) {
    // Named counts used as the switch labels below.
    final int threeArgs = 3;
    final int fourArgs = 4;
    final int fiveArgs = 5;
    final int sixArgs = 6;
    final int sevenArgs = 7;
    String expr = null;
    List<CalcFieldParser.ExpressionContext> ex = ctx.expression();
    switch (ex.size()) {
      case threeArgs:
        expr = MessageFormat.format("Date({0}, {1}, {2})",
                visit(ex.get(0)).expression,
                visit(ex.get(1)).expression,
                visit(ex.get(2)).expression);
        break;
      case fourArgs:
        expr = MessageFormat.format("Date({0}, {1}, {2}, {3}, 0, 0)",
                visit(ex.get(0)).expression,
                visit(ex.get(1)).expression,
                visit(ex.get(2)).expression,
                visit(ex.get(3)).expression);
        break;
      case fiveArgs:
        expr = MessageFormat.format("Date({0}, {1}, {2}, {3}, {4}, 0)",
                visit(ex.get(0)).expression,
                visit(ex.get(1)).expression,
                visit(ex.get(2)).expression,
                visit(ex.get(3)).expression,
                getTimeFraction(ex.get(4)));
        break;
      case sixArgs:
        expr = MessageFormat.format("Date({0}, {1}, {2}, {3}, {4}, {5})",
                visit(ex.get(0)).expression,
                visit(ex.get(1)).expression,
                visit(ex.get(2)).expression,
                visit(ex.get(3)).expression,
                getTimeFraction(ex.get(4)),
                getTimeFraction(ex.get(5)));
        break;
      case sevenArgs:
        expr = getTimeAmPmExpr(ex);
        break;
    }
    return new Expression(expr, esriFieldType.esriFieldTypeDate);
  }

  /**
   * The seventh argument is kept only if getTimeAmPm recognises it as am or pm. It is then emitted
   * upper-cased and quoted, so 'pm' becomes 'PM'. Otherwise the seventh argument is dropped and a
   * six-argument Date is emitted, although it has already been visited.
   */
  private String getTimeAmPmExpr(List<CalcFieldParser.ExpressionContext> ex) {
    String expr = null;
    String apm = getTimeAmPm(ex.get(6));
    if (apm != null) {
      // The quotes are added back here because getTimeAmPm strips them. The English locale keeps
      // the upper-casing independent of the default locale.
      apm = "'" + apm.toUpperCase(Locale.ENGLISH) + "'";
      expr = MessageFormat.format("Date({0}, {1}, {2}, {3}, {4}, {5}, {6})",
              visit(ex.get(0)).expression,
              visit(ex.get(1)).expression,
              visit(ex.get(2)).expression,
              visit(ex.get(3)).expression,
              getTimeFraction(ex.get(4)),
              getTimeFraction(ex.get(5)),
              apm);
    } else {
      expr = MessageFormat.format("Date({0}, {1}, {2}, {3}, {4}, {5})",
              visit(ex.get(0)).expression,
              visit(ex.get(1)).expression,
              visit(ex.get(2)).expression,
              visit(ex.get(3)).expression,
              getTimeFraction(ex.get(4)),
              getTimeFraction(ex.get(5)));
    }
    return expr;
  }

  /**
   * Returns the visited text, or "0" when visiting yields no Expression, so every Date argument
   * slot is still filled.
   */
  private String getTimeFraction(CalcFieldParser.ExpressionContext context) {
    Expression fraction = visit(context);
    // It is possible for the fraction to be null
    return (fraction != null) ? fraction.expression : "0";
  }

  /**
   * Only String-typed arguments qualify. One leading and one trailing single quote are removed,
   * and the remainder must be exactly am or pm in any letter case. For example, "'Am'" gives "Am",
   * while a number, a field or "'noon'" gives null.
   */
  private String getTimeAmPm(CalcFieldParser.ExpressionContext context) {
    String apm = null;
    Expression expr = visit(context);
    if (expr.type.equals(esriFieldType.esriFieldTypeString)) {
      String ante = expr.expression.replaceAll("^'|'$", "");
      Pattern apmPattern = Pattern.compile("^(am|pm)$", Pattern.CASE_INSENSITIVE);
      if (apmPattern.matcher(ante).find()) {
        apm = ante;
      }
    }
    return apm;
  }

  /**
   * Accepts exactly the Integer or Double types. Any other type gives the literal text "null", and
   * both outcomes are typed Double.
   */
  @Override
  public Expression visitCeiling(CalcFieldParser.CeilingContext ctx) {
    Expression expr = visit(ctx.expression());
    if (expr.type.equals(esriFieldType.esriFieldTypeInteger) || expr.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("CEILING(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble);
    } else {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
  }

  /**
   * Same type rule and null fallback as visitCeiling, emitting FLOOR.
   */
  @Override
  public Expression visitFloor(CalcFieldParser.FloorContext ctx) {
    Expression expr = visit(ctx.expression());
    if (expr.type.equals(esriFieldType.esriFieldTypeInteger) || expr.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("FLOOR(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble);
    } else {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
  }

  /**
   * All three arguments are visited before the type test, so any field they reference is already
   * added to usedFields even when the call then throws. Every argument must be String-typed;
   * otherwise an INVALID_PARAMETER error is raised that includes the formula text.
   */
  @Override
  public Expression visitSubstitute(CalcFieldParser.SubstituteContext ctx) {
    Expression sourceExpr = visit(ctx.expression(SUBSTITUTE_SOURCE_CONTEXT));
    Expression oldExpr = visit(ctx.expression(SUBSTITUTE_TO_REPLACE));
    Expression newExpr = visit(ctx.expression(SUBSTITUTE_REPLACEMENT));
    // The reused, containsField and isAggregateFn values are merged across all three arguments so
    // that the parent sees any field or aggregate used in any of them.
    boolean reused = sourceExpr.reused || oldExpr.reused || newExpr.reused;
    boolean containsField = sourceExpr.containsField || oldExpr.containsField || newExpr.containsField;
    boolean isAggregateFn = sourceExpr.isAggregateFn || oldExpr.isAggregateFn || newExpr.isAggregateFn;
    if (sourceExpr.type.equals(esriFieldType.esriFieldTypeString) &&
            oldExpr.type.equals(esriFieldType.esriFieldTypeString) &&
            newExpr.type.equals(esriFieldType.esriFieldTypeString)) {
      String expr = MessageFormat.format("SUBSTITUTE({0}, {1}, {2})", sourceExpr.expression, oldExpr.expression, newExpr.expression);
      return new Expression(expr, esriFieldType.esriFieldTypeString, containsField, null, isAggregateFn, reused);
    } else {
      throw new InsightsException(LogCode.INVALID_PARAMETER, ImmutableMap.of("tool", "calc-field", "parameter", "type", "value", ctx.getText()));
    }
  }

  /**
   * Converts a double-quoted literal to single-quoted form. The outer quotes are dropped, each
   * doubled double quote becomes one, and each single quote is doubled. For example, "say ""hi""
   * it's" becomes 'say "hi" it''s'.
   */
  @Override
  public Expression visitDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx) {
    return new Expression("'" + ctx.getText().substring(1, ctx.getText().length() - 1).replace("\"\"", "\"").replace("'", "''") + "'", esriFieldType.esriFieldTypeString);
  }

  /**
   * The token text, quotes included, is emitted unchanged and typed String.
   */
  @Override
  public Expression visitSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx) {
    return new Expression(ctx.getText(), esriFieldType.esriFieldTypeString);
  }

  /**
   * Pass-through that copies the text, type and all four values, including isAggregateFn, from the
   * function node.
   */
  @Override
  public Expression visitGoToFunction(CalcFieldParser.GoToFunctionContext ctx) {
    Expression expr = visit(ctx.function());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * A leading minus wraps the aggregate through zeroMinus, so -STDEV(x) emits "(0 - STDDEV(x))". A
   * non-numeric argument gives the literal text "null" typed Double.
   */
  @Override
  public Expression visitGoToStDev(CalcFieldParser.GoToStDevContext ctx) {
    boolean minus = ctx.MINUS() != null;
    Expression expr = visit(ctx.stDevFn());
    if (!expr.type.isNumeric())
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    return new Expression(zeroMinus("STDDEV(" + expr.expression + ")", minus), esriFieldType.esriFieldTypeDouble);
  }

  /**
   * Same shape as visitGoToStDev, emitting AVG with optional negation.
   */
  @Override
  public Expression visitGoToAvg(CalcFieldParser.GoToAvgContext ctx) {
    boolean minus = ctx.MINUS() != null;
    Expression expr = visit(ctx.avgFn());
    if (!expr.type.isNumeric())
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    return new Expression(zeroMinus("AVG(" + expr.expression + ")", minus), esriFieldType.esriFieldTypeDouble);
  }

  /**
   * Applies the same numeric check as AVG, but this wrapper does not read a MINUS token.
   */
  @Override
  public Expression visitGoToSum(CalcFieldParser.GoToSumContext ctx) {
    Expression expr = visit(ctx.sumFn());
    if (!expr.type.isNumeric())
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    return new Expression("SUM(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble);
  }

  /**
   * Numeric check and SQL MIN wrapper, with no negation handling.
   */
  @Override
  public Expression visitGoToMin(CalcFieldParser.GoToMinContext ctx) {
    Expression expr = visit(ctx.minFn());
    if (!expr.type.isNumeric())
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    return new Expression("MIN(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble);
  }

  /**
   * Numeric check and SQL MAX wrapper, with no negation handling.
   */
  @Override
  public Expression visitGoToMax(CalcFieldParser.GoToMaxContext ctx) {
    Expression expr = visit(ctx.maxFn());
    if (!expr.type.isNumeric())
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    return new Expression("MAX(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble);
  }

  /**
   * A leading minus is applied through zeroMinus even to string values, and the type is left
   * unchanged.
   */
  @Override
  public Expression visitGoToString(CalcFieldParser.GoToStringContext ctx) {
    boolean minus = ctx.MINUS() != null;
    Expression expr = visit(ctx.stringVal());
    String strExpression = zeroMinus(expr.expression, minus);
    return new Expression(strExpression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * Keeps the parentheses from the formula, then negates the whole group when a minus precedes it.
   */
  @Override
  public Expression visitParens(CalcFieldParser.ParensContext ctx) {
    Expression expr = visit(ctx.expression());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus("(" + expr.expression + ")", minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * Numeric literals are negated by prefixing "-" directly instead of using zeroMinus, so -5 emits
   * "-5".
   */
  @Override
  public Expression visitGoToInt(CalcFieldParser.GoToIntContext ctx) {
    Expression expr = visit(ctx.intVal());
    String minus = (ctx.MINUS() != null) ? "-" : "";
    return new Expression(minus + expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * Same direct "-" prefix as visitGoToInt, applied to float literals.
   */
  @Override
  public Expression visitGoToFloat(CalcFieldParser.GoToFloatContext ctx) {
    Expression expr = visit(ctx.floatVal());
    String minus = (ctx.MINUS() != null) ? "-" : "";
    return new Expression(minus + expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * A negated field becomes "(0 - name)" through zeroMinus, and the resolved field's type and
   * values are kept.
   */
  @Override
  public Expression visitGoToField(CalcFieldParser.GoToFieldContext ctx) {
    Expression expr = visit(ctx.fieldVal());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * The LN, LOG, ABS, ROUND, COS, SIN, TAN and POWER wrappers share this shape. The function's own
   * visit builds the SQL, and the wrapper adds optional zero-minus negation and copies the type
   * and all four values.
   */
  @Override
  public Expression visitGoToLn(CalcFieldParser.GoToLnContext ctx) {
    Expression expr = visit(ctx.lnFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToLog(CalcFieldParser.GoToLogContext ctx) {
    Expression expr = visit(ctx.logFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToAbs(CalcFieldParser.GoToAbsContext ctx) {
    Expression expr = visit(ctx.absFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToRound(CalcFieldParser.GoToRoundContext ctx) {
    Expression expr = visit(ctx.roundFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToCos(CalcFieldParser.GoToCosContext ctx) {
    Expression expr = visit(ctx.cosFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToSin(CalcFieldParser.GoToSinContext ctx) {
    Expression expr = visit(ctx.sinFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToTan(CalcFieldParser.GoToTanContext ctx) {
    Expression expr = visit(ctx.tanFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToPower(CalcFieldParser.GoToPowerContext ctx) {
    Expression expr = visit(ctx.powerFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * NumberUtils.isNumber rejects tokens that cannot be parsed as a number, and such tokens become
   * the literal text "null", still typed Integer.
   */
  @Override
  public Expression visitInt(CalcFieldParser.IntContext ctx) {
    String expr = String.valueOf(ctx.getText());
    if (!NumberUtils.isNumber(expr))
      return new Expression("null", esriFieldType.esriFieldTypeInteger);
    return new Expression(expr, esriFieldType.esriFieldTypeInteger);
  }

  /**
   * Same validation as visitInt; the result is typed Double.
   */
  @Override
  public Expression visitFloat(CalcFieldParser.FloatContext ctx) {
    String expr = String.valueOf(ctx.getText());
    if (!NumberUtils.isNumber(expr))
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    return new Expression(expr, esriFieldType.esriFieldTypeDouble);
  }

  /**
   * Looks up earlier parsed expressions first. A match with outField "ratio" and text "a/b" yields
   * "(a/b)", marked as containing a field and reused. This path does not add anything to
   * usedFields. A name that matches neither source ends with FIELD_NOT_FOUND.
   */
  @Override
  public Expression visitField(CalcFieldParser.FieldContext ctx) {
    // The first parsed expression whose outField equals the token text wins, so it takes priority
    // over a dataset field of the same name.
    Expression fd = parsedExpressions.stream().filter(f->f.outField.equals(ctx.getText())).findFirst().orElse(null);
    if (fd != null) {
      return new Expression(String.format("(%s)", fd.expression), fd.type, true, fd.fromTable, fd.isAggregateFn, true);
    }
    Expression field = getField(ctx.getText());
    // getField signals "not in the dataset" by returning an Expression with null text.
    if (field.expression == null) {
      throw new InsightsException(LogCode.FIELD_NOT_FOUND, ImmutableMap.of("Could not find field name: ", ctx.getText()));
    }
    return field;
  }

  /**
   * The LOWER, UPPER, LEFT, RIGHT, MID, TRIM, CONCATENATE, NOW, DATEVALUE, DATEDIF, FIND, IF, AND,
   * OR and DATE wrappers that follow copy the text, type and all four values without any negation.
   */
  @Override
  public Expression visitGoToLower(CalcFieldParser.GoToLowerContext ctx) {
    Expression expr = visit(ctx.lowerFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToUpper(CalcFieldParser.GoToUpperContext ctx) {
    Expression expr = visit(ctx.upperFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToLeft(CalcFieldParser.GoToLeftContext ctx) {
    Expression expr = visit(ctx.leftFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToRight(CalcFieldParser.GoToRightContext ctx) {
    Expression expr = visit(ctx.rightFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToMid(CalcFieldParser.GoToMidContext ctx) {
    Expression expr = visit(ctx.midFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToTrim(CalcFieldParser.GoToTrimContext ctx) {
    Expression expr = visit(ctx.trimFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToConcat(CalcFieldParser.GoToConcatContext ctx) {
    Expression expr = visit(ctx.concatenateFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToNow(CalcFieldParser.GoToNowContext ctx) {
    Expression expr = visit(ctx.nowFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToDateValue(CalcFieldParser.GoToDateValueContext ctx) {
    Expression expr = visit(ctx.dateValueFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToDateDif(CalcFieldParser.GoToDateDifContext ctx) {
    Expression expr = visit(ctx.dateDifFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * This is the only string or date level wrapper here that honours a leading minus, which it
   * applies through zeroMinus to the VALUE result.
   */
  @Override
  public Expression visitGoToValue(CalcFieldParser.GoToValueContext ctx) {
    Expression expr = visit(ctx.valueFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToFind(CalcFieldParser.GoToFindContext ctx) {
    Expression expr = visit(ctx.findFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToIf(CalcFieldParser.GoToIfContext ctx) {
    Expression expr = visit(ctx.ifFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToAnd(CalcFieldParser.GoToAndContext ctx) {
    Expression expr = visit(ctx.andFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToOr(CalcFieldParser.GoToOrContext ctx) {
    Expression expr = visit(ctx.orFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitGoToDate(CalcFieldParser.GoToDateContext ctx) {
    Expression expr = visit(ctx.dateFn());
    return new Expression(expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * Negation is applied, but only the text and type are carried into the new Expression. The same
   * holds for visitGoToFloor below.
   */
  @Override
  public Expression visitGoToCeiling(CalcFieldParser.GoToCeilingContext ctx) {
    Expression expr = visit(ctx.ceilingFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type);
  }

  @Override
  public Expression visitGoToFloor(CalcFieldParser.GoToFloorContext ctx) {
    Expression expr = visit(ctx.floorFn());
    boolean minus = ctx.MINUS() != null;
    return new Expression(zeroMinus(expr.expression, minus), expr.type);
  }

  /**
   * Only the text and type of the SUBSTITUTE result are carried into the new Expression.
   */
  @Override
  public Expression visitGoToSubstitute(CalcFieldParser.GoToSubstituteContext ctx) {
    Expression expr = visit(ctx.substituteFn());
    return new Expression(expr.expression, expr.type);
  }

  @Override
  public Expression visitLower(CalcFieldParser.LowerContext ctx) {
    Expression expr = visit(ctx.expression());
    // CONCAT with an empty string turns any argument, numeric fields included, into text before
    // LOWER. For example, field x emits "LOWER(CONCAT('',x))".
    return new Expression("LOWER(CONCAT('',"+expr.expression+"))", esriFieldType.esriFieldTypeString, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  @Override
  public Expression visitUpper(CalcFieldParser.UpperContext ctx) {
    Expression expr = visit(ctx.expression());
    // Same CONCAT-to-text conversion as visitLower, wrapped in UPPER.
    return new Expression("UPPER(CONCAT('',"+expr.expression+"))", esriFieldType.esriFieldTypeString, expr.containsField,expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * The character count defaults to "1". An Integer-typed count is used directly, and any other
   * type is wrapped in CAST(... AS INT). For example, LEFT('abc', 2) emits
   * "SUBSTRING(CONCAT('','abc') , 1 , 2)". Only the integer branch merges the count's
   * isAggregateFn and reused values.
   */
  @Override
  public Expression visitLeft(CalcFieldParser.LeftContext ctx) {
    Expression expr = visit(ctx.expression(0));
    String intVal = "1";
    if (ctx.expression().size() > 1) {
      Expression right = visit(ctx.expression(1));
      if (right.type.isInt()) {
        return new Expression(leftVal(expr, right.expression), esriFieldType.esriFieldTypeString, expr.containsField,
          expr.fromTable, expr.isAggregateFn || right.isAggregateFn, expr.reused || right.reused);
      } else {
        String expression = MessageFormat.format("CAST({0} AS INT)", right.expression);
        return new Expression(leftVal(expr, expression), esriFieldType.esriFieldTypeString, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
      }
    }
    return new Expression(leftVal(expr, intVal), esriFieldType.esriFieldTypeString, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * Takes intVal characters starting at position 1 of the argument converted to text.
   */
  private static String leftVal(Expression expr, String intVal) {
    return "SUBSTRING(CONCAT('',"+expr.expression+") , 1 , "+intVal+")";
  }

  /**
   * Trace RIGHT('abcde', 2): length is CHAR_LENGTH('abcde') = 5, and the offset is CAST((2 - 1) AS
   * INT) = 1. The substring then starts at 5 - 1 = 4, giving 'de'. With no count the offset is
   * "0", so it starts at 5 and returns 'e'. Unlike LEFT, the count is always cast.
   */
  @Override
  public Expression visitRight(CalcFieldParser.RightContext ctx) {
    Expression expr = visit(ctx.expression(0));
    String intVal = "0";
    String length = "CHAR_LENGTH(" + expr.expression + ")";
    if (ctx.expression().size() > 1) {
      Expression right = visit(ctx.expression(1));
      String expression = MessageFormat.format("CAST(({0} - 1) AS INT)", right.expression);
      return new Expression(rightVal(expr, expression, length), esriFieldType.esriFieldTypeString, expr.containsField, expr.fromTable, expr.isAggregateFn || right.isAggregateFn, expr.reused || right.reused);
    }
    return new Expression(rightVal(expr, intVal, length), esriFieldType.esriFieldTypeString, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * The full length is used both to compute the start and as the SUBSTRING length. SQL SUBSTRING
   * stops at the string's end, so the result is the string's tail from the start position.
   */
  private static String rightVal(Expression expr, String intVal, String length) {
    return "SUBSTRING(CONCAT('',"+expr.expression+") , "+length+" - "+intVal+
      " , "+length+")";
  }

  /**
   * If the formula gives no third argument, ctx.expression(2) returns null and the count defaults
   * to the argument's CHAR_LENGTH, which keeps the rest of the string. For example, MID('abcdef',
   * 3, 2) casts 3 and 2 to INT and yields 'cd'. The result values come only from the text
   * argument.
   */
  @Override
  public Expression visitMid(CalcFieldParser.MidContext ctx) {
    Expression left = visit(ctx.expression(0));
    Expression startNum = visit(ctx.expression(1));
    Expression numChars = null;
    if (ctx.expression(2) != null) {
      numChars = visit(ctx.expression(2));
    } else {
      numChars = new Expression("CHAR_LENGTH(" + left.expression + ")", esriFieldType.esriFieldTypeInteger);
    }
    return new Expression("SUBSTRING(CONCAT('',"+left.expression+") , CAST("+startNum.expression+" AS INT) , CAST("+numChars.expression+" AS INT))", esriFieldType.esriFieldTypeString, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
  }

  @Override
  public Expression visitTrim(CalcFieldParser.TrimContext ctx) {
    Expression expr = visit(ctx.expression());
    // Removes only space characters, from both ends, after converting the argument to text.
    return new Expression("TRIM(BOTH ' ' FROM CONCAT('',"+expr.expression+"))", esriFieldType.esriFieldTypeString, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
  }

  /**
   * Builds nested two-argument CONCAT calls. Three arguments a, b, c go through the stages "a",
   * "a, CONCAT(b", "a, CONCAT(b,c", then "a, CONCAT(b,c)", and are finally wrapped as "CONCAT(a,
   * CONCAT(b,c))". Two arguments give "CONCAT(a,b)". A single argument is returned bare, with no
   * CONCAT.
   */
  @Override
  public Expression visitConcatenate(CalcFieldParser.ConcatenateContext ctx) {
    List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
    Expression left = visit(expression.get(0));
    StringBuilder exprBuilder = new StringBuilder(getConcat(left));
    left.expression = getConcat(left);
    boolean hasField = left.containsField;
    boolean isAggregateFn = left.isAggregateFn;
    for (int i = 1; i < expression.size(); i++) {
      Expression right = visit(expression.get(i));
      hasField = hasField || right.containsField;
      isAggregateFn = isAggregateFn || right.isAggregateFn;
      exprBuilder.append(",");
      // Only the last argument is appended without opening a new CONCAT, so it becomes the second
      // parameter of the innermost call.
      if (i == expression.size() - 1) {
        exprBuilder.append(getConcat(right));
      } else {
        exprBuilder.append(" CONCAT(").append(getConcat(right));
      }
    }
    // Adds one closing parenthesis for each nested CONCAT opened in the loop, which is size minus
    // 2 of them.
    for (int i = 2; i < expression.size(); i++) {
      exprBuilder.append(")");
    }
    if (expression.size() > 1) {
      exprBuilder.insert(0, "CONCAT(").append(")");
    }
    // The result is typed String with a null fromTable and reused false, even when an argument was
    // reused.
    return new Expression(exprBuilder.toString(), esriFieldType.esriFieldTypeString, hasField, null, isAggregateFn, false);
  }

  /**
   * Returns the operand text unchanged. visitAddSubConcat and visitConcatenate both pass their
   * operands through it.
   */
  private static String getConcat(Expression concatee){
    return concatee.expression;
  }

  @Override
  public Expression visitNow(CalcFieldParser.NowContext ctx) {
    // Emits CURRENT_TIMESTAMP typed Date, with no arguments to visit.
    return new Expression("CURRENT_TIMESTAMP", esriFieldType.esriFieldTypeDate);
  }

  /**
   * The optional second argument's text, quotes included, is passed to getDateValue as the format.
   * The result values come only from the first argument.
   */
  @Override
  public Expression visitDateValue(CalcFieldParser.DateValueContext ctx) {
    List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
    Expression left = visit(ctx.expression(0));
    if (expression.size() > 1) {
      Expression right = visit(ctx.expression(1));
      return new Expression(getDateValue(left, right.expression), esriFieldType.esriFieldTypeDate, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
    }
    return new Expression(getDateValue(left, null), esriFieldType.esriFieldTypeDate, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
  }

  /**
   * The unit comes from getContent and defaults to "ss" when absent. It is lower-cased and must be
   * ss, mm, h, d, m or y. The unit is validated before the operands are visited, so an invalid
   * unit throws INVALID_PARAMETER before any field is added to usedFields.
   */
  @Override
  public Expression visitDateDif(CalcFieldParser.DateDifContext ctx) {
    String unit = CalcFieldUtilsBase.getContent(ctx);
    unit = (unit != null) ? unit.toLowerCase(Locale.ENGLISH) : "ss";
    Pattern datePattern = Pattern.compile("^([s]{2}|[m]{2}|[h]|[d]|[m]|[y])$", Pattern.CASE_INSENSITIVE);
    if(!datePattern.matcher(unit).find()){
      throw new InsightsException(LogCode.INVALID_PARAMETER, ImmutableMap.of("Invalid DATEDIF unit", unit));
    }
    Expression left = visit(ctx.expression(0));
    Expression right = visit(ctx.expression(1));
    // Emitted upper-cased and quoted, so the unit d becomes 'D' in the DATEDIF call.
    unit = "'"+unit.toUpperCase(Locale.ENGLISH)+"'";
    // The result is typed Integer; the containsField and isAggregateFn values are merged from both
    // dates, fromTable is null and reused is false.
    return new Expression(MessageFormat.format("DATEDIF ( {0}, {1}, {2} )", left.expression,
      right.expression, unit), esriFieldType.esriFieldTypeInteger,
      left.containsField || right.containsField, null,
      left.isAggregateFn || right.isAggregateFn, false);
  }

  /**
   * Accepts only Integer or Double input. A literal "null" argument, such as the result of a
   * failed type check in a child, also short-circuits to "null". Valid input is wrapped with
   * getLog so that only positive values reach LOG.
   */
  @Override
  public Expression visitLn(CalcFieldParser.LnContext ctx) {
    Expression expr = visit(ctx.expression());
    if ((!expr.type.equals(esriFieldType.esriFieldTypeInteger) && !expr.type.equals(esriFieldType.esriFieldTypeDouble))
      || "null".equals(expr.expression)) {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    } else {
      return new Expression("LOG(" + getLog(expr.expression) + ")", esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
    }
  }

  /**
   * The base argument is checked only after the value argument passes. One argument emits
   * LOG10(x). Two arguments emit the change-of-base ratio LOG10(x)/LOG10(b), so LOG(8, 2)
   * evaluates to 3. Both sides are guarded by getLog.
   */
  @Override
  public Expression visitLog(CalcFieldParser.LogContext ctx) {
    Expression left = visit(ctx.expression(0));
    if (!left.type.equals(esriFieldType.esriFieldTypeInteger) && !left.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
    List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
    if (expression.size() > 1) {
      Expression right = visit(ctx.expression(1));
      if (!right.type.equals(esriFieldType.esriFieldTypeInteger) && !right.type.equals(esriFieldType.esriFieldTypeDouble)) {
        return new Expression("null", esriFieldType.esriFieldTypeDouble);
      }
      return new Expression("LOG10(" + getLog(left.expression) + ")/LOG10(" + getLog(right.expression) + ")", esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
    } else {
      return new Expression("LOG10(" + getLog(left.expression) + ")", esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
    }
  }

  @Override
  public Expression visitAbs(CalcFieldParser.AbsContext ctx) {
    // Accepts only Integer or Double input, and the result is always typed Double, even for
    // Integer input.
    Expression expr = visit(ctx.expression());
    if (expr.type.equals(esriFieldType.esriFieldTypeInteger) || expr.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("ABS(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
    } else {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
  }

  /**
   * The value must be Integer or Double, and the digit count must be exactly Integer-typed;
   * otherwise the result is the literal text "null". For example, ROUND(2.567, 1) emits
   * "ROUND(2.567,1)". With no digit count, the call rounds to 0 places.
   */
  @Override
  public Expression visitRound(CalcFieldParser.RoundContext ctx) {
    Expression left = visit(ctx.expression(0));
    if (!left.type.equals(esriFieldType.esriFieldTypeInteger) && !left.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
    List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
    if (expression.size()>1) {
      Expression right = visit(ctx.expression(1));
      if (!right.type.equals(esriFieldType.esriFieldTypeInteger)) {
        return new Expression("null", esriFieldType.esriFieldTypeDouble);
      }
      return new Expression("ROUND(" + left.expression + "," + right.expression + ")", esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
    } else {
      return new Expression("ROUND(" + left.expression + ", 0)", esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
    }
  }

  /**
   * COS, SIN and TAN share the rule that only Integer or Double input emits the function, and any
   * other type gives the literal text "null".
   */
  @Override
  public Expression visitCos(CalcFieldParser.CosContext ctx) {
    Expression expr = visit(ctx.expression());
    if (expr.type.equals(esriFieldType.esriFieldTypeInteger) || expr.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("COS(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
    } else {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
  }

  @Override
  public Expression visitSin(CalcFieldParser.SinContext ctx) {
    Expression expr = visit(ctx.expression());
    if (expr.type.equals(esriFieldType.esriFieldTypeInteger) || expr.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("SIN(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
    } else {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
  }

  @Override
  public Expression visitTan(CalcFieldParser.TanContext ctx) {
    Expression expr = visit(ctx.expression());
    if (expr.type.equals(esriFieldType.esriFieldTypeInteger) || expr.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("TAN(" + expr.expression + ")", esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn, expr.reused);
    } else {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
  }

  /**
   * Both arguments are visited before their types are checked. Each must be Integer or Double, or
   * the result is "null". The base and exponent are passed to getPower, which guards fractional
   * exponents.
   */
  @Override
  public Expression visitPower(CalcFieldParser.PowerContext ctx) {
    Expression left = visit(ctx.expression(0));
    Expression right = visit(ctx.expression(1));
    if (!left.type.equals(esriFieldType.esriFieldTypeInteger) && !left.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
    if (!right.type.equals(esriFieldType.esriFieldTypeInteger) && !right.type.equals(esriFieldType.esriFieldTypeDouble)) {
      return new Expression("null", esriFieldType.esriFieldTypeDouble);
    }
    return new Expression("POWER(" + getPower(left.expression, right) + ")", esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
  }

  /**
   * The second argument's text, surrounding quotes included, is what
   * DecimalSeparator.forUserFormat receives. Its result then overrides any inference in
   * getValueADS.
   */
  @Override
  public Expression visitValue(CalcFieldParser.ValueContext ctx) {
    List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
    Expression left = visit(ctx.expression(0));
    if (expression.size() > 1) {
      Expression right = visit(ctx.expression(1));
      final String userProvidedDecimalSeparator = right.expression;
      CalcFieldUtilsBase.DecimalSeparator decimalSeparator = CalcFieldUtilsBase.DecimalSeparator.forUserFormat(userProvidedDecimalSeparator);
      return new Expression(getValueADS(left, decimalSeparator), esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
    }
    return new Expression(getValueADS(left, null), esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn, left.reused);
  }

  /**
   * The containsField, reused and isAggregateFn values are merged from every argument, and
   * fromTable is reconciled with getFromTableOrNull. NULLIF turns a zero position into NULL. With
   * a start n, the search runs on the substring from n, and n - 1 is added back. For example, a
   * match at 2 with start 3 reports 2 + (3 - 1) = 4. A NULL position stays NULL after the
   * addition.
   */
  @Override
  public Expression visitFind(CalcFieldParser.FindContext ctx) {
    Expression left = visit(ctx.expression(0));
    Expression right = visit(ctx.expression(1));
    boolean reused = left.reused || right.reused;
    boolean containsField = left.containsField || right.containsField;
    boolean isAggregateFn = left.isAggregateFn || right.isAggregateFn;
    String fromTable = CalcFieldUtilsBase.getFromTableOrNull(left.fromTable, right.fromTable);
    String num = "1";
    // If we have a third argument then wrap it inside a substring
    if (ctx.expression().size() > 2) {
      Expression numexpr = visit(ctx.expression(2));
      reused = reused || numexpr.reused;
      isAggregateFn = isAggregateFn || numexpr.isAggregateFn;
      containsField = containsField || numexpr.containsField;
      fromTable = CalcFieldUtilsBase.getFromTableOrNull(fromTable, numexpr.fromTable);
      // An Integer-typed start is used as-is, so its text can still equal "1". Any other type,
      // such as 1.0, becomes "CAST(1.0 AS INT)" and always takes the substring path.
      if (numexpr.type.isInt()) {
        num = numexpr.expression;
      } else {
        num = MessageFormat.format("CAST({0} AS INT)", numexpr.expression);
      }
    }
    // Compares the generated text, so only a literal start of exactly 1 (or no third argument)
    // uses the plain POSITION form.
    if (!num.equals("1")) {
      String length = "CHAR_LENGTH(" + right.expression + ")";
      //apply substring function
      return new Expression(
              String.format("(NULLIF(POSITION(CONCAT('',%s), SUBSTRING(CONCAT('',%s), %s, %s)),0) + (%s -1))", left.expression,
                      right.expression, num, length, num),
              esriFieldType.esriFieldTypeInteger, containsField, fromTable, isAggregateFn, reused);
    }
    return new Expression(String.format("NULLIF(POSITION(CONCAT('',%s), CONCAT('',%s)),0)", left.expression, right.expression),
            esriFieldType.esriFieldTypeInteger, containsField, fromTable, isAggregateFn, reused);
  }

  /**
   * The decimal separator is chosen in this order: an explicit user separator first; then, for a
   * reused field, '.'; then, for another field, inference from the analytic dataset; and for a
   * literal, inference from the text with its quotes removed. Anything other than COMMA gives '.'.
   * The format leaves a leading space when the value is not negated, for example " VALUE(x,'.')".
   */
  private String getValueADS (Expression expr, CalcFieldUtilsBase.DecimalSeparator userProvidedDecimalSeparator) {
    String minus = (expr.isNegated) ? "-" : "";
    String dotDecimal = "%s VALUE(%s,'.')";
    String commaDecimal = "%s VALUE(%s,',')";
    dotDecimal = String.format(dotDecimal, minus, expr.expression);
    commaDecimal = String.format(commaDecimal, minus, expr.expression);
    if (userProvidedDecimalSeparator == CalcFieldUtilsBase.DecimalSeparator.COMMA)
      return commaDecimal;
    else if (userProvidedDecimalSeparator == CalcFieldUtilsBase.DecimalSeparator.DOT)
      return dotDecimal;
    try {
      CalcFieldUtilsBase.DecimalSeparator decimalIndicator;
      if (expr.containsField) {
        // If reused, we simply use a '.' as the decimal separator
        if (expr.reused)
          return dotDecimal;
        decimalIndicator = ADSCalcUtils.getDecimalCalcedSeparator(expr, dataset.getAnalyticDataset());
      } else {
        decimalIndicator = ADSCalcUtils.getDecimalSeparator(expr.expression.replace("'", ""));
      }
      if (decimalIndicator == CalcFieldUtilsBase.DecimalSeparator.COMMA)
        return commaDecimal;
      else
        return dotDecimal;
    } catch (Exception e) {
      // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in a
      // RuntimeException.
      throw Throwables.propagate(e);
    }
  }


  /**
   * Matches the name exactly and adds the field to usedFields before the analytic dataset checks,
   * so a field that then fails still stays in the list. It throws FIELD_NOT_FOUND when the
   * analytic dataset lacks the name. It throws ADS_UNSUPPORTED_CALCULATE_FIELD when the analytic
   * field has a statistic. An unknown name returns an Expression with null text and a null type.
   */
  private Expression getField(String fd){
    Dataset.Field field = fields.stream().filter(f -> f.getName().equals(fd)).findFirst().orElse(null);
    if (field != null) {
      if(!usedFields.contains(field)){
        usedFields.add(field);
      }
      AnalyticDataset.Field adsField = this.dataset.getAnalyticDataset().fields.stream().filter(f -> f.name.equals(field.getName()))
              .findFirst().orElseThrow(()->new InsightsException(LogCode.FIELD_NOT_FOUND, ImmutableMap.of("field", field.getName())));
      if (adsField != null && adsField.statistic != null) {
        throw new InsightsException(LogCode.ADS_UNSUPPORTED_CALCULATE_FIELD, ImmutableMap.of("field", adsField.name));
      }
      // The output text depends on the analytic field kind. A catalog field uses fieldToCalcId. A
      // calculated field inlines its own expression in parentheses. Any other field keeps its
      // dataset name.
      String outName = field.getName();
      if (adsField instanceof AnalyticDataset.CatalogField) {
        outName = ADSCalcUtils.fieldToCalcId((AnalyticDataset.CatalogField) adsField);
      } else if (adsField instanceof AnalyticDataset.CalculatedField) {
        outName = String.format("(%s)", ((AnalyticDataset.CalculatedField) adsField).expression);
      }
      // Add the queryTable the field references, if it comes from the catalog
      String outTable = (adsField instanceof AnalyticDataset.CatalogField) ? ((AnalyticDataset.CatalogField) adsField).entityName : null;
      // Marked as containing a field; fromTable is the catalog entity name, or null for
      // non-catalog fields.
      return new Expression(outName, field.getType(), true, outTable);
    }
    return new Expression(null, null);
  }

  /**
   * Keeps only positive values. For x = 5, SIGN gives 1, the product is 5 and 5 is kept. For x =
   * -3, SIGN -1 becomes NULL, so the result is NULL. For x = 0, the product is 0, which NULLIF
   * turns into NULL. The argument text appears twice in the output.
   */
  private static String getLog(String expr) {
    return MessageFormat.format("NULLIF( NULLIF( SIGN({0}),-1) * {0} , 0 )", expr);
  }

  /**
   * For Double or Single exponents, the exponent is multiplied by a guard. Base -4 with exponent
   * 0.5: FLOOR(0.5 - 1) + SIGN(-4) = -2, which NULLIF turns into NULL, so POWER gets NULL. Base 4
   * gives -1 + 1 = 0, then SIGN(0 + 2) = 1, so the exponent 0.5 is kept. Base -4 with exponent 2.0
   * gives 0 - 1 = -1, so the exponent is kept. Other exponent types only cast the base.
   */
  private static String getPower(String expr, Expression pow) {
    if (pow.type.equals(esriFieldType.esriFieldTypeDouble) || pow.type.equals(esriFieldType.esriFieldTypeSingle))
      return MessageFormat.format("CAST({0} AS FLOAT) , SIGN( NULLIF( FLOOR({1} - CEILING({1})) + SIGN({0}), -2) +2) * {1}", expr, pow.expression);
    return MessageFormat.format("CAST({0} AS FLOAT), {1}", expr, pow.expression);
  }

  /**
   * For a field, the format is the given one or one inferred from the analytic dataset; an
   * inferred or given 'DIGITS' format selects the single-argument DateValue. A literal has its
   * outer quotes stripped and is trimmed before going to getDateValueString. Any exception,
   * including InsightsException, is replaced by an IllegalArgumentException.
   */
  private String getDateValue(Expression expr, String format) {
    try {
      if (expr.containsField) {
        String form = format == null ? getFormat(expr, dataset.getAnalyticDataset()) : format;
        if (form.equals("'DIGITS'")) {
          return String.format("DateValue(%s)", expr.expression);
        }
        return String.format("DateValue(%s, %s)", expr.expression, form);
      } else {
        return getDateValueString(expr.expression.replaceAll("^'|'$", "").trim(), format);
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Error retrieving date format");
    }
  }

  /**
   * An all-digit literal with no format, such as 12345, becomes DateValue(12345). Otherwise the
   * format is the given one or the one getDateFormatADS detects, quoted. Text that still contains
   * a quote after stripping is inserted as-is, and any other text is wrapped in single quotes.
   */
  private static String getDateValueString(String expr, String format) {
    if (NumberUtils.isDigits(expr) && format == null) {
      return String.format("DateValue(%s)", expr);
    }
    String form = format == null ? "'"+ADSCalcUtils.getDateFormatADS(expr)+"'" : format;
    //Check if already a string
    return expr.contains("'") ? String.format("DateValue(%s, %s)", expr, form) :
      String.format("DateValue('%s', %s)", expr, form);
  }

  public boolean needsView() {
    return needsView;
  }

  /**
   * Wraps the inferred format in single quotes, which is the form getDateValue compares against
   * 'DIGITS'.
   */
  private String getFormat(Expression expr, AnalyticDataset dataset) throws Exception{
    return String.format("'%s'", ADSCalcUtils.getCalcedDateFormat(expr, dataset));
  }
}
