/*
 * Classifies a cell's number format once per style into a small kind (date, time, datetime, raw
 * text, percentage, other or none), then uses that kind to infer a column's field type cell by
 * cell and to write cell values as strings into a CSV buffer. Inference begins with analyze() on a
 * column's first real value; after that, analyzeType with the column's current type folds in each
 * new cell, moving the type toward broader types or TEXT. toCsvBufferString writes values for the
 * chosen field type, and parseValueFromCsvBufferString reads those strings back as Java objects.
 * The stored style and formatter are read only on the raw-text string path.
 */
package com.esri.insights.xlsxparser.upload;

import com.esri.insights.ParserFieldType;
import com.esri.insights.api.FieldType;

import java.math.BigInteger;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Instances come only from fromCellStyle, and their kind never changes after construction, so one
 * instance can serve every cell that shares a style.
 */
public final class XLSXCellFormatMetadata {
    /**
     * NONE means no style or no resolvable format, DATE/TIME/DATETIME come from date formats, RAW
     * from the "@" text format, PERCENTAGE from formats like "0.00%", and OTHER covers every
     * remaining format.
     */
    private enum Kind {
        NONE, DATE, TIME, DATETIME, RAW, PERCENTAGE, OTHER
    }

    /**
     * Uses the style's format string, or the built-in format for its index when the string is
     * null; with neither, the result is NONE with a null style. Example: "yyyy-mm-dd" gives DATE,
     * "h:mm" gives TIME, and "m/d", which has neither letter, gives DATETIME.
     */
    @Nonnull
    public static XLSXCellFormatMetadata fromCellStyle(@Nullable CellStyle style, DataFormatter formatter) {
        if (style == null) {
            return new XLSXCellFormatMetadata(null, Kind.NONE, formatter);
        }
        short formatIndex = style.getDataFormat();
        String format = style.getDataFormatString();
        if (format == null) {
            format = BuiltinFormats.getBuiltinFormat(formatIndex);
        }
        if (format == null) {
            return new XLSXCellFormatMetadata(null, Kind.NONE, formatter);
        }
        if (DateUtil.isADateFormat(formatIndex, format)) {
            // Only 'y' and 'h' are tested because 'm' can mean either month or minute.
            boolean formatHasYear = format.contains("y") || format.contains("Y");
            boolean formatHasHour = format.contains("h") || format.contains("H");
            if (formatHasYear && !formatHasHour) {
                return new XLSXCellFormatMetadata(style, Kind.DATE, formatter);
            }
            if (!formatHasYear && formatHasHour) {
                return new XLSXCellFormatMetadata(style, Kind.TIME, formatter);
            }
            return new XLSXCellFormatMetadata(style, Kind.DATETIME, formatter);
        }
        if ("@".equals(format)) {
            return new XLSXCellFormatMetadata(style, Kind.RAW, formatter);
        }
        // "0.00%" matches, but "0%" does not because the pattern needs a decimal point, so it
        // becomes OTHER.
        if (PERCENTAGE_FORMAT_PATTERN.matcher(format).matches()) {
            return new XLSXCellFormatMetadata(style, Kind.PERCENTAGE, formatter);
        }
        return new XLSXCellFormatMetadata(style, Kind.OTHER, formatter);
    }

    /**
     * Types a single value with no earlier column type, which leads to analyze() once the value is
     * non-blank.
     */
    public ParserFieldType analyzeType(XLSXDataType cellType, CharSequence val) {
        return analyzeType(null, cellType, val);
    }

    public ParserFieldType analyzeType(@Nullable ParserFieldType currentType, XLSXDataType cellType, CharSequence val) {
        // Error cells and values that are blank or the text "null" return currentType unchanged,
        // so a column that has seen only such cells keeps a null type.
        if (cellType == XLSXDataType.ERROR || (val = preprocess(val)) == null) {
            return currentType;
        }
        if (currentType == null) {
            return analyze(cellType, val);
        }
        switch (cellType) {
            case INLINE_STRING:
            case SST_STRING:
                return ParserFieldType.TEXT; // Similar to how analyze() handles string types
            case BOOLEAN:
                switch (currentType) {
                    case INTEGER:
                    case BIGINT:
                    case FLOAT:
                        return currentType; // Integers can represent Boolean, so we wouldn't change the inferred type
                    default:
                        return ParserFieldType.TEXT; // Boolean cells in columns that have some other type
                }
            default:
                // Number and formula cells are merged with the current type according to this
                // style's kind.
                return analyzeNumericCell(currentType, val);
        }
    }

    /**
     * Null only when kind is NONE, so the RAW path can read it.
     */
    private final CellStyle style;
    private final Kind kind;
    /**
     * Read only when RAW values are written as strings.
     */
    private final DataFormatter formatter;

    private XLSXCellFormatMetadata(@Nullable CellStyle style, Kind kind, DataFormatter formatter) {
        this.style = style;
        this.kind = kind;
        this.formatter = formatter;
    }

    /**
     * Combines the column's current type with this cell's kind and value, and any mismatch gives
     * TEXT. Example: a column of INTEGER plus an unformatted "3000000000" gives BIGINT, plus "2.5"
     * gives FLOAT, and plus a date-formatted cell gives TEXT.
     */
    private ParserFieldType analyzeNumericCell(ParserFieldType currentType, CharSequence val) {
        switch (currentType) {
            case INTEGER:
                switch (kind) {
                    case NONE:
                    case OTHER:
                        switch (analyzeIntegral(val)) {
                            case BIGINT:
                                return ParserFieldType.BIGINT;
                            case INTEGER:
                                return ParserFieldType.INTEGER;
                            default:
                                if (isDouble(val)) {
                                    return ParserFieldType.FLOAT;
                                } else {
                                    return ParserFieldType.TEXT;
                                }
                        }
                    default:
                        return ParserFieldType.TEXT;
                }
            // A BIGINT column never narrows back to INTEGER, even when this value would fit in an
            // int.
            case BIGINT:
                switch (kind) {
                    case NONE:
                    case OTHER:
                        switch (analyzeIntegral(val)) {
                            case BIGINT:
                            case INTEGER:
                                return ParserFieldType.BIGINT;
                            default:
                                if (isDouble(val)) {
                                    return ParserFieldType.FLOAT;
                                } else {
                                    return ParserFieldType.TEXT;
                                }
                        }
                    default:
                        return ParserFieldType.TEXT;
                }
            // Integer text also parses as a double, so a FLOAT column stays FLOAT for whole
            // numbers.
            case FLOAT:
                switch (kind) {
                    case NONE:
                    case OTHER:
                        if (isDouble(val)) {
                            return ParserFieldType.FLOAT;
                        } else {
                            return ParserFieldType.TEXT;
                        }
                    default:
                        return ParserFieldType.TEXT;
                }
            // TEXT and OID absorb every later value.
            case TEXT:
            case OID:
                return ParserFieldType.TEXT;
            case PERCENTAGE:
                // The column stays PERCENTAGE only while cells keep a percentage format; the value
                // itself is not checked.
                if (kind == Kind.PERCENTAGE) {
                    return ParserFieldType.PERCENTAGE;
                } else {
                    return ParserFieldType.TEXT;
                }
            case DATETIME:
                switch (kind) {
                    case DATETIME:
                    case DATE:
                    case TIME:
                        return isExcelDate(val) ?
                                ParserFieldType.DATETIME : // Date and time may be used to overwrite date, time, or datetime from other cells
                                ParserFieldType.TEXT;
                    default:
                        return ParserFieldType.TEXT;
                }
            // DATE combined with TIME or DATETIME widens to DATETIME, and only another valid DATE
            // cell keeps DATE.
            case DATE:
                switch (kind) {
                    case DATETIME:
                    case TIME:
                        return isExcelDate(val) ?
                                ParserFieldType.DATETIME :
                                ParserFieldType.TEXT;
                    case DATE:
                        return isExcelDate(val) ?
                                ParserFieldType.DATE :
                                ParserFieldType.TEXT;
                    default:
                        return ParserFieldType.TEXT;
                }
            case TIME:
                switch (kind) {
                    case DATETIME:
                    case DATE: // this datetime or date may be used to overwrite column's time content
                        return isExcelDate(val) ?
                                ParserFieldType.DATETIME :
                                ParserFieldType.TEXT;
                    case TIME:
                        return isExcelDate(val) ?
                                ParserFieldType.TIME :
                                ParserFieldType.TEXT;
                    default:
                        return ParserFieldType.TEXT;
                }
        }
        // Reached only for a currentType constant that none of the cases above lists.
        throw new IllegalArgumentException("Unknown currentType");
    }

    /**
     * Zeros, a dot, zeros and a percent sign, with nothing else.
     */
    private static final Pattern PERCENTAGE_FORMAT_PATTERN = Pattern.compile(
            "^0+\\.0+%$"
    );

    /**
     * Trims the value and maps empty text or "null" in any letter case to null, meaning no value;
     * analysis, CSV writing and CSV reading all rely on this.
     */
    @Nullable
    private static String preprocess(CharSequence val) {
        if (val == null) {
            return null;
        }
        String trimmed = val.toString().trim();
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    /**
     * Optional sign followed by digits only, so decimals and exponents fall through to the double
     * check.
     */
    private static final Pattern INT_PATTERN = Pattern.compile("^[-+]?\\d+$");
    /**
     * The digit count of Integer.MAX_VALUE, 10, which is the boundary where analyzeIntegral must
     * actually parse.
     */
    private static final int MAX_INT_DIGITS = Integer.toString(Integer.MAX_VALUE).length();

    /**
     * Cheap pre-check before parsing: true unless the value starts with a digit, or with a sign
     * followed by a digit. A false result does not prove the text is numeric. "-x" and ".5" give
     * true, "+3" gives false.
     */
    private static boolean isDefinitelyNotANumber(CharSequence val) {
        switch (val.length()) {
            case 0:
                return true;
            case 1:
                return !Character.isDigit(val.charAt(0));
            default:
                char first = val.charAt(0);
                return !Character.isDigit(first)
                        && ((first != '-' && first != '+') || !Character.isDigit(val.charAt(1)));
        }
    }

    private enum IntegralKind {
        NONE, INTEGER, BIGINT
    }

    /**
     * Counts significant digits after the sign and leading zeros. Fewer than 10 gives INTEGER,
     * more than 10 gives BIGINT, and exactly 10 is settled by parseInt. Example: "2147483648"
     * fails parseInt and gives BIGINT, "-0002147483647" parses and gives INTEGER, and "000" has
     * zero significant digits and gives INTEGER.
     */
    private static IntegralKind analyzeIntegral(CharSequence val) {
        if (!INT_PATTERN.matcher(val).matches()) {
            return IntegralKind.NONE;
        }
        int firstNon0DigitPos = val.charAt(0) == '-' || val.charAt(0) == '+' ? 1 : 0;
        while (firstNon0DigitPos < val.length() && val.charAt(firstNon0DigitPos) == '0') {
            firstNon0DigitPos++;
        }
        int numDigits = val.length() - firstNon0DigitPos;
        if (numDigits < MAX_INT_DIGITS) {
            return IntegralKind.INTEGER;
        } else if (numDigits == MAX_INT_DIGITS) {
            try {
                // Parses the full text including the sign, so "-2147483648" stays INTEGER.
                Integer.parseInt(val.toString());
                return IntegralKind.INTEGER;
            } catch (NumberFormatException e) {
                return IntegralKind.BIGINT;
            }
        } else {
            return IntegralKind.BIGINT;
        }
    }

    private static boolean isDouble(CharSequence val) {
        if (isDefinitelyNotANumber(val)) {
            return false;
        }
        try {
            double doubleVal = Double.parseDouble(val.toString());
            // Overflowing text such as "1e400" parses to infinity and is rejected here.
            return Double.isFinite(doubleVal);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True only when the text parses as a number and POI's DateUtil accepts it as an Excel serial
     * date.
     */
    private static boolean isExcelDate(CharSequence val) {
        if (isDefinitelyNotANumber(val)) {
            return false;
        }
        try {
            return DateUtil.isValidExcelDate(Double.parseDouble(val.toString()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Types the first real value of a column. String cells give TEXT, booleans give INTEGER, and
     * date kinds need a valid serial or fall back to TEXT. Unformatted numbers go through the
     * integral and double checks: "42" gives INTEGER, "1.5" gives FLOAT and "abc" gives TEXT. A
     * percentage format always gives PERCENTAGE without checking the value.
     */
    private ParserFieldType analyze(XLSXDataType cellType, CharSequence val) {
        switch (cellType) {
            case INLINE_STRING:
            case SST_STRING:
                return ParserFieldType.TEXT;
            case BOOLEAN:
                return ParserFieldType.INTEGER;
            // analyzeType filters out error cells first, so this branch matters only to other
            // callers.
            case ERROR:
                return null;
            default:
                switch (kind) {
                    case DATETIME:
                    case DATE:
                    case TIME:
                        if (isExcelDate(val)) {
                            switch (kind) {
                                case DATE:
                                    return ParserFieldType.DATE;
                                case TIME:
                                    return ParserFieldType.TIME;
                                default:
                                    return ParserFieldType.DATETIME;
                            }
                        } else {
                            return ParserFieldType.TEXT;
                        }
                    case NONE:
                    case OTHER:
                        switch (analyzeIntegral(val)) {
                            case BIGINT:
                                return ParserFieldType.BIGINT;
                            case INTEGER:
                                return ParserFieldType.INTEGER;
                            default:
                                if (isDouble(val)) {
                                    return ParserFieldType.FLOAT;
                                } else {
                                    return ParserFieldType.TEXT;
                                }
                        }
                    case PERCENTAGE:
                        return ParserFieldType.PERCENTAGE;
                    case RAW:
                    default:
                        return ParserFieldType.TEXT;
                }
        }
    }

    /**
     * Writes one cell as text for the target field type, where null means an empty value. Blank
     * strings and error cells give null, and any cell type not listed here throws.
     */
    @Nullable
    public String toCsvBufferString(XLSXDataType cellType, CharSequence val, FieldType as) {
        switch (cellType) {
            case INLINE_STRING:
            case SST_STRING:
                return StringUtils.isBlank(val) ? null : val.toString();
            case BOOLEAN:
                return booleanCellToCsvBufferString(val, as);
            case ERROR:
                return null;
            case FORMULA:
            case NUMBER:
                return numericCellToCsvBufferString(val, as);
            default:
                throw new IllegalArgumentException("Unknown cell type: " + cellType);
        }
    }

    /**
     * val must have at least one character. Any first character other than '0' counts as true.
     */
    private static String booleanCellToCsvBufferString(CharSequence val, FieldType as) {
        switch (as) {
            case INT:
            case DOUBLE:
            case STRING:
                return val.charAt(0) == '0' ? "0" : "1";

            case DATE:
            case TIME:
            case TIMESTAMP:
            case OID:
            default:
                throw new IllegalArgumentException("Cannot format BOOLEAN as " + as);
        }
    }

    /**
     * For INT, DOUBLE and OID, the trimmed text passes through unchanged. For STRING, text that
     * does not look numeric passes through, RAW cells are formatted with the cell's own format,
     * and numeric text is normalized. Example: "1.0E3" becomes "1000" and "2.5" stays "2.5".
     */
    private String numericCellToCsvBufferString(CharSequence val, FieldType as) {
        switch (as) {
            case INT:
            case DOUBLE:
            case OID:
                return preprocess(val);

            case STRING:
                String processed = preprocess(val);
                if (processed == null) {
                    return null;
                } else if (isDefinitelyNotANumber(processed)) {
                    return processed;
                } else {
                    try {
                        if (kind != Kind.RAW) {
                            switch (analyzeIntegral(processed)) {
                                case BIGINT:
                                    // Re-rendering drops the sign and leading zeros, so
                                    // "+00012345678901" becomes "12345678901".
                                    return new BigInteger(processed).toString();
                                case INTEGER:
                                    // Returned exactly as read, so "007" keeps its zeros.
                                    return processed;
                                default:
                                    double parsed = Double.parseDouble(processed);
                                    // Whole doubles are printed without a fraction, so 3.0 becomes
                                    // "3". Other values use Double.toString.
                                    return Double.isFinite(parsed) && parsed == Math.rint(parsed) ?
                                            Long.toString((long) parsed) :
                                            Double.toString(parsed);
                            }
                        } else {
                            // style is non-null here because RAW is only assigned together with a
                            // style.
                            double serializedExcelValue = Double.parseDouble(processed); // same behavior as in analyze()
                            return formatter.formatRawCellContents(serializedExcelValue, style.getDataFormat(), style.getDataFormatString());
                        }
                    } catch (NumberFormatException e) {
                        return processed; // fall back to the unparsed text
                    }
                }

            case DATE:
            case TIME:
            case TIMESTAMP:
                return temporalCellToCsvBufferString(val, as);

            default:
                throw new IllegalArgumentException("Cannot format FORMULA/NUMBER as " + as);
        }
    }

    /**
     * val must be numeric text because parse errors are not caught here. The serial is read in the
     * 1900 date system (false), then TIMESTAMP gives epoch millis, DATE gives the millis of that
     * day's UTC midnight, and TIME gives millis since midnight. Example: serial 1.5 is noon, so
     * TIME gives "43200000".
     */
    private static String temporalCellToCsvBufferString(CharSequence val, FieldType as) {
        double excelDate = Double.parseDouble(val.toString()); // same behavior as in analyze()
        Calendar javaUtcDate = DateUtil.getJavaCalendarUTC(excelDate, false);
        switch (as) {
            case TIMESTAMP:
                return Long.toString(javaUtcDate.getTimeInMillis());
            case DATE:
                return Long.toString(javaUtcDate.toInstant()
                        .atZone(ZoneId.of("UTC"))
                        .truncatedTo(ChronoUnit.DAYS)
                        .toInstant()
                        .toEpochMilli());
            case TIME:
                return Integer.toString(javaUtcDate.toInstant()
                        .atZone(ZoneId.of("UTC"))
                        .get(ChronoField.MILLI_OF_DAY));
            case STRING:
            case DOUBLE:
            case INT:
            case OID:
            default:
                throw new IllegalArgumentException("Expected a temporal type but format requested as " + as);
        }
    }

    /**
     * Reverses toCsvBufferString: INT and OID give Integer, DOUBLE gives Double, the temporal
     * types give Long, and other types keep the trimmed text. Unparseable numeric text gives null.
     */
    @Nullable
    public static Object parseValueFromCsvBufferString(FieldType type, CharSequence rawVal) {
        String val = preprocess(rawVal);
        if (val == null) {
            return null;// null for now, but maybe we should throw a RecordParseException or BadFieldException
        }

        switch (type) {
            case INT:
            case OID:
                return NumberUtils.isParsable(val) ? NumberUtils.toInt(val) : null;
            case DOUBLE:
                return NumberUtils.isCreatable(val) ? NumberUtils.toDouble(val) : null;
            case TIMESTAMP:
            case DATE:
            case TIME:
                return NumberUtils.isParsable(val) ? NumberUtils.toLong(val) : null;
            case STRING:
                return val;

            default:
                return val;
        }
    }
}
