/*
 * Joins schema, table and column names into one dotted identifier and splits such identifiers back
 * into parts. Quoting is all-or-nothing: if any part holds a quote or dot, every part is quoted.
 * So decode only has to choose between the quoted parser and a plain split on dots.
 */
package com.esri.insights.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class IdUtil
{
	private IdUtil()
	{
	}

	public static String encode(String table)
	{
		return fromParts(table);
	}

	public static String encode(String schema, String table)
	{
		return fromParts(schema, table);
	}

	public static String encode(String schema, String table, String column)
	{
		return fromParts(schema, table, column);
	}

	/**
	 * If any part holds a quote or a dot, every part has its quotes doubled and is wrapped in
	 * quotes. E.g. ("a.b", "c") gives "a.b"."c", while ("s", "t") gives s.t.
	 */
	private static String fromParts(String... parts)
	{
		boolean doEscape = Arrays.stream(parts).anyMatch(IdUtil::hasSpecialChar);
		boolean addQuotes = Arrays.stream(parts).anyMatch(IdUtil::hasSpecialChar);

		return Arrays.stream(parts).map(s ->
		{
			String result = doEscape ? escape(s) : s;
			if (addQuotes)
			{
				return "\"" + result + "\"";
			}
			return result;
		}).collect(Collectors.joining("."));
	}

	private static boolean hasSpecialChar(String token)
	{
		return token.contains("\"") || token.contains(".");
	}

	private static boolean hasDot(String token)
	{
		return token.contains(".");
	}

	private static String escape(String token)
	{
		return token.replaceAll("\"", "\"\"");
	}

	private static String unescape(String token)
	{
		return token.replaceAll("\"\"", "\"");
	}

	/**
	 * For "a.b"."c" (quoted) this gives [a.b, c]. len counts the current part including its
	 * wrapping quotes, so len - 2 strips them, and pos = i + 2 skips the dot and the next opening
	 * quote. A dot ends a part only after an even quote count, so dots inside quotes survive, and
	 * doubled quotes are undone by unescape. The last part is added only when the final character
	 * is a quote.
	 */
	public static String[] decode(String id)
	{
		List<String> result = new ArrayList<>();
		if (id.startsWith("\""))
		{
			char[] chars = id.toCharArray();

			int pos = 1;
			int len = 0;
			int numOfQuotes = 0;

			for (int i = 0; i < chars.length; i++)
			{
				if (chars[i] == '"')
				{
					numOfQuotes++;
					len++;
					if (i == chars.length - 1)
					{
						result.add(unescape(id.substring(pos, pos + (len - 2))));
					}
				}
				else if (chars[i] == '.')
				{
					if (numOfQuotes % 2 == 0)
					{
						result.add(unescape(id.substring(pos, pos + (len - 2))));
						numOfQuotes = 0;
						pos = i + 2;
						len = 0;
					}
					else
					{
						len++;
					}
				}
				else
				{
					len++;
				}
			}
			return result.toArray(new String[0]);
		}
		// simple path
		return id.split("\\.");
	}
}
