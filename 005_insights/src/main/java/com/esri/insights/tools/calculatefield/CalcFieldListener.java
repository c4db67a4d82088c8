package com.esri.insights.tools.calculatefield;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link CalcFieldParser}.
 */
public interface CalcFieldListener extends ParseTreeListener {
	/**
	 * Enter a parse tree of type {@link CalcFieldParser.AddSubConcatContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAddSubConcat(CalcFieldParser.AddSubConcatContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.AddSubConcatContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAddSubConcat(CalcFieldParser.AddSubConcatContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToOtherOpContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToOtherOp(CalcFieldParser.GoToOtherOpContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToOtherOpContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToOtherOp(CalcFieldParser.GoToOtherOpContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToPowContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToPow(CalcFieldParser.GoToPowContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToPowContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToPow(CalcFieldParser.GoToPowContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.OtherOpContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterOtherOp(CalcFieldParser.OtherOpContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.OtherOpContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitOtherOp(CalcFieldParser.OtherOpContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.PowContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterPow(CalcFieldParser.PowContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.PowContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitPow(CalcFieldParser.PowContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToAtomContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToAtom(CalcFieldParser.GoToAtomContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToAtomContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToAtom(CalcFieldParser.GoToAtomContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.ParensContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterParens(CalcFieldParser.ParensContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.ParensContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitParens(CalcFieldParser.ParensContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToIntContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToInt(CalcFieldParser.GoToIntContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToIntContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToInt(CalcFieldParser.GoToIntContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToFloatContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToFloat(CalcFieldParser.GoToFloatContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToFloatContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToFloat(CalcFieldParser.GoToFloatContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToFieldContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToField(CalcFieldParser.GoToFieldContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToFieldContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToField(CalcFieldParser.GoToFieldContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToStringContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToString(CalcFieldParser.GoToStringContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToStringContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToString(CalcFieldParser.GoToStringContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToFunctionContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToFunction(CalcFieldParser.GoToFunctionContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToFunctionContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToFunction(CalcFieldParser.GoToFunctionContext ctx);

	/**
	 * Enter a parse tree of type
	 * {@link CalcFieldParser.SingleQuotedStringContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx);

	/**
	 * Exit a parse tree of type
	 * {@link CalcFieldParser.SingleQuotedStringContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSingleQuotedString(CalcFieldParser.SingleQuotedStringContext ctx);

	/**
	 * Enter a parse tree of type
	 * {@link CalcFieldParser.DoubleQuotedStringContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx);

	/**
	 * Exit a parse tree of type
	 * {@link CalcFieldParser.DoubleQuotedStringContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDoubleQuotedString(CalcFieldParser.DoubleQuotedStringContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.IntContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterInt(CalcFieldParser.IntContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.IntContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitInt(CalcFieldParser.IntContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.FloatContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFloat(CalcFieldParser.FloatContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.FloatContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFloat(CalcFieldParser.FloatContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.FieldContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterField(CalcFieldParser.FieldContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.FieldContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitField(CalcFieldParser.FieldContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToLowerContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToLower(CalcFieldParser.GoToLowerContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToLowerContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToLower(CalcFieldParser.GoToLowerContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToUpperContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToUpper(CalcFieldParser.GoToUpperContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToUpperContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToUpper(CalcFieldParser.GoToUpperContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToLeftContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToLeft(CalcFieldParser.GoToLeftContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToLeftContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToLeft(CalcFieldParser.GoToLeftContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToRightContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToRight(CalcFieldParser.GoToRightContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToRightContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToRight(CalcFieldParser.GoToRightContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToMidContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToMid(CalcFieldParser.GoToMidContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToMidContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToMid(CalcFieldParser.GoToMidContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToTrimContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToTrim(CalcFieldParser.GoToTrimContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToTrimContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToTrim(CalcFieldParser.GoToTrimContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToConcatContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToConcat(CalcFieldParser.GoToConcatContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToConcatContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToConcat(CalcFieldParser.GoToConcatContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToNowContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToNow(CalcFieldParser.GoToNowContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToNowContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToNow(CalcFieldParser.GoToNowContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToDateValueContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToDateValue(CalcFieldParser.GoToDateValueContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToDateValueContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToDateValue(CalcFieldParser.GoToDateValueContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToDateDifContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToDateDif(CalcFieldParser.GoToDateDifContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToDateDifContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToDateDif(CalcFieldParser.GoToDateDifContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToValueContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToValue(CalcFieldParser.GoToValueContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToValueContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToValue(CalcFieldParser.GoToValueContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToFindContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToFind(CalcFieldParser.GoToFindContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToFindContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToFind(CalcFieldParser.GoToFindContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToIfContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToIf(CalcFieldParser.GoToIfContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToIfContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToIf(CalcFieldParser.GoToIfContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToAndContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToAnd(CalcFieldParser.GoToAndContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToAndContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToAnd(CalcFieldParser.GoToAndContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToOrContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToOr(CalcFieldParser.GoToOrContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToOrContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToOr(CalcFieldParser.GoToOrContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToDateContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToDate(CalcFieldParser.GoToDateContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToDateContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToDate(CalcFieldParser.GoToDateContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToSubstituteContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToSubstitute(CalcFieldParser.GoToSubstituteContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToSubstituteContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToSubstitute(CalcFieldParser.GoToSubstituteContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToCeilingContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToCeiling(CalcFieldParser.GoToCeilingContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToCeilingContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToCeiling(CalcFieldParser.GoToCeilingContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToFloorContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToFloor(CalcFieldParser.GoToFloorContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToFloorContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToFloor(CalcFieldParser.GoToFloorContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToLnContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToLn(CalcFieldParser.GoToLnContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToLnContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToLn(CalcFieldParser.GoToLnContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToLogContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToLog(CalcFieldParser.GoToLogContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToLogContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToLog(CalcFieldParser.GoToLogContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToAbsContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToAbs(CalcFieldParser.GoToAbsContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToAbsContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToAbs(CalcFieldParser.GoToAbsContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToRoundContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToRound(CalcFieldParser.GoToRoundContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToRoundContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToRound(CalcFieldParser.GoToRoundContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToCosContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToCos(CalcFieldParser.GoToCosContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToCosContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToCos(CalcFieldParser.GoToCosContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToSinContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToSin(CalcFieldParser.GoToSinContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToSinContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToSin(CalcFieldParser.GoToSinContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToTanContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToTan(CalcFieldParser.GoToTanContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToTanContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToTan(CalcFieldParser.GoToTanContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToPowerContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToPower(CalcFieldParser.GoToPowerContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToPowerContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToPower(CalcFieldParser.GoToPowerContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToStDevContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToStDev(CalcFieldParser.GoToStDevContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToStDevContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToStDev(CalcFieldParser.GoToStDevContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToAvgContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToAvg(CalcFieldParser.GoToAvgContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToAvgContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToAvg(CalcFieldParser.GoToAvgContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToSumContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToSum(CalcFieldParser.GoToSumContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToSumContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToSum(CalcFieldParser.GoToSumContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToMinContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToMin(CalcFieldParser.GoToMinContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToMinContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToMin(CalcFieldParser.GoToMinContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.GoToMaxContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterGoToMax(CalcFieldParser.GoToMaxContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.GoToMaxContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitGoToMax(CalcFieldParser.GoToMaxContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.SumContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSum(CalcFieldParser.SumContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.SumContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSum(CalcFieldParser.SumContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.MinContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMin(CalcFieldParser.MinContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.MinContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMin(CalcFieldParser.MinContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.MaxContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMax(CalcFieldParser.MaxContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.MaxContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMax(CalcFieldParser.MaxContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.AvgContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAvg(CalcFieldParser.AvgContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.AvgContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAvg(CalcFieldParser.AvgContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.StDevContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterStDev(CalcFieldParser.StDevContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.StDevContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitStDev(CalcFieldParser.StDevContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.LowerContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLower(CalcFieldParser.LowerContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.LowerContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLower(CalcFieldParser.LowerContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.UpperContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterUpper(CalcFieldParser.UpperContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.UpperContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitUpper(CalcFieldParser.UpperContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.LeftContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLeft(CalcFieldParser.LeftContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.LeftContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLeft(CalcFieldParser.LeftContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.RightContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterRight(CalcFieldParser.RightContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.RightContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitRight(CalcFieldParser.RightContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.MidContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterMid(CalcFieldParser.MidContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.MidContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitMid(CalcFieldParser.MidContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.TrimContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTrim(CalcFieldParser.TrimContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.TrimContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTrim(CalcFieldParser.TrimContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.ConcatenateContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterConcatenate(CalcFieldParser.ConcatenateContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.ConcatenateContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitConcatenate(CalcFieldParser.ConcatenateContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.DateValueContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDateValue(CalcFieldParser.DateValueContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.DateValueContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDateValue(CalcFieldParser.DateValueContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.DateDifContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDateDif(CalcFieldParser.DateDifContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.DateDifContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDateDif(CalcFieldParser.DateDifContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.NowContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterNow(CalcFieldParser.NowContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.NowContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitNow(CalcFieldParser.NowContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.LnContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLn(CalcFieldParser.LnContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.LnContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLn(CalcFieldParser.LnContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.LogContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterLog(CalcFieldParser.LogContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.LogContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitLog(CalcFieldParser.LogContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.AbsContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAbs(CalcFieldParser.AbsContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.AbsContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAbs(CalcFieldParser.AbsContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.RoundContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterRound(CalcFieldParser.RoundContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.RoundContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitRound(CalcFieldParser.RoundContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.CosContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCos(CalcFieldParser.CosContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.CosContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCos(CalcFieldParser.CosContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.SinContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSin(CalcFieldParser.SinContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.SinContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSin(CalcFieldParser.SinContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.TanContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterTan(CalcFieldParser.TanContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.TanContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitTan(CalcFieldParser.TanContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.PowerContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterPower(CalcFieldParser.PowerContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.PowerContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitPower(CalcFieldParser.PowerContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.ValueContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterValue(CalcFieldParser.ValueContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.ValueContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitValue(CalcFieldParser.ValueContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.FindContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFind(CalcFieldParser.FindContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.FindContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFind(CalcFieldParser.FindContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.IfContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterIf(CalcFieldParser.IfContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.IfContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitIf(CalcFieldParser.IfContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.AndContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterAnd(CalcFieldParser.AndContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.AndContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitAnd(CalcFieldParser.AndContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.OrContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterOr(CalcFieldParser.OrContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.OrContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitOr(CalcFieldParser.OrContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.DateContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterDate(CalcFieldParser.DateContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.DateContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitDate(CalcFieldParser.DateContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.CeilingContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterCeiling(CalcFieldParser.CeilingContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.CeilingContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitCeiling(CalcFieldParser.CeilingContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.FloorContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterFloor(CalcFieldParser.FloorContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.FloorContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitFloor(CalcFieldParser.FloorContext ctx);

	/**
	 * Enter a parse tree of type {@link CalcFieldParser.SubstituteContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void enterSubstitute(CalcFieldParser.SubstituteContext ctx);

	/**
	 * Exit a parse tree of type {@link CalcFieldParser.SubstituteContext}.
	 * 
	 * @param ctx
	 *            the parse tree
	 */
	void exitSubstitute(CalcFieldParser.SubstituteContext ctx);
}
