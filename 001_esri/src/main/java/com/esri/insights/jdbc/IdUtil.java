package com.esri.insights.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Encoding/decoding of SQL database object identifiers.
 * <p/>
 * If the object identifier contains '.' characters then it's treated as a quoted identifier; names are put into quotes and quotes themselves are escaped by doubling them.
 * If the identifier is quoted then it's automatically unescaped (quotes removed and doubled quotes turned into single quotes).
 */
public final class IdUtil
{
	private IdUtil()
	{
		// no construction
	}

	/**
	 * Constructs an object identifier for a table contained in a schema.
	 *
	 * @param schema database schema
	 * @param table table name
	 * @return object identifier
	 */
	public static String encode(String schema, String table)
	{
		return fromParts(schema, table);
	}

	/**
	 * Constructs an object identifier for a column contained in a table contained in a schema.
	 *
	 * @param schema database schema
	 * @param table table name
	 * @param column column name
	 * @return object identifier
	 */
	public static String encode(String schema, String table, String column)
	{
		return fromParts(schema, table, column);
	}

	private static String fromParts(String... parts)
	{
		// If any part needs quoting, all parts are quoted, so decode() sees a leading quote and
		// parses every part as quoted. For example encode("a.b", "t") gives "a.b"."t" with both
		// parts in quotes.
		boolean doEscape = Arrays.stream(parts).anyMatch(IdUtil::hasSpecialChar);
		return Arrays.stream(parts)
				.map(s -> doEscape ? escape(s) : s)
				.collect(Collectors.joining("."));
	}

	private static boolean hasSpecialChar(String token)
	{
		return token.contains("\"") || token.contains(".");
	}

	private static String escape(String token)
	{
		// quoted so that decode() can tell embedded '.' characters from separators
		return "\"" + token.replaceAll("\"", "\"\"") + "\"";
	}

	private static String unescape(String token)
	{
		return token.replaceAll("\"\"", "\"");
	}

	/**
	 * Extracts parts of an object identifier.
	 *
	 * @param id object identifier
	 * @return object identifier parts
	 */
	public static String[] decode(String id)
	{
		List<String> result = new ArrayList<>();

		// Unquoted identifiers are split on every '.'.
		if (id.startsWith("\""))
		{
			char[] chars = id.toCharArray();
			// pos is the index just after a part's opening quote. len counts that part's
			// characters, including both its quotes.
			int pos = 1, len = 0, numOfQuotes = 0;

			for (int i = 0; i < chars.length; i++)
			{
				if (chars[i] == '\"')
				{
					numOfQuotes++;
					len++;

					if (i == chars.length - 1)
					{
						// len - 2 drops the two enclosing quotes. For "a"."t" the last part is
						// substring(5, 6), which is t.
						result.add(unescape(id.substring(pos, pos + (len - 2))));
					}
				}
				else if (chars[i] == '.')
				{
					// An even quote count means the '.' lies outside quotes and separates parts.
					// pos = i + 2 skips the '.' and the next opening quote.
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

		return id.split("\\.");
	}
}
