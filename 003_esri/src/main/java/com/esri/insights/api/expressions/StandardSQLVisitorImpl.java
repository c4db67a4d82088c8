/*
 * Turns a parsed SQL expression tree into an Expression tree. Each visit method handles one kind
 * of parse node and calls visit on that node's child contexts first, so operands are built before
 * the node that holds them. Column references are typed from the field map built in the
 * constructor. Literal text is converted directly: dates and timestamps are read in UTC, times in
 * the JVM default zone. Any literal that cannot be parsed is raised as
 * CalculationException.invalidSyntax.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Field;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

class StandardSQLVisitorImpl extends StandardSQLBaseVisitor<Expression> {

  /**
   * Maps each field name to its type; visitColumn reads it to type FieldReference nodes.
   */
  private final Map<String, FieldType> fieldTypes;

  public StandardSQLVisitorImpl(Collection<? extends Field> fields) {
    super();
    // Collectors.toMap throws IllegalStateException if two fields share a name, and
    // NullPointerException if a field's type is null.
    this.fieldTypes = fields.stream().collect(Collectors.toMap(Field::getName, Field::getType));
  }

  // In case of column names, Postgres enclose them in double quotes
  private static String cleanQuotes(String text) {

    String cleanText = text;
    // Any double quote anywhere in the text is taken to mean that the whole name is quoted. Its
    // first and last characters are then dropped without being checked.
    boolean hasQuote = text.indexOf('"') > -1;
    if (hasQuote) {
      cleanText = cleanText.substring(1, cleanText.length() - 1); // removing double quotes
      // Example: the quoted name "a""b" becomes a"b once the outer quotes are removed and the
      // doubled quote is collapsed.
      cleanText = cleanText.replace("\"\"", "\""); // unescaping doubled double quotes
    }
    return cleanText;
  }

  @Override
  public Expression visitNode(StandardSQLParser.NodeContext ctx) {
    // A generic node has no Expression of its own and returns whatever its first child builds.
    return visit(ctx.getChild(0));
  }

  @Override
  public Expression visitTan(StandardSQLParser.TanContext ctx) {
    return new Tan(visit(ctx.parameter));
  }

  @Override
  public Expression visitAdd(StandardSQLParser.AddContext ctx) {
    return new Add(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitLower(StandardSQLParser.LowerContext ctx) {
    return new Lower(visit(ctx.parameter));
  }

  @Override
  public Expression visitNull(StandardSQLParser.NullContext context) {
    return new Null();
  }

  @Override
  public Expression visitOr(StandardSQLParser.OrContext ctx) {
    List<Expression> terms = new ArrayList<>();
    // Operands sit at even child indexes, with the operator tokens between them. For example, a OR
    // b OR c has five children, and indexes 0, 2 and 4 are visited. This keeps the whole chain in
    // a single OrOperator instead of nested pairs.
    for (int i = 0; i < ctx.getChildCount(); i += 2) {
      terms.add(visit(ctx.getChild(i)));
    }

    return new OrOperator(terms);
  }

  @Override
  public Expression visitDateLiteral(StandardSQLParser.DateLiteralContext ctx) {
    final String text = ctx.getText();
    // Removing the date indicator to get the text date
    String datePart = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    try {
      // With UTC set, the parsed millis fall at midnight UTC whatever the JVM default zone is.
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      final java.util.Date parsed = simpleDateFormat.parse(datePart);
      return new Dates.DateLiteral(new java.sql.Date(parsed.getTime()));
    } catch (ParseException e) {
      // An unparseable literal is reported as an exception, so no null child reaches the parent.
      throw CalculationException.invalidSyntax(text);
    }
  }

  @Override
  public Expression visitCeiling(StandardSQLParser.CeilingContext ctx) {
    return new Ceiling(visit(ctx.parameter));
  }

  @Override
  public Expression visitExtractMonth(StandardSQLParser.ExtractMonthContext ctx) {
    return new Dates.Extract(Dates.Extract.Operator.MONTH, visit(ctx.parameter));
  }

  @Override
  public Expression visitBracketed(StandardSQLParser.BracketedContext ctx) {
    return new Parentheses(visit(ctx.inner));
  }

  @Override
  public Expression visitConcat(StandardSQLParser.ConcatContext ctx) {
    return new Concat(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitDivide(StandardSQLParser.DivideContext ctx) {
    return new Divide(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitLessThan(StandardSQLParser.LessThanContext ctx) {
    return new LessThan(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitIsNotNull(StandardSQLParser.IsNotNullContext ctx) {
    return new Predicates.IsNotNull(visit(ctx.parameter));
  }

  @Override
  public Expression visitLike(StandardSQLParser.LikeContext ctx) {
    return new Predicates.Like(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitExtractSecond(StandardSQLParser.ExtractSecondContext ctx) {
    return new Dates.Extract(Dates.Extract.Operator.SECOND, visit(ctx.parameter));
  }

  @Override
  public Expression visitGreaterThan(StandardSQLParser.GreaterThanContext ctx) {
    return new GreaterThan(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitMultiply(StandardSQLParser.MultiplyContext ctx) {
    return new Multiply(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitACos(StandardSQLParser.ACosContext ctx) {
    return new Acos(visit(ctx.parameter));
  }

  @Override
  public Expression visitNullIf(StandardSQLParser.NullIfContext ctx) {
    return new NullIf(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitCastFloat(StandardSQLParser.CastFloatContext ctx) {
    return new Cast(Cast.CastDataType.FLOAT, visit(ctx.parameter));
  }

  @Override
  public Expression visitCurrentDate(StandardSQLParser.CurrentDateContext ctx) {
    return new Dates.CurrentDate();
  }

  @Override
  public Expression visitSubstring(StandardSQLParser.SubstringContext ctx) {
    return new Substring(visit(ctx.parameter1), visit(ctx.parameter2), visit(ctx.parameter3));
  }

  @Override
  public Expression visitLog10(StandardSQLParser.Log10Context ctx) {
    return new Log10(visit(ctx.parameter));
  }

  @Override
  public Expression visitTimestampLiteral(StandardSQLParser.TimestampLiteralContext ctx) {
    final String text = ctx.getText();
    // Uses the same quote stripping as date literals. The pattern needs whole seconds and has no
    // fractional part.
    final String datePart = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    try {
      // As with dates, the instant is read in UTC.
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      final java.util.Date parsed = simpleDateFormat.parse(datePart);
      return new Dates.TimestampLiteral(new Timestamp(parsed.getTime()));
    } catch (ParseException e) {
      throw CalculationException.invalidSyntax(text);
    }
  }

  @Override
  public Expression visitLog(StandardSQLParser.LogContext ctx) {
    // LOG builds a natural-logarithm node, Ln; base 10 goes through visitLog10 instead.
    return new Ln(visit(ctx.parameter));
  }

  @Override
  public Expression visitPosition(StandardSQLParser.PositionContext ctx) {
    return new Strings.Position(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitBetween(StandardSQLParser.BetweenContext ctx) {
    // valueToCompare is the tested value, and low and high are the bounds. The three are visited
    // in that order.
    return new Predicates.Between(visit(ctx.valueToCompare), visit(ctx.low), visit(ctx.high));
  }

  @Override
  public Expression visitExtractYear(StandardSQLParser.ExtractYearContext ctx) {
    return new Dates.Extract(Dates.Extract.Operator.YEAR, visit(ctx.parameter));
  }

  @Override
  public Expression visitCharLength(StandardSQLParser.CharLengthContext ctx) {
    return new Strings.CharLength(visit(ctx.parameter));
  }

  @Override
  public Expression visitNotEquals(StandardSQLParser.NotEqualsContext ctx) {
    return new NotEquals(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitTrim(StandardSQLParser.TrimContext ctx) {
    // Handling TRIM functions: LEADING, TRAILING, BOTH
    if (ctx.parameter1 == null && ctx.type == null) {
      // No trim characters and no LEADING/TRAILING/BOTH keyword: trims spaces from both ends.
      return trimSimple(ctx);
    } else if (ctx.parameter1 == null) {
      // A keyword without trim characters trims spaces from the given side.
      return trimWhitespace(ctx);
    } else {
      // Trim characters were given, and they are trimmed from the side named by the keyword.
      return trimCharacters(ctx);
    }
  }

  private Expression trimSimple(StandardSQLParser.TrimContext ctx) {
    return new Trim(Trim.Type.BOTH, new StringLiteral(" "), visit(ctx.parameter2));
  }

  private Expression trimWhitespace(StandardSQLParser.TrimContext ctx) {
    // Upper-casing with Locale.ENGLISH keeps the keyword's letters mapped the same in every
    // default locale. For example, leading becomes LEADING. Text that matches no Trim.Type
    // constant makes valueOf throw IllegalArgumentException.
    return new Trim(Trim.Type.valueOf(ctx.type.getText().toUpperCase(Locale.ENGLISH).trim()),
        new StringLiteral(" "),
        visit(ctx.parameter2));
  }

  private Expression trimCharacters(StandardSQLParser.TrimContext ctx) {
    return new Trim(Trim.Type.valueOf(ctx.type.getText().toUpperCase(Locale.ENGLISH).trim()),
        visit(ctx.parameter1),
        visit(ctx.parameter2));
  }

  @Override
  public Expression visitNot(StandardSQLParser.NotContext ctx) {
    return new Predicates.Not(visit(ctx.parameter));
  }

  @Override
  public Expression visitStringLiteral(StandardSQLParser.StringLiteralContext ctx) {

    final String text = ctx.getText();

    // Removing the ' mark
    String cleanText = text.substring(1, text.length() - 1);

    // Doubled single quotes collapse back to one. For example, 'it''s' becomes it's, the reverse
    // of StringLiteral.asText.
    return new StringLiteral(cleanText.replace("''", "'"));
  }

  @Override
  public Expression visitAnd(StandardSQLParser.AndContext ctx) {
    List<Expression> terms = new ArrayList<>();
    // Same even-index walk as visitOr, collecting every conjunct into one AndOperator.
    for (int i = 0; i < ctx.getChildCount(); i += 2) {
      terms.add(visit(ctx.getChild(i)));
    }

    return new AndOperator(terms);
  }

  @Override
  public Expression visitSinH(StandardSQLParser.SinHContext ctx) {
    return new Numbers.SinH(visit(ctx.parameter));
  }

  @Override
  public Expression visitSin(StandardSQLParser.SinContext ctx) {
    return new Sin(visit(ctx.parameter));
  }

  @Override
  public Expression visitSubtract(StandardSQLParser.SubtractContext ctx) {
    return new Subtract(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitTimeLiteral(StandardSQLParser.TimeLiteralContext ctx) {
    final String text = ctx.getText();
    final String datePart = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
    // Unlike date and timestamp literals, no zone is set, so the time is read in the JVM default
    // zone. Milliseconds are optional: text without them, such as '12:00:00', is parsed with a
    // whole-seconds pattern.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    try {
      java.util.Date parsed;
      try {
        parsed = simpleDateFormat.parse(datePart);
      } catch (ParseException e) {
        // The same formatter is retried with a seconds-only pattern. If that also fails, the outer
        // catch reports invalid syntax.
        simpleDateFormat.applyPattern("HH:mm:ss");
        parsed = simpleDateFormat.parse(datePart);
      }
      // java.sql.Time keeps the parsed millis, which come from the epoch day in the default zone.
      return new Dates.TimeLiteral(new java.sql.Time(parsed.getTime()));
    } catch (ParseException e) {
      throw CalculationException.invalidSyntax(text);
    }
  }

  @Override
  public Expression visitATan(StandardSQLParser.ATanContext ctx) {
    return new Atan(visit(ctx.parameter));
  }

  @Override
  public Expression visitTanH(StandardSQLParser.TanHContext ctx) {
    return new Numbers.TanH(visit(ctx.parameter));
  }

  @Override
  public Expression visitCastInt(StandardSQLParser.CastIntContext ctx) {
    return new Cast(Cast.CastDataType.INT, visit(ctx.parameter));
  }

  @Override
  public Expression visitNumericLiteral(StandardSQLParser.NumericLiteralContext ctx) {
    final String text = ctx.getText();
    // BigDecimal keeps the literal's exact digits and scale, so 1.50 keeps scale 2. Text it cannot
    // read throws NumberFormatException.
    return new NumberLiteral(new BigDecimal(text));
  }

  @Override
  public Expression visitNegation(StandardSQLParser.NegationContext ctx) {
    return new Negation(visit(ctx.parameter));
  }

  @Override
  public Expression visitIn(StandardSQLParser.InContext ctx) {

    final List<Expression> values = new ArrayList<>();
    for (StandardSQLParser.ExprContext exprContext : ctx.values) {
      values.add(visit(exprContext));
    }

    // parameter1 is the value being tested. values holds the list entries in the order they were
    // written.
    return new Predicates.In(visit(ctx.parameter1), values);
  }

  @Override
  public Expression visitASin(StandardSQLParser.ASinContext ctx) {
    return new Asin(visit(ctx.parameter));
  }

  @Override
  public Expression visitTruncate(StandardSQLParser.TruncateContext ctx) {
    return new Numbers.Truncate(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitBracketedBoolean(StandardSQLParser.BracketedBooleanContext ctx) {
    // Boolean groups are also wrapped, so the grouping stays as its own node in the tree.
    return new Parentheses(visit(ctx.inner));
  }

  @Override
  public Expression visitAbs(StandardSQLParser.AbsContext ctx) {
    return new Abs(visit(ctx.parameter));
  }

  @Override
  public Expression visitCurrentTimestamp(StandardSQLParser.CurrentTimestampContext ctx) {
    return new Dates.CurrentTimestamp();
  }

  @Override
  public Expression visitColumn(StandardSQLParser.ColumnContext ctx) {
    // Only the first child's text is used as the name. It is unquoted before the lookup so that it
    // matches the plain field names in fieldTypes.
    String text = ctx.getChild(0).getText();
    final String fieldName = cleanQuotes(text);

    // Returns null when no field has this name, and the FieldReference is then built with a null
    // type.
    FieldType type = fieldTypes.get(fieldName);

    return new FieldReference(fieldName, type);
  }

  @Override
  public Expression visitRound(StandardSQLParser.RoundContext ctx) {
    // parameter2 is the second operand passed to Round.
    return new Round(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitGreaterThanOrEquals(StandardSQLParser.GreaterThanOrEqualsContext ctx) {
    return new GreaterThanOrEquals(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitUpper(StandardSQLParser.UpperContext ctx) {
    return new Upper(visit(ctx.parameter));
  }

  @Override
  public Expression visitCosH(StandardSQLParser.CosHContext ctx) {
    return new Numbers.CosH(visit(ctx.parameter));
  }

  @Override
  public Expression visitFloor(StandardSQLParser.FloorContext ctx) {
    return new Floor(visit(ctx.parameter));
  }

  @Override
  public Expression visitMod(StandardSQLParser.ModContext ctx) {
    return new Numbers.Mod(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitCos(StandardSQLParser.CosContext ctx) {
    return new Cos(visit(ctx.parameter));
  }

  @Override
  public Expression visitExtractDay(StandardSQLParser.ExtractDayContext ctx) {
    return new Dates.Extract(Dates.Extract.Operator.DAY, visit(ctx.parameter));
  }

  @Override
  public Expression visitLessThanOrEquals(StandardSQLParser.LessThanOrEqualsContext ctx) {
    return new LessThanOrEquals(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitExtractHour(StandardSQLParser.ExtractHourContext ctx) {
    return new Dates.Extract(Dates.Extract.Operator.HOUR, visit(ctx.parameter));
  }

  @Override
  public Expression visitEquals(StandardSQLParser.EqualsContext ctx) {
    return new Equals(visit(ctx.parameter1), visit(ctx.parameter2));
  }

  @Override
  public Expression visitExtractMinute(StandardSQLParser.ExtractMinuteContext ctx) {
    return new Dates.Extract(Dates.Extract.Operator.MINUTE, visit(ctx.parameter));
  }

  @Override
  public Expression visitCurrentTime(StandardSQLParser.CurrentTimeContext ctx) {
    return new Dates.CurrentTime();
  }

  @Override
  public Expression visitIsNull(StandardSQLParser.IsNullContext ctx) {
    return new Predicates.IsNull(visit(ctx.parameter));
  }

  @Override
  public Expression visitSign(StandardSQLParser.SignContext ctx) {
    // Sign has one operand and is built from parameter.
    return new Numbers.Sign(visit(ctx.parameter));
  }

  @Override
  public Expression visitNegativeNumericalLiteral(StandardSQLParser.NegativeNumericalLiteralContext ctx) {
    final String text = ctx.getText();
    // getText gives the sign together with the digits, such as -3.5, which BigDecimal reads
    // directly as a negative value.
    return new NumberLiteral(new BigDecimal(text));
  }

  @Override
  public Expression visitPower(StandardSQLParser.PowerContext ctx) {
    // parameter1 is the first operand of PowerFunction and parameter2 the second.
    return new PowerFunction(visit(ctx.parameter1), visit(ctx.parameter2));
  }

}
