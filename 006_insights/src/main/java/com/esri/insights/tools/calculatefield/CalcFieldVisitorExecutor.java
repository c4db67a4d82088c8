/*
 * Translates a parsed calculate-field formula into one SQL fragment by walking the ANTLR parse
 * tree, with each visit method returning an Expression that holds SQL text, a result field type
 * and flags. A node visits its children first, splices their SQL into a template (PostgreSQL casts
 * such as ::numeric and ::text, regex match with ~, CASE guards) and ORs their containsField and
 * isAggregateFn flags. It merges their fromTable values through CalcFieldUtils.getFromTableOrNull.
 * Field names resolve either to earlier parsed expressions or to dataset columns, and each dataset
 * column used is appended to the caller's usedFields list. VALUE conversion and DATEVALUE without
 * a format call the data store through CalcFieldUtils to detect the decimal separator or date
 * format from the data. validateAndToFloat and concatExpression change the Expression objects they
 * are given in place, so callers read the fragment after those calls.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.SQLUtils;
import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Each visit returns a new or mutated Expression for its node; the caller visits the root and
 * reads the final fragment, type and flags from the result.
 */
public class CalcFieldVisitorExecutor extends CalcFieldBaseVisitor<Expression> {
    /**********************************************************************************
     * Numbers with '.' as decimal separator, e.g.
     * 12354.2 or 12354
     * .123456
     * -.123456
     * -12231.123
     * 1,234.5678
     * 1,034,567.00
     * -123,456,567 (groups separated with commas must be sets of three digits)
     ***********************************************************************************/
    private final static String VALID_DOT_DECIMAL_NUMBERS =
            "^-?\\d{1,3}(,\\d{3})*(\\.\\d+)?$" +    // comma grouped digits, optionally followed by '.' and digits (7,777.77)
                    "|^-?\\d+(\\.\\d+)?$" +                 // match integers and float
                    "|^-?(\\.\\d+)$";                       // match fractional


    /****************************************************************************************
     * Numbers with ',' as decimal separator, e.g.
     * 12354,2 or 12354
     * ,123456
     * -,123456
     * -12231,123
     * 1.234,5678
     * 1.034.567,00
     * -123.456.567 (groups separated with '.' must be sets of three digits)
     ****************************************************************************************/
    private final static String VALID_COMMA_DECIMAL_NUMBERS =
            "^-?\\d{1,3}(\\.\\d{3})*(,\\d+)?$" +    // '.' grouped digits, optionally followed by ',' and digits (7.777,77)
                    "|^-?\\d+(,\\d+)?$" +                   // match integers and float
                    "|^-?(,\\d+)$";                         // match fractional


    /**
     * Checks a user date format after getDateValue has turned separators into '-'. Two of month,
     * day or year come first, then a third, optionally followed by -hh24 or -hh, -mi, -ss and
     * -AM/-PM. Example: "MM/dd/yyyy hh:mm:ss AM" becomes "MM-dd-yyyy-hh-mi-ss-AM", which matches.
     */
    private static final Pattern VALID_FORMAT_PATTERN =
            Pattern.compile("^([mM]{2}|[dD]{2}|[yY]{4}|[yY]{2})-?([mM]{2}|[dD]{2})-?([mM]{2}|[dD]{2}|[yY]{4}|[yY]{2})" +
                    "(-(hh24|hh)(-mi)?(-ss)?(-([aA][mM]|[pP][mM]))?)?$");

    /**
     * Runtime check inside the generated SQL: one or more digit groups joined by '-', optionally
     * ending in -AM or -PM (e.g. 1-2-3 or 1-2-3-4-5-6-PM). Text that fails it becomes NULL rather
     * than reaching to_timestamp.
     */
    private final static String DATE_PATTERN = "^[0-9]+((-[0-9]+)+)?(-[aA][mM]$|-[pP][mM]$)?$";
    /**
     * Used by LEFT and RIGHT to test, in SQL, whether the count argument's text is an optionally
     * signed whole number before it is cast to int.
     */
    private final static String INTEGER = "^-?\\d+$";

    /**
     * Supplied by the caller and appended to by getField, once per distinct dataset field the
     * formula references, so the list must be mutable.
     */
    private final List<Dataset.Field> usedFields;
    /**
     * Passed to the CalcFieldUtils format and separator detection when the expression reads a
     * column, so the query runs against this dataset.
     */
    private final HostedDataset<? extends Dataset.Field> dataset;
    /**
     * Dataset fields read once in the constructor; getField searches them by display name.
     */
    private final Collection<? extends Dataset.Field> fields;
    /**
     * Handed to every CalcFieldUtils detection call that queries data.
     */
    private final RelationalDataStoreService relationalDataStoreService;
    /**
     * Expressions parsed earlier; a field name equal to one of their outField values is replaced
     * by that expression's SQL instead of a column.
     */
    private List<Expression> parsedExpressions;


    /**
     * Substitute context
     */
    public static final int SUBSTITUTE_SOURCE_CONTEXT = 0;
    /**
     * Positions in SUBSTITUTE's argument list: index 0 is the source text, this one the text to
     * find, and the next one the replacement.
     */
    public static final int SUBSTITUTE_TO_REPLACE = 1;
    public static final int SUBSTITUTE_REPLACEMENT = 2;

    /**
     * The dataset's field collection is captured here, so getField sees the fields as they were
     * when the visitor was built.
     */
    public CalcFieldVisitorExecutor(
            List<Dataset.Field> usedFields,
            HostedDataset<? extends Dataset.Field> dataset,
            RelationalDataStoreService relationalDataStoreService,
            List<Expression> parsedExpressions
    ) {
        this.fields = dataset.getFields();
        this.usedFields = usedFields;
        this.relationalDataStoreService = relationalDataStoreService;
        this.dataset = dataset;
        this.parsedExpressions = parsedExpressions;
    }


    /**
     * Builds a SQL CASE for IF. With no false branch the ELSE is NULL and no type check runs. With
     * both branches present, the branches must both be numeric or share one type, otherwise
     * DATATYPE_MISMATCH is raised naming both fragments. Example: IF(x > 1, 2, "a") pairs an
     * integer with a string and throws.
     */
    private static String getIf(Expression condition, Expression trueExpr, Expression falseExpr) {
        if (falseExpr == null) return MessageFormat.format("CASE WHEN {0} THEN {1} ELSE NULL END",
                condition.expression, trueExpr.expression);

        // && binds tighter than ||, so this reads (both numeric) or (same type); an integer and a
        // double pass through the first test.
        if (trueExpr.type.isNumeric() && falseExpr.type.isNumeric() || trueExpr.type.equals(falseExpr.type))
            return MessageFormat.format("CASE WHEN {0} THEN {1} ELSE {2} END",
                    condition.expression, trueExpr.expression, falseExpr.expression);
        else throw new InsightsException(LogCode.DATATYPE_MISMATCH, ImmutableMap.of(
                "expression_1", trueExpr.expression, "expression_2", falseExpr.expression));
    }

    /**
     * Returns the inner arguments for the caller's log(...), base first and value second, matching
     * PostgreSQL log(b, x). A base of 1 or less becomes NULL, and a value of 0 or less becomes 0
     * and then NULL through nullif, so invalid input yields NULL instead of a SQL error. With no
     * base it returns getLn's guard, and the caller's one-argument log is base 10.
     */
    private static String getLog(String expr, String base) {
        return base == null ? getLn(expr) :
                MessageFormat.format("CASE WHEN {0} <= 1 THEN NULL ELSE ({0})::numeric END, " +
                        "nullif(CASE WHEN {1} <= 0 THEN 0 ELSE ({1})::numeric END, 0) ", base, expr);
    }

    /**
     * A value of 0 or less maps to 0 and NULLIF turns that into NULL, so ln receives NULL rather
     * than raising an error. Example: -5 gives NULL, and 4 passes through unchanged.
     */
    private static String getLn(String expr) {
        return MessageFormat.format("NULLIF(CASE WHEN {0} <= 0 " +
                "THEN 0 ELSE {0} END, 0) ", expr);
    }

    /**
     * Returns the two arguments for power(). When the base is negative and the exponent has a
     * fractional part, the exponent becomes NULL, avoiding a complex result. Example: base -8 with
     * exponent 0.5 gives mod 0.5, ceil(abs) 1 ≠ 0, so NULL; with exponent 2, mod is 0 and 2 is
     * kept.
     */
    private static String getPower(String expr, String pow) {
        return MessageFormat.format("{0}, CASE WHEN {0} < 0 AND ceil(abs(mod(({1})::numeric ,1))) != 0  " +
                        "THEN NULL ELSE {1} END",
                expr, pow);
    }

    /**
     * PostgreSQL's two-argument round needs a numeric value and an int place count, so both are
     * cast here; the caller wraps the result in round(...).
     */
    private static String getRound(String expr, String dp) {
        return MessageFormat.format("({0})::numeric, ({1})::int", expr, dp);

    }


    /**
     * Subtracts start_date from end_date in the unit given; a null unit means seconds. ss, mm and
     * h use epoch-second differences divided by 60 or 3600, so a 90-second gap in "mm" gives 1.5.
     * D takes the days part of the interval, M is years*12 + months from age(), and Y divides the
     * days by 365 and rounds. Any other unit throws.
     */
    private static String getDateDif(String start_date, String end_date, String unit) {
        if (unit == null) unit = "ss";
        switch (unit) {
            case "ss":
                // In MessageFormat a doubled single quote emits one quote, so the SQL receives
                // date_part('epoch', ...); a single quote would be taken as MessageFormat quoting
                // instead.
                return MessageFormat.format("date_part(''epoch'', {0}) - date_part(''epoch'', {1})", end_date, start_date);
            case "mm":
                return MessageFormat.format("(date_part(''epoch'', {0}) - date_part(''epoch'', {1}))/60", end_date, start_date);
            case "h":
                return MessageFormat.format("(date_part(''epoch'', {0}) - date_part(''epoch'', {1}))/60/60", end_date, start_date);
            case "D":
                return MessageFormat.format("date_part(''days'', {0} - {1})", end_date, start_date);
            case "M":
                return MessageFormat.format("date_part(''year'',age({0}, {1}))*12 + date_part(''months'',age({0}, {1}))",
                        end_date, start_date);
            case "Y":
                return MessageFormat.format("round(date_part(''days'', {0} - {1})/365)", end_date, start_date);
            default:
                throw new RuntimeException("Invalid DATEDIF unit : " + unit);
        }
    }

    /**
     * text is the string being looked for and withinText the string searched, starting at pos.
     * strpos runs on the substring from pos, 0 becomes NULL, and adding pos-1 maps the hit back to
     * a position in the whole string. Example: searching "b" in "abcb" from 3 gives substr "cb",
     * strpos 2, and 2 + 2 = 4.
     */
    private static String getFind(String text, String withinText, String pos) {
        return MessageFormat.format("CASE WHEN strpos(substr( ({0})::text, ({1})::int), ({2})::text)" +
                " = 0 THEN NULL ELSE strpos(substr( ({0})::text, ({1})::int), ({2})::text)" +
                " + ({1}-1) END", withinText, pos, text);
    }


    /**
     * Combines the table names of two operands into one fromTable for the result; the combining
     * rule lives in CalcFieldUtils.
     */
    private static String getFromTableOrNull(String leftTable, String rightTable) {
        return CalcFieldUtils.getFromTableOrNull(leftTable, rightTable);
    }

    /**
     * Handles binary minus, plus and the remaining operator of this rule. Minus always forces
     * numeric operands and a double result. Plus picks numeric addition or || concatenation from
     * CalcFieldUtilsBase.resultFieldType. Any other operator concatenates with the left side cast
     * to text, giving a string.
     */
    @Override
    public Expression visitAddSubConcat(CalcFieldParser.AddSubConcatContext ctx) {
        Expression left = visit(ctx.expression());
        Expression right = visit(ctx.otherExpr());
        boolean containsField = left.containsField || right.containsField;
        boolean isAggregateFn = left.isAggregateFn || right.isAggregateFn;
        String fromTable = getFromTableOrNull(left.fromTable, right.fromTable);
        // The trailing true marks the result as already cast to numeric (the isCastToFloat
        // position, as visitParens passes it), so wrapping this result in another numeric function
        // adds no second cast.
        if (ctx.MINUS() != null)
            return new Expression(validateAndToFloat(left) + " - " + validateAndToFloat(right),
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn,
                    false, true);
        else if (ctx.PLUS() != null) {
            // Only the combined type chooses between arithmetic and concatenation. When it is
            // numeric, the left side is cast so the addition happens in numeric.
            esriFieldType finalType = CalcFieldUtilsBase.resultFieldType(left.type, right.type);
            if (finalType.isNumeric())
                return new Expression(left.expression + "::numeric + " + right.expression,
                        esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn);
            else
                return new Expression(left.expression + "||" + right.expression,
                        finalType, containsField, fromTable, isAggregateFn);
        } else // concat
            return new Expression(left.expression + "::text || " + right.expression,
                    esriFieldType.esriFieldTypeString, containsField, fromTable, isAggregateFn);


    }

    @Override
    public Expression visitOtherOp(CalcFieldParser.OtherOpContext ctx) {
        Expression left = visit(ctx.otherExpr());
        Expression right = visit(ctx.powExpr());
        boolean containsField = left.containsField || right.containsField;
        boolean isAggregateFn = left.isAggregateFn || right.isAggregateFn;
        String fromTable = getFromTableOrNull(left.fromTable, right.fromTable);
        if (ctx.MULTIPLY() != null)
            return new Expression(validateAndToFloat(left) + " * " + validateAndToFloat(right),
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn,
                    false, true);
        else if (ctx.DIVIDE() != null)
            return new Expression(validateAndToFloat(left) + "/NULLIF(" + validateAndToFloat(right) + " ,0)",
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn,
                    false, true);
        else if (ctx.GREATER_THAN() != null)
            return new Expression(left.expression + " > " + right.expression,
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn);
        else if (ctx.LESS_THAN() != null)
            return new Expression(left.expression + " < " + right.expression,
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn);
        else if (ctx.EQUAL() != null)
            return new Expression(left.expression + " = " + right.expression,
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn);
        else if (ctx.LESS_THAN_EQUAL() != null)
            return new Expression(left.expression + " <= " + right.expression,
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn);
        else if (ctx.GREATER_THAN_EQUAL() != null)
            return new Expression(left.expression + " >= " + right.expression,
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn);
        else
            return new Expression(left.expression + " <> " + right.expression,
                    esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn);
    }

    @Override
    public Expression visitGoToAtom(CalcFieldParser.GoToAtomContext ctx) {
        return visit(ctx.atom());
    }

    @Override public Expression visitPow(CalcFieldParser.PowContext ctx) {
        // The atom after ^ is visited before the powExpr on its left; both are then forced numeric
        // and joined with PostgreSQL's ^ operator.
        Expression right = visit(ctx.atom());
        Expression left = visit(ctx.powExpr());
        boolean containsField = left.containsField || right.containsField;
        boolean isAggregateFn = left.isAggregateFn || right.isAggregateFn;
        String fromTable = getFromTableOrNull(left.fromTable, right.fromTable);
        return new Expression(validateAndToFloat(left) + " ^ " + validateAndToFloat(right),
                esriFieldType.esriFieldTypeDouble, containsField, fromTable, isAggregateFn,
                false, true);
    }


    /*
        Utility Method: casts the expression to numeric, converting string values first.
        Marks the expression as already cast so repeated calls do not add another cast.
     */
    private String validateAndToFloat(Expression expr) {
        // An expression already marked as cast returns its SQL unchanged, without another
        // ::numeric suffix.
        if (expr.isCastToFloat) return expr.expression;

        // String operands go through getValueSQL with separator detection from the data, which
        // yields a numeric value or NULL for text that does not look like a number.
        if (expr.type.equals(esriFieldType.esriFieldTypeString))
            expr.expression = getValueSQL(expr, null); //if Value is applied on a string fn get the corresponding value

        // The argument is mutated: its type becomes double and its flag is set. The ::numeric
        // suffix is only in the returned string, so callers that keep the result must store it, as
        // visitParens does.
        expr.type = esriFieldType.esriFieldTypeDouble;
        expr.isCastToFloat = true;
        return expr.expression + "::numeric ";
    }

    /**
     * Strips the outer double quotes, turns each doubled "" into one ", doubles any single quote,
     * then wraps the text in single quotes. Example: "it's ""x""" becomes 'it''s "x"'.
     */
    @Override public Expression visitDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx) {
        // Turns a double quoted literal into a single quoted SQL string
        return new Expression("'" +
                ctx.getText().substring(1, ctx.getText().length() - 1)
                        .replace("\"\"", "\"")
                        .replace("'", "''") + "'",
                esriFieldType.esriFieldTypeString);
    }

    @Override public Expression visitSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx) {
        // The single-quoted token is already a SQL literal, so its text is used as is, quotes
        // included.
        return new Expression(ctx.getText(), esriFieldType.esriFieldTypeString);
    }

    /**
     * Visits the inner expression, then adds an optional leading minus and parentheses. The new
     * Expression keeps the inner type, flags and cast state.
     */
    @Override public Expression visitParens(CalcFieldParser.ParensContext ctx) {
        Expression expr = visit(ctx.expression());
        String minus = ctx.MINUS() != null ? "-" : "";
        // Quotes are removed only for this test. If what remains parses as a number, the inner
        // expression is forced numeric, so ('12') is converted through getValueSQL. Unquoted
        // numeric literals are cast to ::numeric.
        String newexpr = expr.expression.replaceAll("'", "");
        if (NumberUtils.isNumber(newexpr)) {
            expr.expression = validateAndToFloat(expr);
        }
        return new Expression(minus + "(" + expr.expression + ")", expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn,
                false, expr.isCastToFloat);
    }

    /**
     * The GoTo visitors that follow all delegate to getExpression, which visits the child and
     * applies the optional unary minus.
     */
    @Override public Expression visitGoToValue(CalcFieldParser.GoToValueContext ctx) {
        return getExpression(ctx.valueFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToString(CalcFieldParser.GoToStringContext ctx) {
        return getExpression(ctx.stringVal(), ctx.MINUS());
    }

    @Override public Expression visitGoToInt(CalcFieldParser.GoToIntContext ctx) {
        return getExpression(ctx.intVal(), ctx.MINUS());
    }

    @Override public Expression visitGoToFloat(CalcFieldParser.GoToFloatContext ctx) {
        return getExpression(ctx.floatVal(), ctx.MINUS());
    }

    @Override public Expression visitGoToField(CalcFieldParser.GoToFieldContext ctx) {
        return getExpression(ctx.fieldVal(), ctx.MINUS());
    }

    @Override public Expression visitGoToLn(CalcFieldParser.GoToLnContext ctx) {
        return getExpression(ctx.lnFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToLog(CalcFieldParser.GoToLogContext ctx) {
        return getExpression(ctx.logFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToAbs(CalcFieldParser.GoToAbsContext ctx) {
        return getExpression(ctx.absFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToRound(CalcFieldParser.GoToRoundContext ctx) {
        return getExpression(ctx.roundFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToCos(CalcFieldParser.GoToCosContext ctx) {
        return getExpression(ctx.cosFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToSin(CalcFieldParser.GoToSinContext ctx) {
        return getExpression(ctx.sinFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToTan(CalcFieldParser.GoToTanContext ctx) {
        return getExpression(ctx.tanFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToStDev(CalcFieldParser.GoToStDevContext ctx) {
        return getExpression(ctx.stDevFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToAvg(CalcFieldParser.GoToAvgContext ctx) {
        return getExpression(ctx.avgFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToSum(CalcFieldParser.GoToSumContext ctx) {
        return getExpression(ctx.sumFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToMin(CalcFieldParser.GoToMinContext ctx) {
        return getExpression(ctx.minFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToMax(CalcFieldParser.GoToMaxContext ctx) {
        return getExpression(ctx.maxFn(), ctx.MINUS());
    }

    @Override public Expression visitGoToPower(CalcFieldParser.GoToPowerContext ctx) {
        return getExpression(ctx.powerFn(), ctx.MINUS());
    }


    /**
     * A string-typed operand with a minus is not prefixed, because "-" before a text literal is
     * not valid arithmetic. Instead isNegated is set, and getValueSQL puts the minus before the
     * converted number once the string is turned numeric. Example: -"1,5" later becomes -(CASE ...
     * END). Any other operand is wrapped as -( ... ).
     */
    private Expression getExpression(ParseTree parseTree, TerminalNode minus) {
        Expression expr = visit(parseTree);
        if (expr.type.equals(esriFieldType.esriFieldTypeString) && minus != null) {
            expr.isNegated = true;
            return expr;
        }
        expr.expression = minus != null ? "-(" + expr.expression + ")" : expr.expression;
        return expr;
    }

    /**
     * The minus is prefixed without extra parentheses, since the child is a single ceil(...) call.
     * The rebuilt Expression uses the short constructor, so it does not carry the numeric-cast
     * mark.
     */
    @Override public Expression visitGoToCeiling(CalcFieldParser.GoToCeilingContext ctx) {
        Expression expr = visit(ctx.ceilingFn());
        String minus = ctx.MINUS() != null ? "-" : "";
        return new Expression(minus + expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn);
    }

    /**
     * Same handling as CEILING: an optional minus is prefixed to the floor(...) call, and the
     * flags are copied from the child.
     */
    @Override public Expression visitGoToFloor(CalcFieldParser.GoToFloorContext ctx) {
        Expression expr = visit(ctx.floorFn());
        String minus = ctx.MINUS() != null ? "-" : "";
        return new Expression(minus + expr.expression, expr.type, expr.containsField, expr.fromTable, expr.isAggregateFn);
    }

    /**
     * Sample standard deviation; the check and the window form are applied by getAggregateFn, as
     * for AVG, SUM, MIN and MAX below.
     */
    @Override public Expression visitStDev(CalcFieldParser.StDevContext ctx) {
        Expression expr = visit(ctx.expression());
        return getAggregateFn(expr, "stddev_samp", "STDEV_");
    }

    @Override public Expression visitAvg(CalcFieldParser.AvgContext ctx) {
        Expression expr = visit(ctx.expression());
        return getAggregateFn(expr, "avg", "AVG_");
    }

    @Override public Expression visitSum(CalcFieldParser.SumContext ctx) {
        Expression expr = visit(ctx.expression());
        return getAggregateFn(expr, "sum", "SUM_");
    }

    @Override public Expression visitMin(CalcFieldParser.MinContext ctx) {
        Expression expr = visit(ctx.expression());
        return getAggregateFn(expr, "min", "MIN_");
    }

    @Override public Expression visitMax(CalcFieldParser.MaxContext ctx) {
        Expression expr = visit(ctx.expression());
        return getAggregateFn(expr, "max", "MAX_");
    }

    /**
     * The token text becomes the SQL literal unchanged and is typed integer.
     */
    @Override public Expression visitInt(CalcFieldParser.IntContext ctx) {
        String expr = String.valueOf(ctx.getText());
        try {
            NumberUtils.isDigits(expr);
        } catch (Exception ex) {
            throw new RuntimeException("Invalid integer : " + expr);
        }
        return new Expression(expr, esriFieldType.esriFieldTypeInteger);
    }

    /**
     * A token Double.parseDouble cannot read raises a RuntimeException naming the literal;
     * otherwise the text is emitted unchanged as a double.
     */
    @Override public Expression visitFloat(CalcFieldParser.FloatContext ctx) {
        String expr = String.valueOf(ctx.getText());
        try {
            Double.parseDouble(expr); //validates that the literal is a number
        } catch (Exception ex) {
            throw new RuntimeException("Invalid double : " + expr);
        }
        return new Expression(expr, esriFieldType.esriFieldTypeDouble);
    }

    @Override public Expression visitField(CalcFieldParser.FieldContext ctx) {
        // An earlier parsed expression whose outField equals this name takes precedence over a
        // dataset column of the same name.
        Expression reusedExpr = parsedExpressions.stream()
                .filter(f -> f.outField.equals(ctx.getText()))
                .findFirst().orElse(null);

        if (reusedExpr != null) {
            // The reused SQL is parenthesised so its operators keep their grouping inside the new
            // expression. It is marked as containing a field, and its cast state is not carried
            // over.
            return new Expression("(" + reusedExpr.expression + ")", reusedExpr.type, true,
                    reusedExpr.fromTable, reusedExpr.isAggregateFn);
        }

        Expression field = getField(ctx.getText());
        // getField signals an unknown name with a null expression; that case stops parsing here.
        if (field.expression == null)
            throw new RuntimeException("Could not find field name: " + ctx.getText());
        field.containsField = true;
        return field;
    }

    @Override public Expression visitLower(CalcFieldParser.LowerContext ctx) {
        Expression expr = visit(ctx.expression());
        // Casting to text lets LOWER accept numbers and dates as well as strings.
        return new Expression("lower( (" + expr.expression + ")::text )", esriFieldType.esriFieldTypeString,
                expr.containsField, expr.fromTable, expr.isAggregateFn);
    }

    @Override public Expression visitUpper(CalcFieldParser.UpperContext ctx) {
        Expression expr = visit(ctx.expression());
        return new Expression("upper( (" + expr.expression + ")::text)", esriFieldType.esriFieldTypeString,
                expr.containsField, expr.fromTable, expr.isAggregateFn);
    }

    /**
     * LEFT with one argument takes the first character. With a count, the count's text must match
     * INTEGER or left() receives NULL. Example: "3" gives 3, while 2.5 fails the pattern and
     * yields NULL.
     */
    @Override public Expression visitLeft(CalcFieldParser.LeftContext ctx) {
        Expression expr = visit(ctx.expression(0));
        if (ctx.expression().size() > 1) {
            Expression right = visit(ctx.expression(1));
            String leftExpr = "left( (" + expr.expression + ")::text, " +
                    "CASE WHEN (" + right.expression + ")::text ~ '" + INTEGER +
                    "' THEN (" + right.expression + ")::text::int ELSE NULL END )";
            return new Expression(leftExpr, esriFieldType.esriFieldTypeString, expr.containsField || right.containsField,
                    getFromTableOrNull(expr.fromTable, right.fromTable), expr.isAggregateFn || right.isAggregateFn);
        } else {
            return new Expression("left( (" + expr.expression + ")::text, 1)", esriFieldType.esriFieldTypeString,
                    expr.containsField, expr.fromTable, expr.isAggregateFn);
        }
    }

    /**
     * Mirror of LEFT: one argument takes the last character, and a count that is not whole-number
     * text becomes NULL.
     */
    @Override public Expression visitRight(CalcFieldParser.RightContext ctx) {
        Expression expr = visit(ctx.expression(0));
        if (ctx.expression().size() > 1) {
            Expression right = visit(ctx.expression(1));
            String rightExpr = "right( (" + expr.expression + ")::text, " +
                    "CASE WHEN (" + right.expression + ")::text ~ '" + INTEGER +
                    "' THEN (" + right.expression + ")::text::int ELSE NULL END )";
            return new Expression(rightExpr, esriFieldType.esriFieldTypeString, expr.containsField || right.containsField,
                    getFromTableOrNull(expr.fromTable, right.fromTable),
                    expr.isAggregateFn || right.isAggregateFn);
        } else {
            return new Expression("right( (" + expr.expression + ")::text, 1)", esriFieldType.esriFieldTypeString,
                    expr.containsField, expr.fromTable, expr.isAggregateFn);
        }
    }

    /* Mid returns a substring of the provided string starting at the specified position
        for a number of characters specified by the length.
      substr( <exp0>::text, <exp1>::int, <exp2>::int )
    */
    @Override public Expression visitMid(CalcFieldParser.MidContext ctx) {

        // Start position and optional length are cast to int and the source to text for substr;
        // flags and table are merged across every argument that is present.
        Expression left = visit(ctx.expression(0));
        Expression start_pos = visit(ctx.expression(1));
        boolean containsField = left.containsField || start_pos.containsField;
        boolean isAggregateFn = left.isAggregateFn || start_pos.isAggregateFn;
        String fromTable = getFromTableOrNull(left.fromTable, start_pos.fromTable);
        // A third argument limits the length; without it, substr runs to the end of the text.
        if (ctx.expression().size() > 2) {
            Expression num_chars = visit(ctx.expression(2));
            containsField = containsField || num_chars.containsField;
            isAggregateFn = isAggregateFn || num_chars.isAggregateFn;
            fromTable = getFromTableOrNull(fromTable, num_chars.fromTable);
            return new Expression("substr( (" + left.expression + ")::text, (" + start_pos.expression + ")::int, (" + num_chars.expression + ")::int)", esriFieldType.esriFieldTypeString,
                    containsField, fromTable, isAggregateFn);
        } else {
            return new Expression("substr( (" + left.expression + ")::text, (" + start_pos.expression + ")::int)", esriFieldType.esriFieldTypeString,
                    containsField, fromTable, isAggregateFn);
        }
    }

    // lets do implicit casting
    @Override public Expression visitTrim(CalcFieldParser.TrimContext ctx) {
        // The text cast lets TRIM strip whitespace from values of any type.
        Expression expr = visit(ctx.expression());
        return new Expression("trim( (" + expr.expression + ")::text )", esriFieldType.esriFieldTypeString,
                expr.containsField, expr.fromTable, expr.isAggregateFn);
    }


    @Override public Expression visitConcatenate(CalcFieldParser.ConcatenateContext ctx) {
        // concatExpression joins every argument with commas into left, so this emits concat(a , b
        // , ...). PostgreSQL concat skips NULL arguments. fromTable is set to null, and only
        // containsField is merged across arguments.
        List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
        Expression left = visit(expression.get(0));
        concatExpression(expression, left, ",");
        return new Expression("concat(" + left.expression + ")",
                esriFieldType.esriFieldTypeString,
                left.containsField, null, left.isAggregateFn);
    }


    @Override public Expression visitNow(CalcFieldParser.NowContext ctx) {
        // Typed as a date, so it can feed DATEDIF or comparisons with date fields.
        return new Expression("now()", esriFieldType.esriFieldTypeDate);
    }

    /**
     * A second argument is an explicit format; without one, getDateValue detects the format from
     * the data or treats digits as epoch milliseconds.
     */
    @Override public Expression visitDateValue(CalcFieldParser.DateValueContext ctx) {
        List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
        Expression left = visit(ctx.expression(0));
        if (expression.size() > 1) {
            Expression right = visit(ctx.expression(1));
            return new Expression(getDateValue(left, right),
                    esriFieldType.esriFieldTypeDate, left.containsField || (right != null && right.containsField),
                    getFromTableOrNull(left.fromTable, right == null ? null : right.fromTable),
                    left.isAggregateFn || (right != null && right.isAggregateFn));
        } else
            return new Expression(getDateValue(left, null), esriFieldType.esriFieldTypeDate, left.containsField,
                    left.fromTable, left.isAggregateFn);
    }

    @Override public Expression visitDateDif(CalcFieldParser.DateDifContext ctx) {
        // The first argument is the start and the second the end; getDateDif subtracts start from
        // end, so a later start gives a negative result.
        Expression left = visit(ctx.expression(0));
        Expression right = visit(ctx.expression(1));
        // The unit code comes from CalcFieldUtilsBase.getContent for this node and must be one of
        // the codes getDateDif accepts.
        String unit = CalcFieldUtilsBase.getContent(ctx);

        return new Expression(getDateDif(left.expression, right.expression, unit),
                esriFieldType.esriFieldTypeInteger, left.containsField || right.containsField,
                getFromTableOrNull(left.fromTable, right.fromTable),
                left.isAggregateFn || right.isAggregateFn);
    }

    @Override public Expression visitFind(CalcFieldParser.FindContext ctx) {
        Expression left = visit(ctx.expression(0));
        Expression right = visit(ctx.expression(1));
        boolean containsField = left.containsField || right.containsField;
        boolean isAggregateFn = left.isAggregateFn || right.isAggregateFn;
        String fromTable = getFromTableOrNull(left.fromTable, right.fromTable);
        // With no third argument the search starts at position 1, the first character.
        if (ctx.expression().size() > 2) {
            Expression num = visit(ctx.expression(2));
            containsField = containsField || num.containsField;
            isAggregateFn = isAggregateFn || num.isAggregateFn;
            fromTable = getFromTableOrNull(fromTable, num.fromTable);
            return new Expression(getFind(left.expression, right.expression, num.expression),
                    esriFieldType.esriFieldTypeInteger, containsField, fromTable, isAggregateFn);
        } else
            return new Expression(getFind(left.expression, right.expression, "1"),
                    esriFieldType.esriFieldTypeInteger, containsField, fromTable, isAggregateFn);
    }

    /*************************************************************************
     *    Mathematical fns
     * ***********************************************************************/

    @Override public Expression visitLn(CalcFieldParser.LnContext ctx) {
        // The operand is forced numeric and guarded by getLn, so values of 0 or less give NULL.
        Expression expr = visit(ctx.expression());
        return new Expression("ln(" + getLn(validateAndToFloat(expr)) + ")",
                esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn,
                false, true);
    }

    @Override public Expression visitLog(CalcFieldParser.LogContext ctx) {
        // LOG(value, base): the first argument is passed to getLog as the value and the second as
        // the base. getLog emits them base-first for PostgreSQL's log(b, x).
        Expression left = visit(ctx.expression(0));
        List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
        if (expression.size() > 1) {
            Expression right = visit(ctx.expression(1));
            String logExpr = "log(" + getLog(validateAndToFloat(left), validateAndToFloat(right)) + ")";
            return new Expression(logExpr,
                    esriFieldType.esriFieldTypeDouble, left.containsField || right.containsField,
                    getFromTableOrNull(left.fromTable, right.fromTable), left.isAggregateFn || right.isAggregateFn,
                    false, true);
        } else {
            return new Expression("log(" + getLog(validateAndToFloat(left), null) + ")",
                    esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn,
                    false, true);
        }
    }


    @Override public Expression visitAbs(CalcFieldParser.AbsContext ctx) {
        // ABS forces its operand numeric; string operands are converted through getValueSQL.
        Expression expr = visit(ctx.expression());
        return new Expression("abs(" + validateAndToFloat(expr) + ")",
                esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn,
                false, true);
    }

    @Override public Expression visitRound(CalcFieldParser.RoundContext ctx) {
        // With a place count, round(numeric, int) is used. Without one, the value is rounded to a
        // whole number.
        Expression left = visit(ctx.expression(0));
        List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
        if (expression.size() > 1) {
            Expression right = visit(ctx.expression(1));
            String roundExpr = "round(" + getRound(validateAndToFloat(left),
                    validateAndToFloat(right)) + ")";
            return new Expression(roundExpr,
                    esriFieldType.esriFieldTypeDouble, left.containsField || right.containsField,
                    getFromTableOrNull(left.fromTable, right.fromTable), left.isAggregateFn || right.isAggregateFn,
                    false, true);
        } else {
            return new Expression("round((" + validateAndToFloat(left) + ")::numeric)",
                    esriFieldType.esriFieldTypeDouble, left.containsField, left.fromTable, left.isAggregateFn,
                    false, true);
        }
    }

    @Override public Expression visitCos(CalcFieldParser.CosContext ctx) {
        // PostgreSQL's cos, sin and tan take radians; the operand is forced numeric first.
        Expression expr = visit(ctx.expression());
        return new Expression("cos(" + validateAndToFloat(expr) + ")",
                esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn,
                false, true);
    }


    @Override public Expression visitSin(CalcFieldParser.SinContext ctx) {
        Expression expr = visit(ctx.expression());
        return new Expression("sin(" + validateAndToFloat(expr) + ")",
                esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn,
                false, true);
    }

    @Override public Expression visitTan(CalcFieldParser.TanContext ctx) {
        Expression expr = visit(ctx.expression());
        return new Expression("tan(" + validateAndToFloat(expr) + ")",
                esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn,
                false, true);
    }

    @Override public Expression visitPower(CalcFieldParser.PowerContext ctx) {
        // Both operands are forced numeric, and getPower nulls the exponent when a negative base
        // would give a complex result.
        Expression left = visit(ctx.expression(0));
        Expression right = visit(ctx.expression(1));
        String powerExpr = "power(" + getPower(validateAndToFloat(left), validateAndToFloat(right)) + ")";

        return new Expression(powerExpr,
                esriFieldType.esriFieldTypeDouble, left.containsField || right.containsField,
                getFromTableOrNull(left.fromTable, right.fromTable), left.isAggregateFn || right.isAggregateFn,
                false, true);
    }


    /**
     * Can be used to cast a string to numeric
     */
    @Override
    public Expression visitValue(CalcFieldParser.ValueContext ctx) {
        // Converts text to a number. An explicit second argument's raw SQL text is mapped by
        // DecimalSeparator.forUserFormat. A COMMA or DOT result fixes the parse rule, and any
        // other result falls back to detection from the data inside getValueSQL.
        List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
        Expression left = visit(ctx.expression(0));
        if (expression.size() > 1) {
            Expression right = visit(ctx.expression(1));
            String userProvidedDecimalSeparator = right.expression;
            CalcFieldUtilsBase.DecimalSeparator decimalSeparator = CalcFieldUtilsBase.
                    DecimalSeparator.forUserFormat(userProvidedDecimalSeparator);
            // it will apply the user provided formatting
            return new Expression(getValueSQL(left, decimalSeparator), esriFieldType.esriFieldTypeDouble,
                    left.containsField, left.fromTable, left.isAggregateFn);
        } else {
            // the decimal separator is detected from the data
            return new Expression(getValueSQL(left, null), esriFieldType.esriFieldTypeDouble,
                    left.containsField, left.fromTable, left.isAggregateFn);
        }
    }

    @Override public Expression visitIf(CalcFieldParser.IfContext ctx) {
        // IF's result type comes from CalcFieldUtils.resultFieldType over both branches. With only
        // a true branch, that branch's type is used.
        Expression condition = visit(ctx.expression(0));
        Expression trueExpr = visit(ctx.expression(1));
        String fromTableOrNull = getFromTableOrNull(condition.fromTable, trueExpr.fromTable);
        // A third argument is the false branch. getIf checks that its type is compatible with the
        // true branch before building the CASE.
        if (ctx.expression().size() > 2) {
            Expression falseExpr = visit(ctx.expression(2));
            return new Expression(getIf(condition, trueExpr, falseExpr),
                    CalcFieldUtils.resultFieldType(trueExpr.type, falseExpr == null ? null : falseExpr.type),
                    condition.containsField || trueExpr.containsField || (falseExpr != null && falseExpr.containsField),
                    getFromTableOrNull(fromTableOrNull, falseExpr == null ? null : falseExpr.fromTable));

        } else
            return new Expression(getIf(condition, trueExpr, null), trueExpr.type,
                    condition.containsField || trueExpr.containsField, fromTableOrNull);
    }

    @Override
    public Expression visitOr(CalcFieldParser.OrContext ctx) {
        List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
        Expression left = visit(expression.get(0));
        concatExpression(expression, left, "OR");
        return new Expression("(" + left.expression + ")", esriFieldType.esriFieldTypeInteger, left.containsField
                , null,
                left.isAggregateFn, false, left.isCastToFloat, true);
    }

    @Override
    public Expression visitAnd(CalcFieldParser.AndContext ctx) {
        List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
        Expression left = visit(expression.get(0));
        concatExpression(expression, left, "AND");
        return new Expression("(" + left.expression + ")", esriFieldType.esriFieldTypeInteger, left.containsField
                , null,
                left.isAggregateFn, false, left.isCastToFloat, true);
    }

    @Override
    public Expression visitDate(CalcFieldParser.DateContext ctx) {
        List<CalcFieldParser.ExpressionContext> expression = ctx.expression();
        Expression left = visit(expression.get(0));
        return new Expression(getDate(left, expression),
                esriFieldType.esriFieldTypeDate, left.containsField, left.fromTable);
    }


    @Override
    public Expression visitCeiling(CalcFieldParser.CeilingContext ctx) {
        Expression expr = visit(ctx.expression());
        return new Expression("ceil(" + validateAndToFloat(expr) + ")",
                esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn);
    }


    @Override
    public Expression visitFloor(CalcFieldParser.FloorContext ctx) {
        Expression expr = visit(ctx.expression());
        return new Expression("floor(" + validateAndToFloat(expr) + ")",
                esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, expr.isAggregateFn);
    }

    @Override public Expression visitSubstitute(CalcFieldParser.SubstituteContext ctx) {
        Expression sourceExpr = visit(ctx.expression(SUBSTITUTE_SOURCE_CONTEXT));
        Expression oldExpr = visit(ctx.expression(SUBSTITUTE_TO_REPLACE));
        Expression newExpr = visit(ctx.expression(SUBSTITUTE_REPLACEMENT));

        boolean containsField = sourceExpr.containsField || oldExpr.containsField || newExpr.containsField;
        boolean isAggregateFn = sourceExpr.isAggregateFn || oldExpr.isAggregateFn || newExpr.isAggregateFn;
        String fromTable = getFromTableOrNull(
                getFromTableOrNull(sourceExpr.fromTable, oldExpr.fromTable),
                newExpr.fromTable);
        // All three arguments must be typed string; otherwise INVALID_PARAMETER is raised with the
        // formula text. PostgreSQL replace swaps every occurrence, so SUBSTITUTE("a-b-c", "-",
        // "+") gives a+b+c.
        if (sourceExpr.type.equals(esriFieldType.esriFieldTypeString) &&
                oldExpr.type.equals(esriFieldType.esriFieldTypeString) &&
                newExpr.type.equals(esriFieldType.esriFieldTypeString)) {
            String expr = MessageFormat.format("replace({0}, {1}, {2})", sourceExpr.expression, oldExpr.expression, newExpr.expression);
            return new Expression(expr, esriFieldType.esriFieldTypeString, containsField, fromTable, isAggregateFn);
        } else
            throw new InsightsException(LogCode.INVALID_PARAMETER, ImmutableMap.of(
                    "tool", "calc-field", "parameter", "type", "value", ctx.getText()));
    }


    /**
     * Mutates left in place: each later argument is visited in order and appended with the
     * operator. Only containsField is merged; fromTable and isAggregateFn are left as the first
     * argument set them.
     */
    private void concatExpression(List<CalcFieldParser.ExpressionContext> expression, Expression left, String concatOperator) {
        for (int i = 1; i < expression.size(); i++) {
            Expression right = visit(expression.get(i));
            left.expression = left.expression + " " + concatOperator + " " + right.expression;
            left.containsField = left.containsField || right.containsField;
        }
    }


    /**
     * The argument must be numeric and not already an aggregate, so aggregates cannot nest. OVER()
     * with an empty window computes the aggregate over all rows and repeats it on each row, e.g.
     * sum(x) OVER(). Failing input raises INVALID_PARAMETER.
     */
    private Expression getAggregateFn(Expression expr, String functionName, String alias) {
        if (expr.type.isNumeric() && !expr.isAggregateFn)
            return new Expression(MessageFormat.format("{0}({1}) OVER()", functionName, expr.expression),
                    esriFieldType.esriFieldTypeDouble, expr.containsField, expr.fromTable, true);
        else
            throw new InsightsException(LogCode.INVALID_PARAMETER, ImmutableMap.of(
                    "tool", "calc-field", "parameter", "type", "value", expr.expression));
    }


    /**********************************************************************************
     * Date utility methods
     ***********************************************************************************/

    private String getDate(Expression left, List<CalcFieldParser.ExpressionContext> expression) {
        // The number of DATE arguments picks the to_timestamp format: 3 parts give yy-MM-dd, 6
        // parts a 24-hour time, and any other count the 12-hour form with AM/PM.
        int length = expression.size();
        // Guard template: a value that is not greater than '0' becomes NULL, so the assembled
        // string fails DATE_PATTERN and the date is NULL.
        String caseStmt = "CASE WHEN {0} > ''0'' THEN {0} ELSE NULL END";
        left.expression = "trim(" + MessageFormat.format(caseStmt,
                left.expression) + "::text)"; //if String type argument is negative return null

        for (int i = 1; i < length; i++) {
            Expression right = visit(expression.get(i));

            // The guard covers arguments 0 to 2 and, with seven arguments, also index 3; the
            // remaining parts are concatenated unguarded.
            if (i < 3 || length == 7 && i < 4) //if Int type argument is negative return null
                right.expression = MessageFormat.format(caseStmt, right.expression);
            // The parts become a comma-separated argument list with '-' literals between them,
            // which concat() later joins into text like 1-2-3.
            left.expression = left.expression + ", '-', trim(" + right.expression + "::text)";  // concat with -
            left.containsField = left.containsField || right.containsField;
            left.fromTable = getFromTableOrNull(left.fromTable, right.fromTable);
        }

        //Cast it back to date from string using to_timestamp
        String format;
        if (length == 3) format = "'yy-MM-dd'";
        else if (length == 6)
            format = "'yy-MM-dd-hh24-mi-ss'";
        else
            format = "'yy-MM-dd-hh-mi-ss-AM'";

        // The joined text is matched against DATE_PATTERN before parsing; non-matching text
        // becomes NULL instead of a to_timestamp error.
        return MessageFormat.format("to_timestamp(CASE WHEN concat({0}) ~ ''{1}'' THEN concat({0}) " +
                        "ELSE NULL END,{2})::timestamp",
                left.expression, DATE_PATTERN, format);
    }

    /**
     * Get Column field data type and name
     */
    private Expression getField(String fd) {
        // Fields are matched by display name, but the SQL uses the escaped internal column name.
        // The field is recorded in usedFields only if absent, so repeated references add it once.
        Dataset.Field field = fields.stream().filter(f -> f.getName().equals(fd)).findFirst().orElse(null);
        if (field != null) {
            if (!usedFields.contains(field)) usedFields.add(field);
            return new Expression(SQLUtils.escapeIdentifier(field.getInternalName()),
                    field.getType(), false, field.getTable());
        }
        // The null expression and type tell visitField the name is unknown.
        return new Expression(null, null);
    }

    /**
     * Builds the SQL that converts the expression to a timestamp.
     * <p>
     * With a format, non-word characters in the format are replaced by '-' and the result must
     * match VALID_FORMAT_PATTERN (day, month and year parts, optionally followed by hour, minute,
     * second and am/pm parts).
     * <p>
     * Without a format, the format is detected from the data; numeric values are treated as
     * epoch milliseconds.
     */
    private String getDateValue(Expression expr, Expression format) {

        // The doubled quotes survive MessageFormat as single SQL quotes. In SQL, runs of non-word
        // characters become '-' before matching and parsing, so a value like "5/6/7 1:2:3 PM" is
        // read as 5-6-7-1-2-3-PM.
        String toTimestamp = "to_timestamp(CASE WHEN regexp_replace(trim({0}),''\\W+'',''-'',''g'') ~ ''{1}'' THEN " +
                " regexp_replace(trim({0}),''\\W+'',''-'',''g'') ELSE NULL END,''{2}'')::timestamp";

        if (format != null) {
            // The user format gets the same '-' normalisation, and minute and 24-hour tokens are
            // renamed. Example: "MM/dd/yyyy HH:mm" becomes "MM-dd-yyyy-HH-mm" and then
            // "MM-dd-yyyy-hh24-mi".
            String form = format.expression.replaceAll("'", "")
                    .replaceAll("\\W+", "-")
                    .replace("hh-mm", "hh-mi")
                    .replace("HH-mm", "hh24-mi")
                    .replace("HH", "hh24");

            Matcher matcher = VALID_FORMAT_PATTERN.matcher(form);
            // A normalised format that does not match VALID_FORMAT_PATTERN is rejected before any
            // SQL is built, and the message quotes the user's text.
            if (!matcher.find()) {
                throw new RuntimeException("Unsupported format : " + format.expression);
            }

            return MessageFormat.format(toTimestamp, expr.expression, DATE_PATTERN, form);
        } else {
            try {
                // Numeric values are taken as epoch milliseconds: dividing by 1000 gives seconds,
                // so 1500 becomes 1.5 seconds after the epoch in UTC.
                String form, msecToTimestamp = "to_timestamp({0}::numeric/1000) AT TIME ZONE ''UTC''";
                // For expressions that read a column, the format is detected from the dataset; a
                // "DIGITS" result switches to the epoch-millisecond conversion.
                if (expr.containsField) {
                    form = CalcFieldUtils.getDateFormatSQL(expr.expression, dataset, relationalDataStoreService);
                    if (form.equals("DIGITS"))
                        return MessageFormat.format(msecToTimestamp, expr.expression);
                } else {
                    String newexpr = expr.expression.replaceAll("'", ""); //if trying to cast a string to date
                    // A literal made only of digits, once quotes are stripped, is treated as epoch
                    // milliseconds without querying the data store.
                    if (NumberUtils.isDigits(newexpr.trim())) //plain digits are epoch milliseconds
                        return MessageFormat.format(msecToTimestamp, expr.expression);
                    form = CalcFieldUtils.getDateFormatSQL
                            (expr.expression, relationalDataStoreService);
                    if (form.equals("DIGITS"))
                        return MessageFormat.format(msecToTimestamp, expr.expression);
                }

                return MessageFormat.format(toTimestamp, expr.expression, DATE_PATTERN, form);
            } catch (Exception e) {
                // Failures from the detection calls are rethrown unchecked, with the original
                // exception as the cause.
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Builds two candidate conversions and returns one. Text that fails the chosen pattern becomes
     * NULL, and a negated string gets its minus here, outside the CASE.
     */
    private String getValueSQL(Expression expr, CalcFieldUtilsBase.DecimalSeparator userProvidedDecimalSeparator) {
        String minus = expr.isNegated ? "-" : "";
        // Dot-decimal form: the trimmed text must match VALID_DOT_DECIMAL_NUMBERS, then commas are
        // removed and the rest is cast. Example: "1,234.5" becomes 1234.5.
        String dotDecimal = MessageFormat.format("{0}(CASE WHEN (trim({1}::text) ~ ''{2}'' ) THEN " +
                        "replace(trim({1}::text), '','', '''')::numeric ELSE NULL END)",
                minus, expr.expression, VALID_DOT_DECIMAL_NUMBERS);
        // Comma-decimal form: the text must match VALID_COMMA_DECIMAL_NUMBERS, then dots are
        // removed and the comma becomes a dot. Example: "1.234,5" becomes "1234,5" and then
        // 1234.5.
        String commaDecimal = MessageFormat.format("{0}(CASE WHEN (trim({1}::text) ~ ''{2}'') THEN " +
                        "replace(replace(trim({1}::text), ''.'', ''''), '','',''.'')::numeric ELSE NULL END)",
                minus, expr.expression, VALID_COMMA_DECIMAL_NUMBERS);
        // The user provided separator wins; otherwise it is detected from the data,
        // falling back to '.' unless ',' is detected.

        if (userProvidedDecimalSeparator == CalcFieldUtilsBase.DecimalSeparator.COMMA) return commaDecimal;
        // An explicit COMMA or DOT skips detection; any other separator value falls through to
        // detection from the data.
        if (userProvidedDecimalSeparator == CalcFieldUtilsBase.DecimalSeparator.DOT) return dotDecimal;

        try {
            CalcFieldUtilsBase.DecimalSeparator decimalIndicator;

            // Column expressions are sampled from the dataset; other expressions are checked
            // through the data store alone.
            if (expr.containsField) {
                decimalIndicator = CalcFieldUtils.getDecimalSeparator(expr.expression, dataset, relationalDataStoreService);
            } else {
                decimalIndicator = CalcFieldUtils.getDecimalSeparator(expr.expression, relationalDataStoreService);
            }

            // Only a detected COMMA selects the comma form; every other result, null included,
            // uses the dot form.
            if (decimalIndicator != CalcFieldUtilsBase.DecimalSeparator.COMMA) return dotDecimal;
            return commaDecimal;
        } catch (Exception e) {
            // Detection failures are rethrown unchecked, with the original exception as the cause.
            throw new RuntimeException(e);
        }
    }


}
