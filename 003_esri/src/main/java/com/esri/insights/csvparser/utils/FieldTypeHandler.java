/*
 * Infers a column's type by passing each cell through analyzeType along with the type found so
 * far, and converts cell text to a value of the chosen type. Types only widen, from null to INT to
 * DOUBLE to STRING, and STRING is final; blank cells and the text "null" leave the type unchanged.
 * getFieldType classifies one value on its own, without an earlier type.
 */
package com.esri.insights.csvparser.utils;

import com.esri.insights.api.FieldType;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Decides on field type for output table or view column
 */
public final class FieldTypeHandler {

	private static final Pattern INT_PATTERN = Pattern.compile("[-+]?\\d+");

	/**
	 * 10, the digit count of 2147483647.
	 */
	private static final int MAX_INT_DIGITS = Integer.toString(Integer.MAX_VALUE).length();

	private FieldTypeHandler() {

	}

	@Nullable
	public static FieldType analyzeType(@Nullable FieldType currentType, String val) {
		if (currentType == FieldType.STRING) {
			return FieldType.STRING;
		}

		val = toTrimmedValue(val);
		if (val == null) {
			return currentType;
		}

		// INT is kept only from null or INT, so once a column is DOUBLE, a later "5" still yields
		// DOUBLE.
		if ((currentType == null || currentType == FieldType.INT) && isInt(val)) {
			return FieldType.INT;
		}
		return isDouble(val) ? FieldType.DOUBLE : FieldType.STRING;
	}

	private static boolean isInt(String val) {
		if (!INT_PATTERN.matcher(val).matches()) {
			return false;
		}
		// The sign is not counted. Fewer than 10 digits always fit in an int; exactly 10 need a
		// parse, so "2147483647" passes and "2147483648" fails; more digits fail.
		int numDigits = val.charAt(0) != '-' && val.charAt(0) != '+' ? val.length() : val.length() - 1;
		if (numDigits < MAX_INT_DIGITS) {
			return true;
		}
		if (numDigits == MAX_INT_DIGITS) {
			try {
				//noinspection ResultOfMethodCallIgnored
				Integer.parseInt(val.trim());
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	private static boolean isDouble(String val) {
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
				// A value must start with a digit, or a sign and a digit, so ".5", "NaN" and
				// "Infinity" are rejected.
				if (!Character.isDigit(first) && ((first != '-' && first != '+') || !Character.isDigit(val.charAt(1)))) {
					return false;
				}
				break;
		}
		char last = val.charAt(val.length() - 1);
		// Double.parseDouble accepts a trailing type suffix such as "1.5f"; rejecting it keeps
		// such text a string.
		if (last == 'd' || last == 'D' || last == 'f' || last == 'F') {
			return false;
		}

		try {
			double doubleVal = Double.parseDouble(val);
			// Text that parses but overflows, such as "1e999", becomes infinite and counts as a
			// string.
			return Double.isFinite(doubleVal);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static Object getValue(String string, FieldType fieldType) {
		String stringValue = toTrimmedValue(string);
		Object value;
		switch (fieldType) {
			case INT:
				// Blank or "null" text has become null here, which isParsable rejects, so the cell
				// value is null.
				value = NumberUtils.isParsable(stringValue) ? NumberUtils.toInt(stringValue) : null;
				break;
			case DOUBLE:
				value = NumberUtils.isCreatable(stringValue) || NumberUtils.isParsable(stringValue) ? NumberUtils.toDouble(stringValue) : null;
				break;
			default:
				value = stringValue;
				break;
		}
		return value;
	}

	@Nullable
	public static String toTrimmedValue(String value) {
		String strValue;
		if (value == null) {
			strValue = null;
		} else {
			strValue = value.trim();
			// Empty text and "null" in any case are both treated as a missing value.
			if (strValue.isEmpty() || "null".equalsIgnoreCase(strValue)) {
				strValue = null;
			}
		}
		return strValue;
	}

	@Nullable
	public static FieldType getFieldType(String value) {
		FieldType fieldType = null;
		if (value != null) {
			// Creatable numbers without a d/f suffix go on; Integer.valueOf throws on decimals or
			// values outside int range, which are then tried as doubles.
			if (NumberUtils.isCreatable(value) && "dDfF".indexOf(value.charAt(value.length() - 1)) < 0) {
				try {
					Integer.valueOf(value);
					fieldType = FieldType.INT;
				} catch (Exception e) {
					return handleDouble(value);
				}
			} else {
				fieldType = FieldType.STRING;
			}
		}
		return fieldType;
	}

	private static FieldType handleDouble(String valueStr) {
		try {
			double v = Double.parseDouble(valueStr);
			// NaN and infinite results, such as "1e400", fall through to STRING.
			if (!Double.isNaN(v) && !Double.isInfinite(v)) {
				return FieldType.DOUBLE;
			}
		} catch (Exception e) {
			// fallback to STRING
		}

		return FieldType.STRING;
	}

}
