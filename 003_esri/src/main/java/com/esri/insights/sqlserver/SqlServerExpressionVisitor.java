/*
 * Translates an expression tree into SQL Server SQL by visiting each node and appending text to
 * one shared buffer, which toSql returns. Most visit methods pass a template to Template.apply
 * with the node and this visitor, where $0, $1 and $2 stand for the node's operands. The And, Or,
 * In and Substring methods instead write their parts directly and send each child back through
 * accept. Field references are resolved through a name-to-field map built once in the constructor.
 * The buffer is never cleared, so each instance builds one SQL string, and visiting a second tree
 * appends to the first.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.expressions.Abs;
import com.esri.insights.api.expressions.Acos;
import com.esri.insights.api.expressions.Add;
import com.esri.insights.api.expressions.And;
import com.esri.insights.api.expressions.Asin;
import com.esri.insights.api.expressions.Atan;
import com.esri.insights.api.expressions.CaseWhen;
import com.esri.insights.api.expressions.Cast;
import com.esri.insights.api.expressions.Ceiling;
import com.esri.insights.api.expressions.ComparisonOperator;
import com.esri.insights.api.expressions.Concat;
import com.esri.insights.api.expressions.Condition;
import com.esri.insights.api.expressions.Cos;
import com.esri.insights.api.expressions.Dates;
import com.esri.insights.api.expressions.Divide;
import com.esri.insights.api.expressions.Equals;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.ExpressionVisitor;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.Find;
import com.esri.insights.api.expressions.Floor;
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
import com.esri.insights.api.expressions.Mid;
import com.esri.insights.api.expressions.Multiply;
import com.esri.insights.api.expressions.Negation;
import com.esri.insights.api.expressions.NotEquals;
import com.esri.insights.api.expressions.Now;
import com.esri.insights.api.expressions.Null;
import com.esri.insights.api.expressions.NullIf;
import com.esri.insights.api.expressions.NumberLiteral;
import com.esri.insights.api.expressions.Numbers;
import com.esri.insights.api.expressions.Operator;
import com.esri.insights.api.expressions.Or;
import com.esri.insights.api.expressions.Parentheses;
import com.esri.insights.api.expressions.Power;
import com.esri.insights.api.expressions.Predicates;
import com.esri.insights.api.expressions.Right;
import com.esri.insights.api.expressions.Round;
import com.esri.insights.api.expressions.Sin;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Strings;
import com.esri.insights.api.expressions.Substitute;
import com.esri.insights.api.expressions.Substring;
import com.esri.insights.api.expressions.Subtract;
import com.esri.insights.api.expressions.Tan;
import com.esri.insights.api.expressions.Text;
import com.esri.insights.api.expressions.Trim;
import com.esri.insights.api.expressions.Upper;
import com.esri.insights.connectors.Template;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Map;
import java.util.stream.Collectors;

public class SqlServerExpressionVisitor implements ExpressionVisitor {

    /**
     * SQL Server decimal type with 38 digits of precision, 15 of them after the decimal point.
     */
    protected static final String DECIMAL_NUMBER_FRMT = "Decimal(38,15)";
    /**
     * SQL type name placed into the Power and arithmetic templates through String.format.
     */
    private static final String FLOAT = "float";
    /**
     * Output buffer that every visit method and append write into, in visiting order; it is
     * protected so subclasses can write to it too.
     */
    protected final StringBuilder sql = new StringBuilder();
    /**
     * Fields keyed by the name expressions use; the value supplies the internal name that is
     * written into the SQL.
     */
    private final Map<String, SqlServerField> aliasFields;

    public SqlServerExpressionVisitor(Collection<SqlServerField> fields) {
        // Collectors.toMap throws IllegalStateException if two fields share a name, so field names
        // must be unique.
        this.aliasFields = fields.stream().collect(Collectors.toMap(AbstractField::getName, f -> f));
    }

    /**
     * A quote is doubled because that is how SQL escapes it inside a literal, so it's becomes
     * 'it''s'.
     */
    private static String escapeSingleQuotes(String str) {
        return str.replace("'", "''");
    }

    /**
     * Returns everything appended so far, or an empty string if nothing has been visited.
     */
    public String toSql() {
        return sql.toString();
    }

    @Override
    public void append(String sql) {
        this.sql.append(sql);
    }

    @Override
    public void visit(Condition node) {
        if (node.getArgument().getFieldType().isInteger()) {
            Template.newInstance("$0 = 1").apply(node, this);
        } else {
            Template.newInstance("lower($0) in ('1', 'true','t','yes','y')").apply(node, this);
        }
    }

    @Override
    public void visit(If node) {
        Template template;
        if (node.getElseExpression() == null) {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE NULL END");
        } else {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE $2 END");
        }
        template.apply(node, this);
    }

    @Override
    public void visit(Mid mid) {
        if (mid.getNumChars() != null) {
            Template.newInstance("substring($0, CAST($1 as int), CAST($2 as int))").apply(mid, this);
        } else {
            Template.newInstance("substring($0, CAST($1 as int), LEN($0))").apply(mid, this);
        }
    }

    @Override
    public void visit(Text node) {
        if (node.getChildren().get(0).getFieldType().isDateType()) {
            Template.newInstance("convert(varchar, $0, 120)").apply(node, this);
        } else {
            Template.newInstance("$0").apply(node, this);
        }
    }

    @Override
    public void visit(FieldReference ctx) {
        SqlServerField field = aliasFields.get(ctx.getName());
        if (field != null) {
            sql.append(IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName()));
        }
    }
    @Override
    public void visit(Divide ctx) {
        Template.newInstance("($0) / CAST(NULLIF($1,0) as Decimal(38,15))").apply(ctx, this);
    }
    @Override
    public void visit(Round ctx) {
        if (ctx.getChildren().size() == 1) {
            Template.newInstance("ROUND($0, 0)").apply(ctx,this);
        } else {
            Template.newInstance("ROUND($0, $1)").apply(ctx,this);
        }
    }
    @Override
    public void visit(Multiply ctx) {
        arithmeticOperation(ctx, "*");
    }
    @Override
    public void visit(NullIf ctx){
        Template.newInstance("NULLIF($0, $1)").apply(ctx, this);
    }
    @Override
    public void visit(Numbers.Mod ctx) {
        Template.newInstance("($0) % ($1)").apply(ctx, this);
    }
    @Override
    public void visit(Concat ctx) {
        Template.newInstance("CONCAT($0, $1)").apply(ctx, this);
    }
    @Override
    public void visit(Power ctx) {
        String powerTemplate = "POWER(CAST($0 AS %s), CASE WHEN $0 < 0 AND CEILING(ABS(CAST(($1) AS NUMERIC(38,15)) %% 1)) != 0 THEN NULL ELSE $1 END)";
        Template.newInstance(String.format(powerTemplate, FLOAT)).apply(ctx, this);
    }
    @Override
    public void visit(Add ctx) {
        arithmeticOperation(ctx, "+");
    }

    @Override
    public void visit(Strings.Position ctx) {
        Template.newInstance("CHARINDEX(CAST($0 AS varchar(max)), CAST($1 AS varchar(max)))").apply(ctx, this);
    }

    @Override
    public void visit(Subtract ctx) {
        arithmeticOperation(ctx, "-");
    }

    @Override
    public void visit(Trim ctx) {
        if (ctx.getTrimType().equals(Trim.Type.BOTH)) {
            Template.newInstance("RTRIM(LTRIM($1))").apply(ctx, this);
        } else if (ctx.getTrimType().equals(Trim.Type.LEADING)) {
            Template.newInstance("LTRIM($1)").apply(ctx, this);
        } else if (ctx.getTrimType().equals(Trim.Type.TRAILING)) {
            Template.newInstance("RTRIM($1)").apply(ctx, this);
        }
    }

    @Override
    public void visit(Numbers.Truncate ctx) {
        Template.newInstance("ROUND($0, $1, 1)").apply(ctx, this);
    }

    @Override
    public void visit(Dates.DateLiteral ctx) {
        Numbers.LongLiteral epoch = new Numbers.LongLiteral(ctx.getValue().getTime());
        Template.newInstance("DATEADD(mi, $0 / 60000, '19700101')").apply(epoch, this);
    }

    @Override
    public void visit(Dates.TimeLiteral ctx) {
        Numbers.LongLiteral epoch = new Numbers.LongLiteral(ctx.getValue().getTime());
        // whole minutes and the remaining milliseconds are added to the epoch start separately
        Template.newInstance("CAST(DATEADD(ms, $0%60000, DATEADD(mi, $0/60000.0, '19700101')) AS TIME)").apply(epoch, this);

    }


    @Override
    public void visit(Numbers.IntegerLiteral ctx) {
        sql.append(ctx.getValue().toString());
    }

    @Override
    public void visit(Numbers.LongLiteral ctx) {
        sql.append(ctx.getValue().toString());
    }

    @Override
    public void visit(Dates.TimestampLiteral ctx) {
        Numbers.LongLiteral epoch = new Numbers.LongLiteral(ctx.getValue().getTime());
        // whole minutes and the remaining milliseconds are added to the epoch start separately
       Template.newInstance("DATEADD(ms, $0%60000, DATEADD(mi, $0/60000.0, '19700101'))").apply(epoch, this);
    }

    @Override
    public void visit(StringLiteral ctx) {
        sql.append('N').append("'").append(escapeSingleQuotes(ctx.getValue())).append("'");
    }

    @Override
    public void visit(NumberLiteral ctx) {
        sql.append(ctx.getValue());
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
        Template.newInstance("NOT ($0)").apply(ctx, this);
    }

    @Override
    public void visit(LessThan ctx) {
        if (checkOperandsSameType(ctx)) {
            Template.newInstance("$0 < $1").apply(ctx, this);
        } else {
            Template.newInstance(" 0 > 1").apply(ctx, this);
        }
    }

    @Override
    public void visit(Or ctx) {
        Deque<Expression> expressions = new ArrayDeque<>(ctx.getChildren());
        sql.append("(");
        while (expressions.size() > 1) {
            expressions.pop().accept(this);
            sql.append(" OR ");
        }
        expressions.pop().accept(this);
        sql.append(")");
    }

    @Override
    public void visit(LessThanOrEquals ctx) {
        if (checkOperandsSameType(ctx)) {
            Template.newInstance("$0 <= $1").apply(ctx, this);
        } else {
            Template.newInstance(" 0 > 1").apply(ctx, this);
        }
    }

    @Override
    public void visit(GreaterThan ctx) {
        if (checkOperandsSameType(ctx)) {
            Template.newInstance("$0 > $1").apply(ctx, this);
        } else {
            Template.newInstance(" 0 > 1 ").apply(ctx, this);
        }
    }

    @Override
    public void visit(GreaterThanOrEquals ctx) {
        if (checkOperandsSameType(ctx)) {
            Template.newInstance("$0 >= $1").apply(ctx, this);
        } else {
            Template.newInstance(" 0 > 1 ").apply(ctx, this);
        }
    }

    @Override
    public void visit(And ctx) {
        Deque<Expression> expressions = new ArrayDeque<>(ctx.getChildren());
        sql.append("(");
        while (expressions.size() > 1) {
            expressions.pop().accept(this);
            sql.append(" AND ");
        }
        expressions.pop().accept(this);
        sql.append(")");
    }

    @Override
    public void visit(Predicates.Like ctx) {
        Template.newInstance("$0 LIKE $1").apply(ctx, this);
    }

    @Override
    public void visit(NotEquals ctx) {
        if (ctx.getRightOperand() instanceof StringLiteral && ((StringLiteral) ctx.getRightOperand()).getValue() == null) {
            Template.newInstance("$0 IS NOT NULL").apply(ctx, this);
        } else if (checkOperandsSameType(ctx)) {
            Template.newInstance("($0 <> $1 OR $0 IS NULL OR $1 IS NULL)").apply(ctx, this);
        } else {
            Template.newInstance(" 1 = 1 ").apply(ctx, this);
        }
    }

    @Override
    public void visit(Equals ctx) {
        if (ctx.getRightOperand() instanceof StringLiteral && ((StringLiteral) ctx.getRightOperand()).getValue() == null) {
            Template.newInstance("$0 IS NULL").apply(ctx, this);
        } else if (checkOperandsSameType(ctx)) {
            Template.newInstance("$0 = $1").apply(ctx, this);
        } else {
            Template.newInstance(" 1 = 0 ").apply(ctx, this);
        }
    }

    @Override
    public void visit(Predicates.In ctx) {
        int start = sql.length();
        ctx.getLeft().accept(this);
        Deque<Expression> expressions = new ArrayDeque<>(ctx.getParameters());
        sql.append(" IN (");
        while (!expressions.isEmpty()) {
            Expression expression = expressions.pop();
            if (!(expression instanceof Null)) {
                expression.accept(this);
                sql.append(", ");
            }
        }
        // Removes the ", " left after the last rendered value, or renders NULL if no value was rendered.
        if (sql.charAt(sql.length() - 1) == '(') {
            sql.append("NULL");
        } else {
            sql.delete(sql.length()-2, sql.length());
        }
        sql.append(")");

        boolean hasNullInValue = ctx.getParameters().stream().anyMatch(f-> f instanceof Null);
        if (hasNullInValue) {
            // The opening parenthesis is inserted at the recorded start, so the whole IN-or-IS
            // NULL pair stays one unit inside an enclosing AND.
            sql.insert(start, "(");
            sql.append(" or ");
            Expression isNull = new Predicates.IsNull(ctx.getLeft());
            isNull.accept(this);
            sql.append(")");
        }
    }

    @Override
    public void visit(Strings.CharLength ctx) {
        Template.newInstance("LEN($0)").apply(ctx, this);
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
        throw new UnsupportedOperationException("Not implemented");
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
        Template template;
        switch (ctx.getToDataType()) {
            case INT:
                template = Template.newInstance("CAST($0 AS INT)");
                break;
            case FLOAT:
                template = Template.newInstance("CAST($0 AS DECIMAL(38,15))");
                break;
            default:
                throw new IllegalArgumentException("Unknown CAST target type: " + ctx.getToDataType());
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
        Template.newInstance("LOG10(NULLIF(CASE WHEN $0 <= 0 THEN 0 ELSE $0 END, 0))").apply(ctx, this);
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
        Template.newInstance("LOG(NULLIF(CASE WHEN $0 <= 0 THEN 0 ELSE $0 END, 0))").apply(ctx, this);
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
        sql.append("SUBSTRING(");
        ctx.getValue().accept(this);
        sql.append(", ");
        ctx.getFrom().accept(this);
        sql.append(", ");
        ctx.getTo().accept(this);
        sql.append(")");
    }


    @Override
    public void visit(Dates.CurrentTime ctx) {
        sql.append("CAST(GETUTCDATE() AS DATETIME2(0))");
    }

    @Override
    public void visit(Dates.CurrentDate ctx) {
        sql.append("CAST(GETUTCDATE() AS DATE)");
    }

    @Override
    public void visit(Now node) {
        sql.append("CAST(GETUTCDATE() AS DATETIME2(0))");
    }

    @Override
    public void visit(Null ctx) {
        sql.append("NULL");
    }

    @Override
    public void visit(Dates.CurrentTimestamp ctx) {
        sql.append("CAST(GETUTCDATE() AS DATETIME)");
    }

    @Override
    public void visit(Log ctx) {

        // The first argument becomes NULL when it is at most 0, and the second when it is at most
        // 0 or equal to 1. LOG then returns NULL instead of failing.
        Template.newInstance("LOG(" +
                "CASE WHEN $0 <= 0 THEN NULL ELSE $0 END, " +
                "nullif(CASE WHEN $1 <= 0 OR $1 = 1 THEN 0 ELSE $1 END, 0)" +
                ")").apply(ctx, this);
    }

    @Override
    public void visit(Substitute substitute) {
        Template.newInstance("REPLACE(CONCAT('', $0) COLLATE SQL_Latin1_General_CP1_CS_AS, $1 , $2 )").apply(substitute, this);
    }

    @Override
    public void visit(Find find) {
        Template findTemplate;
        if (find.getStartNum() == null) {
            findTemplate = Template.newInstance("CASE WHEN CHARINDEX(CAST($0 AS varchar(max)), CAST($1 as varchar(max))) = 0 THEN NULL ELSE CHARINDEX(CAST($0 AS varchar(max)), CAST($1 AS varchar(max))) END");
        } else {
            findTemplate = Template.newInstance("CASE WHEN CHARINDEX(CAST($0 AS varchar(max)), CAST($1 AS varchar(max)), CAST($2 AS int)) = 0 THEN NULL ELSE CHARINDEX(CAST($0 AS varchar(max)), CAST($1 AS varchar(max)), CAST($2 AS int)) END");
        }
        findTemplate.apply(find, this);
    }

    @Override
    public void visit(CaseWhen caseWhen) {
        Template template;
        if (caseWhen.getElseExpression() == null) {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE NULL END");
        } else {
            template = Template.newInstance("CASE WHEN $0 THEN $1 ELSE $2 END");
        }
        template.apply(caseWhen, this);
    }

    @Override
    public void visit(Left left) {
        if (left.getNumChars() == null){
            Template.newInstance("LEFT(($0),1)").apply(left, this);
        } else {
            Template.newInstance("LEFT($0,$1)").apply(left, this);
        }
    }

    @Override
    public void visit(Right right) {
        if (right.getNumChars() == null){
            Template.newInstance("RIGHT(($0),1)").apply(right, this);
        } else {
            Template.newInstance("RIGHT($0,$1)").apply(right, this);
        }
    }

    @Override
    public void visit(Parentheses parentheses) {
        Template.newInstance("($0)").apply(parentheses, this);
    }


    /**
     * The left operand is cast to float, and type precedence then makes the whole result float. As
     * a result, 2147483647 + 1 gives 2147483648 instead of an int overflow.
     */
    private void arithmeticOperation(Operator ctx, String op) {
        String template = "CAST(($0) as %s) %s ($1)";
        Template.newInstance(String.format(template, FLOAT, op)).apply(ctx, this);
    }

    /**
     * Unwraps one Text conversion on each side before comparing type families. It returns true
     * only when both sides are numeric, both are text, or both are date types.
     */
    private static boolean checkOperandsSameType(ComparisonOperator ctx) {
        Expression left = ctx.getLeftOperand();
        Expression right = ctx.getRightOperand();
        if (left instanceof Text) {
            left = ((Text)left).getArgument();
        }
        if (right instanceof Text){
            right = ((Text) right).getArgument();
        }
        return (left.getFieldType().isNumeric() && right.getFieldType().isNumeric()) ||
                (left.getFieldType().isText() && right.getFieldType().isText()) ||
                (left.getFieldType().isDateType() && right.getFieldType().isDateType());
    }
}
