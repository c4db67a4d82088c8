package com.esri.insights.api.expressions;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link CalcFieldParser}.
 */
public interface CalcFieldListener extends ParseTreeListener {
	/**
	 * Enter a {@link CalcFieldParser.CalcFieldContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterCalcField(CalcFieldParser.CalcFieldContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.CalcFieldContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitCalcField(CalcFieldParser.CalcFieldContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.OrOpContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterOrOp(CalcFieldParser.OrOpContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.OrOpContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitOrOp(CalcFieldParser.OrOpContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.NullCheckContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterNullCheck(CalcFieldParser.NullCheckContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.NullCheckContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitNullCheck(CalcFieldParser.NullCheckContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.AddSubConcatContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterAddSubConcat(CalcFieldParser.AddSubConcatContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.AddSubConcatContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitAddSubConcat(CalcFieldParser.AddSubConcatContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToOtherOpContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToOtherOp(CalcFieldParser.GoToOtherOpContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToOtherOpContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToOtherOp(CalcFieldParser.GoToOtherOpContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.AndOpContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterAndOp(CalcFieldParser.AndOpContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.AndOpContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitAndOp(CalcFieldParser.AndOpContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToPowContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToPow(CalcFieldParser.GoToPowContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToPowContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToPow(CalcFieldParser.GoToPowContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.OtherOpContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterOtherOp(CalcFieldParser.OtherOpContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.OtherOpContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitOtherOp(CalcFieldParser.OtherOpContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.PowContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterPow(CalcFieldParser.PowContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.PowContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitPow(CalcFieldParser.PowContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToAtomContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToAtom(CalcFieldParser.GoToAtomContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToAtomContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToAtom(CalcFieldParser.GoToAtomContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToParensContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToParens(CalcFieldParser.GoToParensContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToParensContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToParens(CalcFieldParser.GoToParensContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToIntContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToInt(CalcFieldParser.GoToIntContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToIntContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToInt(CalcFieldParser.GoToIntContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToFloatContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToFloat(CalcFieldParser.GoToFloatContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToFloatContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToFloat(CalcFieldParser.GoToFloatContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToFieldContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToField(CalcFieldParser.GoToFieldContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToFieldContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToField(CalcFieldParser.GoToFieldContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToStringContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToString(CalcFieldParser.GoToStringContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToStringContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToString(CalcFieldParser.GoToStringContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToFunctionContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToFunction(CalcFieldParser.GoToFunctionContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToFunctionContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToFunction(CalcFieldParser.GoToFunctionContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.ParensContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterParens(CalcFieldParser.ParensContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.ParensContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitParens(CalcFieldParser.ParensContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToDateTimeAddNumContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToDateTimeAddNum(CalcFieldParser.GoToDateTimeAddNumContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToDateTimeAddNumContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToDateTimeAddNum(CalcFieldParser.GoToDateTimeAddNumContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.DateTimeAddNumValContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterDateTimeAddNumVal(CalcFieldParser.DateTimeAddNumValContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.DateTimeAddNumValContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitDateTimeAddNumVal(CalcFieldParser.DateTimeAddNumValContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.SingleQuotedStringContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.SingleQuotedStringContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.DoubleQuotedStringContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.DoubleQuotedStringContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.IntContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterInt(CalcFieldParser.IntContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.IntContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitInt(CalcFieldParser.IntContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.FloatContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterFloat(CalcFieldParser.FloatContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.FloatContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitFloat(CalcFieldParser.FloatContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.FieldContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterField(CalcFieldParser.FieldContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.FieldContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitField(CalcFieldParser.FieldContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToLowerContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToLower(CalcFieldParser.GoToLowerContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToLowerContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToLower(CalcFieldParser.GoToLowerContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToUpperContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToUpper(CalcFieldParser.GoToUpperContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToUpperContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToUpper(CalcFieldParser.GoToUpperContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToLeftContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToLeft(CalcFieldParser.GoToLeftContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToLeftContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToLeft(CalcFieldParser.GoToLeftContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToRightContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToRight(CalcFieldParser.GoToRightContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToRightContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToRight(CalcFieldParser.GoToRightContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToMidContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToMid(CalcFieldParser.GoToMidContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToMidContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToMid(CalcFieldParser.GoToMidContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToTrimContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToTrim(CalcFieldParser.GoToTrimContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToTrimContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToTrim(CalcFieldParser.GoToTrimContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToConcatContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToConcat(CalcFieldParser.GoToConcatContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToConcatContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToConcat(CalcFieldParser.GoToConcatContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToNowContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToNow(CalcFieldParser.GoToNowContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToNowContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToNow(CalcFieldParser.GoToNowContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToDateValueContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToDateValue(CalcFieldParser.GoToDateValueContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToDateValueContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToDateValue(CalcFieldParser.GoToDateValueContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToDateDifContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToDateDif(CalcFieldParser.GoToDateDifContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToDateDifContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToDateDif(CalcFieldParser.GoToDateDifContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToTimeDifContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToTimeDif(CalcFieldParser.GoToTimeDifContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToTimeDifContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToTimeDif(CalcFieldParser.GoToTimeDifContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToDateAddContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToDateAdd(CalcFieldParser.GoToDateAddContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToDateAddContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToDateAdd(CalcFieldParser.GoToDateAddContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToTimeAddContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToTimeAdd(CalcFieldParser.GoToTimeAddContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToTimeAddContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToTimeAdd(CalcFieldParser.GoToTimeAddContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToValueContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToValue(CalcFieldParser.GoToValueContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToValueContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToValue(CalcFieldParser.GoToValueContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToFindContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToFind(CalcFieldParser.GoToFindContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToFindContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToFind(CalcFieldParser.GoToFindContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToIfContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToIf(CalcFieldParser.GoToIfContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToIfContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToIf(CalcFieldParser.GoToIfContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToAndContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToAnd(CalcFieldParser.GoToAndContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToAndContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToAnd(CalcFieldParser.GoToAndContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToOrContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToOr(CalcFieldParser.GoToOrContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToOrContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToOr(CalcFieldParser.GoToOrContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToDateContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToDate(CalcFieldParser.GoToDateContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToDateContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToDate(CalcFieldParser.GoToDateContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToTimeContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToTime(CalcFieldParser.GoToTimeContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToTimeContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToTime(CalcFieldParser.GoToTimeContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToSubstituteContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToSubstitute(CalcFieldParser.GoToSubstituteContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToSubstituteContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToSubstitute(CalcFieldParser.GoToSubstituteContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToNotContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToNot(CalcFieldParser.GoToNotContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToNotContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToNot(CalcFieldParser.GoToNotContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToCeilingContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToCeiling(CalcFieldParser.GoToCeilingContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToCeilingContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToCeiling(CalcFieldParser.GoToCeilingContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToFloorContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToFloor(CalcFieldParser.GoToFloorContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToFloorContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToFloor(CalcFieldParser.GoToFloorContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToLnContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToLn(CalcFieldParser.GoToLnContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToLnContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToLn(CalcFieldParser.GoToLnContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToLogContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToLog(CalcFieldParser.GoToLogContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToLogContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToLog(CalcFieldParser.GoToLogContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToAbsContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToAbs(CalcFieldParser.GoToAbsContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToAbsContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToAbs(CalcFieldParser.GoToAbsContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToRoundContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToRound(CalcFieldParser.GoToRoundContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToRoundContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToRound(CalcFieldParser.GoToRoundContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToCosContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToCos(CalcFieldParser.GoToCosContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToCosContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToCos(CalcFieldParser.GoToCosContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToSinContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToSin(CalcFieldParser.GoToSinContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToSinContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToSin(CalcFieldParser.GoToSinContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToTanContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToTan(CalcFieldParser.GoToTanContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToTanContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToTan(CalcFieldParser.GoToTanContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToPowerContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToPower(CalcFieldParser.GoToPowerContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToPowerContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToPower(CalcFieldParser.GoToPowerContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToStDevContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToStDev(CalcFieldParser.GoToStDevContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToStDevContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToStDev(CalcFieldParser.GoToStDevContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToAvgContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToAvg(CalcFieldParser.GoToAvgContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToAvgContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToAvg(CalcFieldParser.GoToAvgContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToSumContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToSum(CalcFieldParser.GoToSumContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToSumContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToSum(CalcFieldParser.GoToSumContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToMinContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToMin(CalcFieldParser.GoToMinContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToMinContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToMin(CalcFieldParser.GoToMinContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToMaxContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToMax(CalcFieldParser.GoToMaxContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToMaxContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToMax(CalcFieldParser.GoToMaxContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToPointXContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToPointX(CalcFieldParser.GoToPointXContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToPointXContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToPointX(CalcFieldParser.GoToPointXContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToPointYContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToPointY(CalcFieldParser.GoToPointYContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToPointYContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToPointY(CalcFieldParser.GoToPointYContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToRowNumFnContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToRowNumFn(CalcFieldParser.GoToRowNumFnContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToRowNumFnContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToRowNumFn(CalcFieldParser.GoToRowNumFnContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToNullContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToNull(CalcFieldParser.GoToNullContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToNullContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToNull(CalcFieldParser.GoToNullContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.GoToNotNullContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterGoToNotNull(CalcFieldParser.GoToNotNullContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.GoToNotNullContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitGoToNotNull(CalcFieldParser.GoToNotNullContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.NotContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterNot(CalcFieldParser.NotContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.NotContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitNot(CalcFieldParser.NotContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.SumContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterSum(CalcFieldParser.SumContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.SumContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitSum(CalcFieldParser.SumContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.MinContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterMin(CalcFieldParser.MinContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.MinContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitMin(CalcFieldParser.MinContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.MaxContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterMax(CalcFieldParser.MaxContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.MaxContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitMax(CalcFieldParser.MaxContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.AvgContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterAvg(CalcFieldParser.AvgContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.AvgContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitAvg(CalcFieldParser.AvgContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.StDevContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterStDev(CalcFieldParser.StDevContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.StDevContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitStDev(CalcFieldParser.StDevContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.LowerContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterLower(CalcFieldParser.LowerContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.LowerContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitLower(CalcFieldParser.LowerContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.UpperContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterUpper(CalcFieldParser.UpperContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.UpperContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitUpper(CalcFieldParser.UpperContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.LeftContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterLeft(CalcFieldParser.LeftContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.LeftContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitLeft(CalcFieldParser.LeftContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.RightContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterRight(CalcFieldParser.RightContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.RightContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitRight(CalcFieldParser.RightContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.MidContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterMid(CalcFieldParser.MidContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.MidContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitMid(CalcFieldParser.MidContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.TrimContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterTrim(CalcFieldParser.TrimContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.TrimContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitTrim(CalcFieldParser.TrimContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.ConcatenateContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterConcatenate(CalcFieldParser.ConcatenateContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.ConcatenateContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitConcatenate(CalcFieldParser.ConcatenateContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.DateValueContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterDateValue(CalcFieldParser.DateValueContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.DateValueContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitDateValue(CalcFieldParser.DateValueContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.DateDifContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterDateDif(CalcFieldParser.DateDifContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.DateDifContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitDateDif(CalcFieldParser.DateDifContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.TimeDifContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterTimeDif(CalcFieldParser.TimeDifContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.TimeDifContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitTimeDif(CalcFieldParser.TimeDifContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.DateAddContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterDateAdd(CalcFieldParser.DateAddContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.DateAddContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitDateAdd(CalcFieldParser.DateAddContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.TimeAddContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterTimeAdd(CalcFieldParser.TimeAddContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.TimeAddContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitTimeAdd(CalcFieldParser.TimeAddContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.NowContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterNow(CalcFieldParser.NowContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.NowContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitNow(CalcFieldParser.NowContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.LnContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterLn(CalcFieldParser.LnContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.LnContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitLn(CalcFieldParser.LnContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.LogContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterLog(CalcFieldParser.LogContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.LogContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitLog(CalcFieldParser.LogContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.AbsContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterAbs(CalcFieldParser.AbsContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.AbsContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitAbs(CalcFieldParser.AbsContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.RoundContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterRound(CalcFieldParser.RoundContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.RoundContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitRound(CalcFieldParser.RoundContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.CosContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterCos(CalcFieldParser.CosContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.CosContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitCos(CalcFieldParser.CosContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.SinContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterSin(CalcFieldParser.SinContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.SinContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitSin(CalcFieldParser.SinContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.TanContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterTan(CalcFieldParser.TanContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.TanContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitTan(CalcFieldParser.TanContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.PowerContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterPower(CalcFieldParser.PowerContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.PowerContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitPower(CalcFieldParser.PowerContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.ValueContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterValue(CalcFieldParser.ValueContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.ValueContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitValue(CalcFieldParser.ValueContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.FindContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterFind(CalcFieldParser.FindContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.FindContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitFind(CalcFieldParser.FindContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.IfContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterIf(CalcFieldParser.IfContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.IfContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitIf(CalcFieldParser.IfContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.AndContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterAnd(CalcFieldParser.AndContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.AndContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitAnd(CalcFieldParser.AndContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.OrContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterOr(CalcFieldParser.OrContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.OrContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitOr(CalcFieldParser.OrContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.DateContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterDate(CalcFieldParser.DateContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.DateContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitDate(CalcFieldParser.DateContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.TimeContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterTime(CalcFieldParser.TimeContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.TimeContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitTime(CalcFieldParser.TimeContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.CeilingContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterCeiling(CalcFieldParser.CeilingContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.CeilingContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitCeiling(CalcFieldParser.CeilingContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.FloorContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterFloor(CalcFieldParser.FloorContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.FloorContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitFloor(CalcFieldParser.FloorContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.SubstituteContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterSubstitute(CalcFieldParser.SubstituteContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.SubstituteContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitSubstitute(CalcFieldParser.SubstituteContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.PointXContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterPointX(CalcFieldParser.PointXContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.PointXContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitPointX(CalcFieldParser.PointXContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.PointYContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterPointY(CalcFieldParser.PointYContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.PointYContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitPointY(CalcFieldParser.PointYContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.RowNumContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterRowNum(CalcFieldParser.RowNumContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.RowNumContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitRowNum(CalcFieldParser.RowNumContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.NullFunctionContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterNullFunction(CalcFieldParser.NullFunctionContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.NullFunctionContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitNullFunction(CalcFieldParser.NullFunctionContext ctx);
	/**
	 * Enter a {@link CalcFieldParser.NotNullFunctionContext} parse tree.
	 * @param ctx the parse tree
	 */
	void enterNotNullFunction(CalcFieldParser.NotNullFunctionContext ctx);
	/**
	 * Exit a {@link CalcFieldParser.NotNullFunctionContext} parse tree.
	 * @param ctx the parse tree
	 */
	void exitNotNullFunction(CalcFieldParser.NotNullFunctionContext ctx);
}
