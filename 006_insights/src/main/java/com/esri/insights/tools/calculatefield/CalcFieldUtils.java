/*
 * Guesses how the values of a SQL expression are written: either the decimal separator in numeric
 * text, or a date pattern in the database's hh24/mi token style. Each guess has two forms. One
 * form evaluates a single expression with a bare SELECT. The other samples up to 500 rows of a
 * hosted dataset's table in a seeded random order and judges all of them. Separators are decided
 * by a DecimalGuesser fed trimmed values. Dates are tried against DATE_FORMATS in order through
 * the shared parse helper, and "DIGITS" is returned instead of a pattern when the values are plain
 * numbers.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.workspace.AGSConnection;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.lang.math.NumberUtils;

public class CalcFieldUtils extends CalcFieldUtilsBase {

    /**
     * The expression is placed into the SELECT unchanged. If removing quotes, commas and dots
     * leaves only digits, the text is matched directly with quotes removed, so "'1,5'" is matched
     * as "1,5" with no database trip. Otherwise the expression is evaluated once, and its value,
     * or an empty string for null, is matched. Any failure is rethrown as a RuntimeException.
     */
    public static DecimalSeparator getDecimalSeparator(final String st, RelationalDataStoreService relationalDataStoreService) {
        final String sql = new StringTemplate("SELECT ${st} as value")
                .put("st", st)
                .build();

        final DecimalGuesser guesser = new DecimalGuesser();
        if (NumberUtils.isDigits(st.replaceAll("[',.]", ""))) {
            guesser.match(st.replaceAll("'", ""));
        } else {
            try (final AGSConnection conn = relationalDataStoreService.getConnection();
                 final PreparedStatement ps = conn.prepareStatement(sql);
                 final ResultSet rs = ps.executeQuery()) {
                // A SELECT with no FROM returns one row, so the result of next() is not checked.
                rs.next();
                final String value = rs.getString("value");
                guesser.match(value == null ? "" : value.trim());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return guesser.getSeparator();
    }

    public static DecimalSeparator getDecimalSeparator(final String expr, final HostedDataset dataset, RelationalDataStoreService relationalDataStoreService) throws SQLException {
        // SETSEED in the subquery fixes the seed that RANDOM() uses, so repeated calls on the same
        // table draw the same 500-row sample.
        final String sql = new StringTemplate("SELECT ${expr} as value, (SELECT SETSEED(0.5)) FROM ${table} ORDER BY RANDOM() LIMIT 500")
                .put("table", SQLUtils.escapeIdentifier(dataset.getTable()))
                .put("expr", expr)
                .build();
        final DecimalGuesser guesser = new DecimalGuesser();
        AGSConnection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = relationalDataStoreService.getConnection();
            ps = conn.prepareStatement(sql);
            // Autocommit is turned off before the query so the fetch size can stream the sample in
            // batches. The finally block turns it back on before the connection is closed.
            conn.setAutocommit(false);
            ps.setFetchSize(100);   // fetch rows in batches of 100
            rs = ps.executeQuery();
            while (rs.next()) {
                final String value = rs.getString("value");
                guesser.match(value == null ? "" : value.trim());
            }
            rs.close();
            ps.close();
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.setAutocommit(true);
                conn.close();
            }
        }

        return guesser.getSeparator();
    }


    public static String getDateFormatSQL(String expr, RelationalDataStoreService relationalDataStoreService) {
        final String sql = new StringTemplate("SELECT ${st} as value")
                .put("st", expr)
                .build();

        // The expression is evaluated only when its word characters are not all digits. If the
        // evaluated value is digits, the method answers "DIGITS" at once.
        if (!NumberUtils.isDigits(expr.replaceAll("\\W+", ""))) {
            // evaluate the expression to get its actual value
            try (final AGSConnection conn = relationalDataStoreService.getConnection();
                 final PreparedStatement ps = conn.prepareStatement(sql);
                 final ResultSet rs = ps.executeQuery();) {
                rs.next();

                expr = rs.getString("value");
                if (expr == null) {
                    expr = "";
                }
                if (NumberUtils.isDigits(expr.trim())) {
                    return "DIGITS";
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }


        // Quotes are dropped and each run of non-word characters becomes "-", so slashes, dots,
        // colons and spaces all compare as the same separator.
        expr = expr.replaceAll("'", "").trim().replaceAll("\\W+", "-");
        String dateFormat = "MM-dd-yy";
        boolean formatMatch = false;
        // The first format that parses wins. An empty value never parses and keeps the MM-dd-yy
        // default.
        for (SimpleDateFormat format : DATE_FORMATS) {
            if (!expr.isEmpty()) {
                formatMatch = parse(expr, format);
            }
            if (formatMatch) {
                dateFormat = format.toPattern();
                break;
            }
        }

        // Converts the Java pattern to database tokens; for example "MM-dd-yy-HH-mm" becomes
        // "MM-dd-yy-hh24-mi". HH-mm is replaced before the bare HH so the minutes are converted
        // too.
        return dateFormat.replace("hh-mm", "hh-mi").replace("HH-mm", "hh24-mi").replace("HH", "hh24").replace("-a", "-am");
    }

    public static String getDateFormatSQL(String expr, HostedDataset dataset, RelationalDataStoreService relationalDataStoreService) throws SQLException {
        String dateFormat = "MM-dd-yy";
        final String sql = new StringTemplate("SELECT ${expr} as value, (SELECT SETSEED(0.5)) FROM ${table} ORDER BY RANDOM() LIMIT 500")
                .put("table", SQLUtils.escapeIdentifier(dataset.getTable()))
                .put("expr", expr)
                .build();
        boolean formatMatch = false;
        ArrayList<String> records = new ArrayList<>();

        try (final AGSConnection conn = relationalDataStoreService.getConnection();
             final Statement ps = conn.createStatement();
             final ResultSet rs = ps.executeQuery(sql);) {

            // Null values are skipped. A numeric value of any of the four listed types ends the
            // scan with "DIGITS". Other non-string types are ignored.
            while (rs.next()) {
                Object v = rs.getObject("value");
                if (v == null)
                    continue;
                if (v instanceof String) {
                    String value = ((String) v).trim().replaceAll("\\W+", "-");;
                    records.add(value);
                } else if (v instanceof BigDecimal || v instanceof Integer || v instanceof Long || v instanceof Double) {
                    return "DIGITS";
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // A format is accepted only when every sampled record parses; the inner loop stops at the
        // first failure. An empty record leaves formatMatch as it was. With no records, the
        // default is returned.
        for (SimpleDateFormat format : DATE_FORMATS) {
            for (String record : records){
                if (NumberUtils.isDigits(record)) {
                    return "DIGITS";
                }
                if (!record.isEmpty()) {
                    formatMatch = parse(record, format);
                }
                if (!formatMatch) {
                    break;
                }
            }
            if (formatMatch) {
                dateFormat = format.toPattern();
                break;
            }
        }

        return dateFormat.replace("hh-mm", "hh-mi").replace("HH-mm", "hh24-mi").replace("HH", "hh24").replace("-a", "-am");
    }

    /**
     * Returns false for a null input or any parse exception instead of throwing, so the callers
     * can simply try the next format.
     */
    private static boolean parse(String date, SimpleDateFormat df) {
        try {
            return date != null && df.parse(date) != null;
        } catch (Exception ex) {
            return false;
        }
    }
}
