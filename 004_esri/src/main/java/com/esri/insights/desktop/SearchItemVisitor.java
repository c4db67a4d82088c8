package com.esri.insights.desktop;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link SearchItemParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface SearchItemVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#query}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuery(SearchItemParser.QueryContext ctx);
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#conjunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConjunction(SearchItemParser.ConjunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#disjunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDisjunction(SearchItemParser.DisjunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#factor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFactor(SearchItemParser.FactorContext ctx);
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#atom}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAtom(SearchItemParser.AtomContext ctx);
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#grouping}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGrouping(SearchItemParser.GroupingContext ctx);
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#field}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitField(SearchItemParser.FieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#term}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerm(SearchItemParser.TermContext ctx);
	/**
	 * Visit a parse tree produced by {@link SearchItemParser#range}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRange(SearchItemParser.RangeContext ctx);
}
