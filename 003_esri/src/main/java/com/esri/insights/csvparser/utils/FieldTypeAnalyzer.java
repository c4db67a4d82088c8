package com.esri.insights.csvparser.utils;

import com.esri.insights.api.FieldType;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public final class FieldTypeAnalyzer {

    /**
     * Optional sign followed by digits only; no spaces, decimal point or exponent.
     */
    private final static Pattern INT_PATTERN = Pattern.compile("[-+]?\\d+");
    /**
     * Ten, the digit count of 2147483647; any shorter digit run always fits in an int.
     */
    private final static int MAX_INT_DIGITS = Integer.toString(Integer.MAX_VALUE).length();

    private FieldTypeAnalyzer() {
        // utility class
    }

    /**
     * analyzeType only yields these types, so combine rejects any other type to keep the widening
     * order below meaningful.
     */
    private static void checkIsCsvFieldType(@Nullable FieldType type) {
        if (type == null) {
            return;
        }
        switch (type) {
            case STRING:
            case INT:
            case DOUBLE:
                return;
            default:
                throw new IllegalArgumentException(
                        "csv types must be either null, STRING, INT, or DOUBLE types but was " + type);
        }
    }

    /**
     * Widens along null, INT, DOUBLE, STRING: null yields the other side, STRING wins, two INTs
     * stay INT, and INT with DOUBLE gives DOUBLE.
     */
    @Nullable
    public static FieldType combine(@Nullable FieldType left, @Nullable FieldType right) {
        checkIsCsvFieldType(left);
        checkIsCsvFieldType(right);
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        if (left == FieldType.STRING || right == FieldType.STRING) {
            return FieldType.STRING;
        }
        if (left == FieldType.INT && right == FieldType.INT) {
            return FieldType.INT;
        }
        return FieldType.DOUBLE;
    }

    @Nullable
    public static FieldType analyzeType(@Nullable FieldType currentType, @Nullable String val) {
        // types are attempted to be reused if they have already been inferred
        // but if they have not, eventually CSV types become STRING, INT, or DOUBLE types.
        // the following code attempts to infer those types
        if (currentType == FieldType.STRING) {
            // STRING is terminal, so later cells are not inspected.
            return FieldType.STRING;
        }
        // Empty and "null" cells become null and keep the current type, so blanks never widen a
        // column.
        val = preprocessCell(val);
        if (val == null) {
            return currentType;
        }
        // Once a column is DOUBLE, an integer-looking cell still returns DOUBLE; the type never
        // narrows.
        if ((currentType == null || currentType == FieldType.INT) && isInt(val)) {
            return FieldType.INT;
        }
        if (isDouble(val)) {
            // infer new double type
            return FieldType.DOUBLE;
        }
        // infer new string type
        return FieldType.STRING;
    }

    private static boolean isInt(String val) {
        if (!INT_PATTERN.matcher(val).matches()) {
            return false;
        }
        // The sign is not counted: "-2147483648" has 10 digits and goes on to the exact parse.
        int numDigits = (val.charAt(0) != '-' && val.charAt(0) != '+') ? val.length() : val.length() - 1;
        if (numDigits < MAX_INT_DIGITS) {
            return true;
        }
        // Ten digits may still overflow, e.g. "2147483648" fails parseInt and gives false.
        if (numDigits == MAX_INT_DIGITS) {
            // check that the value fits into the int range
            try {
                Integer.parseInt(val.trim());
                return true;
            } catch (NumberFormatException ignore) {
                return false;
            }
        }
        return false;
    }

    private static boolean isDouble(String val) {
        // The first-character check keeps text such as "NaN", "Infinity" or ".5" away from
        // Double.parseDouble, which would accept it.
        switch (val.length()) {
            case 0:
                return false;
            case 1:
                if (!Character.isDigit(val.charAt(0))) {
                    return false;
                }
                break;
            default:
                char first = val.charAt(0);
                if (!(Character.isDigit(first) || (first == '-' || first == '+') && Character.isDigit(val.charAt(1)))) {
                    return false;
                }
                // Java type suffixes such as "1d" or "2F" are also accepted by Double.parseDouble.
                char last = val.charAt(val.length() - 1);
                if (last == 'd' || last == 'D' || last == 'f' || last == 'F') {
                    return false;
                }
        }
        try {
            double doubleVal = Double.parseDouble(val);
            // Overflowing text such as "1e400" parses to infinity and is rejected.
            return Double.isFinite(doubleVal);
        } catch (NumberFormatException ignore) {
            return false;
        }
    }

    /**
     * Parse cell value into given type. Throw {@link NumberFormatException} if unable to parse, so wrap this call
     * with {@link FieldTypeAnalyzer#analyzeType(FieldType, String)}.
     *
     * @param cell Cell value for parsing
     * @param type Field type to parse
     * @return the field value
     */
    public static Object parse(String cell, FieldType type) {
        // Blank and "null" cells return null before the switch; a non-null type is needed only
        // when the cell has content.
        cell = preprocessCell(cell);
        if (cell != null) {
            switch (type) {
                case INT:
                    return Integer.parseInt(cell);
                case DOUBLE:
                    return Double.parseDouble(cell);
                default:
                    return cell;
            }
        }
        return null;
    }

    /**
     * Check cell value for being empty or null. If it's not - return String cell representation.
     * This method is responsible for NULL and empty {@link String CELLS} conversion, so it's important to preprocess cells
     * before {@link FieldTypeAnalyzer#analyzeType(FieldType, String)} for determine appropriate type and
     * before {@link FieldTypeAnalyzer#parse(String, FieldType)} for establish correct value conversion.
     *
     * @param value Cell value for checking
     * @return non null non empty string cell representation if it's not empty, otherwise {@code null}
     */
    public static String preprocessCell(String value) {
        // Case-insensitive, so "NULL" also counts as missing; whitespace-only text is kept as a
        // value.
        return value == null || value.isEmpty() || "null".equalsIgnoreCase(value) ? null : value;
    }

}
