/*
 * Supplies an empty callback for every enter/exit pair of StandardSQLListener plus the four
 * generic hooks, so a subclass overrides only the callbacks it needs. When ANTLR's ParseTreeWalker
 * walks a tree, it calls enterEveryRule and then the context-specific enter method before a node's
 * children. After the children it calls the specific exit method and then exitEveryRule. Token
 * leaves go to visitTerminal and error nodes to visitErrorNode. The class holds no state, so one
 * instance can serve any number of walks.
 */
package com.esri.insights.api.expressions;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link StandardSQLListener}, which can be
 * extended to create a listener which only needs to handle a subset of the available methods.
 */
public class StandardSQLBaseListener implements StandardSQLListener {
    /**
     * Fires for each NodeContext, the start rule that StandardSQL.parseExpression parses. A walk
     * from that root begins here, right after enterEveryRule.
     */
    @Override
    public void enterNode(StandardSQLParser.NodeContext ctx) {}

    /**
     * The walker exits a context only after all its children, so for a tree rooted at node this is
     * the last context-specific call. It is the natural place to read results gathered from below.
     */
    @Override
    public void exitNode(StandardSQLParser.NodeContext ctx) {}

    /**
     * For an Or context with two child contexts, the walker calls enterOr, then every callback for
     * the first child, then the second, then exitOr. State left by the children is complete only
     * at the exit hook.
     */
    @Override
    public void enterOr(StandardSQLParser.OrContext ctx) {}

    @Override
    public void exitOr(StandardSQLParser.OrContext ctx) {}

    /**
     * Overriding just one hook of a pair is fine. The walker still calls the other, which stays a
     * no-op.
     */
    @Override
    public void enterIn(StandardSQLParser.InContext ctx) {}

    @Override
    public void exitIn(StandardSQLParser.InContext ctx) {}

    @Override
    public void enterLessThanOrEquals(StandardSQLParser.LessThanOrEqualsContext ctx) {}

    @Override
    public void exitLessThanOrEquals(StandardSQLParser.LessThanOrEqualsContext ctx) {}

    @Override
    public void enterBetween(StandardSQLParser.BetweenContext ctx) {}

    @Override
    public void exitBetween(StandardSQLParser.BetweenContext ctx) {}

    @Override
    public void enterNotEquals(StandardSQLParser.NotEqualsContext ctx) {}

    @Override
    public void exitNotEquals(StandardSQLParser.NotEqualsContext ctx) {}

    /**
     * Bracketed contexts get their own hooks apart from the context they wrap. A listener that
     * cares only about the inner part can leave these empty and still receive the child's events.
     */
    @Override
    public void enterBracketedBoolean(StandardSQLParser.BracketedBooleanContext ctx) {}

    @Override
    public void exitBracketedBoolean(StandardSQLParser.BracketedBooleanContext ctx) {}

    @Override
    public void enterEquals(StandardSQLParser.EqualsContext ctx) {}

    @Override
    public void exitEquals(StandardSQLParser.EqualsContext ctx) {}

    @Override
    public void enterLessThan(StandardSQLParser.LessThanContext ctx) {}

    @Override
    public void exitLessThan(StandardSQLParser.LessThanContext ctx) {}

    /**
     * IsNotNull and IsNull further down are separate context types with separate hooks. A listener
     * treating them alike must override both pairs.
     */
    @Override
    public void enterIsNotNull(StandardSQLParser.IsNotNullContext ctx) {}

    @Override
    public void exitIsNotNull(StandardSQLParser.IsNotNullContext ctx) {}

    @Override
    public void enterNot(StandardSQLParser.NotContext ctx) {}

    @Override
    public void exitNot(StandardSQLParser.NotContext ctx) {}

    @Override
    public void enterLike(StandardSQLParser.LikeContext ctx) {}

    @Override
    public void exitLike(StandardSQLParser.LikeContext ctx) {}

    @Override
    public void enterGreaterThan(StandardSQLParser.GreaterThanContext ctx) {}

    @Override
    public void exitGreaterThan(StandardSQLParser.GreaterThanContext ctx) {}

    @Override
    public void enterAnd(StandardSQLParser.AndContext ctx) {}

    @Override
    public void exitAnd(StandardSQLParser.AndContext ctx) {}

    @Override
    public void enterIsNull(StandardSQLParser.IsNullContext ctx) {}

    @Override
    public void exitIsNull(StandardSQLParser.IsNullContext ctx) {}

    @Override
    public void enterGreaterThanOrEquals(StandardSQLParser.GreaterThanOrEqualsContext ctx) {}

    @Override
    public void exitGreaterThanOrEquals(StandardSQLParser.GreaterThanOrEqualsContext ctx) {}

    /**
     * Each function-named context, such as Tan, TanH, ATan and the other trigonometric ones below,
     * has its own type and hook pair. No shared callback covers them all except enterEveryRule and
     * exitEveryRule.
     */
    @Override
    public void enterTan(StandardSQLParser.TanContext ctx) {}

    @Override
    public void exitTan(StandardSQLParser.TanContext ctx) {}

    @Override
    public void enterAdd(StandardSQLParser.AddContext ctx) {}

    @Override
    public void exitAdd(StandardSQLParser.AddContext ctx) {}

    @Override
    public void enterLower(StandardSQLParser.LowerContext ctx) {}

    @Override
    public void exitLower(StandardSQLParser.LowerContext ctx) {}

    /**
     * These hooks bracket only what sits beneath a Null context. Any tokens there reach the
     * listener through visitTerminal, not through these methods.
     */
    @Override
    public void enterNull(StandardSQLParser.NullContext ctx) {}

    @Override
    public void exitNull(StandardSQLParser.NullContext ctx) {}

    /**
     * The literal's text is not passed in separately. An override reads it from ctx, for example
     * with getText(), which every ANTLR rule context provides.
     */
    @Override
    public void enterDateLiteral(StandardSQLParser.DateLiteralContext ctx) {}

    @Override
    public void exitDateLiteral(StandardSQLParser.DateLiteralContext ctx) {}

    @Override
    public void enterCeiling(StandardSQLParser.CeilingContext ctx) {}

    @Override
    public void exitCeiling(StandardSQLParser.CeilingContext ctx) {}

    /**
     * Each extract variant (Month, Second, Year, Day, Hour, Minute) has its own context type.
     * Handling all of them means overriding six pairs or filtering in enterEveryRule.
     */
    @Override
    public void enterExtractMonth(StandardSQLParser.ExtractMonthContext ctx) {}

    @Override
    public void exitExtractMonth(StandardSQLParser.ExtractMonthContext ctx) {}

    @Override
    public void enterBracketed(StandardSQLParser.BracketedContext ctx) {}

    @Override
    public void exitBracketed(StandardSQLParser.BracketedContext ctx) {}

    @Override
    public void enterConcat(StandardSQLParser.ConcatContext ctx) {}

    @Override
    public void exitConcat(StandardSQLParser.ConcatContext ctx) {}

    @Override
    public void enterDivide(StandardSQLParser.DivideContext ctx) {}

    @Override
    public void exitDivide(StandardSQLParser.DivideContext ctx) {}

    @Override
    public void enterExtractSecond(StandardSQLParser.ExtractSecondContext ctx) {}

    @Override
    public void exitExtractSecond(StandardSQLParser.ExtractSecondContext ctx) {}

    @Override
    public void enterMultiply(StandardSQLParser.MultiplyContext ctx) {}

    @Override
    public void exitMultiply(StandardSQLParser.MultiplyContext ctx) {}

    @Override
    public void enterACos(StandardSQLParser.ACosContext ctx) {}

    @Override
    public void exitACos(StandardSQLParser.ACosContext ctx) {}

    @Override
    public void enterNullIf(StandardSQLParser.NullIfContext ctx) {}

    @Override
    public void exitNullIf(StandardSQLParser.NullIfContext ctx) {}

    /**
     * CastFloat and CastInt below are distinct contexts. Overriding one leaves the other's hooks
     * empty.
     */
    @Override
    public void enterCastFloat(StandardSQLParser.CastFloatContext ctx) {}

    @Override
    public void exitCastFloat(StandardSQLParser.CastFloatContext ctx) {}

    /**
     * CurrentDate, CurrentTime and CurrentTimestamp each get separate hooks, with nothing shared
     * between them here.
     */
    @Override
    public void enterCurrentDate(StandardSQLParser.CurrentDateContext ctx) {}

    @Override
    public void exitCurrentDate(StandardSQLParser.CurrentDateContext ctx) {}

    @Override
    public void enterSubstring(StandardSQLParser.SubstringContext ctx) {}

    @Override
    public void exitSubstring(StandardSQLParser.SubstringContext ctx) {}

    @Override
    public void enterLog10(StandardSQLParser.Log10Context ctx) {}

    @Override
    public void exitLog10(StandardSQLParser.Log10Context ctx) {}

    @Override
    public void enterTimestampLiteral(StandardSQLParser.TimestampLiteralContext ctx) {}

    @Override
    public void exitTimestampLiteral(StandardSQLParser.TimestampLiteralContext ctx) {}

    @Override
    public void enterLog(StandardSQLParser.LogContext ctx) {}

    @Override
    public void exitLog(StandardSQLParser.LogContext ctx) {}

    @Override
    public void enterPosition(StandardSQLParser.PositionContext ctx) {}

    @Override
    public void exitPosition(StandardSQLParser.PositionContext ctx) {}

    @Override
    public void enterExtractYear(StandardSQLParser.ExtractYearContext ctx) {}

    @Override
    public void exitExtractYear(StandardSQLParser.ExtractYearContext ctx) {}

    @Override
    public void enterCharLength(StandardSQLParser.CharLengthContext ctx) {}

    @Override
    public void exitCharLength(StandardSQLParser.CharLengthContext ctx) {}

    @Override
    public void enterStringLiteral(StandardSQLParser.StringLiteralContext ctx) {}

    @Override
    public void exitStringLiteral(StandardSQLParser.StringLiteralContext ctx) {}

    @Override
    public void enterSinH(StandardSQLParser.SinHContext ctx) {}

    @Override
    public void exitSinH(StandardSQLParser.SinHContext ctx) {}

    @Override
    public void enterSin(StandardSQLParser.SinContext ctx) {}

    @Override
    public void exitSin(StandardSQLParser.SinContext ctx) {}

    @Override
    public void enterSubtract(StandardSQLParser.SubtractContext ctx) {}

    @Override
    public void exitSubtract(StandardSQLParser.SubtractContext ctx) {}

    @Override
    public void enterTimeLiteral(StandardSQLParser.TimeLiteralContext ctx) {}

    @Override
    public void exitTimeLiteral(StandardSQLParser.TimeLiteralContext ctx) {}

    @Override
    public void enterATan(StandardSQLParser.ATanContext ctx) {}

    @Override
    public void exitATan(StandardSQLParser.ATanContext ctx) {}

    @Override
    public void enterTanH(StandardSQLParser.TanHContext ctx) {}

    @Override
    public void exitTanH(StandardSQLParser.TanHContext ctx) {}

    @Override
    public void enterCastInt(StandardSQLParser.CastIntContext ctx) {}

    @Override
    public void exitCastInt(StandardSQLParser.CastIntContext ctx) {}

    @Override
    public void enterNumericLiteral(StandardSQLParser.NumericLiteralContext ctx) {}

    @Override
    public void exitNumericLiteral(StandardSQLParser.NumericLiteralContext ctx) {}

    /**
     * Negation is a separate type from NegativeNumericalLiteral further down. Overriding one does
     * not catch the other.
     */
    @Override
    public void enterNegation(StandardSQLParser.NegationContext ctx) {}

    @Override
    public void exitNegation(StandardSQLParser.NegationContext ctx) {}

    @Override
    public void enterASin(StandardSQLParser.ASinContext ctx) {}

    @Override
    public void exitASin(StandardSQLParser.ASinContext ctx) {}

    @Override
    public void enterTruncate(StandardSQLParser.TruncateContext ctx) {}

    @Override
    public void exitTruncate(StandardSQLParser.TruncateContext ctx) {}

    @Override
    public void enterAbs(StandardSQLParser.AbsContext ctx) {}

    @Override
    public void exitAbs(StandardSQLParser.AbsContext ctx) {}

    @Override
    public void enterCurrentTimestamp(StandardSQLParser.CurrentTimestampContext ctx) {}

    @Override
    public void exitCurrentTimestamp(StandardSQLParser.CurrentTimestampContext ctx) {}

    /**
     * A Column context brings no field lookup here. The field collection is known only to the
     * visitor that StandardSQL builds, so a listener that needs fields must be handed them itself.
     */
    @Override
    public void enterColumn(StandardSQLParser.ColumnContext ctx) {}

    @Override
    public void exitColumn(StandardSQLParser.ColumnContext ctx) {}

    @Override
    public void enterRound(StandardSQLParser.RoundContext ctx) {}

    @Override
    public void exitRound(StandardSQLParser.RoundContext ctx) {}

    @Override
    public void enterUpper(StandardSQLParser.UpperContext ctx) {}

    @Override
    public void exitUpper(StandardSQLParser.UpperContext ctx) {}

    @Override
    public void enterCosH(StandardSQLParser.CosHContext ctx) {}

    @Override
    public void exitCosH(StandardSQLParser.CosHContext ctx) {}

    @Override
    public void enterFloor(StandardSQLParser.FloorContext ctx) {}

    @Override
    public void exitFloor(StandardSQLParser.FloorContext ctx) {}

    @Override
    public void enterMod(StandardSQLParser.ModContext ctx) {}

    @Override
    public void exitMod(StandardSQLParser.ModContext ctx) {}

    @Override
    public void enterTrim(StandardSQLParser.TrimContext ctx) {}

    @Override
    public void exitTrim(StandardSQLParser.TrimContext ctx) {}

    @Override
    public void enterCos(StandardSQLParser.CosContext ctx) {}

    @Override
    public void exitCos(StandardSQLParser.CosContext ctx) {}

    @Override
    public void enterExtractDay(StandardSQLParser.ExtractDayContext ctx) {}

    @Override
    public void exitExtractDay(StandardSQLParser.ExtractDayContext ctx) {}

    @Override
    public void enterExtractHour(StandardSQLParser.ExtractHourContext ctx) {}

    @Override
    public void exitExtractHour(StandardSQLParser.ExtractHourContext ctx) {}

    @Override
    public void enterExtractMinute(StandardSQLParser.ExtractMinuteContext ctx) {}

    @Override
    public void exitExtractMinute(StandardSQLParser.ExtractMinuteContext ctx) {}

    @Override
    public void enterCurrentTime(StandardSQLParser.CurrentTimeContext ctx) {}

    @Override
    public void exitCurrentTime(StandardSQLParser.CurrentTimeContext ctx) {}

    @Override
    public void enterSign(StandardSQLParser.SignContext ctx) {}

    @Override
    public void exitSign(StandardSQLParser.SignContext ctx) {}

    /**
     * Matched by its own context type, apart from both Negation and NumericLiteral. A listener
     * collecting numbers must cover each of these.
     */
    @Override
    public void enterNegativeNumericalLiteral(StandardSQLParser.NegativeNumericalLiteralContext ctx) {}

    @Override
    public void exitNegativeNumericalLiteral(StandardSQLParser.NegativeNumericalLiteralContext ctx) {}

    @Override
    public void enterPower(StandardSQLParser.PowerContext ctx) {}

    @Override
    public void exitPower(StandardSQLParser.PowerContext ctx) {}

    /**
     * Runs for every rule context just before its specific enter hook. Overriding it sees every
     * context in the tree in one place, for example to track nesting depth.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {}

    /**
     * Runs after the specific exit hook of every context. Paired with enterEveryRule, a counter
     * raised there and lowered here stays at 0 outside the walk.
     */
    @Override
    public void exitEveryRule(ParserRuleContext ctx) {}

    /**
     * Receives each token leaf between the enter and exit of its parent context. Rule-specific
     * hooks never see tokens directly.
     */
    @Override
    public void visitTerminal(TerminalNode node) {}

    /**
     * Receives nodes that parser error recovery inserted into the tree. Left empty, such nodes are
     * ignored unless a subclass overrides this method.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {}
}
