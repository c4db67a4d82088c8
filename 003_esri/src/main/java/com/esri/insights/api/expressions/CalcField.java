/*
 * Parses a calculated-field string into an Expression. The input goes through the generated
 * CalcFieldLexer and CalcFieldParser, and CalcFieldVisitorImpl then builds the tree against the
 * given fields. Both lexer and parser report to one ErrorListener, which throws on the first
 * syntax error. Every failure surfaces as a CalculationException.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.analysis.Field;

import java.util.Collection;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

public interface CalcField {
	static Expression parseExpression(String input, Collection<? extends Field> fields) {
		CharStream stream = new ANTLRInputStream(input);
		ErrorListener errorListener = ErrorListener.newInstance(input);
		CalcFieldLexer lexer = new CalcFieldLexer(stream);
		// Drops ANTLR's default console listener, so lexing errors reach only the throwing
		// listener.
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		CommonTokenStream tokens = new CommonTokenStream(lexer);

		CalcFieldParser parser = new CalcFieldParser(tokens);
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);

		// Parsing runs outside the try, so the listener's invalidSyntax exception propagates
		// unwrapped.
		CalcFieldParser.CalcFieldContext node = parser.calcField();
		CalcFieldVisitorImpl visitor = new CalcFieldVisitorImpl(fields);
		try {
			return visitor.visit(node.expression());
		} catch (CalculationException e) {
			throw e;
		} catch (Exception e) {
			throw new CalculationException(e);
		}
	}

	final class ErrorListener extends BaseErrorListener {
		private final String input;

		private ErrorListener(String in) {
			this.input = in;
		}

		public static ErrorListener newInstance(String input) {
			return new ErrorListener(input);
		}

		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
				int charPositionInLine, String msg, RecognitionException e) {
			// Reports the whole input and discards ANTLR's message and position; throwing here
			// stops parsing at the first error.
			throw CalculationException.invalidSyntax(input);
		}
	}
}
