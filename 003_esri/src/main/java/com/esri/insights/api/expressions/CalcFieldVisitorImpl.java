/*
 * Turns a parsed calculated-field formula into a tree of Expression nodes. Each visit method
 * builds the nodes for its operands first, by visiting child contexts recursively. It then adapts
 * them through CalcFieldHelpers (toAnyNumber, toText, toCondition, toIntRound, toInt) and wraps
 * them in the node for its operator or function. The only state is the field-name-to-type map,
 * fixed at construction, which visitField uses to type field references and to reject unknown
 * names. The GoTo* methods share one pattern: they delegate to the base visitor, then wrap the
 * result in Negation when a leading minus token is present. Grammar errors found while building,
 * such as bad units, mismatched IF branches or unsupported operators, are thrown as
 * InsightsException or CalculationException.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Each method returns the Expression for one grammar alternative, so a whole formula is assembled
 * bottom-up from literals and field references.
 */
final class CalcFieldVisitorImpl extends CalcFieldBaseVisitor<Expression> {

  /**
   * Maps field name to type for visitField; lookups match the exact formula token text against
   * these keys.
   */
  private final Map<String, FieldType> fieldTypes;

  CalcFieldVisitorImpl(Collection<? extends Field> fields) {
    // Collectors.toMap throws IllegalStateException when two fields share a name, so the supplied
    // fields must have unique names.
    fieldTypes = fields.stream().collect(Collectors.toMap(Field::getName, Field::getType));
  }

  // ********** Operators **********
  @Override
  public Expression visitAddSubConcat(CalcFieldParser.AddSubConcatContext ctx) {
    final String operator = ctx.getChild(1).getText(); // operator is always the middle token
    // Both operands are built before the operator is examined, so an unknown field on either side
    // fails with noSuchField before any operator check.
    final Expression left = ctx.getChild(0).accept(this);
    final Expression right = ctx.getChild(2).accept(this);

    Expression result;
    switch (operator) {
      case "-":
        // '-' always builds Subtract over toAnyNumber of both sides, whereas '+' hands the raw
        // operands to plusOperator, which chooses the node.
        result = new Subtract(CalcFieldHelpers.toAnyNumber(left), CalcFieldHelpers.toAnyNumber(right));
        break;
      case "+":
        result = CalcFieldHelpers.plusOperator(left, right);
        break;
      case "&":
        // '&' always yields Concat with both sides passed through toText, whatever their field
        // types.
        result = new Concat(CalcFieldHelpers.toText(left), CalcFieldHelpers.toText(right));
        break;
      default:
        throw InsightsException.unknown("Unsupported operator: " + operator);
    }

    return result;
  }


  @Override
  public Expression visitOtherOp(CalcFieldParser.OtherOpContext ctx) {
    final String operator = ctx.getChild(1).getText(); // operator is always the middle token
    final Expression left = ctx.getChild(0).accept(this);
    final Expression right = ctx.getChild(2).accept(this);
    // These start as the raw operands and are replaced only by the text rule below; only the
    // comparison cases use them, while '*' and '/' use left and right.
    Expression compareLeft = left;
    Expression compareRight = right;

    // when neither side is a date and either side is text, both sides are compared as text
    if (!left.getFieldType().isDateType() && !right.getFieldType().isDateType()) {
      // For example, a number field compared with 'abc' is compared as toText(field) against
      // toText('abc'), while a date compared with text keeps both raw operands.
      if (left.getFieldType().isText() || right.getFieldType().isText()) {
        compareLeft = CalcFieldHelpers.toText(left);
        compareRight = CalcFieldHelpers.toText(right);
      }
    }

    Expression result;
    switch (operator) {
      case "*":
        // Multiplication and division always take the uncoerced operands through toAnyNumber, even
        // when the text rule above applied.
        result = new Multiply(CalcFieldHelpers.toAnyNumber(left), CalcFieldHelpers.toAnyNumber(right));
        break;
      case "/":
        result = new Divide(CalcFieldHelpers.toAnyNumber(left), CalcFieldHelpers.toAnyNumber(right));
        break;
      case "=":
        result = new Equals(compareLeft, compareRight);
        break;
      case "<>":
        result = new NotEquals(compareLeft, compareRight);
        break;
      case "<":
        result = new LessThan(compareLeft, compareRight);
        break;
      case "<=":
        result = new LessThanOrEquals(compareLeft, compareRight);
        break;
      case ">":
        result = new GreaterThan(compareLeft, compareRight);
        break;
      case ">=":
        result = new GreaterThanOrEquals(compareLeft, compareRight);
        break;
      default:
        throw InsightsException.unknown("Unsupported operator: " + operator);
    }

    return result;
  }

  @Override
  public Expression visitAndOp(CalcFieldParser.AndOpContext ctx) {
    final List<Expression> terms = new ArrayList<>();
    // Children alternate operand, operator token, operand, so even indexes are the terms; 'a AND b
    // AND c' has five children and yields terms 0, 2 and 4 in order.
    for (int i = 0; i < ctx.getChildCount(); i += 2) {
      terms.add(CalcFieldHelpers.toCondition(visit(ctx.getChild(i))));
    }

    return new AndOperator(terms);
  }

  @Override
  public Expression visitOrOp(CalcFieldParser.OrOpContext ctx) {
    final List<Expression> terms = new ArrayList<>();
    // Same even-index walk as visitAndOp; 'a OR b' has children 0, 1 and 2 and keeps 0 and 2, each
    // passed through toCondition.
    for (int i = 0; i < ctx.getChildCount(); i += 2) {
      terms.add(CalcFieldHelpers.toCondition(visit(ctx.getChild(i))));
    }

    return new OrOperator(terms);
  }

  @Override
  public Expression visitNot(CalcFieldParser.NotContext ctx) {
    // The operand is wrapped in Not as built, without the toCondition step used for AND and OR
    // terms.
    return new Predicates.Not(visit(ctx.expression()));
  }

  @Override
  public Expression visitNullCheck(CalcFieldParser.NullCheckContext ctx) {
    // NOT() is non-null only when the check carries the NOT token, which selects IsNotNull;
    // otherwise IsNull is built over the same operand.
    if (ctx.NOT() != null) {
      return new Predicates.IsNotNull(visit(ctx.expression()));
    } else {
      return new Predicates.IsNull(visit(ctx.expression()));
    }
  }

  // ********** Parentheses and Minus **********
  @Override
  public Expression visitParens(CalcFieldParser.ParensContext ctx) {
    // An explicit Parentheses node is kept around the inner expression rather than returning it
    // bare, so grouping stays visible in the tree.
    return new Parentheses(visit(ctx.expression()));
  }

  @Override
  public Expression visitGoToParens(CalcFieldParser.GoToParensContext ctx) {
    final Expression expression = visit(ctx.parensExpr());

    // A leading minus wraps toAnyNumber of the grouped result in Negation; without it the visited
    // parensExpr result is returned unchanged.
    if (ctx.MINUS() != null) {
      return new Negation(CalcFieldHelpers.toAnyNumber(expression));
    }

    return expression;
  }

  @Override
  public Expression visitGoToDateTimeAddNum(CalcFieldParser.GoToDateTimeAddNumContext ctx) {
    // The super call lets the generated base visitor build the inner node; the minus check then
    // decides whether to wrap it.
    final Expression expression = super.visitGoToDateTimeAddNum(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(CalcFieldHelpers.toAnyNumber(expression));
    }

    return expression;
  }

  @Override
  public Expression visitGoToInt(CalcFieldParser.GoToIntContext ctx) {
    // Here Negation wraps the inner node directly, without toAnyNumber, unlike the parens,
    // date-add amount, field, string, LEFT and RIGHT cases.
    final Expression expression = super.visitGoToInt(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToFloat(CalcFieldParser.GoToFloatContext ctx) {
    final Expression expression = super.visitGoToFloat(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToField(CalcFieldParser.GoToFieldContext ctx) {
    // A field reference can carry any FieldType, so a negated field goes through toAnyNumber
    // before Negation.
    final Expression expression = super.visitGoToField(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(CalcFieldHelpers.toAnyNumber(expression));
    }

    return expression;
  }

  @Override
  public Expression visitGoToString(CalcFieldParser.GoToStringContext ctx) {
    // A minus before a quoted string is accepted and builds Negation over toAnyNumber of the
    // literal.
    final Expression expression = super.visitGoToString(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(CalcFieldHelpers.toAnyNumber(expression));
    }

    return expression;
  }

  @Override
  public Expression visitGoToLeft(CalcFieldParser.GoToLeftContext ctx) {
    // LEFT and RIGHT build text nodes, so a minus before them goes through toAnyNumber as with
    // strings.
    final Expression expression = super.visitGoToLeft(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(CalcFieldHelpers.toAnyNumber(expression));
    }

    return expression;
  }

  @Override
  public Expression visitGoToRight(CalcFieldParser.GoToRightContext ctx) {
    final Expression expression = super.visitGoToRight(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(CalcFieldHelpers.toAnyNumber(expression));
    }

    return expression;
  }

  @Override
  public Expression visitGoToValue(CalcFieldParser.GoToValueContext ctx) {
    // VALUE is negated directly, with no toAnyNumber step, like the numeric functions below.
    final Expression expression = super.visitGoToValue(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToCeiling(CalcFieldParser.GoToCeilingContext ctx) {
    // CEILING and the other numeric and statistic functions that follow already build number-typed
    // nodes here and are negated without coercion.
    final Expression expression = super.visitGoToCeiling(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToFloor(CalcFieldParser.GoToFloorContext ctx) {
    final Expression expression = super.visitGoToFloor(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToLn(CalcFieldParser.GoToLnContext ctx) {
    final Expression expression = super.visitGoToLn(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToLog(CalcFieldParser.GoToLogContext ctx) {
    final Expression expression = super.visitGoToLog(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToAbs(CalcFieldParser.GoToAbsContext ctx) {
    final Expression expression = super.visitGoToAbs(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToRound(CalcFieldParser.GoToRoundContext ctx) {
    final Expression expression = super.visitGoToRound(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToCos(CalcFieldParser.GoToCosContext ctx) {
    final Expression expression = super.visitGoToCos(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToSin(CalcFieldParser.GoToSinContext ctx) {
    final Expression expression = super.visitGoToSin(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToTan(CalcFieldParser.GoToTanContext ctx) {
    final Expression expression = super.visitGoToTan(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToPower(CalcFieldParser.GoToPowerContext ctx) {
    final Expression expression = super.visitGoToPower(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToStDev(CalcFieldParser.GoToStDevContext ctx) {
    // The statistic-function cases from here to MAX follow the same direct-negation pattern,
    // applied after the aggregate check inside their visit methods.
    final Expression expression = super.visitGoToStDev(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToAvg(CalcFieldParser.GoToAvgContext ctx) {
    final Expression expression = super.visitGoToAvg(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToSum(CalcFieldParser.GoToSumContext ctx) {
    final Expression expression = super.visitGoToSum(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitGoToMin(CalcFieldParser.GoToMinContext ctx) {
    final Expression expression = super.visitGoToMin(ctx);

    if (ctx.MINUS() != null) {
        return new Negation(expression);
      }

    return expression;
  }

  @Override
  public Expression visitGoToMax(CalcFieldParser.GoToMaxContext ctx) {
    final Expression expression = super.visitGoToMax(ctx);

    if (ctx.MINUS() != null) {
      return new Negation(expression);
    }

    return expression;
  }

  @Override
  public Expression visitPow(CalcFieldParser.PowContext ctx) {
    // The binary power form is built only when both a powExpr and an atom child exist; the
    // already-built powExpr is the base and the atom the exponent, both through toAnyNumber.
    if (ctx.powExpr() != null && ctx.atom() != null) {
      final Expression first = visit(ctx.powExpr());
      final Expression second = visit(ctx.atom());
      return new PowerOperator(CalcFieldHelpers.toAnyNumber(first), CalcFieldHelpers.toAnyNumber(second));
    } else {
      // Without both children, the generated base visitor's default handling builds the node.
      return super.visitPow(ctx);
    }
  }

  // ********** Terminal Expressions **********
  @Override
  public Expression visitSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx) {
    // The surrounding quote characters are stripped, then each doubled quote becomes one, so the
    // token 'it''s' yields the value it's.
    String value = ctx.getText().substring(1, ctx.getText().length() - 1);
    value = value.replaceAll("''", "'");
    return new StringLiteral(value);
  }

  @Override
  public Expression visitDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx) {
    // Same rule for double quotes: the token "say ""hi""" yields the value say "hi".
    String value = ctx.getText().substring(1, ctx.getText().length() - 1);
    value = value.replaceAll("\"\"", "\"");
    return new StringLiteral(value);
  }

  @Override
  public Expression visitInt(CalcFieldParser.IntContext ctx) {
    // BigDecimal keeps the literal's exact decimal digits, so 0.1 stays 0.1 instead of a binary
    // double approximation; floats use the same constructor.
    return new NumberLiteral(new BigDecimal(ctx.getText()));
  }

  @Override
  public Expression visitFloat(CalcFieldParser.FloatContext ctx) {
    return new NumberLiteral(new BigDecimal(ctx.getText()));
  }

  @Override
  public Expression visitField(CalcFieldParser.FieldContext ctx) {
    // The exact token text is the key; a name absent from the map fails here with noSuchField
    // instead of producing an untyped reference.
    final FieldType type = fieldTypes.get(ctx.getText());

    if (type == null) {
      throw CalculationException.noSuchField(ctx.getText());
    }

    return new FieldReference(ctx.getText(), type);
  }


  // ********** Statistic functions **********
  @Override
  public Expression visitSum(CalcFieldParser.SumContext ctx) {
    final Expression expr = visit(ctx.expression());
    // The argument is checked by throwIfAggregateArgument, with the call's source text for the
    // message, before Sum is built; MIN, MAX, AVG and STDEV below repeat this check.
    CalcFieldHelpers.throwIfAggregateArgument(expr, ctx.getText());
    return new Sum(expr);
  }

  @Override
  public Expression visitMin(CalcFieldParser.MinContext ctx) {
    final Expression expr = visit(ctx.expression());
    CalcFieldHelpers.throwIfAggregateArgument(expr, ctx.getText());
    return new Min(expr);
  }

  @Override
  public Expression visitMax(CalcFieldParser.MaxContext ctx) {
    final Expression expr = visit(ctx.expression());
    CalcFieldHelpers.throwIfAggregateArgument(expr, ctx.getText());
    return new Max(expr);
  }

  @Override
  public Expression visitAvg(CalcFieldParser.AvgContext ctx) {
    final Expression expr = visit(ctx.expression());
    CalcFieldHelpers.throwIfAggregateArgument(expr, ctx.getText());
    return new Avg(expr);
  }

  @Override
  public Expression visitStDev(CalcFieldParser.StDevContext ctx) {
    final Expression expr = visit(ctx.expression());
    CalcFieldHelpers.throwIfAggregateArgument(expr, ctx.getText());
    return new Stdev(expr);
  }

  // ********** String functions **********
  @Override
  public Expression visitLower(CalcFieldParser.LowerContext ctx) {
    return new Lower(CalcFieldHelpers.toText(visit(ctx.expression())));
  }

  @Override
  public Expression visitUpper(CalcFieldParser.UpperContext ctx) {
    return new Upper(CalcFieldHelpers.toText(visit(ctx.expression())));
  }

  @Override
  public Expression visitLeft(CalcFieldParser.LeftContext ctx) {
    // Two arguments give Left(text, count) with the count passed through toIntRound; one argument
    // uses Left's single-argument form.
    return ctx.expression().size() > 1 ?
          new Left(CalcFieldHelpers.toText(visit(ctx.expression(0))), CalcFieldHelpers.toIntRound(visit(ctx.expression(1)))) :
          new Left(CalcFieldHelpers.toText(visit(ctx.expression(0))));
  }

  @Override
  public Expression visitRight(CalcFieldParser.RightContext ctx) {
    // Mirrors visitLeft: an optional second argument is the count, passed through toIntRound.
    return ctx.expression().size() > 1 ?
          new Right(CalcFieldHelpers.toText(visit(ctx.expression(0))), CalcFieldHelpers.toIntRound(visit(ctx.expression(1)))) :
          new Right(CalcFieldHelpers.toText(visit(ctx.expression(0))));
  }

  @Override
  public Expression visitMid(CalcFieldParser.MidContext ctx) {
    // Three arguments pass both the start and the length through toIntRound; with two arguments
    // only the start is given.
    return ctx.expression().size() > 2 ?
          new Mid(CalcFieldHelpers.toText(visit(ctx.expression(0))), CalcFieldHelpers.toIntRound(visit(ctx.expression(1))), CalcFieldHelpers.toIntRound(visit(ctx.expression(2)))) :
          new Mid(CalcFieldHelpers.toText(visit(ctx.expression(0))), CalcFieldHelpers.toIntRound(visit(ctx.expression(1))));
  }

  @Override
  public Expression visitTrim(CalcFieldParser.TrimContext ctx) {
    // TRIM always works on both ends with a fixed one-space literal; note the text argument comes
    // last in the Trim constructor.
    return new Trim(Trim.Type.BOTH, new StringLiteral(" "), CalcFieldHelpers.toText(visit(ctx.expression())));
  }

  @Override
  public Expression visitConcatenate(CalcFieldParser.ConcatenateContext ctx) {
    // A single argument already of STRING type is returned as-is; any other single argument is
    // joined with an empty literal, so the result is still a Concat of text.
    if (ctx.expression().size() == 1) {
      final Expression expr = visit(ctx.expression(0));
      return expr.getFieldType().equals(FieldType.STRING) ?
            expr :
            new Concat(CalcFieldHelpers.toText(expr), new StringLiteral(""));
    }

    // Two or more arguments fold left: CONCATENATE(a, b, c) becomes Concat(Concat(a, b), c), with
    // each part passed through toText.
    Concat topConcat = new Concat(CalcFieldHelpers.toText(visit(ctx.expression(0))), CalcFieldHelpers.toText(visit(ctx.expression(1))));
    for (int idx = 2; idx < ctx.expression().size(); idx++) {
      topConcat = new Concat(topConcat, CalcFieldHelpers.toText(visit(ctx.expression(idx))));
    }

    return topConcat;
  }

  // ********** Date and time functions **********
  @Override
  public Expression visitDateValue(CalcFieldParser.DateValueContext ctx) {
    if (ctx.expression().size() == 1) {
      final Expression term = visit(ctx.expression(0));
      if (term.getFieldType().isNumeric()) {
        return new DateValue(term, null);
      }

      return new DateValue(term, null);
    }

    // With two arguments, both visited nodes are passed as given, with no text or number coercion;
    // a single argument gets null as the second.
    return new DateValue(visit(ctx.expression(0)), visit(ctx.expression(1)));
  }

  @Override
  public Expression visitDateDif(CalcFieldParser.DateDifContext ctx) {
    final Expression start = visit(ctx.expression(0));
    final Expression end = visit(ctx.expression(1));

    // A child count of seven means the optional unit token is present at child index 5; any other
    // count uses the default below.
    if (ctx.getChildCount() == 7) {
      String unitText = ctx.getChild(5).getText();
      unitText = unitText.substring(1, unitText.length() - 1); // stripping out the surrounding quotes
      // The unit is upper-cased with the English locale so the enum lookup does not depend on the
      // default locale; for example, 'm' maps to M.
      final DateUnit unit = DateUnit.valueOf(unitText.toUpperCase(Locale.ENGLISH));
      if (unit == null) {
        throw CalculationException.invalidDateDifUnit(unitText);
      } else {
        return new DateDif(start, end, unit);
      }
    } else {
      // the default unit is DateUnit.D
      return new DateDif(start, end, DateUnit.D);
    }
  }

  @Override
  public Expression visitTimeDif(CalcFieldParser.TimeDifContext ctx) {
    final Expression start = visit(ctx.expression(0));
    final Expression end = visit(ctx.expression(1));

    if (ctx.getChildCount() == 7) {
      String unitText = ctx.getChild(5).getText();
      unitText = unitText.substring(1, unitText.length() - 1); // stripping out the surrounding quotes
      final DateUnit unit = DateUnit.valueOf(unitText.toUpperCase(Locale.ENGLISH));
      // Day, month and year units are rejected for TIMEDIF, so only time-of-day units reach
      // TimeDif.
      if (unit == null || unit == DateUnit.D || unit == DateUnit.M || unit == DateUnit.Y) {
        throw CalculationException.invalidTimeDifUnit(unitText);
      } else {
        return new TimeDif(start, end, unit);
      }
    } else {
      // the default unit is DateUnit.SS
      return new TimeDif(start, end, DateUnit.SS);
    }
  }

  @Override
  public Expression visitNow(CalcFieldParser.NowContext ctx) {
    return new Now();
  }

  // ********** Numeric functions **********
  @Override
  public Expression visitLn(CalcFieldParser.LnContext ctx) {
    return new Ln(CalcFieldHelpers.toAnyNumber(visit(ctx.expression())));
  }

  @Override
  public Expression visitLog(CalcFieldParser.LogContext ctx) {
    // A single argument builds a base-10 Log10; with two, both go to Log in formula order, each
    // through toAnyNumber.
    if (ctx.expression().size() == 1) {
      return new Log10(CalcFieldHelpers.toAnyNumber(visit(ctx.expression(0))));
    } else {
      return new Log(CalcFieldHelpers.toAnyNumber(visit(ctx.expression(0))), CalcFieldHelpers.toAnyNumber(visit(ctx.expression(1))));
    }
  }

  @Override
  public Expression visitAbs(CalcFieldParser.AbsContext ctx) {
    return new Abs(CalcFieldHelpers.toAnyNumber(visit(ctx.expression())));
  }

  @Override
  public Expression visitRound(CalcFieldParser.RoundContext ctx) {
    // When given, the second argument is the digit count, passed through toIntRound; otherwise
    // Round gets only the value.
    if (ctx.expression().size() == 1) {
      return new Round(CalcFieldHelpers.toAnyNumber(visit(ctx.expression(0))));
    } else {
      return new Round(CalcFieldHelpers.toAnyNumber(visit(ctx.expression(0))), CalcFieldHelpers.toIntRound(visit(ctx.expression(1))));
    }
  }

  @Override
  public Expression visitCos(CalcFieldParser.CosContext ctx) {
    return new Cos(CalcFieldHelpers.toAnyNumber(visit(ctx.expression())));
  }

  @Override
  public Expression visitSin(CalcFieldParser.SinContext ctx) {
    return new Sin(CalcFieldHelpers.toAnyNumber(visit(ctx.expression())));
  }

  @Override
  public Expression visitTan(CalcFieldParser.TanContext ctx) {
    return new Tan(CalcFieldHelpers.toAnyNumber(visit(ctx.expression())));
  }

  @Override
  public Expression visitPower(CalcFieldParser.PowerContext ctx) {
    // This is the POWER(a, b) function form, which builds PowerFunction; the operator form in
    // visitPow builds PowerOperator.
    return new PowerFunction(CalcFieldHelpers.toAnyNumber(visit(ctx.expression(0))), CalcFieldHelpers.toAnyNumber(visit(ctx.expression(1))));
  }

  @Override
  public Expression visitValue(CalcFieldParser.ValueContext ctx) {
    if (ctx.expression().size() == 1) {
      final Expression node = visit(ctx.expression(0));
      // A numeric single argument is returned unchanged, so VALUE(3) is just the literal 3; other
      // types become Value over toText of the argument.
      if (node.getFieldType().isNumeric()) {
        return node;
      } else {
        return new Value(CalcFieldHelpers.toText(visit(ctx.expression(0))));
      }
    } else {
      final Expression delimExpr = visit(ctx.expression(1));
      // The delimiter must be written as a string literal; its text is mapped by
      // Value.Delim.fromString, and any computed delimiter, such as a field, is rejected.
      if (delimExpr instanceof StringLiteral) {
        final String delimValue = ((StringLiteral) delimExpr).getValue();
        return new Value(CalcFieldHelpers.toText(visit(ctx.expression(0))), Value.Delim.fromString(delimValue));
      } else {
        throw InsightsException.unknown("Unsupported delimited: " + delimExpr);
      }
    }
  }

  @Override
  public Expression visitFind(CalcFieldParser.FindContext ctx) {
    if (ctx.expression().size() == 2) {
      // Two arguments give Find over two text operands; a third argument is passed through
      // toIntRound and given as Find's third argument.
      return new Find(CalcFieldHelpers.toText(visit(ctx.expression(0))), CalcFieldHelpers.toText(visit(ctx.expression(1))));
    } else {
      return new Find(CalcFieldHelpers.toText(visit(ctx.expression(0))), CalcFieldHelpers.toText(visit(ctx.expression(1))),
          CalcFieldHelpers.toIntRound(visit(ctx.expression(2))));
    }
  }

  @Override
  public Expression visitIf(CalcFieldParser.IfContext ctx) {
    // Expression 0 is the condition and expressions 1 and 2 are the branches; a predicate branch
    // is turned into a CaseWhen yielding 1 or 0.
    Expression trueExpr = visit(ctx.expression(1));
    if (trueExpr.isPredicate()) {
      // convert predicate to boolean case when
      trueExpr = new CaseWhen(trueExpr, new Numbers.IntegerLiteral(1), new Numbers.IntegerLiteral(0));
    }
    // With no false branch, If receives null and no branch type check is made.
    if (ctx.expression().size() == 2) {
      return new If(CalcFieldHelpers.toCondition(visit(ctx.expression(0))), trueExpr, null);
    }

    Expression falseExpr = visit(ctx.expression(2));
    if (falseExpr.isPredicate()) {
      // convert predicate to boolean case when
      falseExpr = new CaseWhen(falseExpr, new Numbers.IntegerLiteral(1), new Numbers.IntegerLiteral(0));
    }
    // Branches pass when both are numeric or when they share the same FieldType; a numeric branch
    // against a STRING branch throws dataTypeMismatch, quoting both branch texts.
    if ((trueExpr.getFieldType().isNumeric() && falseExpr.getFieldType().isNumeric()) || trueExpr.getFieldType().equals(falseExpr.getFieldType())) {
      return new If(CalcFieldHelpers.toCondition(visit(ctx.expression(0))), trueExpr, falseExpr);
    } else {
      throw CalculationException.dataTypeMismatch(Map.of("expression_1", ctx.expression(1).getText(), "expression_2", ctx.expression(2).getText()));
    }
  }

  @Override
  public Expression visitAnd(CalcFieldParser.AndContext ctx) {
    final List<Expression> terms = new ArrayList<>();
    // Unlike visitAndOp, the odd indexes 1, 3, 5 are read as arguments, so every AND(...) argument
    // must sit at an odd child position.
    for (int i = 1; i < ctx.getChildCount(); i += 2) {
      terms.add(CalcFieldHelpers.toCondition(visit(ctx.getChild(i))));
    }
    return new AndFunction(terms);
  }

  @Override
  public Expression visitOr(CalcFieldParser.OrContext ctx) {
    final List<Expression> terms = new ArrayList<>();
    // Same odd-index walk as visitAnd, each argument passed through toCondition before OrFunction
    // is built.
    for (int i = 1; i < ctx.getChildCount(); i += 2) {
      terms.add(CalcFieldHelpers.toCondition(visit(ctx.getChild(i))));
    }
    return new OrFunction(terms);
  }

  @Override
  public Expression visitDate(CalcFieldParser.DateContext ctx) {
    // Year, month and day are required; hour, minute and second are read once the argument count
    // reaches 4, 5 and 6, and am/pm only when there are exactly seven.
    final int size = ctx.expression().size();
    final Expression year = visit(ctx.expression(0));
    final Expression month = visit(ctx.expression(1));
    final Expression day = visit(ctx.expression(2));
    final Expression hour = size >= 4 ? visit(ctx.expression(3)) : null;
    final Expression minute = size >= 5 ? visit(ctx.expression(4)) : null;
    final Expression second = size >= 6 ? visit(ctx.expression(5)) : null;
    final Expression ampm = size == 7 ? visit(ctx.expression(6)) : null;
    // Date.checkConstantsInputs sees the raw visited nodes before toInt, including nulls for
    // omitted parts, and runs before any Date node is built.
    Date.checkConstantsInputs(year, month, day, hour, minute, second, ampm);

    return new Date(CalcFieldHelpers.toInt(year), CalcFieldHelpers.toInt(month), CalcFieldHelpers.toInt(day), CalcFieldHelpers.toInt(hour),
        CalcFieldHelpers.toInt(minute), CalcFieldHelpers.toInt(second), ampm);
  }

  @Override
  public Expression visitTime(CalcFieldParser.TimeContext ctx) {
    final int size = ctx.expression().size();
    final Expression hour = visit(ctx.expression(0));
    final Expression minute = visit(ctx.expression(1));
    final Expression second = visit(ctx.expression(2));
    // TIME reads am/pm only as a fourth argument and, as in DATE, passes it without toInt.
    final Expression ampm = size == 4 ? visit(ctx.expression(3)) : null;

    return new Time(CalcFieldHelpers.toInt(hour), CalcFieldHelpers.toInt(minute), CalcFieldHelpers.toInt(second), ampm);
  }

  @Override
  public Expression visitCeiling(CalcFieldParser.CeilingContext ctx) {
    return new Ceiling(CalcFieldHelpers.toAnyNumber(visit(ctx.expression())));
  }

  @Override
  public Expression visitFloor(CalcFieldParser.FloorContext ctx) {
    return new Floor(CalcFieldHelpers.toAnyNumber(visit(ctx.expression())));
  }

  @Override
  public Expression visitSubstitute(CalcFieldParser.SubstituteContext ctx) {
    final Expression sourceExpr = visit(ctx.expression(0));
    final Expression oldExpr = visit(ctx.expression(1));
    final Expression newExpr = visit(ctx.expression(2));

    // Source, old and new text are visited in that order and each passed through toText, so
    // numeric arguments are substituted as text.
    return new Substitute(CalcFieldHelpers.toText(sourceExpr), CalcFieldHelpers.toText(oldExpr), CalcFieldHelpers.toText(newExpr));
  }

  @Override
  public Expression visitPointX(CalcFieldParser.PointXContext ctx) {
    // The operand is wrapped as built, with no coercion; the same holds for PointY.
    return new PointX(visit(ctx.expression()));
  }

  @Override
  public Expression visitPointY(CalcFieldParser.PointYContext ctx) {
    return new PointY(visit(ctx.expression()));
  }

  @Override
  public Expression visitRowNum(CalcFieldParser.RowNumContext ctx) {
    final List<FieldReference> terms = new ArrayList<>();
    // Arguments are read at odd child indexes, and only those that build to a FieldReference are
    // kept, so ROWNUM(a, 1) keeps just a.
    for (int i = 1; i < ctx.getChildCount(); i += 2) {
      final Expression expression = visit(ctx.getChild(i));
      if (expression instanceof FieldReference) {
        terms.add((FieldReference) expression);
      }
    }
    return new RowNum(terms);
  }

  @Override
  public Expression visitNullFunction(CalcFieldParser.NullFunctionContext ctx) {
    // The function forms build the same IsNull and IsNotNull nodes as the operator form handled in
    // visitNullCheck.
    return new Predicates.IsNull(visit(ctx.expression()));
  }

  @Override
  public Expression visitNotNullFunction(CalcFieldParser.NotNullFunctionContext ctx) {
    return new Predicates.IsNotNull(visit(ctx.expression()));
  }

  @Override
  public Expression visitDateAdd(CalcFieldParser.DateAddContext ctx) {
    final Expression datetime = visit(ctx.expression());
    // The amount comes from the dateTimeAddNum rule, whose negated form visitGoToDateTimeAddNum
    // builds, rather than from a general expression.
    final Expression num = visit(ctx.dateTimeAddNum());

    // As in DATEDIF, seven children mean an explicit unit at index 5; otherwise days are the
    // default.
    if (ctx.getChildCount() == 7) {
      String unitText = ctx.getChild(5).getText();
      unitText = unitText.substring(1, unitText.length() - 1); // stripping out the surrounding quotes
      final DateUnit unit = DateUnit.valueOf(unitText.toUpperCase(Locale.ENGLISH));
      if (unit == null) {
        throw new CalculationException("invalid dateadd unit: " + unitText);
      } else {
        return new DateAdd(datetime, num, unit);
      }
    } else {
      // the default unit is DateUnit.D
      return new DateAdd(datetime, num, DateUnit.D);
    }
  }

  @Override
  public Expression visitTimeAdd(CalcFieldParser.TimeAddContext ctx) {
    final Expression time = visit(ctx.expression());
    final Expression num = visit(ctx.dateTimeAddNum());
    // TIMEADD always reads a unit at child index 5, has no default, and rejects D, M and Y as
    // TIMEDIF does.
    String unitText = ctx.getChild(5).getText();
    unitText = unitText.substring(1, unitText.length() - 1); // stripping out the surrounding quotes
    final DateUnit unit = DateUnit.valueOf(unitText.toUpperCase(Locale.ENGLISH));
    if (unit == null || unit == DateUnit.D || unit == DateUnit.M || unit == DateUnit.Y) {
      throw new CalculationException("invalid timeadd unit: " + unitText);
    } else {
      return new TimeAdd(time, num, unit);
    }
  }

}
