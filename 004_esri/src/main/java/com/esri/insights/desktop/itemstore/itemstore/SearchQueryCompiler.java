/*
 * Turns a user search string into a SQL expression for filtering items table rows, and records
 * which item types the query named. compile lexes and parses the text with the generated grammar,
 * then walks the tree with a new visitor whose searchedTypes map fills as type terms are reached.
 * The filter and that map are returned together. Conjunctions, disjunctions and negations become
 * AND, OR and NOT, with blank operands dropped. Field terms map to column tests, and only the
 * modified field takes a range.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.desktop.SearchItemBaseVisitor;
import com.esri.insights.desktop.SearchItemLexer;
import com.esri.insights.desktop.SearchItemParser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Converts the search query ANTLR parse tree into a SQL expression used to filter items table rows.
 */
public final class SearchQueryCompiler extends SearchItemBaseVisitor<String> {

  /**
   * Pattern used for both range bounds, so the modified comparison is a string comparison in this
   * exact layout.
   */
  private static final DateTimeFormatter DATE_MODIFIED_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
  private static final ZoneId UTC = ZoneId.of("UTC");
  /**
   * SQL_FALSE matches no row and is used for an empty grouping; SQL_TRUE matches every row and is
   * used for a blank query.
   */
  private static final String SQL_FALSE = "1 <> 1";
  private static final String SQL_TRUE = "1 = 1";

  /**
   * Filled by compileType during the walk; maps each resolved ItemType to the exact phrase typed,
   * in first-seen order, and a later term for the same type overwrites the phrase.
   */
  private final Map<ItemType, String> searchedTypes = new LinkedHashMap<>();

  public static final class CompiledSearchQuery {

    // An SQL expression
    private final String sqlFilter;

    // Search terms converted to ItemType (some user search strings are ambiguous)
    private final Map<ItemType, String> searchedTypes;

    /**
     * Keeps the given map as is; compile passes the compiler's own searchedTypes.
     */
    public CompiledSearchQuery(final String filter, final Map<ItemType, String> queryTypes) {
      this.sqlFilter = filter;
      this.searchedTypes = queryTypes;
    }

    public String getSqlFilter() {
      return sqlFilter;
    }

    /**
     * Resolves queriedType to an ItemType and returns the phrase the query used for that type,
     * falling back to the type's itemStoreType; text that resolves to no type is returned
     * unchanged.
     */
    public String guessSpecificItemType(final String queriedType) {
      return ItemType.fromTextIfFound(queriedType).
              map(itemType -> searchedTypes.getOrDefault(itemType, itemType.itemStoreType())).
              orElse(queriedType);
    }

  }

  /**
   * Instances come only from compile, so each query gets its own searchedTypes map.
   */
  private SearchQueryCompiler() {
  }

  public static String compileSql(final String searchQuery) {
    return compile(searchQuery).sqlFilter;
  }

  public static CompiledSearchQuery compile(final String searchQuery) {
    // Null, empty or whitespace-only input skips parsing and matches every row.
    if (StringUtils.isBlank(searchQuery)) {
      return new CompiledSearchQuery(SQL_TRUE, Collections.emptyMap());
    }

    final CharStream inputStream = CharStreams.fromString(searchQuery);
    final SearchItemLexer lexer = new SearchItemLexer(inputStream);
    final TokenStream tokeStream = new CommonTokenStream(lexer);
    final SearchItemParser parser = new SearchItemParser(tokeStream);

    final SearchItemParser.QueryContext parsedQuery = parser.query();

    final SearchQueryCompiler compiler = new SearchQueryCompiler();
    final String sqlFilter = compiler.visitQuery(parsedQuery);
    return new CompiledSearchQuery(sqlFilter, compiler.searchedTypes);
  }

  /**
   * Drops the first and last characters (the quotes), undoes Java escape sequences, then collapses
   * doubled quotes, so the token "a""b" yields a"b; a token shorter than two characters makes
   * substring throw.
   */
  private static String getPhraseContents(final Token token) {
    final String quotedString = token.getText();
    final String phraseContents = quotedString.substring(1, quotedString.length() - 1);
    return StringEscapeUtils.unescapeJava(phraseContents).replace("\"\"", "\"");
  }

  /**
   * Doubles single quotes so the value stays inside its SQL string literal, e.g. it's becomes
   * it''s.
   */
  private static String escapeSqlText(final String text) {
    return text.replace("'", "''");
  }

  @Override
  public String visitQuery(final SearchItemParser.QueryContext ctx) {
    return visitConjunction(ctx.conjunction());
  }

  @Override
  public String visitConjunction(final SearchItemParser.ConjunctionContext ctx) {
    // Blank operands, such as ignored fields, are dropped so no dangling AND is emitted. If every
    // operand is blank, the result is an empty string. An OR beside an AND is parenthesized, since
    // SQL binds AND first.
    return ctx.operands.stream().
            map(operand -> {
              final String query = visit(operand);
              // The check counts parsed operands, not non-blank ones, so operands x OR y and z
              // give (x OR y) AND z, while a lone operand is left bare.
              return ctx.operands.size() > 1 && operand.operands.size() > 1 && StringUtils.isNotBlank(query) ?
                      "(" + query + ")" : query;
            }).
            filter(StringUtils::isNotBlank).
            collect(Collectors.joining(" AND "));
  }

  @Override
  public String visitDisjunction(final SearchItemParser.DisjunctionContext ctx) {
    // Blank operands are dropped; if all are blank the result is an empty string, which the caller
    // then drops.
    return ctx.operands.stream().
            map(this::visit).filter(StringUtils::isNotBlank).
            collect(Collectors.joining(" OR "));
  }

  @Override
  public String visitFactor(final SearchItemParser.FactorContext ctx) {
    // Relies on ANTLR's default aggregation, which keeps the last child's result, so the negation
    // token itself adds nothing.
    final String query = visitChildren(ctx);
    // Either NOT or a leading minus negates; a blank inner result is passed through so no "NOT ()"
    // is emitted.
    if ((ctx.NOT_OP() != null || ctx.MINUS() != null) && StringUtils.isNotBlank(query)) {
      return "NOT (" + query + ")";
    } else {
      return query;
    }
  }

  @Override
  public String visitGrouping(final SearchItemParser.GroupingContext ctx) {
    final SearchItemParser.ConjunctionContext conjunctionCtx = ctx.conjunction();
    if (conjunctionCtx == null) {
      return SQL_FALSE; // empty query
    }

    final String query = visitConjunction(conjunctionCtx);
    // A group whose contents were all ignored fields becomes blank and is dropped by its parent,
    // unlike an empty group, which matches nothing.
    return StringUtils.isBlank(query) ? "" : "(" + query + ")";
  }

  // Text search for title field
  private static String compileTitle(final String searchPhrase) {
    // Case-insensitive substring match, e.g. phrase it's gives trim(lower(title)) LIKE
    // trim(lower('%it''s%')).
    return new StringTemplate("trim(lower(${field})) LIKE trim(lower('%${term}%'))").
            put("field", "title").
            put("term", escapeSqlText(searchPhrase)).
            build();
  }

  /**
   * The SQL holds only the resolved store type or an empty string, never the phrase; the phrase is
   * recorded only when a type is found.
   */
  private String compileType(final String searchPhrase) {
    return new StringTemplate("${field} = '${type}'").
            put("field", "type").
            put("type", ItemType.fromTextIfFound(searchPhrase).
                    map(type -> {
                      searchedTypes.put(type, searchPhrase);
                      return type.itemStoreType();
                    }).orElse("")).
            build();
  }

  private static String compileGroup(final String searchPhrase) {
    // Membership goes through the itemgroup table, so an item matches when any of its rows has
    // this group id.
    return new StringTemplate("${itemIdField} IN (SELECT ${groupItemIdField} FROM ${groupTable} WHERE ${groupIdField} = '${groupId}')").
            put("itemIdField", "id").
            put("groupItemIdField", "itemId").
            put("groupTable", "itemgroup").
            put("groupIdField", "groupId").
            put("groupId", escapeSqlText(searchPhrase)).
            build();
  }

  private static String compileOwnerFolder(final String searchPhrase) {
    // The literal root, compared case-sensitively, means items with no folder; any other text is
    // matched as a folder id.
    if ("root".equals(searchPhrase)) {
      return new StringTemplate("${field} IS NULL").
              put("field", "ownerFolder").
              build();
    } else {
      return new StringTemplate("${field} = '${folderId}'").
              put("field", "ownerFolder").
              put("folderId", escapeSqlText(searchPhrase)).
              build();
    }
  }

  private static String compileTags(final String searchPhrase) {
    // Every listed tag must be present: "a,b" gives ARRAY_CONTAINS(tags, 'a') AND
    // ARRAY_CONTAINS(tags, 'b'); tags are not trimmed and split drops trailing empty pieces.
    return Arrays.stream(searchPhrase.split(",")).
            map(tag -> new StringTemplate("ARRAY_CONTAINS(${field}, '${tag}')").
            put("field", "tags").
            put("tag", escapeSqlText(tag)).build()).
            collect(Collectors.joining(" AND "));
  }

  private static String compileId(final String searchPhrase) {
    return new StringTemplate("${field} = '${id}'").
            put("field", "id").
            put("id", escapeSqlText(searchPhrase)).
            build();
  }

  @Override
  public String visitTerm(final SearchItemParser.TermContext ctx) {
    // Bare phrases without a field prefix are rejected instead of being searched across fields.
    if (ctx.fieldName == null) {
      throw new IllegalArgumentException("Searching default field set is not supported. A field must be specified.");
    }

    final String searchPhrase = getPhraseContents(ctx.quotedText);

    switch (ctx.fieldName) {
      case TITLE:
        return compileTitle(searchPhrase);
      case TYPE:
        return compileType(searchPhrase);
      case GROUP:
        return compileGroup(searchPhrase);
      case ORGID:
      case OWNER:
        // The empty string is dropped by the enclosing AND, OR or NOT, so the term constrains
        // nothing.
        return ""; // ignore
      case OWNERFOLDER:
        return compileOwnerFolder(searchPhrase);
      case TAGS:
        return compileTags(searchPhrase);
      case ID:
        return compileId(searchPhrase);
      case MODIFIED:
        // modified is accepted only as a range, handled in visitRange.
        throw new IllegalArgumentException("'modified' field term must be a range filter.");
      default:
        throw new IllegalArgumentException("Unknown field.");
    }
  }

  @Override
  public String visitRange(final SearchItemParser.RangeContext ctx) {
    // Bounds are epoch milliseconds converted to UTC wall time; they are parsed before the field
    // check, so non-numeric text raises NumberFormatException even for another field.
    final LocalDateTime afterDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(ctx.lower.getText())), UTC);
    final LocalDateTime beforeDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(ctx.upper.getText())), UTC);

    if (ctx.fieldName != SearchItemParser.FieldName.MODIFIED) {
      throw new IllegalArgumentException("Range filters only supported for the 'modified' field.");
    }

    // Both ends are inclusive.
    return new StringTemplate("modified >= '${after}' AND modified <= '${before}'").
            put("after", afterDate.format(DATE_MODIFIED_FORMATTER)).
            put("before", beforeDate.format(DATE_MODIFIED_FORMATTER)).
            build();
  }

}
