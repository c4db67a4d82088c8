/*
 * Translates an expression tree into Oracle SQL text by double dispatch: each visit method writes
 * the SQL for one node kind into a single StringBuilder, mostly through a Template whose $0, $1
 * and $2 placeholders stand for the node's operands in order. Operands are written by this same
 * visitor, so nested nodes build up the statement in place. Date and time nodes go to an
 * OracleDateVisitor that holds this visitor and writes back through append. Spatial nodes pick
 * SDO_GEOMETRY or ST_GEOMETRY syntax from the dataset's geometry field, and point coordinates also
 * depend on the database release. After the root node is accepted, toSql returns the accumulated
 * text.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.FieldType;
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
import com.esri.insights.api.utils.GeometryWktUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.Template;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.db.DBRelease;
import com.esri.insights.oracle.tools.toolutils.OracleVisitorUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Visitor that turns each supported expression node into Oracle SQL. Output accumulates in one
 * buffer that is never reset, so an instance holds the text of everything visited since it was
 * constructed.
 */
public class OracleVisitor implements ExpressionVisitorExt {
    /**
     * Pattern for a dot-decimal number: an optional minus sign, optional digits, an optional dot
     * and at least one digit, so "-12.5" and ".5" match but "12." does not.
     */
    private static final String VALID_DOT_DECIMAL_NUMBERS = "^-?\\d*\\.?\\d+$";
    /**
     * Same shape as the dot pattern with a comma as the decimal mark, so "-12,5" matches.
     */
    private static final String VALID_COMMA_DECIMAL_NUMBERS = "^-?\\d*\\,?\\d+$";
    /**
     * Resolves field references to their internal column names and supplies the geometry field
     * used by spatial nodes.
     */
    private final OracleDataset dataset;
    /**
     * Output buffer shared by every visit method and, through append, by the date visitor.
     */
    private final StringBuilder builder = new StringBuilder();
    /**
     * Receives this visitor when built, so the date SQL it produces lands in the same buffer as
     * the surrounding expression.
     */
    private final OracleDateVisitor dateVisitor;
    /**
     * Used only to guess the decimal delimiter of a Value node whose delimiter is not set. The
     * two-argument constructor leaves it null.
     */
    private final OracleDateNumberFormatService dateNumberFormatService;
    /**
     * Supplies the database release that PointX and PointY use to choose their SQL. The
     * two-argument constructor leaves it null.
     */
    private final Version version;
    /**
     * When true, string equality ignores the differences that prepareFuzzyStringComparison
     * removes, and comparing against a blank literal is treated as a null check.
     */
    private final boolean fuzzyMatch;

    /**
     * Passes null for the format service and the version, so this form suits only expressions with
     * no point-coordinate nodes and no Value nodes that lack a delimiter.
     */
    public OracleVisitor(OracleDataset dataset, boolean fuzzyMatch) {
        this(dataset, null, null, fuzzyMatch);
    }

    public OracleVisitor(OracleDataset dataset, OracleDateNumberFormatService dateNumberFormatService, Version version, boolean fuzzyMatch) {
        this.dataset = dataset;
        this.fuzzyMatch = fuzzyMatch;
        this.dateVisitor = new OracleDateVisitor(dateNumberFormatService, dataset, this);
        this.dateNumberFormatService = dateNumberFormatService;
        this.version = version;
    }

    @Override
    public void append(String sql) {
        this.builder.append(sql);
    }

    /**
     * Returns all SQL appended since construction. Calling it does not clear the buffer.
     */
    public String toSql() {
        return builder.toString();
    }

    /**
     * DateValue nodes take their type from the date visitor, which knows how the value is parsed.
     * Every other node reports its own type.
     */
    public FieldType getExpressionFieldType(Expression expression) {
        final FieldType datasetFieldType;
        if (expression instanceof DateValue) {
            datasetFieldType = dateVisitor.getFieldType((DateValue) expression);
        } else {
            datasetFieldType = expression.getFieldType();
        }
        return datasetFieldType;
    }

    /**
     * Looks up the dataset field by its logical name and quotes its internal column name for use
     * in SQL.
     */
    private static String fieldAlias(FieldReference ctx, OracleDataset dataset) {
        return IdentifierEnquoterOracle.ENQUOTER.enquote(dataset.getField(ctx.getName()).getInternalName());
    }

    @Override
    public void visit(FieldReference ctx) {
        builder.append(fieldAlias(ctx, dataset));
    }

    @Override
    public void visit(Divide ctx) {
        // NULLIF turns a zero divisor into NULL, so a division by zero gives NULL rather than a
        // database error. For example, 10 / NULLIF(0,0) is NULL.
        Template.newInstance("$0 / NULLIF($1,0)").apply(ctx, this);
    }

    @Override
    public void visit(Round ctx) {
        // With a single operand the value is rounded to zero decimal places. A second operand
        // gives the number of places.
        if (ctx.getChildren().size() == 1) {
            Template.newInstance("ROUND($0, 0)").apply(ctx, this);
        } else {
            Template.newInstance("ROUND($0, $1)").apply(ctx, this);
        }
    }

    @Override
    public void visit(RowNum rowNum) {
        List<FieldReference> fields = rowNum.getFields();
        // A field set that OracleVisitorUtils.isNaturalOid accepts is written as its first field
        // directly. Any other set gets a generated number, e.g. fields a and b give ROW_NUMBER()
        // OVER ( ORDER BY <a>, <b> ) with both column names quoted.
        if (OracleVisitorUtils.isNaturalOid(fields)) {
            visit(fields.get(0));
        } else {
            builder.append(new StringTemplate("ROW_NUMBER() OVER ( ORDER BY ${fields} )")
                    .put("fields", fields.stream()
                            .map(f -> fieldAlias(f, dataset))
                            .collect(Collectors.joining(", ")))
                    .build());
        }
    }

    @Override
    public void visit(Multiply ctx) {
        Template.newInstance("$0 * $1").apply(ctx, this);
    }

    @Override
    public void visit(NullIf ctx) {
        Template.newInstance("NULLIF($0, $1)").apply(ctx, this);
    }

    @Override
    public void visit(Numbers.Mod ctx) {
        Template.newInstance("MOD($0, $1)").apply(ctx, this);
    }

    @Override
    public void visit(Concat ctx) {
        Template.newInstance("CONCAT($0, $1)").apply(ctx, this);
    }

    @Override
    public void visit(Condition node) {
        // Integer arguments are true only when equal to 1. Any other type is lowercased and
        // matched against the listed words, so 'True' and 'Y' both count as true.
        if (node.getArgument().getFieldType().isInteger()) {
            Template.newInstance("$0 = 1").apply(node, this);
        } else {
            Template.newInstance("lower($0) in ('1', 'true','t','yes','y')").apply(node, this);
        }
    }

    @Override
    public void visit(Power ctx) {
        // Gives NULL for a negative base with a fractional exponent. With base -8 and exponent
        // 0.5, MOD is 0.5, CEIL(ABS(0.5)) is 1, so the exponent becomes NULL. With exponent 2, MOD
        // is 0 and POWER(-8, 2) gives 64. The base operand is written into the SQL twice.
        Template.newInstance("POWER($0, CASE WHEN $0 < 0 AND CEIL(ABS(MOD($1, 1))) != 0 THEN NULL ELSE $1 END)").apply(ctx, this);
    }

    @Override
    public void visit(Add ctx) {
        Template.newInstance("$0 + $1").apply(ctx, this);
    }

    @Override
    public void visit(Strings.Position ctx) {
        // INSTR takes the searched string first, so the operands are swapped: $1 is searched for
        // $0.
        Template.newInstance("INSTR($1, $0)").apply(ctx, this);
    }

    @Override
    public void visit(Subtract ctx) {
        Template.newInstance("$0 - $1").apply(ctx, this);
    }

    @Override
    public void visit(Trim ctx) {
        // Chooses among TRIM, LTRIM and RTRIM by trim type. If the type matches none of the three,
        // nothing is written.
        if (ctx.getTrimType().equals(Trim.Type.BOTH)) {
            Template.newInstance("TRIM($1)").apply(ctx, this);
        } else if (ctx.getTrimType().equals(Trim.Type.LEADING)) {
            Template.newInstance("LTRIM($1)").apply(ctx, this);
        } else if (ctx.getTrimType().equals(Trim.Type.TRAILING)) {
            Template.newInstance("RTRIM($1)").apply(ctx, this);
        }
    }

    @Override
    public void visit(Numbers.Truncate ctx) {
        Template.newInstance("TRUNC($0, $1)").apply(ctx, this);
    }

    @Override
    public void visit(Dates.DateLiteral ctx) {
        // Writes the date as an offset from the 1970-01-01 epoch. The Java date becomes epoch
        // milliseconds, and dividing by 60000 in SQL gives minutes, e.g. 86,400,000 ms becomes
        // 1440 minutes, or 1970-01-02. The division happens in SQL, so seconds remain as a
        // fraction of a minute.
        Numbers.LongLiteral epoch = new Numbers.LongLiteral(ctx.getValue().getTime());
        Template.newInstance("TO_DATE('1970/01/01 00:00:00', 'YYYY/MM/DD HH24:MI:SS') + NUMTODSINTERVAL($0/60000, 'minute')").apply(epoch, this);
    }

    @Override
    public void visit(Dates.TimeLiteral ctx) {
        // Time literals have no Oracle rendering here, so visiting one stops the translation with
        // an exception.
        throw new UnsupportedOperationException("TimeLiteral not implemented");
    }

    @Override
    public void visit(Numbers.IntegerLiteral ctx) {
        this.append(ctx.getValue().toString());
    }

    @Override
    public void visit(Numbers.LongLiteral ctx) {
        this.append(ctx.getValue().toString());
    }

    @Override
    public void visit(Dates.TimestampLiteral ctx) {
        // Same epoch-in-minutes conversion as DateLiteral, but anchored with TO_TIMESTAMP so the
        // result is a timestamp rather than a DATE.
        Numbers.LongLiteral epoch = new Numbers.LongLiteral(ctx.getValue().getTime());
        Template.newInstance("TO_TIMESTAMP('1970/01/01 00:00:00', 'YYYY/MM/DD HH24:MI:SS') + NUMTODSINTERVAL($0/60000, 'minute')").apply(epoch, this);

    }

    @Override
    public void visit(StringLiteral ctx) {
        // Each single quote is doubled so the value stays one SQL literal, e.g. it's becomes
        // 'it''s'.
        builder.append("'").append(ctx.getValue().replaceAll("'", "''")).append("'");
    }

    @Override
    public void visit(NumberLiteral ctx) {
        this.append(ctx.getValue().toString());
    }

    @Override
    public void visit(Predicates.Between ctx) {
        Template.newInstance("$0 BETWEEN $1 AND $2").apply(ctx, this);
    }

    @Override
    public void visit(Predicates.IsNull ctx) {
        Template.newInstance("$0 IS NULL").apply(ctx, this);
    }

    @Override
    public void visit(Predicates.IsNotNull ctx) {
        Template.newInstance("$0 IS NOT NULL").apply(ctx, this);
    }

    @Override
    public void visit(Predicates.Not ctx) {
        Template.newInstance("NOT($0)").apply(ctx, this);
    }

    @Override
    public void visit(LessThan ctx) {
        Template.newInstance("$0 < $1").apply(ctx, this);
    }

    @Override
    public void visit(Or ctx) {
        // Joins all children with OR inside one pair of parentheses, e.g. a, b, c gives (a OR b OR
        // c), so the group binds as a unit within a larger condition. With no children the final
        // pop throws NoSuchElementException.
        Deque<Expression> expressions = new ArrayDeque<>(ctx.getChildren());
        append("(");
        while (expressions.size() > 1) {
            expressions.pop().accept(this);
            append(" OR ");
        }
        expressions.pop().accept(this);
        append(")");
    }

    @Override
    public void visit(LessThanOrEquals ctx) {
        Template.newInstance("$0 <= $1").apply(ctx, this);
    }

    @Override
    public void visit(GreaterThan ctx) {
        Template.newInstance("$0 > $1").apply(ctx, this);
    }

    @Override
    public void visit(GreaterThanOrEquals ctx) {
        Template.newInstance("$0 >= $1").apply(ctx, this);
    }

    @Override
    public void visit(If node) {
        final Template template;
        // Without an else branch, rows that fail the condition get NULL.
        if (node.getElseExpression() == null) {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE NULL END");
        } else {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE $2 END");
        }
        template.apply(node, this);
    }

    @Override
    public void visit(And ctx) {
        // Same joining as Or, with AND, e.g. (a AND b).
        Deque<Expression> expressions = new ArrayDeque<>(ctx.getChildren());
        append("(");
        while (expressions.size() > 1) {
            expressions.pop().accept(this);
            append(" AND ");
        }
        expressions.pop().accept(this);
        append(")");
    }

    @Override
    public void visit(Predicates.Like ctx) {
        Template.newInstance("$0 LIKE $1").apply(ctx, this);
    }

    @Override
    public void visit(NotEquals ctx) {
        // A null right-hand literal, or a blank one under fuzzyMatch, becomes a check that the
        // trimmed value is not null. Oracle treats an empty string as NULL, so values holding only
        // spaces count as empty too.
        if (ctx.getRightOperand() instanceof StringLiteral) {
            String value = ((StringLiteral) ctx.getRightOperand()).getValue();
            if (value == null || (fuzzyMatch && StringUtils.isBlank(value))) {
                Template.newInstance("TRIM($0) IS NOT NULL").apply(ctx, this);
                return;
            }
        }
        // Only when both operands are strings is each one passed through
        // prepareFuzzyStringComparison before being written around !=. Other types use a plain
        // comparison.
        if (fuzzyMatch && ctx.getLeftOperand().getFieldType() == FieldType.STRING && ctx.getRightOperand().getFieldType() == FieldType.STRING) {
            OracleVisitorUtils.prepareFuzzyStringComparison(ctx.getLeftOperand()).accept(this);
            append("!=");
            OracleVisitorUtils.prepareFuzzyStringComparison(ctx.getRightOperand()).accept(this);
        } else {
            Template.newInstance("$0 != $1").apply(ctx, this);
        }
    }

    @Override
    public void visit(Equals ctx) {
        // Mirror of NotEquals: a null literal, or a blank one under fuzzyMatch, becomes TRIM(x) IS
        // NULL, which also matches empty and all-space values.
        if (ctx.getRightOperand() instanceof StringLiteral) {
            String value = ((StringLiteral) ctx.getRightOperand()).getValue();
            if (value == null || (fuzzyMatch && StringUtils.isBlank(value))) {
                Template.newInstance("TRIM($0) IS NULL").apply(ctx, this);
                return;
            }
        }
        // Both string operands go through the same fuzzy preparation, so the comparison is
        // symmetric.
        if (fuzzyMatch && ctx.getLeftOperand().getFieldType() == FieldType.STRING && ctx.getRightOperand().getFieldType() == FieldType.STRING) {
            OracleVisitorUtils.prepareFuzzyStringComparison(ctx.getLeftOperand()).accept(this);
            append("=");
            OracleVisitorUtils.prepareFuzzyStringComparison(ctx.getRightOperand()).accept(this);
        } else {
            Template.newInstance("$0 = $1").apply(ctx, this);
        }
    }

    @Override
    public void visit(Now node) {
        // Current time in UTC, so the result does not depend on the database session time zone.
        builder.append("sys_extract_utc(SYSTIMESTAMP)");
    }

    @Override
    public void visit(Predicates.In ctx) {
        // One or more NULL entries change the output shape to (x IN (...) or x IS NULL).
        boolean hasNullInValue = ctx.getParameters().stream().anyMatch(f -> f instanceof Null);
        if (hasNullInValue) {
            // The outer parenthesis wraps both the IN and the OR so the pair acts as one term when
            // combined with AND.
            append("(");
        }
        ctx.getLeft().accept(this);
        // NULL entries are left out of the list because "x IN (NULL)" never matches. They are
        // covered by the OR IS NULL appended below. For example, IN ('a', NULL) becomes
        // (x IN ('a') or x IS NULL).
        Deque<Expression> expressions = new ArrayDeque<>(ctx.getParameters());
        append(" IN (");
        int listStart = builder.length();
        while (!expressions.isEmpty()) {
            Expression expression = expressions.pop();
            if (!(expression instanceof Null)) {
                expression.accept(this);
                append(", ");
            }
        }
        // Each kept entry is followed by ", ", so the last two characters are the trailing
        // separator and are removed here. With no kept entry, the list holds NULL alone.
        if (builder.length() > listStart) {
            builder.delete(builder.length() - 2, builder.length());
        } else {
            append("NULL");
        }
        append(")");
        if (hasNullInValue) {
            append(" or ");
            // Builds an IS NULL predicate over the same left operand, so that operand is written
            // into the SQL twice.
            Expression isNull = new Predicates.IsNull(ctx.getLeft());
            isNull.accept(this);
            append(")");
        }
    }

    @Override
    public void visit(Strings.CharLength ctx) {
        Template.newInstance("LENGTH($0)").apply(ctx, this);
    }

    @Override
    public void visit(Ceiling ctx) {
        Template.newInstance("CEIL($0)").apply(ctx, this);
    }

    @Override
    public void visit(Lower ctx) {
        Template.newInstance("LOWER($0)").apply(ctx, this);
    }

    @Override
    public void visit(Upper ctx) {
        Template.newInstance("UPPER($0)").apply(ctx, this);
    }

    @Override
    public void visit(Atan ctx) {
        Template.newInstance("ATAN($0)").apply(ctx, this);
    }

    @Override
    public void visit(Negation ctx) {
        Template.newInstance("-($0)").apply(ctx, this);
    }

    @Override
    public void visit(Cast ctx) {
        final Template template;
        // Only INT and FLOAT targets are supported. Any other target throws
        // IllegalArgumentException before anything is written.
        switch (ctx.getToDataType()) {
            case INT: {
                template = Template.newInstance("CAST( $0 AS INT )");
                break;
            }
            case FLOAT: {
                template = Template.newInstance("CAST( $0 AS FLOAT )");
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
        template.apply(ctx, this);
    }

    @Override
    public void visit(Numbers.SinH ctx) {
        Template.newInstance("SINH($0)").apply(ctx, this);
    }

    @Override
    public void visit(Floor ctx) {
        Template.newInstance("FLOOR($0)").apply(ctx, this);
    }

    @Override
    public void visit(Numbers.Sign ctx) {
        Template.newInstance("SIGN($0)").apply(ctx, this);
    }

    @Override
    public void visit(Abs ctx) {
        Template.newInstance("ABS($0)").apply(ctx, this);
    }

    @Override
    public void visit(Log10 ctx) {
        // Zero and negative arguments are mapped to 0 and then to NULL by NULLIF, so LOG yields
        // NULL instead of an error. For example, -5 gives NULL and 100 gives 2.
        Template.newInstance("LOG(10, NULLIF(CASE WHEN $0 <= 0 THEN 0 ELSE $0 END, 0))").apply(ctx, this);
    }

    @Override
    public void visit(Numbers.CosH ctx) {
        Template.newInstance("COSH($0)").apply(ctx, this);
    }

    @Override
    public void visit(Acos ctx) {
        Template.newInstance("ACOS($0)").apply(ctx, this);
    }

    @Override
    public void visit(Asin ctx) {
        Template.newInstance("ASIN($0)").apply(ctx, this);
    }

    @Override
    public void visit(Sin ctx) {
        Template.newInstance("SIN($0)").apply(ctx, this);
    }

    @Override
    public void visit(Ln ctx) {
        // Same guard as Log10: a non-positive argument yields NULL, and e.g. LN(1) gives 0.
        Template.newInstance("LN(NULLIF(CASE WHEN $0 <= 0 THEN 0 ELSE $0 END, 0))").apply(ctx, this);

    }

    @Override
    public void visit(Cos ctx) {
        Template.newInstance("COS($0)").apply(ctx, this);
    }

    @Override
    public void visit(Date date) {
        // Date, time and interval nodes are written by the date visitor, which appends into this
        // visitor's buffer.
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
    public void visit(DateValue dateValue) {
        dateVisitor.visit(dateValue);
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
    public void visit(Dates.Extract ctx) {
        dateVisitor.visit(ctx);
    }

    @Override
    public void visit(Tan ctx) {
        Template.newInstance("TAN($0)").apply(ctx, this);
    }

    @Override
    public void visit(Text node) {
        // The first child's type, with DateValue children resolved through the date visitor,
        // decides how OracleVisitorUtils formats the value as text.
        Expression expression = node.getChildren().get(0);
        FieldType datasetFieldType = getExpressionFieldType(expression);
        OracleVisitorUtils.visit(node, datasetFieldType, this);
    }

    @Override
    public void visit(Time node) {
        dateVisitor.visit(node);
    }

    @Override
    public void visit(Numbers.TanH ctx) {
        Template.newInstance("TANH($0)").apply(ctx, this);
    }

    @Override
    public void visit(Substring ctx) {
        // Without an end operand, SUBSTR runs from the start position to the end of the string.
        if (ctx.getTo() != null) {
            Template.newInstance("SUBSTR($0, $1, $2)").apply(ctx, this);
        } else {
            Template.newInstance("SUBSTR($0, $1)").apply(ctx, this);
        }
    }

    @Override
    public void visit(Dates.CurrentTime ctx) {
        // TIMESTAMP(0) drops fractional seconds from the current UTC time.
        append("CAST(sys_extract_utc(SYSTIMESTAMP) AS TIMESTAMP(0))");
    }

    @Override
    public void visit(Dates.CurrentDate ctx) {
        // TRUNC removes the time part, leaving the current UTC date at midnight.
        append("TRUNC(sys_extract_utc(SYSTIMESTAMP))");
    }

    @Override
    public void visit(Null ctx) {
        append("NULL");
    }

    @Override
    public void visit(Dates.CurrentTimestamp ctx) {
        append("sys_extract_utc(SYSTIMESTAMP)");
    }

    @Override
    public void visit(GeometryLiteral ctx) {
        // The geometry literal is written as WKT inside the constructor that matches the dataset's
        // geometry field, using the spatial reference ID from that field's extent. If the dataset
        // has no geometry field, or its type is neither SDO_GEOMETRY nor ST_GEOMETRY, nothing is
        // appended.
        Optional<OracleField> geometryField = OracleVisitorUtils.getGeometryField(dataset);
        if (geometryField.isPresent()) {
            SpatialType spatialType = geometryField.get().getSpatialType();
            String wkt = GeometryWktUtils.toWkt(ctx.getValue().getGeometry());
            if (spatialType == SpatialType.SDO_GEOMETRY) {
                append(String.format("SDO_GEOMETRY('%s',%s)", wkt, geometryField.get().getExtent().getSpatialReference().getWkid()));
            } else if (spatialType == SpatialType.ST_GEOMETRY) {
                append(String.format("SDE.ST_GEOMFROMTEXT('%s',%s)", wkt, geometryField.get().getExtent().getSpatialReference().getWkid()));
            }
        }
    }

    @Override
    public void visit(Predicates.GeometryFilter ctx) {
        // The spatial type decides the function family. A type that is neither SDO_GEOMETRY nor
        // ST_GEOMETRY writes nothing.
        SpatialType spatialType = OracleVisitorUtils.getSpatialTypeFromExpression(ctx, dataset);
        if (spatialType == SpatialType.SDO_GEOMETRY) {
            visitSdoFilter(ctx);
        } else if (spatialType == SpatialType.ST_GEOMETRY) {
            visitStFilter(ctx);
        }

    }

    @Override
    public void visit(Value value) {
        // An unset delimiter is guessed from the dataset and the value, which needs the format
        // service from the four-argument constructor.
        Value.Delim delimiter = value.getDelim();
        if (delimiter == null) {
            delimiter = dateNumberFormatService.guess(dataset, value);
        }
        final Template template;
        // Dot form: commas and apostrophes are removed as grouping marks, the result must match
        // the dot-decimal pattern, and it is cast to FLOAT. For example '1,234.5' becomes 1234.5
        // and 'abc' becomes NULL. Any delimiter other than DOT takes the comma form below.
        if (delimiter.equals(Value.Delim.DOT)) {
            //@formatter:off
                template = Template.newInstance("CASE WHEN REGEXP_LIKE(" +
                        "REGEXP_REPLACE(TRIM($0), '[,'']', ''), '^-?\\d*\\.?\\d+$') THEN " +
                            "CAST(REGEXP_REPLACE(TRIM($0), '[,'']', '') AS FLOAT ) " +
                        "ELSE " +
                            "NULL " +
                        "END");
                //@formatter:on
        } else {
            //@formatter:off
            template = Template.newInstance("CASE WHEN REGEXP_LIKE(" +
                    "REGEXP_REPLACE(TRIM($0),'[.'']',''), '^-?\\d*\\,?\\d+$') THEN " +
                        "CAST(REPLACE(REGEXP_REPLACE(TRIM($0),'[.'']','') ,',','.' ) AS FLOAT ) " +
                    "ELSE " +
                        "NULL " +
                    "END");
            //@formatter:on
        }
        // Comma form: dots and apostrophes are removed, then the comma becomes a dot before the
        // cast, so '1.234,5' becomes '1234,5', then 1234.5.
        template.apply(value, this);
    }

    @Override
    public void visit(PointX pointX) {
        // For SDO_GEOMETRY the SQL depends on the release: release 18 reads X from the geometry's
        // vertices, release 11 reads the stored point, and any other release takes the minimum
        // bounding-rectangle ordinate of dimension 1. This reads version, so the four-argument
        // constructor must have been used. Other spatial types write nothing.
        SpatialType spatialType = OracleVisitorUtils.getSpatialTypeFromExpression(pointX.getArgument(), dataset);
        if (spatialType == SpatialType.SDO_GEOMETRY) {
            if (DBRelease.getRelease(version.getRelease()) == DBRelease.ORACLE_RELEASE_18) {
                Template.newInstance("(select X from TABLE(SDO_UTIL.GETVERTICES(t.$0)) t)").apply(pointX, this);
            } else if (DBRelease.getRelease(version.getRelease()) == DBRelease.ORACLE_RELEASE_11) {
                Template.newInstance("t.$0.sdo_point.x").apply(pointX, this);
            } else {
                Template.newInstance("SDO_GEOM.sdo_min_mbr_ordinate($0, 1)").apply(pointX, this);
            }
        } else if (spatialType == SpatialType.ST_GEOMETRY) {
            Template.newInstance("SDE.ST_X($0)").apply(pointX, this);
        }
    }

    @Override
    public void visit(PointY pointY) {
        // Same choice as PointX, reading Y or the ordinate of dimension 2.
        SpatialType spatialType = OracleVisitorUtils.getSpatialTypeFromExpression(pointY.getArgument(), dataset);
        if (spatialType == SpatialType.SDO_GEOMETRY) {
            if (DBRelease.getRelease(version.getRelease()) == DBRelease.ORACLE_RELEASE_18) {
                Template.newInstance("(select Y from TABLE(SDO_UTIL.GETVERTICES(t.$0)) t)").apply(pointY, this);
            } else if (DBRelease.getRelease(version.getRelease()) == DBRelease.ORACLE_RELEASE_11) {
                Template.newInstance("t.$0.sdo_point.y").apply(pointY, this);
            } else {
                Template.newInstance("SDO_GEOM.sdo_min_mbr_ordinate($0, 2)").apply(pointY, this);
            }
        } else if (spatialType == SpatialType.ST_GEOMETRY) {
            Template.newInstance("SDE.ST_Y($0)").apply(pointY, this);
        }
    }

    @Override
    public void visit(Log log) {
        // $1 is the base and $0 the value. A base of 1 or less gives NULL, and so does a
        // non-positive value. For example, base 2 and value 8 give 3.
        Template.newInstance("LOG(CASE WHEN $1 <= 1 THEN NULL ELSE $1 END, NULLIF(CASE WHEN $0 <= 0 THEN 0 ELSE $0 END, 0))").apply(log, this);
    }

    @Override
    public void visit(Substitute substitute) {
        Template.newInstance("REPLACE($0,$1,$2)").apply(substitute, this);
    }

    @Override
    public void visit(Find find) {
        Template template;
        if (find.getStartNum() != null) {
            // INSTR returns 0 when the text is not found, which is turned into NULL, e.g. finding
            // 'b' in 'abc' gives 2 and finding 'z' gives NULL. The optional $2 sets the start
            // position, and INSTR is written twice, so every operand appears twice.
            template = Template.newInstance("CASE WHEN INSTR($1, $0, $2) = 0 THEN NULL ELSE INSTR($1, $0, $2) END");
        } else {
            template = Template.newInstance("CASE WHEN INSTR($1, $0) = 0 THEN NULL ELSE INSTR($1, $0) END");
        }
        template.apply(find, this);
    }

    @Override
    public void visit(CaseWhen caseWhen) {
        Template template;
        // Without an else branch, the result is NULL when the condition fails.
        if (caseWhen.getElseExpression() == null) {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE NULL END");
        } else {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE $2 END");
        }
        template.apply(caseWhen, this);
    }

    @Override
    public void visit(Left left) {
        // Without a count, only the first character is returned.
        if (left.getNumChars() == null) {
            Template.newInstance("SUBSTR($0,1,1)").apply(left, this);
        } else {
            Template.newInstance("SUBSTR($0,1,$1)").apply(left, this);
        }
    }

    @Override
    public void visit(Right right) {
        // A negative start counts from the end, so without a count the last character is returned.
        if (right.getNumChars() == null) {
            Template.newInstance("SUBSTR($0,-1)").apply(right, this);
        } else {
            // LEAST caps the start at the string length. For 'abc' with 5, the start is -3 and the
            // result is 'abc'. A start of -5 is beyond the string, where SUBSTR returns NULL.
            Template.newInstance("SUBSTR($0,-LEAST($1,LENGTH($0)),$1)").apply(right, this);
        }

    }

    @Override
    public void visit(Parentheses parentheses) {
        // Wraps the single operand in explicit parentheses so its grouping survives in the SQL.
        Template.newInstance("($0)").apply(parentheses, this);

    }

    @Override
    public void visit(Sum sum) {
        // OVER() with an empty window computes the total over all rows and repeats it on each row,
        // so no GROUP BY is needed. The other aggregates below work the same way.
        Template.newInstance("SUM($0) OVER()").apply(sum, this);
    }

    @Override
    public void visit(Stdev stdev) {
        Template.newInstance("STDDEV($0) OVER()").apply(stdev, this);
    }


    @Override
    public void visit(Avg avg) {
        Template.newInstance("AVG($0) OVER()").apply(avg, this);
    }

    @Override
    public void visit(Min min) {
        Template.newInstance("MIN($0) OVER()").apply(min, this);
    }

    @Override
    public void visit(Max max) {
        Template.newInstance("MAX($0) OVER()").apply(max, this);
    }

    @Override
    public void visit(Mid mid) {
        // Without a length, SUBSTR takes everything from the start position to the end.
        if (mid.getNumChars() != null) {
            Template.newInstance("SUBSTR($0, $1, $2)").apply(mid, this);
        } else {
            Template.newInstance("SUBSTR($0, $1)").apply(mid, this);
        }
    }

    /**
     * SDO operators return the string 'TRUE', hence the comparison. The templates put $1 first and
     * $0 second. INTERSECTS and OVERLAPS both use SDO_ANYINTERACT, and both ENVELOPE_INTERSECTS
     * and INDEX_INTERSECTS use SDO_FILTER. Any other relation writes nothing.
     */
    private void visitSdoFilter(Predicates.GeometryFilter ctx) {
        SpatialRel spatialRel = ctx.getSpatialRel();
        if (spatialRel == SpatialRel.INTERSECTS) {
            Template.newInstance("SDO_ANYINTERACT($1,$0) = 'TRUE'").apply(ctx, this);
        } else if (spatialRel == SpatialRel.CONTAINS) {
            Template.newInstance("SDO_CONTAINS($1,$0) = 'TRUE'").apply(ctx, this);
        } else if (spatialRel == SpatialRel.ENVELOPE_INTERSECTS) {
            Template.newInstance("SDO_FILTER($1,$0) = 'TRUE'").apply(ctx, this);
        } else if (spatialRel == SpatialRel.OVERLAPS) {
            Template.newInstance("SDO_ANYINTERACT($1,$0) = 'TRUE'").apply(ctx, this);
        } else if (spatialRel == SpatialRel.WITHIN) {
            Template.newInstance("SDO_INSIDE($1,$0) = 'TRUE'").apply(ctx, this);
        } else if (spatialRel == SpatialRel.CROSSES) {
            Template.newInstance("SDO_CROSSES($1,$0) = 'TRUE'").apply(ctx, this);
        } else if (spatialRel == SpatialRel.TOUCHES) {
            Template.newInstance("SDO_TOUCH($1,$0) = 'TRUE'").apply(ctx, this);
        } else if (spatialRel == SpatialRel.INDEX_INTERSECTS) {
            Template.newInstance("SDO_FILTER($1,$0) = 'TRUE'").apply(ctx, this);
        }
    }

    /**
     * These functions return 1 for true. Because $1 comes first, CONTAINS is written as $1 within
     * $0, which holds when $0 contains $1, and WITHIN maps to Contains in the same way. Any other
     * relation writes nothing.
     */
    private void visitStFilter(Predicates.GeometryFilter ctx) {
        SpatialRel spatialRel = ctx.getSpatialRel();
        if (spatialRel == SpatialRel.INTERSECTS) {
            Template.newInstance("SDE.ST_Intersects($1,$0) = 1").apply(ctx, this);
        } else if (spatialRel == SpatialRel.CONTAINS) {
            Template.newInstance("SDE.ST_Within($1,$0) = 1").apply(ctx, this);
        } else if (spatialRel == SpatialRel.ENVELOPE_INTERSECTS) {
            Template.newInstance("SDE.ST_Intersects($1,$0) = 1").apply(ctx, this);
        } else if (spatialRel == SpatialRel.OVERLAPS) {
            Template.newInstance("SDE.Overlaps($1,$0) = 1").apply(ctx, this);
        } else if (spatialRel == SpatialRel.WITHIN) {
            Template.newInstance("SDE.Contains($1,$0) = 1").apply(ctx, this);
        } else if (spatialRel == SpatialRel.CROSSES) {
            Template.newInstance("SDE.Crosses($1,$0) = 1").apply(ctx, this);
        } else if (spatialRel == SpatialRel.TOUCHES) {
            Template.newInstance("SDE.Touches($1,$0) = 1").apply(ctx, this);
        } else if (spatialRel == SpatialRel.INDEX_INTERSECTS) {
            Template.newInstance("SDE.ST_EnvIntersects($1,$0) = 1").apply(ctx, this);
        }
    }
}
