/*
 * Turns a SQL text into an Expression by running the generated lexer and parser over it and
 * handing the parse tree to a visitor built with the given fields. Both entry points put one
 * shared ErrorListener on the lexer and the parser, so the first lexical or syntax error raises a
 * CalculationException instead of being printed and recovered from. parseExpression starts at the
 * node rule and parsePredicate at the predicate rule.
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
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Parses Standard SQL expressions and predicates into {@link Expression}s.
 *
 */
public interface StandardSQL {

  static Expression parseExpression(String expression, Collection<? extends Field> fields) {

    CharStream antlrStream = new ANTLRInputStream(expression);
    ErrorListener errorListener = ErrorListener.newInstance();

    StandardSQLLexer lexer = new StandardSQLLexer(antlrStream);
    // Dropping the default listeners first stops ANTLR's console listener from reporting the error
    // and letting parsing go on, so only the throwing listener is left.
    lexer.removeErrorListeners();
    lexer.addErrorListener(errorListener);

    CommonTokenStream commonTokenStream = new CommonTokenStream(lexer);
    StandardSQLParser parser = new StandardSQLParser(commonTokenStream);
    parser.removeErrorListeners();
    parser.addErrorListener(errorListener);

    // Syntax errors are thrown by the error listener while parsing
    StandardSQLParser.NodeContext node = parser.node();

    StandardSQLVisitorImpl visitor = new StandardSQLVisitorImpl(fields);
    // The visitor turns the parse tree into an expression
    return visitor.visit(node);
  }


  /**
   * Same pipeline as parseExpression, but entered at the predicate rule instead of node, so text
   * valid only under node fails here with a syntax error.
   */
  static Expression parsePredicate(String expression, Collection<? extends Field> fields) {
    ErrorListener errorListener = ErrorListener.newInstance();

    CharStream antlrStream = new ANTLRInputStream(expression);
    StandardSQLLexer lexer = new StandardSQLLexer(antlrStream);
    lexer.removeErrorListeners();
    lexer.addErrorListener(errorListener);

    CommonTokenStream tokens = new CommonTokenStream(lexer);
    StandardSQLParser parser = new StandardSQLParser(tokens);
    parser.removeErrorListeners();
    parser.addErrorListener(errorListener);

    ParseTree tree = parser.predicate();

    StandardSQLVisitorImpl interpreter = new StandardSQLVisitorImpl(fields);

    return interpreter.visit(tree);
  }

  final class ErrorListener extends BaseErrorListener {

    private ErrorListener() {
    }

    public static ErrorListener newInstance() {
      return new ErrorListener();
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
        int line, int charPositionInLine,
        String msg, RecognitionException e) {
      throw CalculationException
          .invalidSyntax(String.format("line %d:%d %s", line, charPositionInLine, msg));
    }

  }
}
