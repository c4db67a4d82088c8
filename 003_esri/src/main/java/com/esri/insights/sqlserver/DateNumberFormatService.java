/*
 * Works out how date-like and number-like values of a SQL Server dataset are written.
 * guessDateFormat and guess each turn a value's term into SQL through
 * SqlServerExpressionVisitorExt. If that SQL is already a plain digit literal they stop there;
 * otherwise they sample up to 500 randomly ordered rows of the dataset's table source through the
 * shared SQLServerSQLRunner, passing the CancellationService given at construction. Date samples
 * are normalized to dash-separated strings, handed to DateTimeFormatService to pick a Java
 * pattern, and mapped to a DateFormatInfo through a static table. Number samples are fed to a
 * Value.DecimalGuesser, whose separator is returned.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.expressions.Value;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.DateTimeFormatService;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.utils.DateFormatInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

import static java.util.Map.entry;

public class DateNumberFormatService
{
    /**
     * Maps the Java date patterns that DateTimeFormatService.findJavaDateFormat can report to SQL
     * Server format descriptors. Keys use '-' between fields because queryDateFormat rewrites
     * sample separators to '-' before detection. Patterns with h and a (12-hour) and with H
     * (24-hour), and with or without fractional seconds, get their own keys, though many share the
     * same descriptor values. Map.ofEntries throws IllegalArgumentException on a duplicate key
     * during class initialization, so every new key must be distinct.
     */
    private static final Map<String, DateFormatInfo> guessFormatCodeLookup = Map.ofEntries(
            entry("y-M-d-h:m:s.S-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 2, 102)),
            entry("y-M-d-H:m:s.S", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 2, 102)),
            entry("M-d-y-h:m:s-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 1, 101)),
            entry("M-d-y-H:m:s", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 1, 101)),
            entry("d-M-y-h:m:s-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 3, 103)),
            entry("d-M-y-H:m:s", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 3, 103)),
            entry("y-M-d-h:m:s-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 2, 102)),
            entry("y-M-d-H:m:s", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 2, 102)),
            entry("y-d-M-h:m:s.S-a", DateFormatInfo.createYDMFormatTrunc()),
            entry("y-d-M-H:m:s.S", DateFormatInfo.createYDMFormatTrunc()),
            entry("y-d-M-h:m:s-a", DateFormatInfo.createYDMFormat(DateFormatInfo.getDatetime2Type())),
            entry("y-d-M-H:m:s", DateFormatInfo.createYDMFormat(DateFormatInfo.getDatetime2Type())),
            entry("MMM-d-y-h:m:s-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 7, 107)),
            entry("MMM-d-y-H:m:s", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 7, 107)),
            entry("d-MMM-y-h:m:s-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 6, 106)),
            entry("d-MMM-y-H:m:s", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 6, 106)),
            entry("y-MMM-d-h:m:s-a", DateFormatInfo.createYMMMDFormat(DateFormatInfo.getDatetime2Type())),
            entry("y-MMM-d-H:m:s", DateFormatInfo.createYMMMDFormat(DateFormatInfo.getDatetime2Type())),
            entry("MMMM-d-y-h:m:s-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 7, 107)),
            entry("MMMM-d-y-H:m:s", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 7, 107)),
            entry("d-MMMM-y-h:m:s-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 6, 106)),
            entry("d-MMMM-y-H:m:s", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 6, 106)),
            entry("y-MMMM-d-h:m:s-a", DateFormatInfo.createYMMMDFormat(DateFormatInfo.getDatetime2Type())),
            entry("y-MMMM-d-H:m:s", DateFormatInfo.createYMMMDFormat(DateFormatInfo.getDatetime2Type())),

            entry("M-d-y-h:m-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 1, 101)),
            entry("M-d-y-H:m", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 1, 101)),
            entry("d-M-y-h:m-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 3, 103)),
            entry("d-M-y-H:m", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 3, 103)),
            entry("y-M-d-h:m-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 2, 102)),
            entry("y-M-d-H:m", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 2, 102)),
            entry("y-d-M-h:m-a", DateFormatInfo.createYDMFormat(DateFormatInfo.getDatetime2Type())),
            entry("y-d-M-H:m", DateFormatInfo.createYDMFormat(DateFormatInfo.getDatetime2Type())),
            entry("M-d-y-h-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 1, 101)),
            entry("d-M-y-h-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 3, 103)),
            entry("y-M-d-h-a", new DateFormatInfo(DateFormatInfo.getDatetime2Type(), 2, 102)),
            entry("y-d-M-h-a", DateFormatInfo.createYDMFormat(DateFormatInfo.getDatetime2Type())),
            entry("M-d-y-H", DateFormatInfo.createDateTimeFormatNominute(1, 101)),
            entry("d-M-y-H", DateFormatInfo.createDateTimeFormatNominute(3, 103)),
            entry("y-M-d-H", DateFormatInfo.createDateTimeFormatNominute(2, 102)),
            entry("y-d-M-H", DateFormatInfo.createYDMFormatNominute()),

            entry("MMM-d-y", new DateFormatInfo(DateFormatInfo.getDateType(), 7, 107)),
            entry("d-MMM-y", new DateFormatInfo(DateFormatInfo.getDateType(), 6, 106)),
            entry("y-MMM-d-H", DateFormatInfo.createYMMMDFormatNominute()),
            entry("y-MMM-d", DateFormatInfo.createYMMMDFormat(DateFormatInfo.getDateType())),
            entry("MMMM-d-y", new DateFormatInfo(DateFormatInfo.getDateType(), 7, 107)),
            entry("d-MMMM-y", new DateFormatInfo(DateFormatInfo.getDateType(), 6, 106)),
            entry("y-MMMM-d-H", DateFormatInfo.createYMMMDFormatNominute()),
            entry("y-MMMM-d", DateFormatInfo.createYMMMDFormat(DateFormatInfo.getDateType())),
            entry("M-d-y", new DateFormatInfo(DateFormatInfo.getDateType(), 1, 101)),
            entry("d-M-y", new DateFormatInfo(DateFormatInfo.getDateType(), 3, 103)),
            entry("y-M-d", new DateFormatInfo(DateFormatInfo.getDateType(), 2, 102)),
            entry("y-d-M", DateFormatInfo.createYDMFormat(DateFormatInfo.getDateType())),
            entry("h:m:s-a", DateFormatInfo.createTimeFormat()),
            entry("H:m:s", DateFormatInfo.createTimeFormat()),
            entry("h:m-a", DateFormatInfo.createTimeFormat()),
            entry("H:m", DateFormatInfo.createTimeFormat()),
            entry("m:s", DateFormatInfo.createTimeFormatNohour()));

    /**
     * Runs the sampling queries; shared by both guessing paths.
     */
    private final SQLServerSQLRunner sqlRunner;

    /**
     * Passed to every sampling query so a long-running query can be cancelled.
     */
    private final CancellationService cancellationService;

    public DateNumberFormatService(SQLServerSQLRunner sqlRunner, CancellationService cancellationService)
    {
        this.sqlRunner = sqlRunner;
        this.cancellationService = cancellationService;
    }

    /**
     * Returns the digits format without touching the database when the translated term is a quoted
     * or bare digit literal; otherwise samples column values through queryDateFormat.
     */
    public DateFormatInfo guessDateFormat(SqlServerDataset dataset, DateValue dateValue)
    {
        // The visitor is given this service as well as the dataset.
        SqlServerExpressionVisitor newVisitor = new SqlServerExpressionVisitorExt(dataset, this);
        dateValue.getTerm()
                 .accept(newVisitor);
        String expression = newVisitor.toSql();
        // Quotes are stripped first so that a literal such as '20210304' counts as digits and
        // yields the digits format.
        if (NumberUtils.isDigits(expression.replace("'", "")
                                           .trim()))
        {
            return DateFormatInfo.createDigitsFormat();
        }

        return queryDateFormat(dataset, expression);
    }

    /**
     * Samples up to 500 rows in random order (ORDER BY newid()) so detection sees a spread of
     * values rather than only the first rows of the table.
     */
    private DateFormatInfo queryDateFormat(SqlServerDataset dataset, String expr)
    {
        String sql = new StringTemplate("select top 500 ${expr} as value  from (${source}) t order by newid()")
                .put("source", dataset.getQuerySpec()
                                      .getTableSource())
                .put("expr", expr)
                .build();
        return sqlRunner.query(sql,
                               rs ->
                               {
                                   List<String> records = new ArrayList<>();
                                   while (rs.next())
                                   {
                                       // Nulls are skipped and add nothing to the sample list.
                                       Object v = rs.getObject("value");
                                       if (v == null)
                                       {
                                           continue;
                                       }

                                       if (v instanceof String)
                                       {
                                           // Normalizes each sample to the dash-separated shape
                                           // used by the lookup keys. A 'T' followed by a digit
                                           // becomes '-'. A dot is kept only right after an h:m:s
                                           // group, so fractional seconds survive. Any other run
                                           // of characters that are not letters, digits, '.' or
                                           // ':' becomes one '-'. For example
                                           // "2021-03-04T10:20:30.5" becomes
                                           // "2021-03-04-10:20:30.5", "04.03.2021" becomes
                                           // "04-03-2021" and "2021/03/04" becomes "2021-03-04".
                                           String value = ((String) v).trim()
                                                                      .replaceAll("T(?=(\\d))", "-")
                                                                      .replaceAll("(?<!(\\d{1,2}:\\d{1,2}:\\d{1,2}))\\.", "-")
                                                                      .replaceAll("[^a-zA-Z.\\d:]+", "-");
                                           records.add(value);
                                       } else if (v instanceof BigDecimal || v instanceof Integer)
                                       {
                                           // A single numeric sample (BigDecimal or Integer) ends
                                           // the scan at once and classifies the whole column as
                                           // digits, whatever the other rows hold.
                                           return DateFormatInfo.createDigitsFormat();
                                       }
                                   }

                                   // Reached only when no numeric sample was seen; the list may
                                   // hold fewer than 500 entries because of skipped nulls and
                                   // other value types.
                                   return fromTemplates(records);
                               },
                               cancellationService);
    }

    private static DateFormatInfo fromTemplates(List<String> records)
    {
        // The special result "DIGITS" is turned into the digits format before the table lookup.
        String javaFormat = DateTimeFormatService.findJavaDateFormat(records);
        if ("DIGITS".equals(javaFormat))
        {
            return DateFormatInfo.createDigitsFormat();
        }

        // A pattern with no table entry is not rejected; it is wrapped as an unknown format that
        // keeps the detected Java pattern.
        DateFormatInfo info = guessFormatCodeLookup.get(javaFormat);
        if (info == null)
        {
            info = DateFormatInfo.createUnknownFormat(javaFormat);
        }
        return info;
    }


    /**
     * Guesses the decimal separator of a numeric value. A digit literal is matched directly;
     * otherwise up to 500 random rows are sampled and every row is fed to one shared
     * DecimalGuesser.
     */
    public Value.Delim guess(SqlServerDataset dataset, Value value)
    {
        Value.DecimalGuesser guesser = new Value.DecimalGuesser();
        SqlServerExpressionVisitor newVisitor = new SqlServerExpressionVisitorExt(dataset, this);
        value.getTerm()
             .accept(newVisitor);
        String expression = newVisitor.toSql();
        // Quotes, commas and dots are removed only for the test; the guesser still sees the
        // separators. For example "'1.234,5'" passes the test and "1.234,5" is matched.
        if (NumberUtils.isDigits(expression.replaceAll("[',.]", "")))
        {
            guesser.match(expression.replace("'", ""));
        } else
        {
            // Built like the date sampling query, but run through a QuerySpecification derived
            // from the dataset's own spec.
            String sql = new StringTemplate("SELECT TOP(500) ${expr} as value FROM (${source}) t ORDER BY NEWID()")
                    .put("expr", expression)
                    .put("source", dataset.getQuerySpec()
                                          .getTableSource())
                    .build();
            QuerySpecification querySpec = QuerySpecification.newInstance(sql, dataset.getQuerySpec());
            sqlRunner.query(querySpec,
                            rs ->
                            {
                                while (rs.next())
                                {
                                    String result = rs.getString("value");
                                    // A null row is still counted, as an empty string, and every
                                    // other value is trimmed before matching.
                                    guesser.match(result == null ? "" : result.trim());
                                }
                                return guesser;
                            },
                            cancellationService);
        }
        // The result comes from the guesser's accumulated state; the value returned by the query
        // lambda is not used.
        return guesser.getSeparator();
    }
}
