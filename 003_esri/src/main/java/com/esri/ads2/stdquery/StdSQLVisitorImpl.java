/*
 * Builds a tree of calculation and condition terms from a parse tree of an SQL-style expression
 * produced by the StdSQL parser. Each visit method reads its node's children at fixed positions,
 * with operands at even offsets and keywords or punctuation between them. It visits
 * sub-expressions recursively and wraps the results in Calculation, Condition, Expression, Literal
 * or field objects. Bare column names are resolved against the field list from the single-argument
 * constructor. Dotted references are resolved through the entity container, catalog field info
 * container and name generator from the other constructors. Each resolution path throws when its
 * inputs are missing or the name is unknown.
 */
package com.esri.ads2.stdquery;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICalculation;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationOperator;
import com.esri.ads.dialect.featurelayer.calculation.ICalculationTerm;
import com.esri.ads.dialect.featurelayer.calculation.IConditionTerm;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.Keywords;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.CatalogEntity;
import com.esri.ads2.CatalogField;
import com.esri.ads2.ViewEntity;
import com.esri.ads2.ViewField;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.calculation.Calculation;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expression;
import com.esri.ads2.calculation.Literal;
import com.esri.ads2.deserialize.CatalogFieldInfoContainer;
import com.esri.ads2.deserialize.EntityContainer;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.utils.ViewUtil;
import com.esri.stdquery.StdSQLBaseVisitor;
import com.esri.stdquery.StdSQLParser;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.antlr.v4.runtime.ParserRuleContext;

public class StdSQLVisitorImpl extends StdSQLBaseVisitor {

    /**
     * Message prefix for the general-error exceptions thrown when a column, a reference or a
     * date-difference unit cannot be resolved.
     */
    final static String INVALID_SYNTAX = "Invalid Syntax: ";

    /**
     * Looks up entities by name in visitReference; it is null when built from a field list, and
     * then every dotted reference fails with the invalid-syntax error.
     */
    private final EntityContainer entityContainer;
    /**
     * Maps a catalog id to field info when a reference points into a catalog entity.
     */
    private final CatalogFieldInfoContainer catalogFieldInfoContainer;
    /**
     * True when built through the field-list constructor, false through the reference constructor.
     */
    private final boolean isLogicalExpr;
    /**
     * Fields that visitColumn searches by name; it is null in the reference constructor, so bare
     * column names then fail.
     */
    private final List<IField> fields;
    /**
     * Supplies a fresh name for each CatalogField or ViewField that visitReference creates.
     */
    private final UniqueNameGenerator nameGenerator;

    /**
     * For expressions over a known field list: bare column names resolve, while dotted references
     * throw because the containers and the generator are null.
     */
    public StdSQLVisitorImpl(List<IField> fieldList) {
        this(null, fieldList, null, null, true);
    }

    /**
     * For expressions over entities: dotted references resolve through the containers, while bare
     * column names throw because the field list is null.
     */
    public StdSQLVisitorImpl(UniqueNameGenerator nameGenerator, EntityContainer entityContainer,
                             CatalogFieldInfoContainer catalogFieldInfoContainer) {
        this(nameGenerator, null, entityContainer, catalogFieldInfoContainer, false);
    }

    /**
     * Both shorter constructors delegate here; a caller passing every argument can enable both
     * column and reference resolution.
     */
    public StdSQLVisitorImpl(UniqueNameGenerator nameGenerator, List<IField> fieldList,
                             EntityContainer entityContainer, CatalogFieldInfoContainer catalogFieldInfoContainer, boolean isLogicalExpr) {

        this.nameGenerator = nameGenerator;
        this.fields = fieldList;
        this.entityContainer = entityContainer;
        this.catalogFieldInfoContainer = catalogFieldInfoContainer;
        this.isLogicalExpr = isLogicalExpr;
    }

    /**
     * Operands of an infix node laid out as left, operator, right: children 0 and 2 are visited in
     * that order, and the operator token at child 1 is left to the caller.
     */
    private ICalculationTerm[] binaryIExpressions(ParserRuleContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] =  (ICalculationTerm) visit(ctx.getChild(0));
        iCalculationTerms[1] =  (ICalculationTerm) visit(ctx.getChild(2));
        return iCalculationTerms;
    }

    /**
     * Same two-element shape for operands that were already visited, used when the caller had to
     * inspect the operands before choosing the operator.
     */
    private ICalculationTerm[] binaryIExpressions(ITerm term0, ITerm term1) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] = (ICalculationTerm) term0;
        iCalculationTerms[1] = (ICalculationTerm) term1;
        return iCalculationTerms;
    }

    /**
     * For a date-difference call, child 2 is the first argument and child 4 the second, but they
     * are stored in reverse: for f(a, b, unit) the array is [b, a].
     */
    private ICalculationTerm[] binaryDateDiffExpressions(ParserRuleContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] =  (ICalculationTerm) visit(ctx.getChild(4));
        iCalculationTerms[1] =  (ICalculationTerm) visit(ctx.getChild(2));
        return iCalculationTerms;
    }

    /**
     * Both sides of a binary condition; child 1 holds the operator keyword or symbol and is not
     * visited.
     */
    private ITerm[] binaryCondition(ParserRuleContext ctx) {
        ITerm[] iTerm = new ITerm[2];
        iTerm[0] = (ITerm) visit(ctx.getChild(0));
        iTerm[1] = (ITerm) visit(ctx.getChild(2));
        return iTerm;
    }

    /**
     * Single operand of a prefix form such as NOT x, where child 0 is the keyword.
     */
    private IConditionTerm[] unary(ParserRuleContext ctx) {
        IConditionTerm[] iTerm = new IConditionTerm[1];
        iTerm[0] = (IConditionTerm) visit(ctx.getChild(1));
        return iTerm;
    }

    /**
     * Subject of a postfix null test such as x IS NULL: only child 0 carries an operand, and the
     * trailing keywords are skipped.
     */
    private IConditionTerm[] isExpr(StdSQLParser.BooleanExprContext ctx) {
        IConditionTerm[] iterm = new IConditionTerm[1];
        iterm[0] = (IConditionTerm) visit(ctx.getChild(0));
        return iterm;
    }

    /**
     * Single argument of a call laid out as name, open parenthesis, argument, so the argument sits
     * at child 2.
     */
    private ICalculationTerm[] unaryRightIExpressions(StdSQLParser.ExprContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[1];
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        return iCalculationTerms;
    }

    /**
     * Arguments of a two-argument call at children 2 and 4, with the comma at child 3; the result
     * is typed ITerm, so conditions may be passed as arguments too.
     */
    private ITerm[] dualArgs(StdSQLParser.ExprContext ctx) {
        ITerm[] iCalculationTerms = new ITerm[2];
        iCalculationTerms[0] = (ITerm) visit(ctx.getChild(2));
        iCalculationTerms[1] = (ITerm) visit(ctx.getChild(4));
        return iCalculationTerms;
    }

    @Override
    public ITerm visitUnaryRight(StdSQLParser.UnaryRightContext ctx) {
        // The leading token, such as a function name, selects the operator, which receives the one
        // argument.
        return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()),
                unaryRightIExpressions(ctx));
    }

    /**
     * Decides whether a term yields a date or time value so that visitAddOrSubtract can pick day
     * arithmetic. Calculations qualify only for the current date, time and timestamp, DATEVALUE
     * and DATE operators. Fields qualify by their declared date type, and literals by holding a
     * Date, Time or Timestamp. Any other term, including conditions and other calculations such as
     * ADD_DAYS, gives false.
     */
    private boolean isDate(ITerm term) {
        if (term instanceof ICalculation) {
            ICalculation c = (ICalculation) term;
            return c.getOperator() == CalculationOperators.CURRENT_DATE ||  c.getOperator() == CalculationOperators.CURRENT_TIME ||
                    c.getOperator() == CalculationOperators.CURRENT_TIMESTAMP || c.getOperator() == CalculationOperators.DATEVALUE
                    || c.getOperator() == CalculationOperators.DATE;
        }

        else if (term instanceof ICatalogField) {
            ICatalogField catalogField = (ICatalogField) term;
            return catalogField.getType() == esriFieldType.esriFieldTypeDate;
        }
        else if (term instanceof IField) {
            IField field = (IField) term;
            return field.getType() == esriFieldType.esriFieldTypeDate;
        }

        else if (term instanceof ILiteral) {
            ILiteral literal = (ILiteral) term;
            Object value = literal.getValue();
            return value instanceof Timestamp || value instanceof Time || value instanceof Date;
        }

        return false;
    }

    /**
     * Numeric test for the second operand of + and -. Fields qualify when their type is integer,
     * small integer, object id, double or single, and literals when they hold an Integer, Double
     * or Long. Calculations are not inspected, so a bracketed product such as (a * 2) gives false.
     */
    private boolean isNumber(ITerm term
    ) {
        // The set of numeric types is rebuilt on every call.
        Set<esriFieldType> numericTypes = new HashSet<>();
        numericTypes.add(esriFieldType.esriFieldTypeInteger);
        numericTypes.add(esriFieldType.esriFieldTypeSmallInteger);
        numericTypes.add(esriFieldType.esriFieldTypeOID);
        numericTypes.add(esriFieldType.esriFieldTypeDouble);
        numericTypes.add(esriFieldType.esriFieldTypeSingle);
        if (term instanceof ICatalogField) {
            ICatalogField catalogField = (ICatalogField) term;
            return numericTypes.contains(catalogField.getType());
        }
        else if (term instanceof IField) {
            IField field = (IField) term;
            return numericTypes.contains(field.getType());
        }

        else if (term instanceof ILiteral) {
            ILiteral literal = (ILiteral) term;
            Object value = literal.getValue();
            return value instanceof Integer || value instanceof Double || value instanceof Long ;
        }

        return false;
    }

    @Override
    public ICalculationTerm visitMultiplyOrDivide(StdSQLParser.MultiplyOrDivideContext ctx) {
        // The symbol at child 1, * or /, selects the operator through its text.
        return new Calculation(CalculationOperators.fromString(ctx.getChild(1).getText()),
                binaryIExpressions(ctx));
    }

    @Override
    public ICalculationTerm visitAddOrSubtract(StdSQLParser.AddOrSubtractContext ctx) {
        // set up date functions
        ITerm first = (ITerm) visit(ctx.getChild(0));
        // Both operands are visited before the operator is chosen, because the choice depends on
        // their types. With a date field d: d + 7 becomes ADD_DAYS[d, 7], d - 7 becomes
        // SUBTRACT_DAYS[d, 7], and d - e with e a date becomes DAYS_BETWEEN[d, e]. For 7 + d only
        // the first operand is tested as a date, so it falls through to the plain + operator.
        ITerm second = (ITerm) visit(ctx.getChild(2));
        String opString = ctx.getChild(1).getText();
        // For +, the second operand may be either a date or a number and the result is ADD_DAYS
        // either way.
        if (opString.equals("+") && isDate(first) && (isDate(second) || isNumber(second))) {
            return new Calculation(CalculationOperators.ADD_DAYS, binaryIExpressions(first,second));
        }
        else if (opString.equals("-") && isDate(first) && isNumber(second) ) {
            return new Calculation(CalculationOperators.SUBTRACT_DAYS, binaryIExpressions(first,second));
        }
        else if (opString.equals("-") && isDate(first) && isDate(second) ) {
            return new Calculation(CalculationOperators.DAYS_BETWEEN, binaryIExpressions(first,second));
        }
        else {
            // Cases without dates map the symbol directly, so 3 - 1 becomes the plain subtraction
            // operator over the two literals.
            return new Calculation(CalculationOperators.fromString(opString), binaryIExpressions(first, second));
        }
    }

    @Override
    public Object visitValue(StdSQLParser.ValueContext ctx) {
        // Two-argument function form: the name at child 0 selects the operator, and the arguments
        // sit at children 2 and 4.
        ICalculationTerm[] calculationTerms = new ICalculationTerm[2];
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        calculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
        return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()),
                calculationTerms);
    }

    @Override
    public ICalculationTerm visitStringLiteral(StdSQLParser.StringLiteralContext ctx) {
        String text = ctx.getText();
        // The quotes are removed by position, assuming the token starts and ends with one. Tracing
        // 'it''s': substring gives it''s, and the replace below turns the doubled quote into it's.
        String cleanText = text.substring(1, text.length() - 1);
        // Unescape doubled single quotes.
        return new Literal(cleanText.replace("''", "'"));
    }

    @Override
    public ITerm visitComparison(StdSQLParser.ComparisonContext ctx) {
        // The comparison symbol at child 1, such as = or <>, selects the condition operator;
        // either side may be a calculation, a field or a literal.
        return new Condition(ConditionOperators.fromString(ctx.getChild(1).getText()), binaryCondition(ctx));
    }

    @Override
    public IConditionTerm visitNot(StdSQLParser.NotContext ctx) {

        return new Condition(ConditionOperators.NOT, unary(ctx));
    }

    @Override
    public IConditionTerm visitOr(StdSQLParser.OrContext ctx) {

        return new Condition(ConditionOperators.OR, binaryCondition(ctx));
    }

    @Override
    public Object visitCast(StdSQLParser.CastContext ctx) {
        // The layout is CAST, parenthesis, expression, AS, type: child 2 is visited, while the
        // type keyword at child 4 becomes a Keywords term rather than being visited.
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        iCalculationTerms[1] = Keywords.fromString(ctx.getChild(4).getText());
        return new Calculation(CalculationOperators.CAST, iCalculationTerms);
    }

    @Override
    public ITerm visitNullIf(StdSQLParser.NullIfContext ctx) {
        // Both arguments come from children 2 and 4 via dualArgs, in source order.
        return new Calculation(CalculationOperators.NULLIF,dualArgs(ctx));
    }

    @Override
    public Object visitSubstring(StdSQLParser.SubstringContext ctx) {

        // Three arguments at children 2, 4 and 6, in source order, with separators at the odd
        // positions.
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[3];
        iCalculationTerms[0] =  (ICalculationTerm) visit(ctx.getChild(2));
        iCalculationTerms[1] =  (ICalculationTerm) visit(ctx.getChild(4));
        iCalculationTerms[2] =  (ICalculationTerm) visit(ctx.getChild(6));
        return new Calculation(CalculationOperators.SUBSTRING, iCalculationTerms);
    }

    @Override
    public Object visitExtract(StdSQLParser.ExtractContext ctx) {
        // The part keyword at child 2 goes first in the term array, followed by the visited source
        // expression at child 4.
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] = Keywords.fromString(ctx.getChild(2).getText());
        iCalculationTerms[1] =  (ICalculationTerm) visit(ctx.getChild(4));
        return new Calculation(CalculationOperators.EXTRACT, iCalculationTerms);
    }

    @Override
    public Object visitCurrentTimestamp(StdSQLParser.CurrentTimestampContext ctx) {
        // Takes no terms; isDate recognises this operator and the two below, so arithmetic on them
        // becomes day arithmetic.
        return new Calculation(CalculationOperators.CURRENT_TIMESTAMP);
    }

    @Override
    public Object visitCurrentTime(StdSQLParser.CurrentTimeContext ctx) {
        return new Calculation(CalculationOperators.CURRENT_TIME);
    }

    @Override
    public Object visitCurrentDate(StdSQLParser.CurrentDateContext ctx) {
        return new Calculation(CalculationOperators.CURRENT_DATE);
    }

    @Override
    public ICalculationTerm visitTrim(StdSQLParser.TrimContext ctx) {
        CalculationOperators op = CalculationOperators.TRIM;
        // Child count selects the form. With 4 children it is TRIM(x); with 6 it is TRIM(keyword
        // FROM x), reading the keyword at 2 and x at 4. With 7 it is TRIM(keyword chars FROM x),
        // reading the keyword at 2, the characters at 3 and x at 5. Any other count returns null.
        if (ctx.children.size() == 4) {
            ICalculationTerm[] iCalculationTerms = new ICalculationTerm[1];
            iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            return new Calculation(op, iCalculationTerms);
        } else if (ctx.children.size() == 6) {
            ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
            iCalculationTerms[0] = Keywords.fromString(ctx.getChild(2).getText());
            iCalculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            return new Calculation(op, iCalculationTerms);
        } else if (ctx.children.size() == 7) {
            ICalculationTerm[] iCalculationTerms = new ICalculationTerm[3];
            iCalculationTerms[0] = Keywords.fromString(ctx.getChild(2).getText());
            iCalculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(3));
            iCalculationTerms[2] = (ICalculationTerm) visit(ctx.getChild(5));
            return new Calculation(op, iCalculationTerms);
        } else {
            return null;
        }
    }

    @Override
    public IConditionTerm visitAnd(StdSQLParser.AndContext ctx) {
        // Both sides are visited left to right, so the left condition's subtree is built first.
        return new Condition(ConditionOperators.AND, binaryCondition(ctx));
    }

    @Override
    public ICalculationTerm visitDualArgument(StdSQLParser.DualArgumentContext ctx) {
        // The function name at child 0 selects the operator for this two-argument call.
        return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()),  dualArgs(ctx));
    }

    @Override
    public ICalculationTerm visitNumericLiteral(StdSQLParser.NumericLiteralContext ctx) {
        String text = ctx.getText();
        Object value = null;
        try {
            // Integer is tried first so that 42 stays an Integer literal. Text beyond int range or
            // with a decimal point falls through to Double: 3000000000 becomes 3.0E9 and 1.5 stays
            // 1.5. If neither parse succeeds the result is null.
            value = Integer.valueOf(text);
            return new Literal(value);
        } catch (NumberFormatException e) {
            try {
                value = Double.valueOf(text);
                return new Literal(value);
            }
            catch (NumberFormatException e1) {
                return null;
            }
        }
    }

    @Override
    public ICalculationTerm visitNegativeNumericalLiteral(StdSQLParser.NegativeNumericalLiteralContext ctx) {
        // The node text includes the minus sign, and ANTLR's getText joins the tokens without
        // skipped whitespace, so - 5 parses as Integer -5 by the same fallback as
        // visitNumericLiteral.
        String text = ctx.getText();
        Object value = null;
        try {
            value = Integer.valueOf(text);
            return new Literal(value);
        } catch (NumberFormatException e) {
            try {
                value = Double.valueOf(text);
                return new Literal(value);
            }
            catch (NumberFormatException e1) {
                return null;
            }
        }
    }

    @Override
    public ICalculationTerm visitDateLiteral(StdSQLParser.DateLiteralContext ctx) {
        String text = ctx.getText();
        // Only the text between the first and last single quote is parsed, so the keyword in front
        // of the quoted date is dropped.
        String datePart = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
        // The year-month-day pattern gives midnight of that day; SimpleDateFormat is lenient by
        // default, so out-of-range fields roll over rather than fail.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            // Parsing in UTC makes the resulting instant independent of the server's default zone;
            // unparseable text returns null.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date parsed = simpleDateFormat.parse(datePart);
            return new Literal(new Date(parsed.getTime()));
        } catch (ParseException ex) {
            return null;
        }
    }

    @Override
    public IConditionTerm visitIsNotNull(StdSQLParser.IsNotNullContext ctx) {
        // The subject at child 0 becomes the only term of the condition.
        return new Condition(ConditionOperators.IS_NOT_NULL, isExpr(ctx));
    }

    @Override
    public IConditionTerm visitIsNull(StdSQLParser.IsNullContext ctx) {
        return new Condition(ConditionOperators.IS_NULL, isExpr(ctx));
    }

    @Override
    public IConditionTerm visitColumn(StdSQLParser.ColumnContext ctx) {
        // Double quotes around the name are removed before it is matched against the field list.
        // The matching field object is returned as is, and a missing list or an unknown name
        // throws the invalid-syntax error.
        String fieldName = cleanQuotes(ctx.getText());
        if (fields != null) {
            IField field = ViewUtil.getFieldByName(fields,fieldName);
            if (field != null) {
                return field;
            }
        }
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
    }

    @Override
    public Object visitDateValue(StdSQLParser.DateValueContext ctx) {
        // Four children means name(x) with one argument; any other count is read as name(a, b)
        // with arguments at children 2 and 4.
        if (ctx.children.size() == 4) {
            ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
            calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), calculationTerms);
        } else {
            ICalculationTerm[] calculationTerms = new ICalculationTerm[2];
            calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            calculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), calculationTerms);
        }
    }

    @Override
    public Object visitDateDif(StdSQLParser.DateDifContext ctx) {
        // The unit token at child 6 has one leading and one trailing quote stripped, then it is
        // trimmed and lowercased: 'SS' becomes ss and maps to SECONDS_BETWEEN. mm means minutes
        // while m means months. Both operators receive their operands reversed by
        // binaryDateDiffExpressions, and an unknown unit throws.
        String unit = ctx.getChild(6).getText();
        switch (unit.replaceAll("^'|'$", "").trim().toLowerCase()) {
            case "ss":
                return new Calculation(CalculationOperators.SECONDS_BETWEEN, binaryDateDiffExpressions(ctx));
            case "mm":
                return new Calculation(CalculationOperators.MINUTES_BETWEEN, binaryDateDiffExpressions(ctx));
            case "h":
                return new Calculation(CalculationOperators.HOURS_BETWEEN, binaryDateDiffExpressions(ctx));
            case "d":
                return new Calculation(CalculationOperators.DAYS_BETWEEN, binaryDateDiffExpressions(ctx));
            case "m":
                return new Calculation(CalculationOperators.MONTHS_BETWEEN, binaryDateDiffExpressions(ctx));
            case "y":
                return new Calculation(CalculationOperators.YEARS_BETWEEN, binaryDateDiffExpressions(ctx));
            default:
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
        }
    }

    @Override
    public Object visitDate(StdSQLParser.DateContext ctx) {
        ICalculationTerm[] calculationTerms = null;
        // Child counts 8, 14 and 16 give 3, 6 and 7 arguments read from the even positions
        // starting at 2. For example, 14 children are the name, an open parenthesis, six arguments
        // with five commas, and a close parenthesis.
        if (ctx.children.size() == 8) {
            calculationTerms = new ICalculationTerm[3];
            calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            calculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            calculationTerms[2] = (ICalculationTerm) visit(ctx.getChild(6));
        } else if (ctx.children.size() == 14) {
            calculationTerms = new ICalculationTerm[6];
            calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            calculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            calculationTerms[2] = (ICalculationTerm) visit(ctx.getChild(6));
            calculationTerms[3] = (ICalculationTerm) visit(ctx.getChild(8));
            calculationTerms[4] = (ICalculationTerm) visit(ctx.getChild(10));
            calculationTerms[5] = (ICalculationTerm) visit(ctx.getChild(12));
        } else if (ctx.children.size() == 16) {
            calculationTerms = new ICalculationTerm[7];
            calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
            calculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
            calculationTerms[2] = (ICalculationTerm) visit(ctx.getChild(6));
            calculationTerms[3] = (ICalculationTerm) visit(ctx.getChild(8));
            calculationTerms[4] = (ICalculationTerm) visit(ctx.getChild(10));
            calculationTerms[5] = (ICalculationTerm) visit(ctx.getChild(12));
            calculationTerms[6] = (ICalculationTerm) visit(ctx.getChild(14));
        }
        return new Calculation(CalculationOperators.fromString(ctx.getChild(0).getText()), calculationTerms);
    }

    @Override
    public ITerm visitBracketedBoolean(StdSQLParser.BracketedBooleanContext ctx) {
        // The inner expression's term is returned unchanged, so parentheses affect only the
        // grouping of the tree and add no node.
        return  ((ITerm) visit(ctx.getChild(1)));
    }

    @Override
    public ITerm visitBracketed(StdSQLParser.BracketedContext ctx) {
        // Same pass-through for a bracketed value expression.
        return ((ITerm) visit(ctx.getChild(1)));
    }

    @Override
    public IConditionTerm visitIn(StdSQLParser.InContext ctx) {
        int numChildren = ctx.children.size();
        // The tested expression sits at child 0 and the listed values at the odd positions from 3.
        // For a node laid out as x IN ( 1 , 2 ) there are 7 children, so (7 - 1) / 2 = 3 terms: x,
        // child 3 and child 5.
        int numIExpressions = (numChildren - 1) / 2;
        IConditionTerm[] iTerms = new IConditionTerm[numIExpressions];
        int idx = 0;
        iTerms[idx++] = (IConditionTerm) visit(ctx.getChild(0));
        for (int j = 1; j < numIExpressions; j++) {
            iTerms[idx++] = (IConditionTerm) visit(ctx.getChild(1 + j * 2));
        }
        return new Condition(ConditionOperators.IN, iTerms);
    }

    private String cleanQuotes(String text) {
        String cleanText = text;
        // Any double quote in the text triggers removal of the first and last characters and
        // collapses doubled quotes, so "a""b" becomes a"b; text without a quote is returned
        // unchanged.
        boolean hasQuote = text.indexOf('"') > -1;
        if (hasQuote) {
            cleanText = cleanText.substring(1, cleanText.length() - 1);
            cleanText = cleanText.replace("\"\"", "\"");
        }
        return cleanText;
    }

    @Override
    public ICalculationTerm visitReference(StdSQLParser.ReferenceContext ctx) {
        String raw = ctx.getText();
        // All three collaborators are required; otherwise the reference falls through to the
        // invalid-syntax error at the end.
        if (entityContainer != null && catalogFieldInfoContainer != null && nameGenerator != null) {
            // The text is split at its first dot, so "T"."F" yields entity T and field id F;
            // further dots stay in the field part.
            int firstDot = raw.indexOf('.');
            String entityName = raw.substring(0, firstDot);
            entityName = cleanQuotes(entityName);

            String fieldCatalogId = raw.substring(firstDot + 1);
            fieldCatalogId = cleanQuotes(fieldCatalogId);

            IEntity iEntity = entityContainer.byName(entityName);
            // Catalog entities resolve the field by catalog id, and view entities by name among
            // the view's fields; an entity of any other kind falls through to the invalid-syntax
            // error.
            if (iEntity instanceof CatalogEntity) {
                try {
                    ICatalogFieldInfo catalogFieldInfo = catalogFieldInfoContainer.byCatalogId(fieldCatalogId);
                    if (catalogFieldInfo == null) {
                        throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldCatalogId);
                    }
                    // Each created field gets a new generated name, so the same field referenced
                    // twice yields two distinct names.
                    return new CatalogField(catalogFieldInfo, iEntity, nameGenerator.next());
                } catch (Exception e) {
                    throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldCatalogId);
                }
            } else if (iEntity instanceof ViewEntity) {
                IField fieldOnView = ViewUtil.getFieldByName(((IViewEntity) iEntity).getView(), fieldCatalogId);
                if (fieldOnView == null) {
                    throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, fieldCatalogId);
                }
                ViewFieldInfo viewFieldInfo = new ViewFieldInfo(fieldOnView);
                // The view field is wrapped so that it can be used as a field of the view entity
                // under its new generated name.
                return new ViewField(viewFieldInfo, iEntity, nameGenerator.next());
            }
        }
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, INVALID_SYNTAX);
    }

    @Override
    public ICalculationTerm visitTimestampLiteral(StdSQLParser.TimestampLiteralContext ctx) {
        String text = ctx.getText();
        // As with date literals, only the quoted text is parsed, here as a date with hours,
        // minutes and seconds in UTC, and it is wrapped as a Timestamp; unparseable text returns
        // null.
        String datePart = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            java.util.Date parsed = simpleDateFormat.parse(datePart);
            return new Literal(new Timestamp(parsed.getTime()));
        } catch (ParseException ex) {
            return null;
        }
    }

    @Override
    public ICalculationTerm visitTimeLiteral(StdSQLParser.TimeLiteralContext ctx) {
        String text = ctx.getText();
        String datePart = text.substring(text.indexOf('\'') + 1, text.lastIndexOf('\''));
        // Milliseconds are optional. Text without them, such as '12:00:00', is parsed with a
        // whole-seconds pattern. No zone is set, so the JVM default time zone applies.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        try {
            java.util.Date parsed;
            try {
                // If the millisecond pattern fails, the same formatter is switched to the
                // whole-seconds pattern and tried once more; only a second failure leads to null.
                parsed = simpleDateFormat.parse(datePart);
            } catch (ParseException e) {
                simpleDateFormat.applyPattern("HH:mm:ss");
                parsed = simpleDateFormat.parse(datePart);
            }
            // The Time keeps the parsed instant, which has the epoch day as its date part.
            return new Literal(new Time(parsed.getTime()));
        } catch (ParseException ex) {
            return null;
        }
    }

    @Override
    public IConditionTerm visitLike(StdSQLParser.LikeContext ctx) {
        // The subject at child 0 and the pattern at child 2 are both visited, so the pattern may
        // be any term, not only a string literal.
        IConditionTerm[] iTerms = new IConditionTerm[2];
        iTerms[0] = (IConditionTerm) this.visit(ctx.getChild(0));
        iTerms[1] = (IConditionTerm) this.visit(ctx.getChild(2));
        return new Condition(ConditionOperators.LIKE, iTerms);
    }

    @Override
    public IConditionTerm visitBetween(StdSQLParser.BetweenContext ctx) {
        // Terms are subject, lower bound and upper bound, in that order, taken from children 0, 2
        // and 4.
        IConditionTerm[] iTerms = new IConditionTerm[3];
        iTerms[0] = (IConditionTerm) this.visit(ctx.getChild(0));
        iTerms[1] = (IConditionTerm) this.visit(ctx.getChild(2));
        iTerms[2] = (IConditionTerm) this.visit(ctx.getChild(4));
        return new Condition(ConditionOperators.BETWEEN, iTerms);
    }

    @Override
    public ICalculationTerm visitPosition(StdSQLParser.PositionContext ctx) {
        // The two arguments at children 2 and 4 keep their source order, with the keyword between
        // them at child 3 skipped.
        ICalculationOperator o = CalculationOperators.POSITION;
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[2];
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        iCalculationTerms[1] = (ICalculationTerm) visit(ctx.getChild(4));
        return new Calculation(o, iCalculationTerms);
    }

    @Override
    public ICalculationTerm visitNegation(StdSQLParser.NegationContext ctx) {
        ICalculationTerm[] iCalculationTerms = new ICalculationTerm[1];
        // Child 0 is the minus token and child 1 the operand, which may be any expression.
        iCalculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(1));
        ICalculationOperator o = CalculationOperators.NEGATION;
        return new Calculation(o, iCalculationTerms);
    }

    @Override
    public ITerm visitNull(StdSQLParser.NullContext ctx) {
        // The keyword text at child 0 is mapped to its Keywords term.
        return Keywords.fromString(ctx.getChild(0).getText());
    }

    /**
     * Children are read in steps of four from child 2, taking a condition at i and its result at i
     * + 2; when i reaches the second-to-last child, that single term is taken as the else value.
     * With a layout such as CASE WHEN c THEN v ELSE e END there are 8 children: i = 2 adds c and
     * v, and i = 6 adds e. Without ELSE there are 6 children and the loop ends after c and v, so
     * an odd term count means an else value is present.
     */
    @Override public ITerm visitCaseWhen(StdSQLParser.CaseWhenContext ctx) {
        ArrayList<ITerm> allterms = new ArrayList<ITerm>();
        for (int i = 2; i < ctx.getChildCount(); i+=4) {
            if(i == ctx.getChildCount() - 2) {
                allterms.add((ITerm)visit(ctx.getChild(i)));
                break;
            }
            allterms.add((ITerm)visit(ctx.getChild(i)));
            allterms.add((ITerm)visit(ctx.getChild(i+2)));
        }
        return new Expression(CalculationOperators.CASE, allterms.toArray(new ITerm[0]));
    }

    @Override public ICalculation visitSubstitute(StdSQLParser.SubstituteContext ctx) {
        List<ICalculationTerm> allTerms = new ArrayList<ICalculationTerm>();
        // All three arguments are visited first and then checked in order; the first failing check
        // stops the rest.
        ICalculationTerm firstTerm = (ICalculationTerm)visit(ctx.getChild(2));
        ICalculationTerm secondTerm = (ICalculationTerm)visit(ctx.getChild(4));
        ICalculationTerm thirdTerm = (ICalculationTerm)visit(ctx.getChild(6));
        allTerms.add(firstTerm);
        allTerms.add(secondTerm);
        allTerms.add(thirdTerm);

        boolean isValid = true;
        // Literals must hold a String and catalog fields must have the string type; other term
        // kinds, such as calculations or view fields, are not checked and pass.
        if (isValid && firstTerm instanceof ILiteral) {
            if (!(((Literal)firstTerm).getValue() instanceof String)) {
                isValid = false;
            }
        }
        if (isValid && firstTerm instanceof ICatalogField) {
            if (((ICatalogField)firstTerm).getType() != esriFieldType.esriFieldTypeString) {
                isValid = false;
            }
        }
        if (isValid && secondTerm instanceof ILiteral) {
            if (!(((Literal)secondTerm).getValue() instanceof String)) {
                isValid = false;
            }
        }
        if (isValid && secondTerm instanceof ICatalogField) {
            if (((ICatalogField)secondTerm).getType() != esriFieldType.esriFieldTypeString) {
                isValid = false;
            }
        }
        if (isValid && thirdTerm instanceof ILiteral) {
            if (!(((Literal)thirdTerm).getValue() instanceof String)) {
                isValid = false;
            }
        }
        if (isValid && thirdTerm instanceof ICatalogField) {
            if (((ICatalogField)thirdTerm).getType() != esriFieldType.esriFieldTypeString) {
                isValid = false;
            }
        }
        if (isValid) {
            return new Calculation(CalculationOperators.SUBSTITUTE, allTerms.toArray(new ICalculationTerm[0]));
        } else {
            // Any failing argument rejects the whole call with this message.
            throw new ADSException(MessageCodes.GENERAL_ERROR, "Error processing substitute function. All three parameters must be string type.");
        }
    }

    @Override public ICalculationTerm visitDayofWeek(StdSQLParser.DayofWeekContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        // The single argument sits at child 2.
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        return  new Calculation(CalculationOperators.DAYOFWEEK, calculationTerms);
    }

    /**
     * Throws a RuntimeException when the argument, or a calculation anywhere below it, uses one of
     * the five window aggregate operators. Each nested calculation is rechecked by wrapping it in
     * a one-element array and recursing. The check runs only when the top-level argument is a
     * Calculation, so a bare field or literal passes. For example, SUM(AVG(x)) fails at the first
     * test and SUM(x + AVG(y)) fails in the loop over child terms.
     */
    private void isNestedAggregate(ICalculationTerm[] calcTerms) throws ADSException{
            if (calcTerms[0] instanceof Calculation) {
                if (calcTerms[0] instanceof ICalculation) {
                    if (((ICalculation)calcTerms[0]).getOperator() == CalculationOperators.WINDOW_AVG || ((ICalculation)calcTerms[0]).getOperator() == CalculationOperators.WINDOW_MIN ||
                            ((ICalculation)calcTerms[0]).getOperator() == CalculationOperators.WINDOW_MAX || ((ICalculation)calcTerms[0]).getOperator() == CalculationOperators.WINDOW_STDDEV ||
                            ((ICalculation)calcTerms[0]).getOperator() == CalculationOperators.WINDOW_SUM) {
                        throw new RuntimeException("Aggregate functions used in a calculated field expression cannot be nested.");
                    }
                }
                ITerm[] terms = ((ICalculation)calcTerms[0]).getTerms();
                for (ITerm temp:terms) {
                    if (temp instanceof ICalculation) {
                        if (((ICalculation)temp).getOperator() == CalculationOperators.WINDOW_AVG || ((ICalculation)temp).getOperator() == CalculationOperators.WINDOW_MIN ||
                                ((ICalculation)temp).getOperator() == CalculationOperators.WINDOW_MAX || ((ICalculation)temp).getOperator() == CalculationOperators.WINDOW_STDDEV ||
                                ((ICalculation)temp).getOperator() == CalculationOperators.WINDOW_SUM) {
                            throw new RuntimeException("Aggregate functions used in a calculated field expression cannot be nested.");
                        }
                        ICalculationTerm[] termsNext = new ICalculationTerm[1];
                        termsNext[0] = (ICalculationTerm)temp;
                        isNestedAggregate(termsNext);
                    }
                }
            }
    }

    @Override public ICalculationTerm visitWindowFuncAvg(StdSQLParser.WindowFuncAvgContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        // The argument is fully built before the check runs, so the check sees the complete inner
        // tree.
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        isNestedAggregate(calculationTerms);
        return  new Calculation(CalculationOperators.WINDOW_AVG, calculationTerms);
    }

    @Override public ICalculationTerm visitWindowFuncMin(StdSQLParser.WindowFuncMinContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        // Same build-then-check order as the average form.
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        isNestedAggregate(calculationTerms);
        return  new Calculation(CalculationOperators.WINDOW_MIN, calculationTerms);
    }

    @Override public ICalculationTerm visitWindowFuncMax(StdSQLParser.WindowFuncMaxContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        // Same build-then-check order as the average form.
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        isNestedAggregate(calculationTerms);
        return  new Calculation(CalculationOperators.WINDOW_MAX, calculationTerms);
    }

    @Override public ICalculationTerm visitWindowFuncStddev(StdSQLParser.WindowFuncStddevContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        // Same build-then-check order as the average form.
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        isNestedAggregate(calculationTerms);
        return  new Calculation(CalculationOperators.WINDOW_STDDEV, calculationTerms);
    }

    @Override public ICalculationTerm visitWindowFuncSum(StdSQLParser.WindowFuncSumContext ctx) {
        ICalculationTerm[] calculationTerms = new ICalculationTerm[1];
        // Same build-then-check order as the average form; the check rejects any window aggregate
        // inside this sum.
        calculationTerms[0] = (ICalculationTerm) visit(ctx.getChild(2));
        isNestedAggregate(calculationTerms);
        return  new Calculation(CalculationOperators.WINDOW_SUM, calculationTerms);
    }
}
