package com.esri.insights.desktop;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SearchItemParser}.
 */
public interface SearchItemListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#query}.
	 * @param ctx the parse tree
	 */
	void enterQuery(SearchItemParser.QueryContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#query}.
	 * @param ctx the parse tree
	 */
	void exitQuery(SearchItemParser.QueryContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#conjunction}.
	 * @param ctx the parse tree
	 */
	void enterConjunction(SearchItemParser.ConjunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#conjunction}.
	 * @param ctx the parse tree
	 */
	void exitConjunction(SearchItemParser.ConjunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#disjunction}.
	 * @param ctx the parse tree
	 */
	void enterDisjunction(SearchItemParser.DisjunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#disjunction}.
	 * @param ctx the parse tree
	 */
	void exitDisjunction(SearchItemParser.DisjunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#factor}.
	 * @param ctx the parse tree
	 */
	void enterFactor(SearchItemParser.FactorContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#factor}.
	 * @param ctx the parse tree
	 */
	void exitFactor(SearchItemParser.FactorContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#atom}.
	 * @param ctx the parse tree
	 */
	void enterAtom(SearchItemParser.AtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#atom}.
	 * @param ctx the parse tree
	 */
	void exitAtom(SearchItemParser.AtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#grouping}.
	 * @param ctx the parse tree
	 */
	void enterGrouping(SearchItemParser.GroupingContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#grouping}.
	 * @param ctx the parse tree
	 */
	void exitGrouping(SearchItemParser.GroupingContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#field}.
	 * @param ctx the parse tree
	 */
	void enterField(SearchItemParser.FieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#field}.
	 * @param ctx the parse tree
	 */
	void exitField(SearchItemParser.FieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#term}.
	 * @param ctx the parse tree
	 */
	void enterTerm(SearchItemParser.TermContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#term}.
	 * @param ctx the parse tree
	 */
	void exitTerm(SearchItemParser.TermContext ctx);
	/**
	 * Enter a parse tree produced by {@link SearchItemParser#range}.
	 * @param ctx the parse tree
	 */
	void enterRange(SearchItemParser.RangeContext ctx);
	/**
	 * Exit a parse tree produced by {@link SearchItemParser#range}.
	 * @param ctx the parse tree
	 */
	void exitRange(SearchItemParser.RangeContext ctx);
}
