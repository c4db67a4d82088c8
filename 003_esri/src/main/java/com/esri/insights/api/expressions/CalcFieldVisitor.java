package com.esri.insights.api.expressions;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link CalcFieldParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface CalcFieldVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a {@link CalcFieldParser.CalcFieldContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCalcField(CalcFieldParser.CalcFieldContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.OrOpContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrOp(CalcFieldParser.OrOpContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.NullCheckContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullCheck(CalcFieldParser.NullCheckContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.AddSubConcatContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAddSubConcat(CalcFieldParser.AddSubConcatContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToOtherOpContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToOtherOp(CalcFieldParser.GoToOtherOpContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.AndOpContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAndOp(CalcFieldParser.AndOpContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToPowContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToPow(CalcFieldParser.GoToPowContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.OtherOpContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOtherOp(CalcFieldParser.OtherOpContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.PowContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPow(CalcFieldParser.PowContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToAtomContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToAtom(CalcFieldParser.GoToAtomContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToParensContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToParens(CalcFieldParser.GoToParensContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToIntContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToInt(CalcFieldParser.GoToIntContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToFloatContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToFloat(CalcFieldParser.GoToFloatContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToFieldContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToField(CalcFieldParser.GoToFieldContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToStringContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToString(CalcFieldParser.GoToStringContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToFunctionContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToFunction(CalcFieldParser.GoToFunctionContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.ParensContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParens(CalcFieldParser.ParensContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToDateTimeAddNumContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToDateTimeAddNum(CalcFieldParser.GoToDateTimeAddNumContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.DateTimeAddNumValContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateTimeAddNumVal(CalcFieldParser.DateTimeAddNumValContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.SingleQuotedStringContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.DoubleQuotedStringContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.IntContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInt(CalcFieldParser.IntContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.FloatContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloat(CalcFieldParser.FloatContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.FieldContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitField(CalcFieldParser.FieldContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToLowerContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToLower(CalcFieldParser.GoToLowerContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToUpperContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToUpper(CalcFieldParser.GoToUpperContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToLeftContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToLeft(CalcFieldParser.GoToLeftContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToRightContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToRight(CalcFieldParser.GoToRightContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToMidContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToMid(CalcFieldParser.GoToMidContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToTrimContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToTrim(CalcFieldParser.GoToTrimContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToConcatContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToConcat(CalcFieldParser.GoToConcatContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToNowContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToNow(CalcFieldParser.GoToNowContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToDateValueContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToDateValue(CalcFieldParser.GoToDateValueContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToDateDifContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToDateDif(CalcFieldParser.GoToDateDifContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToTimeDifContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToTimeDif(CalcFieldParser.GoToTimeDifContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToDateAddContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToDateAdd(CalcFieldParser.GoToDateAddContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToTimeAddContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToTimeAdd(CalcFieldParser.GoToTimeAddContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToValueContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToValue(CalcFieldParser.GoToValueContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToFindContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToFind(CalcFieldParser.GoToFindContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToIfContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToIf(CalcFieldParser.GoToIfContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToAndContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToAnd(CalcFieldParser.GoToAndContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToOrContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToOr(CalcFieldParser.GoToOrContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToDateContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToDate(CalcFieldParser.GoToDateContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToTimeContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToTime(CalcFieldParser.GoToTimeContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToSubstituteContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToSubstitute(CalcFieldParser.GoToSubstituteContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToNotContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToNot(CalcFieldParser.GoToNotContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToCeilingContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToCeiling(CalcFieldParser.GoToCeilingContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToFloorContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToFloor(CalcFieldParser.GoToFloorContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToLnContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToLn(CalcFieldParser.GoToLnContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToLogContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToLog(CalcFieldParser.GoToLogContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToAbsContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToAbs(CalcFieldParser.GoToAbsContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToRoundContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToRound(CalcFieldParser.GoToRoundContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToCosContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToCos(CalcFieldParser.GoToCosContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToSinContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToSin(CalcFieldParser.GoToSinContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToTanContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToTan(CalcFieldParser.GoToTanContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToPowerContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToPower(CalcFieldParser.GoToPowerContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToStDevContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToStDev(CalcFieldParser.GoToStDevContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToAvgContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToAvg(CalcFieldParser.GoToAvgContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToSumContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToSum(CalcFieldParser.GoToSumContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToMinContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToMin(CalcFieldParser.GoToMinContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToMaxContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToMax(CalcFieldParser.GoToMaxContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToPointXContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToPointX(CalcFieldParser.GoToPointXContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToPointYContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToPointY(CalcFieldParser.GoToPointYContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToRowNumFnContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToRowNumFn(CalcFieldParser.GoToRowNumFnContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToNullContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToNull(CalcFieldParser.GoToNullContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.GoToNotNullContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGoToNotNull(CalcFieldParser.GoToNotNullContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.NotContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNot(CalcFieldParser.NotContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.SumContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSum(CalcFieldParser.SumContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.MinContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMin(CalcFieldParser.MinContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.MaxContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMax(CalcFieldParser.MaxContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.AvgContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAvg(CalcFieldParser.AvgContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.StDevContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStDev(CalcFieldParser.StDevContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.LowerContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLower(CalcFieldParser.LowerContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.UpperContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUpper(CalcFieldParser.UpperContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.LeftContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLeft(CalcFieldParser.LeftContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.RightContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRight(CalcFieldParser.RightContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.MidContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMid(CalcFieldParser.MidContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.TrimContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTrim(CalcFieldParser.TrimContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.ConcatenateContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConcatenate(CalcFieldParser.ConcatenateContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.DateValueContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateValue(CalcFieldParser.DateValueContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.DateDifContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateDif(CalcFieldParser.DateDifContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.TimeDifContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeDif(CalcFieldParser.TimeDifContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.DateAddContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDateAdd(CalcFieldParser.DateAddContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.TimeAddContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeAdd(CalcFieldParser.TimeAddContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.NowContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNow(CalcFieldParser.NowContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.LnContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLn(CalcFieldParser.LnContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.LogContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLog(CalcFieldParser.LogContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.AbsContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAbs(CalcFieldParser.AbsContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.RoundContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRound(CalcFieldParser.RoundContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.CosContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCos(CalcFieldParser.CosContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.SinContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSin(CalcFieldParser.SinContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.TanContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTan(CalcFieldParser.TanContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.PowerContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPower(CalcFieldParser.PowerContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.ValueContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(CalcFieldParser.ValueContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.FindContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFind(CalcFieldParser.FindContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.IfContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIf(CalcFieldParser.IfContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.AndContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAnd(CalcFieldParser.AndContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.OrContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOr(CalcFieldParser.OrContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.DateContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDate(CalcFieldParser.DateContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.TimeContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTime(CalcFieldParser.TimeContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.CeilingContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCeiling(CalcFieldParser.CeilingContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.FloorContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFloor(CalcFieldParser.FloorContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.SubstituteContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubstitute(CalcFieldParser.SubstituteContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.PointXContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPointX(CalcFieldParser.PointXContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.PointYContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPointY(CalcFieldParser.PointYContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.RowNumContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRowNum(CalcFieldParser.RowNumContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.NullFunctionContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNullFunction(CalcFieldParser.NullFunctionContext ctx);
	/**
	 * Visit a {@link CalcFieldParser.NotNullFunctionContext} parse tree.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNotNullFunction(CalcFieldParser.NotNullFunctionContext ctx);
}
