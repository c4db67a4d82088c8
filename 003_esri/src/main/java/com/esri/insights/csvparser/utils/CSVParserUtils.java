/*
 * Decides whether the first CSV row really holds headers and, if not, renames every field.
 * checkFieldsAsHeaders compares the first row's types with the types finally inferred for each
 * column; if names repeat or the row looks like data, each field gets a generated name from
 * getUniqueNameFor. Generated names start at "Column" and take numbered suffixes until they match
 * no other name, ignoring case.
 */
package com.esri.insights.csvparser.utils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.IdentifierUtils;
import com.esri.insights.csvparser.upload.CsvFileParser.CSVField;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CSVParserUtils {

	private CSVParserUtils() {

	}

	public static void checkFieldsAsHeaders(List<CSVField> preParseFields,
			List<CSVField> trackFirstRowFields) {
		boolean headersSameType = headersSameType(trackFirstRowFields, preParseFields);
		// Seeding with the current names keeps generated names from colliding with them, and
		// adding each new name moves the next one on: fields named "a","a" become "Column" and
		// "Column_1".
		Set<String> usedNames = preParseFields.stream().map(CSVField::getFieldName).collect(Collectors.toSet());
		if (!uniqueHeaders(preParseFields) || headersSameType) {
			for (CSVField field : preParseFields) {
				String uniqueName = getUniqueNameFor(usedNames);
				field.setFieldName(uniqueName);
				usedNames.add(uniqueName);
				// The alias is replaced only when the first row is judged to be data rather than a
				// header.
				if (headersSameType) {
					field.setAlias(uniqueName);
				}
			}
		}
	}

	/**
	 * True when the first-row types are mixed, or when every column keeps its first-row type.
	 * trackFirstRowFields must be non-empty and at least as long as preParseFields.
	 */
	private static boolean headersSameType(List<CSVField> trackFirstRowFields, List<CSVField> preParseFields) {
		boolean sameTypeHeaders = true;

		FieldType firstHeaderFieldType = trackFirstRowFields.get(0).getFieldType();
		for (int i = 0; i < preParseFields.size(); i++) {
			CSVField originalHeader = trackFirstRowFields.get(i);
			if (firstHeaderFieldType != originalHeader.getFieldType()) {
				sameTypeHeaders = false;
				break;
			}
		}
		boolean sameTypeColumns = isSameTypeColumns(trackFirstRowFields, preParseFields);
		return !sameTypeHeaders || sameTypeColumns;
	}

	public static boolean isSameTypeColumns(List<CSVField> trackFirstRowFields, List<CSVField> preParseFields) {
		boolean sameTypeColumns = true;
		for (int i = 0; i < preParseFields.size(); i++) {
			CSVField originalHeader = trackFirstRowFields.get(i);
			CSVField finalCol = preParseFields.get(i);
			if (originalHeader.getFieldType() != finalCol.getFieldType()) {
				sameTypeColumns = false;
				break;
			}
		}
		return sameTypeColumns;
	}

	private static boolean uniqueHeaders(List<CSVField> fields) {
		Set<String> uniqueFields = Sets.newHashSet();
		for (CSVField f : fields) {
			if (uniqueFields.contains(f.getFieldName())) {
				return false;
			}
			uniqueFields.add(f.getFieldName());
		}
		return true;
	}

	public static String getUniqueNameFor(Collection<String> otherNames) {
		AtomicReference<String> n = new AtomicReference<>("Column");
		// The lambda needs an effectively final variable, so the name is held in an
		// AtomicReference. With others {"column","Column_1"}, "Column" matches, then "Column_1"
		// matches, giving "Column_2".
		while (otherNames.stream().anyMatch(f -> f.equalsIgnoreCase(n.get()))) {
			n.set(renameDuplicate(n.get()));
		}
		return n.get();
	}

	private static String renameDuplicate(String name) {
		String baseName = name;
		String suffix;
		String separator = "_";
		String startsAt = "1";
		// "Column" becomes "Column_1", "Column_1" becomes "Column_2", "a_" becomes "a_1" and "a_b"
		// becomes "a_b_1".
		Pattern pattern = Pattern.compile("(?<name>.*)" + separator + "(?<suffix>\\d*)$");
		Matcher matcher = pattern.matcher(name);
		// The name group is greedy, so only the last underscore splits: "a_b_3" gives "a_b" and
		// "3", then "a_b_4".
		if (matcher.matches()) {
			baseName = matcher.group("name");
			String seq = matcher.group("suffix");
			if (seq == null || seq.isEmpty()) {
				suffix = separator + startsAt;
			} else {
				// BigInteger lets a suffix of any length be incremented without overflow.
				BigInteger s = new BigInteger(seq).add(BigInteger.ONE);
				suffix = separator + s;
			}
		} else {
			suffix = separator + startsAt;
		}
		name = IdentifierUtils.trim(baseName, Integer.MAX_VALUE - suffix.length()) + suffix;
		return name;
	}

}
