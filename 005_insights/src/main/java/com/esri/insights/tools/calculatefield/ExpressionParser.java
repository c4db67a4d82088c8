/*
 * Parses one expression string with the generated lexer and parser, then hands the tree to the
 * caller's visitor.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.datasets.Dataset;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

public class ExpressionParser {

  public ExpressionParser(String expression) {
    this.expression = expression;
  }

  /**
   * Parsing starts at the expression rule. The visitor must return an Expression for the root
   * node, or the cast throws ClassCastException.
   */
  public Expression parse(CalcFieldVisitor eval) throws Exception {
    ANTLRInputStream input = new ANTLRInputStream(expression);
    CalcFieldLexer lexer = new CalcFieldLexer(input);
    CommonTokenStream tokens = new CommonTokenStream(lexer);
    CalcFieldParser parser = new CalcFieldParser(tokens);
    ParseTree tree = parser.expression();
    return (Expression) eval.visit(tree);
  }

  private final String expression;
  /**
   * Starts empty; nothing in this class adds to it.
   */
  public final List<Dataset.Field> usedFields = new ArrayList<>();
}
