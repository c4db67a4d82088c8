/*
 * Translates an Insights expression tree into PostgreSQL SQL text by visiting each node and
 * appending fragments to one shared StringBuilder, which toSql returns. Most nodes render through
 * Template strings whose $0, $1, $2 placeholders are filled from the node's operands by calling
 * back into this visitor, so nested expressions are written into the same buffer in visit order.
 * Date and time nodes are handed to a PostgresDateVisitor that is given this visitor, and
 * aggregates embed a scalar subquery built from the dataset. Because the buffer is never cleared,
 * each instance renders one expression.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.expressions.Abs;
import com.esri.insights.api.expressions.Acos;
import com.esri.insights.api.expressions.Add;
import com.esri.insights.api.expressions.And;
import com.esri.insights.api.expressions.Asin;
import com.esri.insights.api.expressions.Atan;
import com.esri.insights.api.expressions.Avg;
import com.esri.insights.api.expressions.CaseWhen;
import com.esri.insights.api.expressions.Cast;
import com.esri.insights.api.expressions.Ceiling;
import com.esri.insights.api.expressions.ComparisonOperator;
import com.esri.insights.api.expressions.Concat;
import com.esri.insights.api.expressions.Condition;
import com.esri.insights.api.expressions.Cos;
import com.esri.insights.api.expressions.Date;
import com.esri.insights.api.expressions.DateAdd;
import com.esri.insights.api.expressions.DateDif;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Dates;
import com.esri.insights.api.expressions.Divide;
import com.esri.insights.api.expressions.Equals;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.ExpressionVisitorExt;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.Find;
import com.esri.insights.api.expressions.Floor;
import com.esri.insights.api.expressions.GeometryLiteral;
import com.esri.insights.api.expressions.GreaterThan;
import com.esri.insights.api.expressions.GreaterThanOrEquals;
import com.esri.insights.api.expressions.If;
import com.esri.insights.api.expressions.Left;
import com.esri.insights.api.expressions.LessThan;
import com.esri.insights.api.expressions.LessThanOrEquals;
import com.esri.insights.api.expressions.Ln;
import com.esri.insights.api.expressions.Log;
import com.esri.insights.api.expressions.Log10;
import com.esri.insights.api.expressions.Lower;
import com.esri.insights.api.expressions.Max;
import com.esri.insights.api.expressions.Mid;
import com.esri.insights.api.expressions.Min;
import com.esri.insights.api.expressions.Multiply;
import com.esri.insights.api.expressions.Negation;
import com.esri.insights.api.expressions.NotEquals;
import com.esri.insights.api.expressions.Now;
import com.esri.insights.api.expressions.Null;
import com.esri.insights.api.expressions.NullIf;
import com.esri.insights.api.expressions.NumberLiteral;
import com.esri.insights.api.expressions.Numbers;
import com.esri.insights.api.expressions.Or;
import com.esri.insights.api.expressions.Parentheses;
import com.esri.insights.api.expressions.PointX;
import com.esri.insights.api.expressions.PointY;
import com.esri.insights.api.expressions.Power;
import com.esri.insights.api.expressions.Predicates;
import com.esri.insights.api.expressions.Right;
import com.esri.insights.api.expressions.Round;
import com.esri.insights.api.expressions.RowNum;
import com.esri.insights.api.expressions.Sin;
import com.esri.insights.api.expressions.Stdev;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Strings;
import com.esri.insights.api.expressions.Substitute;
import com.esri.insights.api.expressions.Substring;
import com.esri.insights.api.expressions.Subtract;
import com.esri.insights.api.expressions.Sum;
import com.esri.insights.api.expressions.Tan;
import com.esri.insights.api.expressions.Text;
import com.esri.insights.api.expressions.Time;
import com.esri.insights.api.expressions.TimeAdd;
import com.esri.insights.api.expressions.TimeDif;
import com.esri.insights.api.expressions.Trim;
import com.esri.insights.api.expressions.Upper;
import com.esri.insights.api.expressions.Value;
import com.esri.insights.api.featurelayer.SpatialRel;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.Template;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.CalcFieldUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds per-expression state (the SQL buffer) together with the dataset used to resolve field
 * names, geometry fields and spatial types.
 */
public class PostgresVisitor implements ExpressionVisitorExt {
    /**
     * Optional minus, digits, at most one dot, then at least one digit: "-12.5" and ".5" match,
     * "12." does not. The pattern has no quote, so it can sit inside a SQL string literal
     * unchanged.
     */
    private static final String VALID_DOT_DECIMAL_NUMBERS = "^-?\\d*\\.?\\d+$";
    /**
     * Same shape as the dot pattern but with a comma separator, checked after dots have been
     * stripped from the text.
     */
    private static final String VALID_COMMA_DECIMAL_NUMBERS = "^-?\\d*\\,?\\d+$";
    private static final String ST_INTERSECTS = "SDE.ST_INTERSECTS";
    /**
     * Shared opening of the literal renderers; each renderer closes the call itself.
     */
    private static final String TO_TIMESTAMP = "to_timestamp(";

    /**
     * Never reset, so visiting a second expression with the same instance concatenates onto the
     * first.
     */
    private final StringBuilder strBuilder = new StringBuilder();
    /**
     * May be null when built through the one-argument constructor; visit(Value) checks for that
     * before guessing a delimiter.
     */
    private final PostgresDateNumberFormatService dateNumberFormatService;
    private final PostgresDataset dataset;
    private final PostgresDateVisitor dateVisitor;

    public PostgresVisitor(PostgresDataset dataset, PostgresDateNumberFormatService dateNumberFormatService) {
        this.dateNumberFormatService = dateNumberFormatService;
        this.dataset = dataset;
        // The date visitor receives this instance so it can render its operands into the same
        // buffer.
        dateVisitor = new PostgresDateVisitor(dateNumberFormatService, dataset, this);
    }

    public PostgresVisitor(PostgresDataset dataset) {
        this(dataset, null);
    }

    /**
     * Maps a spatial relation to an SDE function name. ENVELOPE_INTERSECTS and INDEX_INTERSECTS
     * reuse the intersects function; the envelope case gets its operands wrapped by
     * envelopeWrapper. Relations not listed throw UnsupportedOperationException.
     */
    private static String getSpatialFilterSql(SpatialRel spatialRel) {
        String rel = "";
        switch (spatialRel) {
            case INTERSECTS:
                rel = ST_INTERSECTS;
                break;
            case CONTAINS:
                rel = "SDE.ST_CONTAINS";
                break;
            case CROSSES:
                rel = "SDE.ST_CROSSES";
                break;
            case ENVELOPE_INTERSECTS:
                rel = ST_INTERSECTS;
                break;
            case INDEX_INTERSECTS:
                rel = ST_INTERSECTS;
                break;
            case OVERLAPS:
                rel = ("SDE.ST_OVERLAPS");
                break;
            case TOUCHES:
                rel = ("SDE.ST_TOUCHES");
                break;
            case WITHIN:
                rel = "SDE.ST_WITHIN";
                break;
            default:
                throw new UnsupportedOperationException();
        }
        return rel;
    }

    /**
     * True only for exactly one field of type OID or INT; an empty list or several fields give
     * false, which makes RowNum fall back to ROW_NUMBER().
     */
    private static boolean isNaturalOid(List<FieldReference> fields) {
        if (fields.size() != 1) {
            return false;
        }

        FieldReference fieldReference = fields.get(0);
        return FieldType.OID.equals(fieldReference.getFieldType()) || FieldType.INT.equals(fieldReference.getFieldType());
    }

    /**
     * Resolves the expression's field name to the dataset column and quotes its internal name, so
     * the SQL uses the stored column rather than the display name.
     */
    private static String fieldAlias(FieldReference ctx, PostgresDataset dataset) {
        return IdentifierEnquoterPostgres.ENQUOTER.enquote(dataset.getField(ctx.getName()).getInternalName());
    }

    /**
     * Builds a normalising expression: null becomes '', spaces are trimmed from both ends, and the
     * result is lowercased. Rendered through this visitor, ' Abc ' and 'abc' then compare equal,
     * and so do NULL and ''.
     */
    private static Expression prepareStringComparison(Expression ctx) {
        Predicates.IsNull isNull = new Predicates.IsNull(ctx);
        CaseWhen casewhen = new CaseWhen(isNull, new StringLiteral(""), ctx);
        Trim trim = new Trim(Trim.Type.BOTH, new StringLiteral(" "), casewhen);
        return new Lower(trim);
    }

    /**
     * Raw text goes into the shared buffer with no quoting or escaping.
     */
    @Override
    public void append(String sql) {
        strBuilder.append(sql);
    }

    /**
     * Returns everything appended so far without clearing the buffer.
     */
    public String toSql() {
        return strBuilder.toString();
    }

    /**
     * DateValue nodes take their type from the date visitor; every other expression reports its
     * own field type.
     */
    public FieldType getExpressionFieldType(Expression expression) {
        final FieldType fieldType;
        if (expression instanceof DateValue) {
            fieldType = dateVisitor.getFieldType((DateValue) expression);
        } else {
            fieldType = expression.getFieldType();
        }
        return fieldType;
    }

    @Override
    public void visit(Condition node) {
        // Integer arguments map 1 to true and 0 to false, and any other number to null. Text is
        // lowercased and, only when it is one of the listed truthy spellings, cast to boolean (so
        // 'Yes' gives true); every other string, including 'false' or '0', gives null.
        if (node.getArgument().getFieldType().isInteger()) {
            Template.newInstance("case when $0 = 1 then true when $0 = 0 then false else null end").apply(node, this);
        } else {
            Template.newInstance("case when lower($0) in ('1', 'true','t','yes','y') then ($0)::boolean else null end").apply(node, this);
        }
    }

    @Override
    public void visit(Now node) {
        strBuilder.append("now()");
    }

    @Override
    public void visit(Text node) {
        Template.newInstance("($0)::text").apply(node, this);
    }

    @Override
    public void visit(Time node) {
        dateVisitor.visit(node);
    }

    @Override
    public void visit(FieldReference ctx) {
        strBuilder.append(fieldAlias(ctx, dataset));
    }

    @Override
    public void visit(Divide ctx) {
        // NULLIF turns a zero divisor into NULL, so 7 / 0 yields NULL instead of a
        // division-by-zero error; the numeric cast keeps integer operands from truncating.
        Template.newInstance("($0) / NULLIF($1,0)::NUMERIC").apply(ctx, this);
    }

    @Override
    public void visit(Round ctx) {
        // One operand rounds to a whole number; a second operand gives the number of decimal
        // places, cast to int.
        if (ctx.getChildren().size() == 1) {
            Template.newInstance("round(($0)::numeric)").apply(ctx, this);
        } else {
            Template.newInstance("round(($0)::numeric, ($1)::int)").apply(ctx, this);
        }
    }

    @Override
    public void visit(Multiply ctx) {
        // Casting both factors to numeric keeps the product exact and away from integer overflow.
        Template.newInstance("$0::numeric * $1::numeric").apply(ctx, this);
    }

    @Override
    public void visit(NullIf ctx) {
        Template.newInstance("nullif($0, $1)").apply(ctx, this);
    }

    @Override
    public void visit(Numbers.Mod ctx) {
        Template.newInstance("mod($0, $1)").apply(ctx, this);
    }

    @Override
    public void visit(Concat ctx) {
        Template.newInstance("concat($0, $1)").apply(ctx, this);
    }

    @Override
    public void visit(Power ctx) {
        // A negative base with a fractional exponent gets a NULL exponent, so power returns NULL
        // instead of raising an error. For base -8, exponent 0.5: mod gives 0.5, ceil(abs) is 1,
        // so NULL; for exponent 2: mod is 0, so power(-8, 2) = 64.
        Template.newInstance("power($0, CASE WHEN $0 < 0 AND ceil(abs(mod(($1)::numeric ,1))) != 0  THEN NULL ELSE $1 END)")
                .apply(ctx, this);
    }

    @Override
    public void visit(Add ctx) {
        Template.newInstance("($0)::numeric + ($1)::numeric").apply(ctx, this);
    }

    @Override
    public void visit(Strings.Position ctx) {
        Template.newInstance("position($0 in $1)").apply(ctx, this);
    }

    @Override
    public void visit(Subtract ctx) {
        Template.newInstance("($0)::numeric  - ($1)::numeric").apply(ctx, this);
    }

    @Override
    public void visit(Trim ctx) {
        // $0 is the set of characters to strip and $1 the source, cast to text. Any type other
        // than BOTH or LEADING is rendered as trailing.
        if (ctx.getTrimType().equals(Trim.Type.BOTH)) {
            Template.newInstance("trim(both $0 from ($1)::text)").apply(ctx, this);
        } else if (ctx.getTrimType().equals(Trim.Type.LEADING)) {
            Template.newInstance("trim(leading $0 from ($1)::text)").apply(ctx, this);
        } else {
            Template.newInstance("trim(trailing $0 from ($1)::text)").apply(ctx, this);
        }
    }

    @Override
    public void visit(Numbers.Truncate ctx) {
        // The digit count is cast to int because trunc(numeric, int) needs an integer second
        // argument.
        Template.newInstance("trunc(($0)::numeric, ($1)::int)").apply(ctx, this);
    }

    @Override
    public void visit(Dates.DateLiteral ctx) {
        // Epoch milliseconds are divided by 1000 as double precision so fractions of a second
        // survive (1500 ms becomes 1.5 s). to_timestamp gives a timestamptz, AT TIME ZONE 'UTC'
        // turns it into a UTC wall-clock timestamp, and the final cast keeps the date part.
        strBuilder.append("(").append(TO_TIMESTAMP)
            .append(ctx.getValue().getTime())
            .append("::double precision / 1000) AT TIME ZONE 'UTC')::date");
    }

    @Override
    public void visit(Dates.TimeLiteral ctx) {
        // Same conversion as the date literal, but the final cast keeps the UTC time of day.
        strBuilder.append("(").append(TO_TIMESTAMP)
            .append(ctx.getValue().getTime())
            .append("::double precision / 1000) AT TIME ZONE 'UTC')::time");
    }

    @Override
    public void visit(Numbers.IntegerLiteral ctx) {
        strBuilder.append(ctx.getValue());
    }

    @Override
    public void visit(Numbers.LongLiteral ctx) {
        strBuilder.append(ctx.getValue());
    }

    @Override
    public void visit(Dates.TimestampLiteral ctx) {
        // Uses the instant's epoch milliseconds and leaves the result as a timestamp without time
        // zone in UTC, with no outer cast.
        strBuilder.append(TO_TIMESTAMP)
            .append(ctx.getValue().toInstant().toEpochMilli())
            .append("::double precision / 1000) AT TIME ZONE 'UTC'");
    }

    @Override
    public void visit(StringLiteral ctx) {
        // Single quotes are doubled so the value stays one SQL literal: it's becomes 'it''s'. A
        // null value renders as the empty literal ''.
        strBuilder.append("'").append(ctx.getValue() == null ? "" : ctx.getValue().replace("'", "''")).append("'");
    }

    @Override
    public void visit(NumberLiteral ctx) {
        strBuilder.append(ctx.getValue());
    }

    @Override
    public void visit(Predicates.Between ctx) {
        // PostgreSQL BETWEEN includes both bounds.
        Template.newInstance("$0 between $1 and $2").apply(ctx, this);
    }

    @Override
    public void visit(Predicates.IsNull ctx) {
        Template.newInstance("$0 is null").apply(ctx, this);
    }

    @Override
    public void visit(Predicates.IsNotNull ctx) {
        Template.newInstance("$0 is not null").apply(ctx, this);
    }

    @Override
    public void visit(Predicates.Not ctx) {
        Template.newInstance("not($0)").apply(ctx, this);
    }

    @Override
    public void visit(LessThan ctx) {
        visitStringComparison(ctx, "<");
    }

    @Override
    public void visit(Or ctx) {
        // Joins every child with " or " inside one pair of parentheses; at least one child is
        // needed, since the last child is read unconditionally.
        strBuilder.append("(");
        List<Expression> children = ctx.getChildren();
        for (int i = 0; i < children.size() - 1; i++) {
            children.get(i).accept(this);
            strBuilder.append(" or ");
        }
        children.get(children.size() - 1).accept(this);
        strBuilder.append(")");
    }

    @Override
    public void visit(LessThanOrEquals ctx) {
        visitStringComparison(ctx, "<=");
    }

    @Override
    public void visit(GreaterThan ctx) {
        visitStringComparison(ctx, ">");
    }

    @Override
    public void visit(GreaterThanOrEquals ctx) {
        visitStringComparison(ctx, ">=");
    }

    @Override
    public void visit(If node) {
        final Template template;
        // A missing else branch yields NULL explicitly.
        if (node.getElseExpression() == null) {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE NULL END");
        } else {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE $2 END");
        }
        template.apply(node, this);
    }

    @Override
    public void visit(And ctx) {
        // Starts with two placeholders and adds one per further child, so three children give "($0
        // and $1 and $2)".
        StringBuilder sb = new StringBuilder("($0 and $1");
        for (int i = 2; i < ctx.getChildren().size(); i++) {
            sb.append(" and $" + i);
        }
        sb.append(")");
        Template.newInstance(sb.toString()).apply(ctx, this);
    }

    @Override
    public void visit(Predicates.Like ctx) {
        Template.newInstance("$0 like $1").apply(ctx, this);
    }

    @Override
    public void visit(NotEquals ctx) {
        // When both sides are strings, they are normalised first, so NULL and '' count as equal
        // and the result is false.
        if (ctx.getLeftOperand().getFieldType() == FieldType.STRING && ctx.getRightOperand().getFieldType() == FieldType.STRING) {
            prepareStringComparison(ctx.getLeftOperand()).accept(this);
            append("<>");
            prepareStringComparison(ctx.getRightOperand()).accept(this);
        } else if (ctx.getRightOperand().getFieldType() == FieldType.STRING && ((StringLiteral) ctx.getRightOperand()).getValue() == null) {
            Template.newInstance("$0 IS NOT NULL").apply(ctx, this);
        } else {
            // Unlike plain <>, a NULL on either side makes the result true, so 5 compared with
            // NULL, or NULL with NULL, counts as different.
            Template.newInstance("(CASE WHEN $0 <> $1 OR (($0) IS NULL OR ($1) IS NULL) THEN true ELSE false END)").apply(ctx, this);
        }
    }

    @Override
    public void visit(Equals ctx) {
        // Shares the three-way handling with the ordering comparisons; see visitStringComparison.
        visitStringComparison(ctx, "=");
    }

    @Override
    public void visit(Predicates.In ctx) {
        Expression fieldExpression = ctx.getLeft();
        // String fields are normalised so they match parameters normalised the same way below.
        if (ctx.getLeft().getFieldType() == FieldType.STRING) {
            fieldExpression = prepareStringComparison(ctx.getLeft());
        }
        // Remembered so an opening parenthesis can be inserted before the left side if an IS NULL
        // clause is added afterwards.
        int start = strBuilder.length();
        fieldExpression.accept(this);
        // Popping from an ArrayDeque built from the list visits the parameters in their original
        // order.
        Deque<Expression> expressions = new ArrayDeque<>(ctx.getParameters());
        strBuilder.append(" in (");
        // Marks where the list starts, so the code can tell whether any parameter was rendered.
        int listStart = strBuilder.length();
        while (!expressions.isEmpty()) {
            Expression exp = expressions.pop();
            // String parameters are normalised whatever the left side's type.
            if (exp.getFieldType() == FieldType.STRING) {
                prepareStringComparison(exp).accept(this);
                strBuilder.append(", ");
            } else if (exp instanceof Null && ctx.getLeft().getFieldType() == FieldType.STRING) {
                new StringLiteral("").accept(this);
                strBuilder.append(", ");
            } else if (!(exp instanceof Null)) {
                exp.accept(this);
                strBuilder.append(", ");
            }
        }
        // Removes the last ", " separator. With no rendered parameter, the list holds NULL instead.
        if (strBuilder.length() > listStart) {
            strBuilder.delete(strBuilder.length() - 2, strBuilder.length());
        } else {
            strBuilder.append("NULL");
        }
        strBuilder.append(")");

        // For non-string fields a Null parameter adds an OR IS NULL test: left x with parameters
        // [1, Null] renders "(x in (1) or x is null)", and with only Null, "(x in (NULL) or x is
        // null)".
        boolean appendIsNull = ctx.getLeft().getFieldType() != FieldType.STRING &&
            ctx.getParameters().stream().anyMatch(f -> f instanceof Null);
        if (appendIsNull) {
            strBuilder.insert(start, "(");
            append(" or ");
            Expression isNull = new Predicates.IsNull(ctx.getLeft());
            isNull.accept(this);
            append(")");
        }
    }

    @Override
    public void visit(Strings.CharLength ctx) {
        Template.newInstance("char_length($0)").apply(ctx, this);
    }

    @Override
    public void visit(Ceiling ctx) {
        Template.newInstance("ceiling($0)").apply(ctx, this);
    }

    @Override
    public void visit(Lower ctx) {
        // The text cast lets lower accept numbers and other non-text operands.
        Template.newInstance("lower(($0)::text)").apply(ctx, this);
    }

    @Override
    public void visit(Dates.Extract ctx) {
        dateVisitor.visit(ctx);
    }

    @Override
    public void visit(Upper ctx) {
        Template.newInstance("upper(($0)::text)").apply(ctx, this);
    }

    @Override
    public void visit(Atan ctx) {
        Template.newInstance("atan($0)").apply(ctx, this);
    }

    @Override
    public void visit(Negation ctx) {
        Template.newInstance("-($0)").apply(ctx, this);
    }

    @Override
    public void visit(Cast ctx) {
        final Template template;
        // Only conversions to INT and FLOAT are rendered; any other target type throws
        // IllegalArgumentException.
        switch (ctx.getToDataType()) {
            case INT:
                template = Template.newInstance("$0::integer");
                break;
            case FLOAT:
                template = Template.newInstance("$0::numeric");
                break;
            default:
                throw new IllegalArgumentException();
        }
        template.apply(ctx, this);
    }

    @Override
    public void visit(Numbers.SinH ctx) {
        Template.newInstance("sinh($0)").apply(ctx, this);
    }

    @Override
    public void visit(Floor ctx) {
        Template.newInstance("floor($0)").apply(ctx, this);
    }

    @Override
    public void visit(Numbers.Sign ctx) {
        Template.newInstance("sign($0)").apply(ctx, this);
    }

    @Override
    public void visit(Abs ctx) {
        Template.newInstance("abs($0)").apply(ctx, this);
    }

    @Override
    public void visit(Numbers.CosH ctx) {
        Template.newInstance("cosh($0)").apply(ctx, this);
    }

    @Override
    public void visit(Acos ctx) {
        Template.newInstance("acos($0)").apply(ctx, this);
    }

    @Override
    public void visit(Asin ctx) {
        Template.newInstance("asin($0)").apply(ctx, this);
    }

    @Override
    public void visit(Sin ctx) {
        Template.newInstance("sin($0)").apply(ctx, this);
    }

    @Override
    public void visit(Ln ctx) {
        // Zero and negative arguments become 0 and then NULL through NULLIF, so ln(-3) yields NULL
        // instead of a PostgreSQL error.
        Template.newInstance("ln(NULLIF(CASE WHEN $0 <= 0 THEN 0 ELSE $0 END, 0))").apply(ctx, this);
    }

    @Override
    public void visit(Log log) {
        // $0 is the value and $1 the base, passed in PostgreSQL's log(base, value) order. A base
        // at or below 1 and a value at or below 0 each become NULL; value 8 with base 2 renders
        // log(2, 8) = 3.
        Template.newInstance("log(CASE WHEN $1 <= 1 THEN NULL ELSE ($1)::numeric END, nullif(CASE WHEN $0 <= 0 THEN 0 ELSE ($0)::numeric END, 0))")
                .apply(log, this);
    }

    @Override
    public void visit(Log10 ctx) {
        // One-argument log in PostgreSQL is base 10; non-positive inputs are turned into NULL as
        // in Ln.
        Template.newInstance("log(NULLIF(CASE WHEN $0 <= 0 THEN 0 ELSE $0 END, 0))").apply(ctx, this);
    }

    @Override
    public void visit(Cos ctx) {
        Template.newInstance("cos($0)").apply(ctx, this);
    }

    @Override
    public void visit(Tan ctx) {
        Template.newInstance("tan($0)").apply(ctx, this);
    }

    @Override
    public void visit(Numbers.TanH ctx) {
        Template.newInstance("tanh($0)").apply(ctx, this);
    }

    @Override
    public void visit(Substring ctx) {
        // In PostgreSQL's function form, the second argument is a 1-based start and the optional
        // third is a character count.
        if (ctx.getTo() != null) {
            Template.newInstance("substring($0, ($1)::int, ($2)::int)").apply(ctx, this);
        } else {
            Template.newInstance("substring($0, ($1)::int)").apply(ctx, this);
        }
    }

    @Override
    public void visit(Dates.CurrentTime ctx) {
        strBuilder.append("CURRENT_TIME");
    }

    @Override
    public void visit(Dates.CurrentDate ctx) {
        strBuilder.append("CURRENT_DATE");
    }

    @Override
    public void visit(Null ctx) {
        strBuilder.append("NULL");
    }

    @Override
    public void visit(Dates.CurrentTimestamp ctx) {
        strBuilder.append("CURRENT_TIMESTAMP");
    }

    @Override
    public void visit(GeometryLiteral ctx) {
        // The geometry bytes are not inlined: a ? parameter marker is written, and the SRID comes
        // from the dataset's geometry field. A dataset without one throws
        // IllegalArgumentException.
        Optional<PostgresField> geometryField = getGeometryField();
        if (geometryField.isPresent()) {
            strBuilder.append(String.format("SDE.ST_GeomFromWKB(?, %s)",
                    geometryField.get().getExtent().getSpatialReference().getSdesrid()
            ));
        } else {
            throw new IllegalArgumentException("no geometry field in layer");
        }

    }

    @Override
    public void visit(Predicates.GeometryFilter ctx) {
        // Writes the SDE function with both operands; for ENVELOPE_INTERSECTS, each operand is
        // wrapped in SDE.ST_ENVELOPE.
        strBuilder.append(getSpatialFilterSql(ctx.getSpatialRel()))
            .append("(");
        envelopeWrapper(ctx.getSpatialRel(), ctx.getParameter1());
        strBuilder.append(", ");
        envelopeWrapper(ctx.getSpatialRel(), ctx.getParameter2());
        strBuilder.append(")");
        // Only the crosses relation gets an explicit comparison with 't'.
        if (ctx.getSpatialRel().equals(SpatialRel.CROSSES)) {
            strBuilder.append(" = 't'");
        }
    }

    @Override
    public void visit(DateValue dateValue) {
        dateVisitor.visit(dateValue);
    }

    @Override
    public void visit(Date date) {
        dateVisitor.visit(date);
    }

    @Override
    public void visit(DateDif dateDif) {
        dateVisitor.visit(dateDif);
    }

    @Override
    public void visit(TimeDif timeDif) {
        dateVisitor.visit(timeDif);
    }

    @Override
    public void visit(DateAdd node) {
        dateVisitor.visit(node);
    }

    @Override
    public void visit(TimeAdd node) {
        dateVisitor.visit(node);
    }

    @Override
    public void visit(Value value) {
        // The delimiter comes from the node first, then from the format service's guess when a
        // service exists, and otherwise defaults to DOT.
        Value.Delim delimiter = value.getDelim();

        if (delimiter == null && dateNumberFormatService != null) {
            delimiter = dateNumberFormatService.guess(dataset, value);
        }
        if (delimiter == null) {
            delimiter = Value.Delim.DOT;
        }

        final Template template;

        if (Value.Delim.DOT == delimiter) {
            // After trimming, commas and apostrophes are treated as grouping marks and removed;
            // the rest must match the dot pattern. "1,234.5" becomes "1234.5" and then 1234.5,
            // while "abc" gives NULL. Inside the SQL literal, '' is an escaped quote, so the class
            // holds a comma and an apostrophe.
            template = Template.newInstance("CASE WHEN (regexp_replace(trim($0), '[,'']', '', 'g')" +
                " ~ '" + VALID_DOT_DECIMAL_NUMBERS + "' ) THEN regexp_replace(trim($0), '[,'']', '','g')::numeric ELSE NULL END");
        } else {
            // Dots and apostrophes are removed as grouping marks, the comma pattern is checked,
            // and the comma is then swapped for a dot before the cast: "1.234,5" becomes "1234,5",
            // then 1234.5.
            template = Template.newInstance("CASE WHEN (regexp_replace(trim($0), '[.'']','','g')" +
                " ~ '" + VALID_COMMA_DECIMAL_NUMBERS + "' ) THEN replace(regexp_replace(trim($0), '[.'']', '','g'), ',','.')::numeric ELSE NULL END");
        }

        template.apply(value, this);
    }

    @Override
    public void visit(Substitute substitute) {
        // PostgreSQL replace substitutes every occurrence of $1 in $0.
        Template.newInstance("replace($0, $1, $2)").apply(substitute, this);
    }

    @Override
    public void visit(Find find) {
        final Template template;
        if (find.getStartNum() != null) {
            // $0 is the text to find, $1 the text searched and $2 the 1-based start. Searching
            // from the start and adding $2-1 gives the position in the full text: "b" in "abcb"
            // from 3 searches "cb", finds 2, and returns 4. strpos returning 0 means not found,
            // which maps to NULL.
            template = Template.newInstance("CASE WHEN strpos(substr( $1, ($2)::int), $0) = 0 THEN NULL ELSE strpos(substr( $1, ($2)::int), $0) + ($2-1) END");
        } else {
            // A strpos result of 0 means no match and becomes NULL; matches keep their 1-based
            // position.
            template = Template.newInstance("CASE WHEN strpos($1, $0) = 0 THEN NULL ELSE strpos($1, $0) END");
        }
        template.apply(find, this);
    }

    @Override
    public void visit(Left left) {
        if (left.getNumChars() == null) {
            // Without a count, one character is taken.
            Template.newInstance("left(($0)::text, 1)").apply(left, this);

        } else {
            // The count is used only when its text is a whole number, optionally negative;
            // anything else, such as "2.5" or "2.0", becomes NULL, which makes left return NULL.
            Template.newInstance("left(($0)::text, CASE WHEN ($1)::text ~ '^-?\\d+$' THEN ($1)::text::int ELSE NULL END)")
                    .apply(left, this);
        }
    }

    @Override
    public void visit(Right right) {
        if (right.getNumChars() == null) {
            Template.newInstance("right(($0)::text, 1)").apply(right, this);
        } else {
            // Unlike Left, counts written with a zero fraction such as "3.0" are accepted too,
            // going through numeric before the cast to int.
            Template.newInstance("right(($0)::text, CASE WHEN ($1)::text ~ '^-?\\d+(.0+)?$' THEN ($1)::numeric::int ELSE NULL END)")
                    .apply(right, this);
        }
    }

    @Override
    public void visit(Parentheses parentheses) {
        Template.newInstance("($0)").apply(parentheses, this);
    }

    @Override
    public void visit(CaseWhen caseWhen) {
        final Template template;
        // A missing else branch yields NULL explicitly, as in visit(If).
        if (caseWhen.getElseExpression() == null) {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE NULL END");
        } else {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE $2 END");
        }
        template.apply(caseWhen, this);
    }

    @Override
    public void visit(Sum sum) {
        // Aggregates ignore the surrounding row. They become a scalar subquery over the dataset's
        // query restricted to the fields the expression uses, and $0 is rendered against that
        // subquery, aliased t.
        String sourceSql = getBaseQuery(sum);
        String template = String.format("(SELECT sum($0) FROM (%s) t )", sourceSql);
        Template.newInstance(template).apply(sum, this);
    }

    @Override
    public void visit(Stdev stdev) {
        String sourceSql = getBaseQuery(stdev);
        // stddev_samp is the sample standard deviation, so a single row gives NULL.
        String template = String.format("(SELECT stddev_samp($0) FROM (%s) t )", sourceSql);
        Template.newInstance(template).apply(stdev, this);
    }

    @Override
    public void visit(Avg avg) {
        String sourceSql = getBaseQuery(avg);
        String template = String.format("(SELECT avg($0) FROM (%s) t )", sourceSql);
        Template.newInstance(template).apply(avg, this);
    }

    @Override
    public void visit(Min min) {
        String sourceSql = getBaseQuery(min);
        String template = String.format("(SELECT min($0) FROM (%s) t )", sourceSql);
        Template.newInstance(template).apply(min, this);
    }

    @Override
    public void visit(Max max) {
        String sourceSql = getBaseQuery(max);
        String template = String.format("(SELECT max($0) FROM (%s) t )", sourceSql);
        Template.newInstance(template).apply(max, this);
    }

    @Override
    public void visit(Mid mid) {
        // Same shape as Substring: a start position and an optional character count, both cast to
        // int.
        if (mid.getNumChars() != null) {
            Template.newInstance("substring($0, ($1)::int, ($2)::int)").apply(mid, this);
        } else {
            Template.newInstance("substring($0, ($1)::int)").apply(mid, this);
        }
    }

    @Override
    public void visit(PointX pointX) {
        // The spatial type of the geometry fields inside the argument picks the function. PostGIS
        // geography is cast to geometry because ST_X takes a geometry; any other type throws
        // IllegalStateException.
        SpatialType spatialType = getSpatialTypeFromExpression(pointX.getArgument());

        if (spatialType == SpatialType.SDE) {
            Template.newInstance("SDE.ST_X($0)").apply(pointX, this);
        } else if (spatialType == SpatialType.POSTGIS_GEOGRAPHY) {
            Template.newInstance("ST_X($0::geometry)").apply(pointX, this);
        } else if (spatialType == SpatialType.POSTGIS) {
            Template.newInstance("ST_X($0)").apply(pointX, this);
        } else {
            throw new IllegalStateException("cannot get x-coordinate from spatial type: " + spatialType);
        }
    }

    @Override
    public void visit(PointY pointY) {
        // Chooses the function the same way as PointX, but for the y-coordinate.
        SpatialType spatialType = getSpatialTypeFromExpression(pointY.getArgument());

        if (spatialType == SpatialType.SDE) {
            Template.newInstance("SDE.ST_Y($0)").apply(pointY, this);
        } else if (spatialType == SpatialType.POSTGIS_GEOGRAPHY) {
            Template.newInstance("ST_Y($0::geometry)").apply(pointY, this);
        } else if (spatialType == SpatialType.POSTGIS) {
            Template.newInstance("ST_Y($0)").apply(pointY, this);
        } else {
            throw new IllegalStateException("cannot get y-coordinate from spatial type: " + spatialType);
        }
    }

    @Override
    public void visit(RowNum rowNum) {
        List<FieldReference> fields = rowNum.getFields();
        // A single OID or INT field is used directly as the row number.
        if (isNaturalOid(fields)) {
            visit(fields.get(0));
        } else { //postgres has no internal rownum
            // Otherwise the number comes from a window over the whole result, ordered by the
            // quoted fields in the given order.
            strBuilder.append(new StringTemplate("ROW_NUMBER() OVER ( ORDER BY ${fields} )")
                    .put("fields", fields.stream()
                            .map(f -> fieldAlias(f, dataset))
                            .collect(Collectors.joining(", ")))
                    .build());
        }
    }

    /**
     * Wraps the operand in SDE.ST_ENVELOPE only for ENVELOPE_INTERSECTS; every other relation gets
     * the operand as it is.
     */
    private void envelopeWrapper(SpatialRel spatialRel, Expression ctx) {
        if (spatialRel.equals(SpatialRel.ENVELOPE_INTERSECTS)) {
            strBuilder.append("SDE.ST_ENVELOPE(");
        }
        ctx.accept(this);
        if (spatialRel.equals(SpatialRel.ENVELOPE_INTERSECTS)) {
            strBuilder.append(")");
        }
    }

    /**
     * Keeps the dataset's geometry-typed fields; with none, the reduce yields an empty Optional.
     */
    private Optional<PostgresField> getGeometryField() {
        return dataset.getFields().stream()
            .filter(postgresField -> postgresField.getType().equals(FieldType.GEOMETRY))
            .reduce(StreamUtils.onlyOne());
    }

    /**
     * Field names from the expression are matched against the dataset fields by name, keeping
     * dataset order. The dataset then supplies the entity type and source query for just those
     * fields.
     */
    private String getBaseQuery(Expression expression) {
        List<String> usedFieldNames = getFields(expression);
        List<PostgresField> usedFields = dataset.getFields().stream()
            .filter(field -> usedFieldNames.contains(field.getName())).collect(Collectors.toList());
        EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        return dataset.getQuery(sourceEntityType, usedFields);
    }

    /**
     * Collects the names of field references under the expression; duplicates are kept.
     */
    private static List<String> getFields(Expression expression) {
        List<String> fields = new ArrayList<>();
        getFields(expression, fields);
        return fields;
    }

    /**
     * Only children are examined, so a root that is itself a FieldReference adds nothing. Field
     * references are recorded and not descended into; every other child is searched recursively.
     */
    private static void getFields(Expression expression, List<String> fields) {
        List<Expression> children = expression.getChildren();
        for (Expression child : children) {
            if (child instanceof FieldReference) {
                fields.add(((FieldReference) child).getName());
            } else {
                getFields(child, fields);
            }
        }
    }

    /**
     * The geometry fields referenced by the expression must share exactly one spatial type. No
     * geometry field, or a mix of types, throws; two fields of the same type pass.
     */
    private SpatialType getSpatialTypeFromExpression(Expression expression) {
        Set<SpatialType> spatialTypesInFields =
            CalcFieldUtils.getFields(expression).stream()
                .map(dataset::getField)
                .filter(field -> field.getType() == FieldType.GEOMETRY)
                .map(PostgresField::getSpatialType)
                .collect(Collectors.toSet());

        if (spatialTypesInFields.size() != 1) {
            throw InsightsException.unknown("error getting spatial type from expression");
        }

        return spatialTypesInFields.iterator().next();
    }

    /**
     * Both strings: operands are normalised and compared, so ' Abc ' = 'abc' holds. A null-valued
     * string literal on the right (which must then be a StringLiteral) becomes IS NULL on the
     * left. Otherwise a plain comparison is written, where a NULL operand yields NULL, unlike
     * NotEquals.
     */
    private void visitStringComparison(ComparisonOperator ctx, String operator) {
        if (ctx.getLeftOperand().getFieldType() == FieldType.STRING && ctx.getRightOperand().getFieldType() == FieldType.STRING) {
            prepareStringComparison(ctx.getLeftOperand()).accept(this);
            append(" " + operator + " ");
            prepareStringComparison(ctx.getRightOperand()).accept(this);
        } else if (ctx.getRightOperand().getFieldType() == FieldType.STRING && ((StringLiteral) ctx.getRightOperand()).getValue() == null) {
            Template.newInstance("$0 IS NULL ").apply(ctx, this);
        } else {
            Template.newInstance(String.format("$0 %s $1", operator)).apply(ctx, this);
        }
    }
}
