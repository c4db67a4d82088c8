/*
 * Wraps SQL identifiers in a dialect's open and close quote characters, rejecting characters the
 * dialect forbids and prefixing each character that needs it with the escape character. Every
 * public enquote method goes through enquoteNoSplitting, applied per dotted part, per schema and
 * table name, or to a single name.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.catalog.Table;
import com.veracode.annotation.SQLQueryCleanser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class IdentifierEnquoter
{
	/**
	 * Any of these in an identifier makes enquoting throw IllegalArgumentException.
	 */
	private final Set<Character> invalidCharacters;
	/**
	 * Characters that get escapeCharacter written in front of them.
	 */
	protected final Set<Character> escapeCharacters;

	protected final Character escapeCharacter;
	private final char openEnquoteCharacter;
	private final char closeEnquoteCharacter;

	protected IdentifierEnquoter(Set<Character> invalidCharacters, Set<Character> escapeCharacters,
                                 @Nullable Character escapeCharacter, char openEnquoteCharacter, char closeEnquoteCharacter)
	{
		// Unmodifiable views, so subclasses can read the sets but not change them through these
		// fields.
		this.invalidCharacters = Collections.unmodifiableSet(invalidCharacters);
		this.escapeCharacters = Collections.unmodifiableSet(escapeCharacters);
		this.escapeCharacter = escapeCharacter;
		this.openEnquoteCharacter = openEnquoteCharacter;
		this.closeEnquoteCharacter = closeEnquoteCharacter;
		// escapeCharacter may be null only when nothing needs escaping.
		if (!escapeCharacters.isEmpty() && escapeCharacter == null)
		{
			throw new IllegalArgumentException("escapeCharacter cannot be null when escapeCharacters is not empty");
		}
	}

	/**
	 * Each dotted part is quoted separately: with double quotes, s.t becomes "s"."t".
	 */
	public String enquoteDots(String identifier){
		if (identifier.contains(".")){
			return Arrays.stream(identifier.split("\\.")).
					map(this::enquoteNoSplitting).collect(Collectors.joining("."));
		}
		return enquoteNoSplitting(identifier);
	}

	public String enquote(String simpleName){
		return enquoteNoSplitting(simpleName);
	}

	/**
	 * A null or empty schema gives the quoted table name alone; otherwise schema and name are
	 * quoted separately and joined with a dot.
	 */
	public String enquote(Table catalogTable){
		return StringUtils.isEmpty(catalogTable.getSchema()) ?
				 enquoteNoSplitting(catalogTable.getName()):
			     enquoteNoSplitting(catalogTable.getSchema()) + '.' + enquoteNoSplitting(catalogTable.getName());
	}

	public String enquote(Column column){
		return enquoteNoSplitting(column.getName());
	}

	@SQLQueryCleanser("Enquote SQL identifier")
	private String enquoteNoSplitting(String identifier)
	{
		// Input already wrapped in the quote characters has one pair stripped so it is not quoted
		// twice; its inner characters are still checked and escaped.
		if (identifier.startsWith(String.valueOf(openEnquoteCharacter)) &&
				identifier.endsWith(String.valueOf(closeEnquoteCharacter))){
			identifier = identifier.substring(1, identifier.length() - 1);
		};
		StringBuilder sb = new StringBuilder();
		sb.append(openEnquoteCharacter);
		for (int i = 0; i < identifier.length(); i++)
		{
			char ch = identifier.charAt(i);
			if (invalidCharacters.contains(ch))
			{
				throw new IllegalArgumentException("Invalid character in SQL identifier");
			}
			else if (escapeCharacters.contains(ch))
			{
				// With the escape set holding the double quote and escapeCharacter also the double
				// quote, a"b becomes "a""b".
				sb.append(escapeCharacter);
			}
			sb.append(ch);
		}
		return sb.append(closeEnquoteCharacter).toString();
	}
}
