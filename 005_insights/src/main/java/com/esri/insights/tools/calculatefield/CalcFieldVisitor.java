package com.esri.insights.tools.calculatefield;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link CalcFieldParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 *            operations with no return type.
 */
public interface CalcFieldVisitor<T> extends ParseTreeVisitor<T> {
  /**
   * Visit a {@link CalcFieldParser.AddSubConcatContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAddSubConcat(CalcFieldParser.AddSubConcatContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToOtherOpContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToOtherOp(CalcFieldParser.GoToOtherOpContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToPowContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToPow(CalcFieldParser.GoToPowContext ctx);

  /**
   * Visit a {@link CalcFieldParser.OtherOpContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitOtherOp(CalcFieldParser.OtherOpContext ctx);

  /**
   * Visit a {@link CalcFieldParser.PowContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPow(CalcFieldParser.PowContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToAtomContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToAtom(CalcFieldParser.GoToAtomContext ctx);

  /**
   * Visit a {@link CalcFieldParser.ParensContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitParens(CalcFieldParser.ParensContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToIntContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToInt(CalcFieldParser.GoToIntContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToFloatContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToFloat(CalcFieldParser.GoToFloatContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToFieldContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToField(CalcFieldParser.GoToFieldContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToStringContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToString(CalcFieldParser.GoToStringContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToFunctionContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToFunction(CalcFieldParser.GoToFunctionContext ctx);

  /**
   * Visit a {@link CalcFieldParser.SingleQuotedStringContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx);

  /**
   * Visit a {@link CalcFieldParser.DoubleQuotedStringContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx);

  /**
   * Visit a {@link CalcFieldParser.IntContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitInt(CalcFieldParser.IntContext ctx);

  /**
   * Visit a {@link CalcFieldParser.FloatContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitFloat(CalcFieldParser.FloatContext ctx);

  /**
   * Visit a {@link CalcFieldParser.FieldContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitField(CalcFieldParser.FieldContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToLowerContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToLower(CalcFieldParser.GoToLowerContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToUpperContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToUpper(CalcFieldParser.GoToUpperContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToLeftContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToLeft(CalcFieldParser.GoToLeftContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToRightContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToRight(CalcFieldParser.GoToRightContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToMidContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToMid(CalcFieldParser.GoToMidContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToTrimContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToTrim(CalcFieldParser.GoToTrimContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToConcatContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToConcat(CalcFieldParser.GoToConcatContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToNowContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToNow(CalcFieldParser.GoToNowContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToDateValueContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToDateValue(CalcFieldParser.GoToDateValueContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToDateDifContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToDateDif(CalcFieldParser.GoToDateDifContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToValueContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToValue(CalcFieldParser.GoToValueContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToFindContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToFind(CalcFieldParser.GoToFindContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToIfContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToIf(CalcFieldParser.GoToIfContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToAndContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToAnd(CalcFieldParser.GoToAndContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToOrContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToOr(CalcFieldParser.GoToOrContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToDateContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToDate(CalcFieldParser.GoToDateContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToSubstituteContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToSubstitute(CalcFieldParser.GoToSubstituteContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToCeilingContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToCeiling(CalcFieldParser.GoToCeilingContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToFloorContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToFloor(CalcFieldParser.GoToFloorContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToLnContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToLn(CalcFieldParser.GoToLnContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToLogContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToLog(CalcFieldParser.GoToLogContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToAbsContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToAbs(CalcFieldParser.GoToAbsContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToRoundContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToRound(CalcFieldParser.GoToRoundContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToCosContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToCos(CalcFieldParser.GoToCosContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToSinContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToSin(CalcFieldParser.GoToSinContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToTanContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToTan(CalcFieldParser.GoToTanContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToPowerContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToPower(CalcFieldParser.GoToPowerContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToStDevContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToStDev(CalcFieldParser.GoToStDevContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToAvgContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToAvg(CalcFieldParser.GoToAvgContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToSumContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToSum(CalcFieldParser.GoToSumContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToMinContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToMin(CalcFieldParser.GoToMinContext ctx);

  /**
   * Visit a {@link CalcFieldParser.GoToMaxContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitGoToMax(CalcFieldParser.GoToMaxContext ctx);

  /**
   * Visit a {@link CalcFieldParser.SumContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSum(CalcFieldParser.SumContext ctx);

  /**
   * Visit a {@link CalcFieldParser.MinContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMin(CalcFieldParser.MinContext ctx);

  /**
   * Visit a {@link CalcFieldParser.MaxContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMax(CalcFieldParser.MaxContext ctx);

  /**
   * Visit a {@link CalcFieldParser.AvgContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAvg(CalcFieldParser.AvgContext ctx);

  /**
   * Visit a {@link CalcFieldParser.StDevContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitStDev(CalcFieldParser.StDevContext ctx);

  /**
   * Visit a {@link CalcFieldParser.LowerContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLower(CalcFieldParser.LowerContext ctx);

  /**
   * Visit a {@link CalcFieldParser.UpperContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitUpper(CalcFieldParser.UpperContext ctx);

  /**
   * Visit a {@link CalcFieldParser.LeftContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLeft(CalcFieldParser.LeftContext ctx);

  /**
   * Visit a {@link CalcFieldParser.RightContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitRight(CalcFieldParser.RightContext ctx);

  /**
   * Visit a {@link CalcFieldParser.MidContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitMid(CalcFieldParser.MidContext ctx);

  /**
   * Visit a {@link CalcFieldParser.TrimContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitTrim(CalcFieldParser.TrimContext ctx);

  /**
   * Visit a {@link CalcFieldParser.ConcatenateContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitConcatenate(CalcFieldParser.ConcatenateContext ctx);

  /**
   * Visit a {@link CalcFieldParser.DateValueContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDateValue(CalcFieldParser.DateValueContext ctx);

  /**
   * Visit a {@link CalcFieldParser.DateDifContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDateDif(CalcFieldParser.DateDifContext ctx);

  /**
   * Visit a {@link CalcFieldParser.NowContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitNow(CalcFieldParser.NowContext ctx);

  /**
   * Visit a {@link CalcFieldParser.LnContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLn(CalcFieldParser.LnContext ctx);

  /**
   * Visit a {@link CalcFieldParser.LogContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitLog(CalcFieldParser.LogContext ctx);

  /**
   * Visit a {@link CalcFieldParser.AbsContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAbs(CalcFieldParser.AbsContext ctx);

  /**
   * Visit a {@link CalcFieldParser.RoundContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitRound(CalcFieldParser.RoundContext ctx);

  /**
   * Visit a {@link CalcFieldParser.CosContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitCos(CalcFieldParser.CosContext ctx);

  /**
   * Visit a {@link CalcFieldParser.SinContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSin(CalcFieldParser.SinContext ctx);

  /**
   * Visit a {@link CalcFieldParser.TanContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitTan(CalcFieldParser.TanContext ctx);

  /**
   * Visit a {@link CalcFieldParser.PowerContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitPower(CalcFieldParser.PowerContext ctx);

  /**
   * Visit a {@link CalcFieldParser.ValueContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitValue(CalcFieldParser.ValueContext ctx);

  /**
   * Visit a {@link CalcFieldParser.FindContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitFind(CalcFieldParser.FindContext ctx);

  /**
   * Visit a {@link CalcFieldParser.IfContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitIf(CalcFieldParser.IfContext ctx);

  /**
   * Visit a {@link CalcFieldParser.AndContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitAnd(CalcFieldParser.AndContext ctx);

  /**
   * Visit a {@link CalcFieldParser.OrContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitOr(CalcFieldParser.OrContext ctx);

  /**
   * Visit a {@link CalcFieldParser.DateContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitDate(CalcFieldParser.DateContext ctx);

  /**
   * Visit a {@link CalcFieldParser.CeilingContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitCeiling(CalcFieldParser.CeilingContext ctx);

  /**
   * Visit a {@link CalcFieldParser.FloorContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitFloor(CalcFieldParser.FloorContext ctx);

  /**
   * Visit a {@link CalcFieldParser.SubstituteContext} node.
   *
   * @param ctx the parse tree
   * @return the visitor result
   */
  T visitSubstitute(CalcFieldParser.SubstituteContext ctx);
}
