/*
 * Models converting a text expression to a DOUBLE, with an optional decimal delimiter. Delim maps
 * "." and "," to constants. DecimalGuesser counts the sample strings that match each pattern and
 * picks a delimiter from those counts.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class Value extends BaseFunction {
    /**
     * Matches grouped numbers with comma or apostrophe separators and an optional dot fraction, or
     * digits ending in a dot fraction. "1,234.5" and "12.5" both match.
     */
    private static final Pattern DOT_PATTERN = Pattern.compile("^-?(\\d{1,3}[,'])+(\\d{3})(\\.\\d+)?$|^-?\\d*(\\.\\d+)$");
    /**
     * The mirror of DOT_PATTERN, with dot or apostrophe grouping and a comma fraction. "1.234,5"
     * and "12,5" both match.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile("^-?(\\d{1,3}[.'])+(\\d{3})(,\\d+)?$|^-?\\d*(,\\d+)$");

    private final Expression term;
    private final Delim delim;

    public Value(Expression term) {
        this(term, null);
    }

    public Value(Expression term, Delim delim) {
        super(term);
        this.term = term;
        this.delim = delim;

        if (!term.getFieldType().isText()) {
            throw CalculationException.invalidFunction(this);
        }
    }

    public Expression getTerm() {
        return term;
    }

    @Nullable
    public Delim getDelim() {
        return delim;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.extended().visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.DOUBLE;
    }

    @Override
    public boolean isWindowFunction() {
        return term.isWindowFunction();
    }

    public enum Delim {
        DOT("."), COMMA(",");

        final String symbol;

        Delim(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Matching is exact on the symbol string. Anything else, including null, throws.
         */
        public static Delim fromString(String text) {
            for (Delim delim : Delim.values()) {
                if (delim.symbol.equals(text)) {
                    return delim;
                }
            }

            throw InsightsException.unknown("Unsupported delimiter: " + text);
        }
    }

    public static class DecimalGuesser {

        private int dot = 0;
        private int comma = 0;

        /**
         * Returns only 0 or 1, because find() is checked once.
         */
        private static int matchCount(String value, Pattern pattern) {
            int count = 0;
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                count++;
            }
            return count;
        }

        /**
         * A string can count for both patterns. "1,234" matches DOT as grouping and COMMA as a
         * fraction, so it adds one to each counter.
         */
        public void match(String text) {
            this.dot += matchCount(text, DOT_PATTERN);
            this.comma += matchCount(text, COMMA_PATTERN);
        }

        public Delim getSeparator() {
            // Only a strict majority picks COMMA. A tie, including no input at all, gives DOT.
            if (comma > dot) {
                return Delim.COMMA;
            }
            return Delim.DOT;
        }
    }
}
