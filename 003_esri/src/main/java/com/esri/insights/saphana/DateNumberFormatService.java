/*
 * Guesses the format of a date expression for SAP HANA by turning its term into SQL with the
 * visitor, returning the "DIGITS" marker for plain numeric literals and otherwise sampling up to
 * 500 values from the dataset. The sampled strings are normalised and handed to
 * DateTimeFormatService, whose Java pattern is converted into a database format.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.expressions.DateValue;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.DateTimeFormatService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.HanaVisitor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class DateNumberFormatService {
    private HanaSQLRunner sqlRunner;

    public DateNumberFormatService(HanaSQLRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    private static String fromTemplates(List<String> records) {
        String javaFormat = DateTimeFormatService.findJavaDateFormat(records);
        // The "DIGITS" marker bypasses conversion and is returned as is.
        if ("DIGITS".equals(javaFormat)) {
            return javaFormat;
        }
        return DateTimeFormatService.toDatabaseFormat(javaFormat, "yy", "month", "month",
                "FF7");
    }

    public String guessDateFormat(HanaDataset dataset, DateValue dateValue) {
        HanaVisitor newVisitor = new HanaVisitor(dataset, this);
        dateValue.getTerm().accept(newVisitor);
        String expression = newVisitor.toSql();
        // Single quotes are stripped first, so a quoted literal such as '123' still counts as
        // digits.
        if (NumberUtils.isDigits(expression.replaceAll("'", "").trim())) {
            return "DIGITS";
        }

        return queryDateFormat(dataset, expression);
    }

    private String queryDateFormat(HanaDataset dataset, String expr) {
        // The unordered row_number() sample takes whichever 500 rows the database yields first;
        // the unquoted alias comes back upper-cased, hence the outer "VALUE".
        String sql = new StringTemplate(
                "SELECT \"VALUE\" FROM (SELECT row_number() over () as rownum, ${expr} as value FROM (${source})" +
                        " t) WHERE rownum <= 500")
                .put("source", dataset.getQuery().getTableSource())
                .put("expr", expr).build();
        return sqlRunner.query(sql, rs -> {
            List<String> records = new ArrayList<>();
            while (rs.next()) {
                Object v = rs.getObject("value");
                // Null values are skipped and never count toward the format guess.
                if (v == null) {
                    continue;
                }

                if (v instanceof String) {
                    // A "T" before a digit becomes "-", and any run of other separators collapses
                    // into one "-", so "12T34 / 56" becomes "12-34-56".
                    String value = ((String) v).trim()
                            .replaceAll("T(?=(\\d))", "-")
                            .replaceAll("[^a-zA-Z.\\d:]+", "-");
                    records.add(value);
                } else if (v instanceof BigDecimal || v instanceof Integer) {
                    // The first numeric value ends the scan at once, discarding strings already
                    // collected.
                    return "DIGITS";
                }
            }
            // If every row was null or of another type, the list is empty when passed on.
            return fromTemplates(records);
        });
    }

}
