/*
 * Translates an expression tree into a single SQL string for the JDBC dialect in use, by visiting
 * each node and appending its SQL to one shared buffer that toSql reads back. Most nodes look up
 * the dialect's SQL template for a matching SQLFunctionName and hand it to Template together with
 * the node and this visitor. Placeholders $0, $1, … stand for the node's operands in order, and
 * the operands are rendered by visiting them in turn, so nested expressions build up recursively.
 * Date and time nodes are delegated to a DateExpressionVisitorJDBC built around this visitor.
 * Field references become enquoted internal column names, aggregates become scalar subqueries over
 * a base query, and null comparisons, IN lists and not-equals get explicit NULL handling.
 */
package com.esri.insights.connector.jdbc;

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
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.services.DateNumberFormatServiceJDBC;
import com.esri.insights.connectors.Template;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * One visit overload per node type, each writing into strBuilder; nothing in this class clears the
 * buffer, so an instance accumulates the SQL of everything visited since construction.
 */
public class ExpressionVisitorJDBC implements ExpressionVisitorExt {

    /**
     * Maps expression field names to their internal column names and supplies the base query that
     * aggregate subqueries select from.
     */
    private final DatasetJDBC dataset;

    private final SQLDialect sqlDialect;

    /**
     * Taken from the dialect once at construction and used to quote column names; string escaping
     * fetches the enquoter from the dialect again instead.
     */
    private final IdentifierEnquoter enquoter;

    /**
     * Sole output buffer: the direct appends below and the append override both write here, and
     * toSql returns its whole content.
     */
    private final StringBuilder strBuilder = new StringBuilder();

    private final DateNumberFormatServiceJDBC dateNumberFormatService;

    /**
     * Handles every date and time node; it is given this visitor, so its operands can be rendered
     * through the same visitor.
     */
    private final DateExpressionVisitorJDBC dateVisitor;

    public ExpressionVisitorJDBC(
            DatasetJDBC dataset,
            DateNumberFormatServiceJDBC dateNumberFormatService,
            SQLDialect sqlDialect) {

        this.dataset = dataset;
        this.sqlDialect = sqlDialect;
        this.enquoter = sqlDialect.getIdentifierEnquoter();
        // The format service is passed straight from the parameter, so building the date visitor
        // before the field assignment below does not leave it with a null service.
        this.dateVisitor = new DateExpressionVisitorJDBC(this, sqlDialect, dataset,
                dateNumberFormatService);
        this.dateNumberFormatService = dateNumberFormatService;
    }

    /**
     * Public write path into the shared buffer, called through the visitor interface; it appends
     * with no separator or escaping.
     */
    @Override
    public void append(String sql) {

        strBuilder.append(sql);
    }

    /**
     * Returns everything appended so far; calling it does not reset the buffer.
     */
    public String toSql() {

        return strBuilder.toString();
    }

    /**
     * DateValue nodes get their type from the date visitor, which can work out a more specific
     * date type; every other node reports its own field type. visitComparison relies on this to
     * tell whether two date operands differ in type.
     */
    public FieldType getExpressionFieldType(Expression expression) {

        if (expression instanceof DateValue) {
            return dateVisitor.getFieldType((DateValue) expression);
        }

        return expression.getFieldType();
    }

    /**
     * Each aggregate (Avg, Min, Max, Sum, Stdev) becomes a scalar subquery over the rows of the
     * referenced fields, not a plain aggregate call.
     */
    @Override
    public void visit(Avg node) {

        visitWindowFunction(node, SQLFunctionName.AVG);
    }

    @Override
    public void visit(Min node) {

        visitWindowFunction(node, SQLFunctionName.MIN);
    }

    @Override
    public void visit(Max node) {

        visitWindowFunction(node, SQLFunctionName.MAX);
    }

    @Override
    public void visit(Sum node) {

        visitWindowFunction(node, SQLFunctionName.SUM);
    }

    @Override
    public void visit(Stdev node) {

        visitWindowFunction(node, SQLFunctionName.STDDEV);
    }

    /**
     * The date and time group below all forward to the date visitor unchanged.
     */
    @Override
    public void visit(Date node) {

        dateVisitor.visit(node);
    }

    @Override
    public void visit(DateDif node) {

        dateVisitor.visit(node);
    }

    @Override
    public void visit(TimeDif node) {

        dateVisitor.visit(node);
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
    public void visit(DateValue node) {

        dateVisitor.visit(node);
    }

    /**
     * Row numbers come from the key column itself when possible, otherwise from the dialect's
     * ROW_NUMBER over the listed columns.
     */
    @Override
    public void visit(RowNum node) {

        var fields = node.getFields();

        // A single OID, SMALLINT or INT field is rendered as the plain column, which needs no
        // window-function support.
        if (isNaturalOid(fields)) {
            visit(fields.get(0));
        } else {
            // ROW_NUMBER requires window functions, so the dialect capability is checked before
            // any SQL is written for this branch.
            sqlDialect.assertCapabilities(List.of(Capabilities.WINDOW_FUNCTIONS));
            // Each field is resolved to its internal column name and quoted; for two fields a and
            // b this yields the quoted names joined as "a, b".
            var fieldsSql = fields.stream()
                    .map(f -> enquoter.enquote(dataset.getField(f.getName())
                            .getInternalName()))
                    .collect(Collectors.joining(", "));

            var rownum = sqlDialect.createSql(SQLFunctionName.ROW_NUMBER, fieldsSql);
            strBuilder.append(rownum);
        }
    }

    @Override
    public void visit(Time node) {

        dateVisitor.visit(node);
    }

    /**
     * Converts text to a number in SQL: quotes and group separators are stripped, the decimal mark
     * is normalised to a dot, and the result is cast to the dialect's FLOAT type only when it
     * passes a basic numeric check; otherwise the value is null.
     */
    @Override
    public void visit(Value node) {

        var delimiter = node.getDelim();

        var innerSql = "";

        // With no explicit delimiter, the format service decides from the dataset and node whether
        // the decimal mark is a dot or a comma.
        if (delimiter == null) {
            delimiter = dateNumberFormatService.guess(dataset, node);
        }

        // The first substitution removes every single quote, in the dialect's escaped form, from
        // the operand text $0; each later step wraps the previous SQL, so innerSql grows as a
        // nested expression.
        var replace = sqlDialect.getFunction(SQLFunctionName.STRING_SUBSTITUTE);
        innerSql = replace.translate("$0",
                String.format("'%s'", sqlDialect.getIdentifierEnquoter()
                        .escape("'")),
                "''");

        // For a DOT delimiter commas are group separators and are removed. Otherwise dots are
        // removed and commas become dots, so "1.234,5" turns into "1234.5".
        if (delimiter == Value.Delim.DOT) {
            innerSql = replace.translate(innerSql, "','", "''");
        } else {
            innerSql = replace.translate(innerSql, "'.'", "''");
            innerSql = replace.translate(innerSql, "','", "'.'");
        }

        // The pattern accepts text containing no ASCII letters anywhere; digits, signs, dots and
        // spaces all pass.
        var isNumericSql = sqlDialect.createSql(SQLFunctionName.REGEX_LIKE,
                innerSql,
                "'^[^a-zA-Z]*$'");

        // Rejects text that is empty or only spaces after the substitutions, so such input yields
        // null rather than a cast of blank text.
        var isLengthGreaterThanZero = sqlDialect.createSql(SQLFunctionName.STRING_LENGTH,
                sqlDialect.createSql(SQLFunctionName.TRIM, "' '", innerSql))
                + " > 0";

        var condition = sqlDialect.createSql(SQLFunctionName.AND,
                isNumericSql,
                isLengthGreaterThanZero);

        var type = sqlDialect.getColumnTypes()
                .get(SQLParameterType.FLOAT);

        // The cast is applied to the cleaned text, not the original operand, so the database
        // parses the normalised form.
        var castSql = sqlDialect.getFunction(SQLFunctionName.CAST)
                .translate(innerSql, type);

        // Builds CASE WHEN numeric-and-non-empty THEN cast ELSE null; the $0 inside is still a
        // placeholder until Template fills it with the node's operand.
        var caseWhenSql = sqlDialect.createSql(SQLFunctionName.CASE_WHEN_ELSE,
                condition,
                castSql,
                "null");

        Template.newInstance(caseWhenSql)
                .apply(node, this);
    }

    /**
     * PointX and PointY use the dialect's ST_X and ST_Y templates with the point as $0.
     */
    @Override
    public void visit(PointX pointX) {

        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.ST_X)
                        .getSql())
                .apply(pointX, this);
    }

    @Override
    public void visit(PointY pointY) {

        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.ST_Y)
                        .getSql())
                .apply(pointY, this);
    }

    /**
     * Geometry literals and geometry filters have no SQL translation here and fail at translation
     * time with an IllegalStateException.
     */
    @Override
    public void visit(GeometryLiteral ctx) {
        throw new IllegalStateException("Generic Connector doesn't support geometry");
    }

    @Override
    public void visit(Predicates.GeometryFilter ctx) {
        throw new IllegalStateException("Generic Connector doesn't support geometry filter");
    }

    @Override
    public void visit(Abs node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.ABS)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Acos node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.ACOS)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Add node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.ADD)
                        .getSql())
                .apply(node, this);
    }

    /**
     * The dialect's AND template joins $0 and $1; each extra child wraps the result again. For
     * four children: AND($0,$1), then AND(AND($0,$1),$2), then AND(AND(AND($0,$1),$2),$3).
     */
    @Override
    public void visit(And node) {

        var and = sqlDialect.getFunction(SQLFunctionName.AND);

        var sql = and.getSql();
        for (var i = 2; i < node.getChildren()
                .size(); ++i) {
            sql = and.translate(sql, "$" + i);
        }

        Template.newInstance(sql)
                .apply(node, this);
    }

    @Override
    public void visit(Asin node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.ASIN)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Ceiling node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CEILING)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Concat node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.STRING_CONCAT)
                        .getSql())
                .apply(node, this);
    }

    /**
     * Turns a value into a boolean test: integer arguments are true only when equal to 1; any
     * other type is lower-cased and compared with the listed truthy words.
     */
    @Override
    public void visit(Condition node) {

        var fieldType = node.getArgument()
                .getFieldType();

        if (fieldType.isInteger()) {
            var sql = "$0 = 1";
            Template.newInstance(sql)
                    .apply(node, this);
        } else {
            // The LOWER template contains $0, so the argument is lower-cased before the IN test
            // and "TRUE" or "Yes" also match.
            var sql = String.format("%s in ('1', 'true','t','yes','y')",
                    sqlDialect.getFunction(SQLFunctionName.LOWER)
                            .getSql());
            Template.newInstance(sql)
                    .apply(node, this);
        }
    }

    @Override
    public void visit(Cos node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.COS)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Divide node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.DIVIDE)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Equals node) {

        visitComparison(node, "=");
    }

    /**
     * Looks up the dataset field by its expression name and writes its quoted internal column
     * name, so the SQL uses the database column rather than the display name.
     */
    @Override
    public void visit(FieldReference node) {

        strBuilder.append(enquoter.enquote(dataset.getField(node.getName())
                .getInternalName()));
    }

    /**
     * Without a start number only $0 and $1 are used; with one, the dialect's three-argument
     * position template is used as is.
     */
    @Override
    public void visit(Find node) {

        String findSql;
        if (node.getStartNum() == null) {
            findSql = sqlDialect.getFunction(SQLFunctionName.STRING_POSITION)
                    .translate("$0", "$1");
        } else {
            findSql = sqlDialect.getFunction(SQLFunctionName.STRING_POSITION_WITH_STARTING_POSITION)
                    .getSql();
        }

        // The position function yields 0 when the substring is absent; the CASE maps that to NULL
        // and otherwise returns the position, so a miss gives NULL and not 0.
        var checkZero = findSql + " = 0";

        var caseWhenElse = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE)
                .translate(checkZero, "NULL", findSql);

        Template.newInstance(caseWhenElse)
                .apply(node, this);
    }

    @Override
    public void visit(Floor node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.FLOOR)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(GreaterThan node) {
        visitComparison(node, ">");
    }

    @Override
    public void visit(GreaterThanOrEquals node) {

        visitComparison(node, ">=");
    }

    /**
     * A missing else branch selects the CASE WHEN template without an ELSE part; otherwise CASE
     * WHEN ELSE is used with the else expression as the third operand.
     */
    @Override
    public void visit(If node) {

        if (node.getElseExpression() == null) {
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CASE_WHEN)
                            .getSql())
                    .apply(node, this);
        } else {
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE)
                            .getSql())
                    .apply(node, this);
        }
    }

    /**
     * LEFT takes the first characters of $0; the count defaults to 1 when none is given.
     */
    @Override
    public void visit(Left node) {

        if (node.getNumChars() == null) {
            // A new Left with an integer literal 1 as count is built so the template's $1 has an
            // operand to fill.
            var defaultNode = new Left(node.getText(), new Numbers.IntegerLiteral(1));

            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.LEFT)
                            .getSql())
                    .apply(defaultNode, this);

        } else {
            // A given count is cast to the dialect's INTEGER type, so a float count such as 3.0 is
            // accepted by databases that need an integer length.
            var cast = sqlDialect.getFunction(SQLFunctionName.CAST);
            var integerType = sqlDialect.getColumnTypes()
                    .get(SQLParameterType.INTEGER);

            var numChars = cast.translate("$1", integerType);
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.LEFT)
                            .translate("$0", numChars))
                    .apply(node, this);
        }
    }

    @Override
    public void visit(LessThan node) {
        visitComparison(node, "<");
    }

    @Override
    public void visit(LessThanOrEquals node) {

        visitComparison(node, "<=");
    }

    @Override
    public void visit(Ln node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.LN)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Log node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.LOG)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Log10 node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.LOG10)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Lower node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.LOWER)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Negation node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.NEGATION)
                        .getSql())
                .apply(node, this);
    }

    /**
     * SUBSTRING is given each operand with its parameter type derived from the operand's field
     * type, for dialects whose template depends on argument types.
     */
    @Override
    public void visit(Mid mid) {

        if (mid.getNumChars() != null) {
            var sql = sqlDialect.createSql(SQLFunctionName.SUBSTRING,
                    "$0",
                    SQLParameterType.fromEsriType(mid.getText()
                            .getFieldType()),
                    "$1",
                    SQLParameterType.fromEsriType(mid.getStartNum()
                            .getFieldType()),
                    "$2",
                    SQLParameterType.fromEsriType(mid.getNumChars()
                            .getFieldType()));
            Template.newInstance(sql)
                    .apply(mid, this);
        } else {
            // With no count, the text's own length is used as the count, which is never shorter
            // than the rest of the string, so the substring runs to the end.
            var sql = sqlDialect.createSql(SQLFunctionName.SUBSTRING,
                    "$0",
                    SQLParameterType.fromEsriType(mid.getText()
                            .getFieldType()),
                    "$1",
                    SQLParameterType.fromEsriType(mid.getStartNum()
                            .getFieldType()),
                    sqlDialect.getFunction(SQLFunctionName.STRING_LENGTH)
                            .getSql(),
                    SQLParameterType.INTEGER);
            Template.newInstance(sql)
                    .apply(mid, this);
        }
    }

    @Override
    public void visit(Multiply node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.MULTIPLY)
                        .getSql())
                .apply(node, this);
    }

    /**
     * A null string literal on the right turns the test into IS NOT NULL on the left operand.
     */
    @Override
    public void visit(NotEquals node) {

        var right = node.getRightOperand();
        if (right instanceof StringLiteral && ((StringLiteral) right).getValue() == null) {
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.IS_NOT_NULL)
                            .getSql())
                    .apply(node, this);
        } else {
            var notEquals = "$0 <> $1";
            var isNullLeft = sqlDialect.getFunction(SQLFunctionName.IS_NULL)
                    .getSql();
            var isNullRight = sqlDialect.getFunction(SQLFunctionName.IS_NULL)
                    .translate("$1");
            // Rows where either side is NULL count as not equal: for left NULL and right 'a' the
            // OR makes the result true, where a bare <> would give unknown and drop the row.
            var finalSql = String.format("(%s OR %s OR %s)", notEquals, isNullLeft, isNullRight);
            Template.newInstance(finalSql)
                    .apply(node, this);
        }
    }

    @Override
    public void visit(Now node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.NOW)
                        .getSql())
                .apply(node, this);
    }

    /**
     * Number literals are written in their Java string form with no quoting or cast.
     */
    @Override
    public void visit(NumberLiteral node) {

        strBuilder.append(node.getValue());
    }

    /**
     * Same nesting as And: each child beyond the second wraps the OR template again, so n children
     * give n−1 nested ORs.
     */
    @Override
    public void visit(Or node) {

        var or = sqlDialect.getFunction(SQLFunctionName.OR);

        var sql = or.getSql();
        for (var i = 2; i < node.getChildren()
                .size(); ++i) {
            sql = or.translate(sql, "$" + i);
        }

        Template.newInstance(sql)
                .apply(node, this);
    }

    /**
     * Keeps the user's grouping explicit in the SQL around the single operand.
     */
    @Override
    public void visit(Parentheses node) {

        Template.newInstance("($0)")
                .apply(node, this);
    }

    @Override
    public void visit(Power node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.POWER)
                        .getSql())
                .apply(node, this);
    }

    /**
     * With no count the literal 1 is put straight into the RIGHT template; a given count is cast
     * to the dialect's INTEGER type as in Left.
     */
    @Override
    public void visit(Right node) {

        if (node.getNumChars() == null) {
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.RIGHT)
                            .translate("$0", 1))
                    .apply(node, this);
        } else {
            var cast = sqlDialect.getFunction(SQLFunctionName.CAST);
            var integerType = sqlDialect.getColumnTypes()
                    .get(SQLParameterType.INTEGER);

            var numChars = cast.translate("$1", integerType);
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.RIGHT)
                            .translate("$0", numChars))
                    .apply(node, this);
        }
    }

    /**
     * One child rounds to the dialect's default precision; two children use ROUND_TO with each
     * operand's parameter type derived from its field type.
     */
    @Override
    public void visit(Round node) {

        if (node.getChildren()
                .size() == 1) {
            var sql = sqlDialect.createSql(SQLFunctionName.ROUND, "$0");
            Template.newInstance(sql)
                    .apply(node, this);
        } else {
            var sql = sqlDialect.createSql(SQLFunctionName.ROUND_TO,
                    "$0",
                    SQLParameterType.fromEsriType(node.getChildren()
                            .get(0)
                            .getFieldType()),
                    "$1",
                    SQLParameterType.fromEsriType(node.getChildren()
                            .get(1)
                            .getFieldType()));
            Template.newInstance(sql)
                    .apply(node, this);
        }
    }

    @Override
    public void visit(Sin node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.SIN)
                        .getSql())
                .apply(node, this);
    }

    /**
     * The value is escaped by the dialect's enquoter and wrapped in single quotes; a null value is
     * written as an empty quoted string.
     */
    @Override
    public void visit(StringLiteral ctx) {

        strBuilder.append("'")
                .append(ctx.getValue() == null
                        ? ""
                        : sqlDialect.getIdentifierEnquoter()
                        .escape(ctx.getValue()))
                .append("'");
    }

    @Override
    public void visit(Substitute node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.STRING_SUBSTITUTE)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Subtract node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.SUBTRACT)
                        .getSql())
                .apply(node, this);
    }

    @Override
    public void visit(Tan node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TAN)
                        .getSql())
                .apply(node, this);
    }

    /**
     * Concatenating the operand with an empty string literal makes the database convert it to
     * text.
     */
    @Override
    public void visit(Text node) {

        var concat = sqlDialect.getFunction(SQLFunctionName.STRING_CONCAT);

        Template.newInstance(concat.translate("$0", "''"))
                .apply(node, this);
    }

    /**
     * BOTH trims both ends and LEADING the left; every other trim type falls through to trimming
     * the right.
     */
    @Override
    public void visit(Trim node) {
        if (node.getTrimType() == Trim.Type.BOTH) {
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TRIM)
                            .getSql())
                    .apply(node, this);
        } else if (node.getTrimType() == Trim.Type.LEADING) {
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TRIM_LEFT)
                            .getSql())
                    .apply(node, this);
        } else {
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TRIM_RIGHT)
                            .getSql())
                    .apply(node, this);
        }
    }

    @Override
    public void visit(Upper ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.UPPER)
                        .getSql())
                .apply(ctx, this);
    }

    @Override
    public void visit(NullIf ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.NULLIF)
                        .getSql())
                .apply(ctx, this);
    }

    /**
     * CaseWhen always uses the CASE WHEN ELSE template, so the node has to supply an else operand.
     */
    @Override
    public void visit(CaseWhen caseWhen) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE)
                        .getSql())
                .apply(caseWhen, this);
    }

    /**
     * The remaining one-to-one mappings each apply the dialect's template for the matching
     * function to the node's operands.
     */
    @Override
    public void visit(Numbers.Mod ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.MOD)
                        .getSql())
                .apply(ctx, this);
    }

    @Override
    public void visit(Strings.Position ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.STRING_POSITION)
                        .getSql())
                .apply(ctx, this);
    }

    @Override
    public void visit(Numbers.Truncate ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TRUNCATE)
                        .getSql())
                .apply(ctx, this);
    }

    /**
     * The date is converted to epoch milliseconds and applied as a long literal, so $0 in the
     * template becomes that number.
     */
    @Override
    public void visit(Dates.DateLiteral ctx) {
        Numbers.LongLiteral longCtx = new Numbers.LongLiteral(ctx.getValue()
                .getTime());
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.DATE_FROM_MILLISECONDS)
                        .getSql())
                .apply(longCtx, this);
    }

    /**
     * Time literals are handled the same way as dates, through the dialect's
     * TIME_FROM_MILLISECONDS template.
     */
    @Override
    public void visit(Dates.TimeLiteral ctx) {
        Numbers.LongLiteral longCtx = new Numbers.LongLiteral(ctx.getValue()
                .getTime());
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TIME_FROM_MILLISECONDS)
                        .getSql())
                .apply(longCtx, this);
    }

    /**
     * Integer and long literals are written in their Java string form without quoting.
     */
    @Override
    public void visit(Numbers.IntegerLiteral ctx) {
        strBuilder.append(ctx.getValue());
    }

    @Override
    public void visit(Numbers.LongLiteral ctx) {
        strBuilder.append(ctx.getValue());
    }

    /**
     * Epoch milliseconds are put directly into the template and appended, bypassing Template since
     * there is no operand to render.
     */
    @Override
    public void visit(Dates.TimestampLiteral ctx) {
        var sql = sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS)
                .translate(ctx.getValue()
                        .toInstant()
                        .toEpochMilli());
        strBuilder.append(sql);
    }

    @Override
    public void visit(Predicates.Between ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.BETWEEN)
                        .getSql())
                .apply(ctx, this);
    }

    @Override
    public void visit(Predicates.IsNull ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.IS_NULL)
                        .getSql())
                .apply(ctx, this);
    }

    @Override
    public void visit(Predicates.IsNotNull ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.IS_NOT_NULL)
                        .getSql())
                .apply(ctx, this);
    }

    @Override
    public void visit(Predicates.Not ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.NOT)
                        .getSql())
                .apply(ctx, this);
    }

    @Override
    public void visit(Predicates.Like ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.LIKE)
                        .getSql())
                .apply(ctx, this);
    }

    /**
     * SQL IN never matches NULL, so NULL entries are taken out of the list and handled by a
     * separate IS NULL test.
     */
    @Override
    public void visit(Predicates.In ctx) {
        var inTemplate = "$0 IN (%s)";

        // Only non-null parameters keep placeholders, so the numbering below stays contiguous.
        var parameters = ctx.getParameters()
                .stream()
                .filter(f -> !(f instanceof Null))
                .collect(Collectors.toList());

        var count = parameters.size();

        // The left side is $0, so list items are numbered from $1: two remaining items give
        // "$1,$2".
        var in = IntStream.range(1, count + 1)
                .mapToObj(i -> "$" + i)
                .collect(Collectors.joining(","));
        // With no non-null parameter, the list holds NULL alone.
        inTemplate = String.format(inTemplate, count == 0 ? "NULL" : in);
        var left = ctx.getLeft();

        // If the original list held any NULL, the test becomes an OR of the IN and $0 IS NULL. For
        // x IN (1, NULL, 3) this gives x IN ($1,$2) or x IS NULL, with $1 and $2 filled by 1 and
        // 3.
        if (ctx.getParameters()
                .stream()
                .anyMatch(f -> f instanceof Null)) {
            var isNullTemplate = sqlDialect.getFunction(SQLFunctionName.IS_NULL)
                    .getSql();
            inTemplate = sqlDialect.getFunction(SQLFunctionName.OR)
                    .translate(inTemplate, isNullTemplate);
        }

        // A fresh In built from the filtered parameters keeps the operand positions in line with
        // the placeholders just built.
        var newContext = new Predicates.In(left, parameters);

        Template.newInstance(inTemplate)
                .apply(newContext, this);
    }

    @Override
    public void visit(Strings.CharLength ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.STRING_LENGTH)
                        .getSql())
                .apply(ctx, this);
    }

    @Override
    public void visit(Dates.Extract ctx) {
        dateVisitor.visit(ctx);
    }

    @Override
    public void visit(Atan ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.ATAN)
                        .getSql())
                .apply(ctx, this);
    }

    /**
     * Only INT and FLOAT targets map to a dialect column type; any other target throws before
     * anything is written.
     */
    @Override
    public void visit(Cast ctx) {

        String type;

        switch (ctx.getToDataType()) {
            case INT:
                type = sqlDialect.getColumnTypes().get(SQLParameterType.INTEGER);
                break;
            case FLOAT:
                type = sqlDialect.getColumnTypes().get(SQLParameterType.FLOAT);
                break;
            default:
                throw new IllegalStateException("unknown cast type");
        }

        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CAST)
                .translate("$0", type)).apply(ctx, this);
    }

    @Override
    public void visit(Numbers.SinH ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.SINH)
                .getSql()).apply(ctx, this);
    }

    @Override
    public void visit(Numbers.Sign ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.SIGN)
                .getSql()).apply(ctx, this);
    }

    @Override
    public void visit(Numbers.CosH ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.COSH)
                .getSql()).apply(ctx, this);
    }

    @Override
    public void visit(Numbers.TanH ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.TANH)
                .getSql()).apply(ctx, this);
    }

    @Override
    public void visit(Dates.CurrentTime ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CURRENT_TIME)
                .getSql()).apply(ctx, this);
    }

    @Override
    public void visit(Dates.CurrentDate ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CURRENT_DATE)
                .getSql()).apply(ctx, this);
    }

    /**
     * SQL NULL keyword, written as is.
     */
    @Override
    public void visit(Null ctx) {
        strBuilder.append("NULL");
    }

    @Override
    public void visit(Dates.CurrentTimestamp ctx) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.CURRENT_TIMESTAMP)
                .getSql()).apply(ctx, this);
    }

    @Override
    public void visit(Substring node) {
        Template.newInstance(sqlDialect.getFunction(SQLFunctionName.SUBSTRING)
                .getSql())
                .apply(node, this);
    }

    /**
     * Wraps the aggregate in a scalar subquery: (SELECT AVG($0) FROM (base query) t ), where the
     * base query covers only the fields the expression references, so the aggregate runs over the
     * dataset rather than the current row.
     */
    private void visitWindowFunction(Expression expression, SQLFunctionName function) {

        var sourceSql = getBaseQuery(expression);

        var template = String.format("(SELECT %s FROM (%s) t )",
                sqlDialect.getFunction(function)
                        .getSql(),
                sourceSql);

        Template.newInstance(template)
                .apply(expression, this);
    }

    /**
     * Collects the referenced field names, keeps the dataset fields with those names in dataset
     * order, asks the dataset for the entity type serving them, and returns that query's table
     * source.
     */
    private String getBaseQuery(Expression expression) {

        var usedFieldNames = getFields(expression);
        var usedFields = dataset.getFields()
                .stream()
                .filter(field -> usedFieldNames.contains(field.getName()))
                .collect(Collectors.toList());
        var sourceEntityType = dataset.getEntityTypeForFields(usedFields);

        return dataset.getQuerySpecification(sourceEntityType, usedFields, sqlDialect)
                .getTableSource();
    }

    /**
     * Returns field names in visiting order; a field used twice appears twice, which is harmless
     * because getBaseQuery only tests membership.
     */
    private static List<String> getFields(Expression expression) {

        var fields = new ArrayList<String>();
        getFields(expression, fields);

        return fields;
    }

    /**
     * Depth-first walk over the children: field references are recorded, any other child is
     * searched further. Only children are inspected, so the node passed in is itself never
     * recorded.
     */
    private static void getFields(Expression expression, List<String> fields) {

        var children = expression.getChildren();

        for (var child : children) {
            if (child instanceof FieldReference) {
                fields.add(((FieldReference) child).getName());
            } else {
                getFields(child, fields);
            }
        }
    }

    /**
     * Shared by the ordering and equality operators: it picks an IS NULL test, a timestamp cast of
     * both sides, or a plain infix comparison.
     */
    private void visitComparison(ComparisonOperator ctx, String operator) {

        var right = ctx.getRightOperand();

        // A null string literal on the right makes the comparison an IS NULL test on the left,
        // whatever the operator.
        if (right instanceof StringLiteral && ((StringLiteral) right).getValue() == null) {
            Template.newInstance(sqlDialect.getFunction(SQLFunctionName.IS_NULL)
                            .getSql())
                    .apply(ctx, this);
        } else if (right.getFieldType()
                .isDateType() && ctx.getLeftOperand()
                .getFieldType()
                .isDateType()
                && getExpressionFieldType(right) != getExpressionFieldType(ctx.getLeftOperand())) {

            // Both operands are dates of different kinds, such as a date against a timestamp, so
            // both sides are cast to the dialect's TIMESTAMP type before comparing.
            var cast = sqlDialect.getFunction(SQLFunctionName.CAST);
            var timestampType = sqlDialect.getColumnTypes()
                    .get(SQLParameterType.TIMESTAMP);
            var leftText = cast.translate("$0", timestampType);

            var rightText = cast.translate("$1", timestampType);
            Template.newInstance(String.format("%s %s %s", leftText, operator, rightText))
                    .apply(ctx, this);
        } else {
            // Default case: $0, the operator, and $1 joined with spaces, for example "$0 >= $1".
            Template.newInstance(String.format("$0 %s $1", operator))
                    .apply(ctx, this);
        }
    }

    /**
     * True only for exactly one field whose type is OID, SMALLINT or INT; empty or multi-field
     * lists return false.
     */
    private static boolean isNaturalOid(List<FieldReference> fields) {

        if (fields.size() != 1) {
            return false;
        }

        var fieldReference = fields.get(0);
        return FieldType.OID == fieldReference.getFieldType()
                || FieldType.SMALLINT == fieldReference.getFieldType()
                || FieldType.INT == fieldReference.getFieldType();
    }
}
