/*
 * Translates an expression tree into SAP HANA SQL text by visiting each node and appending SQL
 * fragments to one StringBuilder, which toSql returns. Most nodes are rendered by a Template whose
 * $0, $1 and $2 placeholders refer to the node's arguments; the template is applied together with
 * this visitor. Date and time nodes are passed to a HanaDateVisitor, which is built with this
 * visitor, the dataset and the format service. Comparisons between strings and IN lists wrap their
 * operands so that null, surrounding spaces and letter case do not affect the result. The buffer
 * is never cleared, so one instance builds one expression.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.Template;
import com.esri.insights.saphana.HanaDateNumberFormatService;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

public class HanaVisitor implements ExpressionVisitorExt {
	/**
	 * Matches an optional minus sign, optional digits, an optional single dot and at least one
	 * digit: "-12.5" and ".5" match, while "12." and "1.2.3" do not.
	 */
	private static final String VALID_DOT_DECIMAL_NUMBERS = "^-?\\d*\\.?\\d+$";
	/**
	 * Same shape as the dot pattern, but with a comma as the decimal mark. For example, "3,75"
	 * matches.
	 */
	private static final String VALID_COMMA_DECIMAL_NUMBERS = "^-?\\d*\\,?\\d+$";
	private final HanaDataset dataset;
	/**
	 * This is the only output buffer. Every visit appends here, and visit(Predicates.In) also
	 * inserts at an earlier offset, so output depends on the order of the calls.
	 */
	private final StringBuilder builder = new StringBuilder();
	private final HanaDateVisitor dateVisitor;
	/**
	 * The one-argument constructor leaves this null. It is read only in visit(Value), and only
	 * when the value carries no delimiter.
	 */
	private final HanaDateNumberFormatService dateNumberFormatService;

	public HanaVisitor(HanaDataset ds) {
		this(ds, null);
	}

	public HanaVisitor(HanaDataset ds, HanaDateNumberFormatService dateNumberFormatService) {
		this.dataset = ds;
		this.dateNumberFormatService = dateNumberFormatService;
		// The date visitor receives this instance, the same dataset and the same format service,
		// so delegated date nodes are rendered in the context of this visitor.
		dateVisitor = new HanaDateVisitor(ds, this, dateNumberFormatService);
	}

	/**
	 * Looks up the dataset field by the reference's name and quotes that field's internal name.
	 * SQL therefore uses the stored column name, not the reference name.
	 */
	private static String fieldAlias(FieldReference ctx, HanaDataset dataset) {
		return IdentifierEnquoterHANA.ENQUOTER.enquote(dataset.getField(ctx.getName()).getInternalName());
	}

	/**
	 * Returns true only when there is exactly one field and it is OID or INT. An empty list and a
	 * list with several fields both return false.
	 */
	private static boolean isNaturalOid(List<FieldReference> fields) {
		if (fields.size() != 1) {
			return false;
		}
		final FieldReference fr = fields.get(0);
		return FieldType.OID.equals(fr.getFieldType()) || FieldType.INT.equals(fr.getFieldType());
	}

	/**
	 * Doubles each single quote so the text can sit inside a SQL string literal (it's becomes
	 * it''s). Null becomes an empty string.
	 */
	private static String escapeSingleQuotes(String s) {
		return s == null ? "" : s.replaceAll("'", "''");
	}

	@Override
	public void append(String s) {
		builder.append(s);
	}

	/**
	 * Returns everything appended so far. The buffer is not reset.
	 */
	public String toSql() {
		return builder.toString();
	}

	/**
	 * A DateValue's result type is decided by the date visitor. Every other expression reports its
	 * own field type.
	 */
	public FieldType getExpressionFieldType(Expression expression) {
		final FieldType outFieldType;
		if (expression instanceof DateValue) {
			outFieldType = dateVisitor.getFieldType((DateValue) expression);
		} else {
			outFieldType = expression.getFieldType();
		}
		return outFieldType;
	}

	@Override
	public void visit(Condition ctx) {
		// An integer argument counts as true only when it equals 1. Any other argument is
		// lower-cased and checked against the listed spellings, so 'Yes' is true and 'no' is
		// false.
		if (ctx.getArgument().getFieldType().isInteger()) {
			Template.newInstance("$0 = 1").apply(ctx, this);
		} else {
			Template.newInstance("lower($0) in ('1', 'true','t','yes','y')").apply(ctx, this);
		}
	}

	@Override
	public void visit(If ctx) {
		Template t;
		// With no else branch, an explicit ELSE NULL is written. The $2 form needs a third
		// argument.
		if (ctx.getElseExpression() == null) {
			t = Template.newInstance("CASE WHEN $0 THEN $1 ELSE NULL END");
		} else {
			t = Template.newInstance("CASE WHEN $0 THEN $1 ELSE $2 END");
		}
		t.apply(ctx, this);
	}

	@Override
	public void visit(Mid ctx) {
		// Without a character count, substring runs to the end of the string.
		if (ctx.getNumChars() != null) {
			Template.newInstance("substring($0, $1, $2)").apply(ctx, this);
		} else {
			Template.newInstance("substring($0, $1)").apply(ctx, this);
		}
	}

	@Override
	public void visit(Now ctx) {
		this.builder.append("CURRENT_UTCTIMESTAMP");
	}

	@Override
	public void visit(Text ctx) {
		Template.newInstance("$0").apply(ctx, this);
	}

	@Override
	public void visit(Time ctx) {
		dateVisitor.visit(ctx);
	}

	@Override
	public void visit(PointX ctx) {
		Template.newInstance("$0.ST_X()").apply(ctx, this);
	}

	@Override
	public void visit(PointY ctx) {
		Template.newInstance("$0.ST_Y()").apply(ctx, this);
	}

	@Override
	public void visit(RowNum ctx) {
		final List<FieldReference> fields = ctx.getFields();
		// A single integer or OID field is emitted directly as the row number. Otherwise
		// ROW_NUMBER orders by all the quoted field names, joined with ", ".
		if (isNaturalOid(fields)) {
			visit(fields.get(0));
		} else {
			this.builder.append(new StringTemplate("ROW_NUMBER() OVER ( ORDER BY ${fields} )")
					.put("fields", fields.stream().map(f -> fieldAlias(f, dataset)).collect(Collectors.joining(", ")))
					.build());
		}
	}

	@Override
	public void visit(FieldReference ctx) {
		this.builder.append(fieldAlias(ctx, dataset));
	}

	@Override
	public void visit(Divide ctx) {
		// NULLIF turns a zero divisor into NULL, so 5 / 0 yields NULL instead of a division error.
		// The dividend is parenthesized so operator precedence is kept.
		Template.newInstance("($0) / NULLIF($1,0)").apply(ctx, this);
	}

	@Override
	public void visit(Round ctx) {
		// With a single argument, the value is rounded to 0 decimal places.
		if (ctx.getChildren().size() == 1) {
			Template.newInstance("ROUND($0, 0)").apply(ctx, this);
		} else {
			Template.newInstance("ROUND($0, $1)").apply(ctx, this);
		}
	}

	@Override
	public void visit(Multiply ctx) {
		Template.newInstance("$0 * $1").apply(ctx, this);
	}

	@Override
	public void visit(NullIf ctx) {
		Template.newInstance("NULLIF($0,$1)").apply(ctx, this);
	}

	@Override
	public void visit(Numbers.Mod ctx) {
		Template.newInstance("MOD($0,$1)").apply(ctx, this);
	}

	@Override
	public void visit(Concat ctx) {
		// By default, both sides are converted with TO_NVARCHAR. A date-typed side, or Text
		// wrapping a date, is cast to VARCHAR and trimmed, and a trailing fraction such as ".000"
		// is stripped by the regex.
		String leftString = "TO_NVARCHAR($0)";
		String rightString = "TO_NVARCHAR($1)";
		if (isDateTypeField(ctx.getFirstArg())) {
			leftString = "REPLACE_REGEXPR('[.][0-9]+$' IN trim(CAST($0 AS VARCHAR)) WITH '')";
		}
		if (isDateTypeField(ctx.getSecondArg())) {
			rightString = "REPLACE_REGEXPR('[.][0-9]+$' IN trim(CAST($1 AS VARCHAR)) WITH '')";
		}
		// The result is NULL only when both sides are NULL. A single NULL side becomes an empty
		// string, so 'a' joined with NULL gives 'a'.
		Template.newInstance(
				"CASE WHEN $0 IS NULL AND $1 IS NULL THEN NULL ELSE CONCAT(IFNULL(" + leftString + ",''),IFNULL("
						+ rightString + ",'')) END")
				.apply(ctx, this);
	}

	@Override
	public void visit(Power ctx) {
		// A negative base with a fractional exponent gets a NULL exponent. For (-8)^0.5,
		// MOD(0.5,1)=0.5 and CEIL(ABS(...))=1, so the exponent is NULL. For (-8)^2, MOD is 0, the
		// exponent stays 2 and the result is 64.
		Template.newInstance("POWER($0, CASE WHEN $0 < 0 AND CEIL(ABS(MOD($1, 1))) != 0 THEN NULL ELSE $1 END)")
				.apply(ctx, this);
	}

	@Override
	public void visit(Add ctx) {
		// Both operands are parenthesized, so a compound child keeps its own grouping.
		Template.newInstance("($0) + ($1)").apply(ctx, this);
	}

	@Override
	public void visit(Strings.Position ctx) {
		// The arguments are emitted in reverse order: $1 comes first in INSTR and $0 second.
		Template.newInstance("INSTR($1, $0)").apply(ctx, this);
	}

	@Override
	public void visit(Subtract ctx) {
		Template.newInstance("$0 - $1").apply(ctx, this);
	}

	@Override
	public void visit(Trim ctx) {
		// In every trim form, $0 is the set of characters to remove and $1 is the string being
		// trimmed.
		if (ctx.getTrimType().equals(Trim.Type.BOTH)) {
			Template.newInstance("TRIM(BOTH $0 FROM ($1))").apply(ctx, this);
		} else if (ctx.getTrimType().equals(Trim.Type.LEADING)) {
			Template.newInstance("TRIM(LEADING $0 FROM ($1))").apply(ctx, this);
		} else {
			Template.newInstance("TRIM(TRAILING $0 FROM ($1))").apply(ctx, this);
		}
	}

	@Override
	public void visit(Numbers.Truncate ctx) {
		Template.newInstance("TRUNC($0,$1)").apply(ctx, this);
	}

	@Override
	public void visit(Dates.DateLiteral ctx) {
		// The epoch milliseconds divided by 1000 give seconds, which are added to the 1970 epoch.
		// For example, 86400000 ms becomes 86400 s, one day after the epoch.
		this.builder.append(String
				.format("TO_DATE(ADD_SECONDS(TO_TIMESTAMP('1970-01-01 00:00:00'), %S/1000))", ctx.getValue().getTime()));
	}

	@Override
	public void visit(Dates.TimeLiteral ctx) {
		this.builder.append(String
				.format("TO_TIME(ADD_SECONDS(TO_TIMESTAMP('1970-01-01 00:00:00'), %S/1000))", ctx.getValue().getTime()));
	}

	@Override
	public void visit(Numbers.IntegerLiteral ctx) {
		append(ctx.getValue().toString());
	}

	@Override
	public void visit(Numbers.LongLiteral ctx) {
		append(ctx.getValue().toString());
	}

	@Override
	public void visit(Dates.TimestampLiteral ctx) {
		// Timestamps use the same epoch-seconds form, with milliseconds taken from the value's
		// Instant.
		this.builder.append(String.format("ADD_SECONDS(TO_TIMESTAMP('1970-01-01 00:00:00'), %S/1000)",
				ctx.getValue().toInstant().toEpochMilli()));
	}

	@Override
	public void visit(StringLiteral ctx) {
		// A null value is written as the NULL keyword, padded with spaces. Any other value is
		// quoted after escaping its single quotes.
		if (ctx.getValue() == null) {
			this.builder.append(" NULL ");
		} else {
			this.builder.append("'").append(escapeSingleQuotes(ctx.getValue())).append("'");
		}
	}

	@Override
	public void visit(NumberLiteral ctx) {
		append(ctx.getValue().toString());
	}

	@Override
	public void visit(Predicates.Between ctx) {
		Template.newInstance("$0 BETWEEN $1 AND $2").apply(ctx, this);
	}

	@Override
	public void visit(Predicates.IsNull ctx) {
		// For date-typed expressions, an empty string is also treated as null.
		if (ctx.getExpression().getFieldType().isDateType()) {
			Template.newInstance("($0 IS NULL OR $0 = '') ").apply(ctx, this);
		} else {
			Template.newInstance("$0 IS NULL").apply(ctx, this);
		}
	}

	@Override
	public void visit(Predicates.IsNotNull ctx) {
		// This mirrors IsNull for date-typed expressions: a value must be non-null and non-empty
		// to pass.
		if (ctx.getExpression().getFieldType().isDateType()) {
			Template.newInstance("$0 IS NOT NULL AND $0 != '' ").apply(ctx, this);
		} else {
			Template.newInstance("$0 IS NOT NULL").apply(ctx, this);
		}
	}

	@Override
	public void visit(Predicates.Not ctx) {
		Template.newInstance("NOT ($0)").apply(ctx, this);
	}

	@Override
	public void visit(LessThan ctx) {
		visitStringComparison(ctx, "<");
	}

	@Override
	public void visit(Or ctx) {
		// Children are joined with OR inside one pair of parentheses, so a, b, c becomes (a OR b
		// OR c). With no children, the final pop throws NoSuchElementException.
		final Deque<Expression> expressions = new ArrayDeque<>(ctx.getChildren());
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
	public void visit(And ctx) {
		// Children are joined with AND in the same way as in visit(Or), inside one pair of
		// parentheses.
		final Deque<Expression> expressions = new ArrayDeque<>(ctx.getChildren());
		append("(");
		while (expressions.size() > 1) {
			expressions.pop().accept(this);
			append(" AND ");
		}
		expressions.pop().accept(this);
		append(")");
	}

	@Override
	public void visit(Predicates.Like expression) {
		Template.newInstance("$0 LIKE $1").apply(expression, this);
	}

	@Override
	public void visit(NotEquals ctx) {
		// Comparing against a null or blank literal becomes a test for a present, non-blank value.
		// For example, x != '  ' becomes x IS NOT NULL AND TRIM(x) != ''.
		if (ctx.getRightOperand() instanceof StringLiteral && (((StringLiteral) ctx.getRightOperand()).getValue() == null
				|| "".equals(((StringLiteral) ctx.getRightOperand()).getValue().trim()))) {
			Template.newInstance("$0 IS NOT NULL AND TRIM($0) != ''").apply(ctx, this);
		} else {
			visitStringComparison(ctx, "!=");
		}
	}

	@Override
	public void visit(Equals ctx) {
		// Equality with a null or blank literal also matches NULL and whitespace-only values, not
		// just the literal.
		if (ctx.getRightOperand() instanceof StringLiteral && (((StringLiteral) ctx.getRightOperand()).getValue() == null
				|| "".equals(((StringLiteral) ctx.getRightOperand()).getValue().trim()))) {
			Template.newInstance("($0 IS NULL OR TRIM($0) = '')").apply(ctx, this);
		} else {
			visitStringComparison(ctx, "=");
		}

	}

	@Override
	public void visit(Predicates.In ctx) {
		Expression fieldExpression = ctx.getLeft();
		// A string left side is normalized so the list matches regardless of case and surrounding
		// spaces.
		if (ctx.getLeft().getFieldType() == FieldType.STRING) {
			fieldExpression = prepareStringComparison(ctx.getLeft());
		}
		// This offset is recorded before the left side is emitted, so an opening parenthesis can
		// be inserted there later if an IS NULL branch is added.
		final int start = builder.length();
		fieldExpression.accept(this);

		final Deque<Expression> expressions = new ArrayDeque<>(ctx.getParameters());
		append(" in (");
		final int listStart = builder.length();
		while (!expressions.isEmpty()) {
			Expression exp = expressions.pop();
			// String list items are normalized the same way as the left side, so ' A' matches 'a'.
			if (exp.getFieldType() == FieldType.STRING) {
				prepareStringComparison(exp).accept(this);
				append(", ");
			} else if (exp instanceof Null && ctx.getLeft().getFieldType() == FieldType.STRING) {
				new StringLiteral("").accept(this);
				append(", ");
			} else if (!(exp instanceof Null)) {
				exp.accept(this);
				append(", ");
			}
		}
		// Every emitted list item is followed by ", ", so the last two characters are cut before
		// closing the list. An empty list holds NULL instead.
		if (builder.length() > listStart) {
			builder.delete(builder.length() - 2, builder.length());
		} else {
			append("NULL");
		}
		append(")");
		// For a non-string left side with a Null item, the result is wrapped in an OR with IS
		// NULL. For example, INT x IN (1, NULL) becomes (x in (1) or x IS NULL), and a list
		// holding only NULL becomes (x in (NULL) or x IS NULL).
		boolean appendIsNull = ctx.getLeft().getFieldType() != FieldType.STRING
				&& ctx.getParameters().stream().anyMatch(f -> f instanceof Null);
		if (appendIsNull) {
			builder.insert(start, "(");
			append(" or ");
			final Predicates.IsNull isNull = new Predicates.IsNull(ctx.getLeft());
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
		Template.newInstance("CEILING($0)").apply(ctx, this);
	}

	@Override
	public void visit(Lower ctx) {
		Template.newInstance("LOWER($0)").apply(ctx, this);
	}

	@Override
	public void visit(Dates.Extract ctx) {
		dateVisitor.visit(ctx);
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
		Template t;
		// Only INT and FLOAT targets are supported. FLOAT maps to DECIMAL(38,8), and any other
		// target throws IllegalArgumentException.
		switch (ctx.getToDataType()) {
		case INT:
			t = Template.newInstance("CAST($0 AS INTEGER)");
			break;

		case FLOAT:
			t = Template.newInstance("CAST($0 AS DECIMAL(38,8))");
			break;

		default:
			throw new IllegalArgumentException("Unknown CAST target type: " + ctx.getToDataType());
		}
		t.apply(ctx, this);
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
		// A non-positive argument becomes NULL, so LOG receives NULL instead of an out-of-range
		// value.
		Template.newInstance("LOG(10, CASE WHEN $0 <= 0 THEN NULL ELSE $0 END)").apply(ctx, this);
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
		// A non-positive argument becomes NULL before LN is applied, so LN(0) and LN(-3) both
		// yield NULL.
		Template.newInstance("LN(NULLIF(CASE WHEN $0 <= 0 THEN NULL ELSE $0 END ,0))").apply(ctx, this);
	}

	@Override
	public void visit(Cos ctx) {
		Template.newInstance("COS($0)").apply(ctx, this);
	}

	@Override
	public void visit(Tan ctx) {
		Template.newInstance("TAN($0)").apply(ctx, this);
	}

	@Override
	public void visit(Numbers.TanH ctx) {
		Template.newInstance("TANH($0)").apply(ctx, this);
	}

	@Override
	public void visit(Substring ctx) {
		throw new UnsupportedOperationException("todo");
	}

	@Override
	public void visit(Dates.CurrentTime ctx) {
		append("CAST(sys_extract_utc(SYSTIMESTAMP) AS TIMESTAMP(0))");
	}

	@Override
	public void visit(Dates.CurrentDate ctx) {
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
		throw new UnsupportedOperationException("todo");
	}

	@Override
	public void visit(Predicates.GeometryFilter ctx) {
		throw new UnsupportedOperationException("todo");
	}

	/**
	 * Date arithmetic, date differences and date conversions are all rendered by dateVisitor.
	 */
	@Override
	public void visit(DateAdd dateAdd) {
		dateVisitor.visit(dateAdd);
	}

	@Override
	public void visit(TimeAdd timeAdd) {
		dateVisitor.visit(timeAdd);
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
	public void visit(Value value) {
		Template template = null;
		Value.Delim delimiter = value.getDelim();
		// When the value has no delimiter, the format service guesses one from the dataset and the
		// value.
		if (delimiter == null) {
			delimiter = dateNumberFormatService.guess(dataset, value);
		}
		// Dot mode removes commas and quote characters (thousands separators) and then tests the
		// pattern. For example, '1,234.5' becomes '1234.5', matches and casts to 1234.5. Text that
		// does not match becomes NULL.
		if (delimiter.equals(Value.Delim.DOT)) {
			template = Template.newInstance(
					"CASE WHEN REPLACE(REPLACE(TRIM($0) , ',', '' ), '''', '') LIKE_REGEXPR " + "'"
							+ VALID_DOT_DECIMAL_NUMBERS
							+ "'"
							+ " THEN CAST(REPLACE(REPLACE($0 , ',', '' ),'''', '') AS FLOAT ) ELSE NULL END");
		} else {
			// Comma mode removes dots and quote characters, then replaces the comma with a dot
			// before casting. For example, '1.234,5' becomes '1234,5', matches, and is cast from
			// '1234.5'.
			template = Template.newInstance(
					"CASE WHEN REPLACE(REPLACE(TRIM($0),'.',''),'''','') LIKE_REGEXPR " + "'"
							+ VALID_COMMA_DECIMAL_NUMBERS
							+ "'"
							+ " THEN CAST(REPLACE(REPLACE(REPLACE($0,'.',''),'''','') ,',','.' ) AS FLOAT ) ELSE NULL END");
		}
		template.apply(value, this);
	}
	

	/**
	 * A $1 that is non-positive or 1 and a non-positive $0 both become NULL, so LOG receives NULL
	 * instead of an out-of-range argument.
	 */
	@Override
	public void visit(Log log) {
		// LOG receives $1 first, so the second argument is used as the base and the first as the
		// number.
		Template.newInstance("LOG(nullif(CASE WHEN $1 <= 0 OR $1 = 1 THEN NULL ELSE $1 END, 0), CASE WHEN $0 <= 0 THEN NULL ELSE $0 END)").apply(log, this);
	}
	
	@Override
	public void visit(Substitute substitute) {
		Template.newInstance("REPLACE($0,$1,$2)").apply(substitute, this);
	}
	
	@Override
	public void visit(Find find) {
		Template findTemplate;
		if(find.getStartNum() == null) {
			// LOCATE returns 0 when the substring is absent, and this is turned into NULL. When a
			// start position is given, it is passed as the third LOCATE argument.
			findTemplate = Template.newInstance("CASE WHEN LOCATE($1, $0) = 0 THEN NULL ELSE LOCATE($1, $0) END");
		}else {
			findTemplate = Template.newInstance("CASE WHEN LOCATE($1, $0, $2) = 0 THEN NULL ELSE LOCATE($1, $0, $2) END");			
		}
		findTemplate.apply(find, this);
	}
	
	
	@Override
	public void visit(CaseWhen caseWhen) {
		Template t;
		if (caseWhen.getElseExpression() == null) {
			t = Template.newInstance("CASE WHEN $0 THEN $1 ELSE NULL END");
		} else {
			t = Template.newInstance("CASE WHEN $0 THEN $1 ELSE $2 END");
		}
		t.apply(caseWhen, this);
	}
	
	@Override
	public void visit(Left left) {
		// Without a character count, one character is taken from the start.
		if(left.getNumChars() == null) {
			Template.newInstance("SUBSTR($0,1,1)").apply(left, this);		
		}else {
			Template.newInstance("SUBSTR($0,1,$1)").apply(left, this);				
		}
	}
	
	@Override
	public void visit(Right right) {
		// Without a character count, one character is taken from the end.
		if(right.getNumChars() == null) {
			Template.newInstance("RIGHT($0,1)").apply(right, this);		
		}else {
			Template.newInstance("RIGHT($0,$1)").apply(right, this);				
		}
	}
	

	
	@Override
	public void visit(Parentheses parentheses) {
		Template.newInstance("($0)").apply(parentheses, this);
	}
	
	@Override
	public void visit(Sum sum) {
		// An empty OVER() gives every row the total over the whole result set, not a grouped
		// value. The sum is computed after casting to DECIMAL(38,8).
		Template.newInstance("SUM(CAST($0 AS DECIMAL(38,8))) OVER()")
		.apply(sum, this);
	}
	
	@Override
	public void visit(Stdev stdev) {
		// This is a window aggregate over the full result set, computed on DECIMAL(38,8) values,
		// like visit(Sum).
		Template.newInstance("STDDEV(CAST($0 AS DECIMAL(38,8))) OVER()")
		.apply(stdev, this);
	}
	
	@Override
	public void visit(Avg avg) {
		// This is a window aggregate over the full result set, computed on DECIMAL(38,8) values,
		// like visit(Sum).
		Template.newInstance("AVG(CAST($0 AS DECIMAL(38,8))) OVER()")
		.apply(avg, this);
	}

	@Override
	public void visit(Min min) {
		// Unlike Sum, Avg and Stdev, Min and Max apply no cast, so they keep the operand's own
		// type.
		Template.newInstance("MIN($0) OVER()")
		.apply(min, this);
	}
	
	@Override
	public void visit(Max max) {
		Template.newInstance("MAX($0) OVER()")
		.apply(max, this);
	}
		
	/**
	 * When both sides are strings, each side is normalized and the operator is appended with no
	 * spaces, so ' A' = 'a' is true. Otherwise the operands are compared as given.
	 */
	private void visitStringComparison(ComparisonOperator ctx, String operator) {
		if (ctx.getLeftOperand().getFieldType() == FieldType.STRING
				&& ctx.getRightOperand().getFieldType() == FieldType.STRING) {
			prepareStringComparison(ctx.getLeftOperand()).accept(this);
			append(operator);
			prepareStringComparison(ctx.getRightOperand()).accept(this);
		} else {
			Template.newInstance(String.format("$0 %s $1", operator)).apply(ctx, this);
		}
	}

	// Null becomes an empty string, then the value is trimmed and lower-cased.
	private static Expression prepareStringComparison(Expression ctx) {
		// Builds expression nodes rather than text, so callers must call accept with this visitor
		// to emit them. A field f renders roughly as LOWER(TRIM(BOTH ' ' FROM (CASE WHEN f IS NULL
		// THEN '' ELSE f END))).
		final Predicates.IsNull isNull = new Predicates.IsNull(ctx);
		final CaseWhen casewhen = new CaseWhen(isNull, new StringLiteral(""), ctx);
		final Trim trim = new Trim(Trim.Type.BOTH, new StringLiteral(" "), casewhen);
		return new Lower(trim);
	}
	
	/**
	 * Returns true for date-typed expressions and for Text wrapping a date-typed argument. This
	 * lets Concat format both kinds the same way.
	 */
	private static boolean isDateTypeField(Expression expr) {
		return expr.getFieldType().isDateType() || (expr instanceof Text
				&& ((Text) expr).getArgument().getFieldType().isDateType());
	}

}
