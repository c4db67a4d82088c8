/*
 * Infers column types from text cells and turns cell text into typed values, using only static
 * methods and no shared state. getNumberTypeAndValueAsString sorts one cell into INTEGER, BIGINT,
 * FLOAT or TEXT and returns it with a normalised string. getAdjustedType folds each new cell type
 * into the type already seen for the column: numbers widen, date kinds merge, and any other
 * conflict falls back to TEXT. getValue then turns a cell into an Integer, Double,
 * epoch-millisecond count or the string itself, based on the TableField's type and format.
 */
package com.esri.insights;

import com.esri.insights.api.analysis.Format;
import com.esri.insights.api.fileoperations.TableField;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.temporal.ChronoField;

import org.apache.commons.lang3.math.NumberUtils;

public final class FieldTypeHandler {

    private static final Integer OVER_BIGINT = Integer.MAX_VALUE;
    private static final Integer UNDER_BIGINT = Integer.MIN_VALUE;

    private FieldTypeHandler() {
    }


    /**
     * The first sample sets the type and TEXT never changes once reached; otherwise the new type
     * picks the merge rule, so INTEGER then FLOAT gives FLOAT and FLOAT then DATE gives TEXT;
     * newType must be non-null here, since a switch on null throws NullPointerException.
     */
    public static ParserFieldType getAdjustedType(ParserFieldType oldType, ParserFieldType newType) {
        ParserFieldType adjustedType;
        if (oldType == null) {
            adjustedType = newType;
        } else if (oldType == ParserFieldType.TEXT) {
            adjustedType = oldType;
        } else {
            switch (newType) {
                case BIGINT:
                    adjustedType = adjustBigInt(newType, oldType);
                    break;
                case FLOAT:
                    adjustedType = adjustFloat(newType, oldType);
                    break;
                case INTEGER:
                    adjustedType = adjustInteger(newType, oldType);
                    break;
                case DATE:
                case DATETIME:
                case TIME:
                    adjustedType = adjustDateTime(newType, oldType);
                    break;
                case OID:
                case TEXT:
                case PERCENTAGE:
                    // These types survive only when both sides match, so OID followed by TEXT
                    // becomes TEXT.
                    adjustedType = oldType.equals(newType) ? oldType : ParserFieldType.TEXT;
                    break;
                default:
                    adjustedType = ParserFieldType.TEXT;
                    break;
            }
        }
        return adjustedType;
    }

    /**
     * A BIGINT after INTEGER widens to BIGINT, and FLOAT absorbs BIGINT because a float column can
     * already hold it.
     */
    private static ParserFieldType adjustBigInt(ParserFieldType newType, ParserFieldType oldType) {
        ParserFieldType adjustedType;
        if (oldType == ParserFieldType.INTEGER) {
            adjustedType = ParserFieldType.BIGINT;
        } else if (oldType == ParserFieldType.FLOAT) {
            adjustedType = ParserFieldType.FLOAT;
        } else {
            adjustedType = oldType.equals(newType) ? oldType : ParserFieldType.TEXT;
        }
        return adjustedType;
    }

    private static ParserFieldType adjustFloat(ParserFieldType newType, ParserFieldType oldType) {
        ParserFieldType adjustedType;
        if (oldType == ParserFieldType.INTEGER || oldType == ParserFieldType.BIGINT) {
            // Change to FLOAT.
            adjustedType = ParserFieldType.FLOAT;
        } else {
            adjustedType = oldType.equals(newType) ? oldType : ParserFieldType.TEXT;
        }
        return adjustedType;
    }

    /**
     * INTEGER never narrows a wider numeric column: BIGINT and FLOAT stay as they are.
     */
    private static ParserFieldType adjustInteger(ParserFieldType newType, ParserFieldType oldType) {
        ParserFieldType adjustedType;
        if (oldType == ParserFieldType.BIGINT) {
            adjustedType = ParserFieldType.BIGINT;
        } else if (oldType == ParserFieldType.FLOAT) {
            adjustedType = ParserFieldType.FLOAT;
        } else {
            adjustedType = oldType.equals(newType) ? oldType : ParserFieldType.TEXT;
        }
        return adjustedType;
    }

    /**
     * Two different date kinds, such as DATE then TIME, merge into DATETIME; a date after any type
     * for which isDateTime is false gives TEXT.
     */
    private static ParserFieldType adjustDateTime(ParserFieldType newType, ParserFieldType oldType) {
        ParserFieldType adjustedType;
        if (oldType.isDateTime()) {
            if (oldType != newType) {
                adjustedType = ParserFieldType.DATETIME;
            } else {
                adjustedType = oldType;
            }
        } else {
            adjustedType = ParserFieldType.TEXT;
        }
        return adjustedType;
    }

    /**
     * Blank, whitespace-only and literal "null" cells are trimmed to null, which isCreatable
     * rejects, so they come back as TEXT with a null value.
     */
    public static TypeAndValue getNumberTypeAndValueAsString(String thisStr) {
        String value = getTrimmedString(thisStr);
        // Rejects a trailing d/D/f/F suffix that isCreatable accepts, so "1.5f" stays TEXT rather
        // than becoming FLOAT.
        if (NumberUtils.isCreatable(value) && "dDfF".indexOf(value.charAt(value.length() - 1)) < 0) {
            try {
                // Used as a syntax and range test: "42" yields INTEGER "42", while "3000000000"
                // overflows int and goes to handleDouble.
                Integer.valueOf(value);
                return new TypeAndValue(ParserFieldType.INTEGER, value);
            } catch (Exception ignored) {
                return handleDouble(value);
            }
        } else {
            return new TypeAndValue(ParserFieldType.TEXT, value);
        }
    }

    private static String getTrimmedString(String thisStr) {
        String value = thisStr;
        if (value != null) {
            value = value.trim();
            if (value.isEmpty() || "null".equals(value)) {
                value = null;
            }
        }
        return value;
    }

    /**
     * NaN, infinite or unparseable text yields TEXT; "2.5" yields FLOAT "2.5"; "1e3" is whole but
     * inside the int range, so it yields FLOAT "1000.0".
     */
    private static TypeAndValue handleDouble(String value) {

        try {
            Double v = Double.parseDouble(value);
            if (!Double.isNaN(v) && !Double.isInfinite(v)) {

                // Whole numbers outside the int range but within the long range become BIGINT.
                BigInteger whole = (v == Math.rint(v)) && ((v > OVER_BIGINT || v < UNDER_BIGINT))
                        ? getWholeLongValue(value, v) : null;
                // Fractional values, values beyond the long range, and in-range whole numbers all
                // get the double's own string, e.g. "1e20" becomes FLOAT "1.0E20".
                if (whole != null) {
                    return new TypeAndValue(ParserFieldType.BIGINT, whole.toString());
                } else {
                    return new TypeAndValue(ParserFieldType.FLOAT, v.toString());
                }
            }
        } catch (Exception ignored) {
        }

        return new TypeAndValue(ParserFieldType.TEXT, value);
    }

    /**
     * BigDecimal keeps every digit the double may have rounded, so "9007199254740993" stays exact;
     * a nonzero fraction throws ArithmeticException and returns null, which makes the caller
     * choose FLOAT.
     */
    private static BigInteger getWholeLongValue(String value, Double v) {
        BigInteger whole;
        try {
            whole = new BigDecimal(value).toBigIntegerExact();
        } catch (ArithmeticException e) {
            return null;
        } catch (NumberFormatException e) {
            // When BigDecimal cannot read the text, the parsed double is used instead, but only if
            // it lies within the long range.
            if (v < Long.MIN_VALUE || v >= Long.MAX_VALUE) {
                return null;
            }
            whole = BigInteger.valueOf(v.longValue());
        }
        // Fewer than 64 bits means it fits a signed long: 2^63 has bitLength 64 and is rejected,
        // while -2^63 has 63 and is kept.
        return whole.bitLength() < Long.SIZE ? whole : null;
    }

    /**
     * Returns null for blank or "null" cells and for numeric text the matching NumberUtils check
     * rejects.
     */
    public static Object getValue(String string, TableField tableField) {
        string = getTrimmedString(string);
        if (string == null) {
            return null;
        }

        Object value;
        switch (tableField.getFieldType()) {
            case OID:
            case INT:
                value = NumberUtils.isParsable(string) ? NumberUtils.toInt(string) : null;
                break;
            case DOUBLE:
                value = NumberUtils.isCreatable(string) ? NumberUtils.toDouble(string) : null;
                break;

            case DATE:
                value = getDateValue(string, tableField);
                break;

            default:
                value = string;
        }

        return value;
    }

    /**
     * DATE text "1970-01-02" gives 86400000 (midnight UTC), TIME text "01:00:00" gives 3600000
     * milliseconds of the day, and anything else is read as a Timestamp in UTC; text in the wrong
     * pattern makes valueOf throw IllegalArgumentException.
     */
    private static Object getDateValue(String string, TableField tableField) {
        Object value;
        if (tableField.getFormat() == Format.DATE) {
            value = Date.valueOf(string).toLocalDate().atTime(0, 0).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli();
        } else if (tableField.getFormat() == Format.TIME) {
            value = Time.valueOf(string).toLocalTime().get(ChronoField.MILLI_OF_DAY);
        } else {
            value = Timestamp.valueOf(string).toLocalDateTime().atZone(ZoneId.of("UTC")).toInstant().toEpochMilli();
        }
        return value;
    }

    /**
     * Immutable pair of the inferred type and its normalised text; the text is null for blank
     * cells.
     */
    public static class TypeAndValue {
        private final ParserFieldType type;
        private final String valueAsString;

        public TypeAndValue(ParserFieldType type, String valueAsString) {
            this.type = type;
            this.valueAsString = valueAsString;
        }

        public ParserFieldType getFieldType() {
            return type;
        }

        public String getValueAsString() {
            return valueAsString;
        }
    }
}
