package com.esri.ads2.stdquery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICalculation;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads2.AdvancedViewField;
import com.esri.stdquery.StdSQLLexer;
import com.esri.stdquery.StdSQLParser;

import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.Test;

/**
 * Standard query conditions parsed by the StdSQL grammar and turned into condition terms.
 */
public class StdSQLVisitorImplTest {

    @Test
    public void conditionBecomesTerms() {
        IField pop = new AdvancedViewField("POP", "POP", esriFieldType.esriFieldTypeInteger);
        List<IField> fields = Collections.singletonList(pop);
        StdSQLParser parser = new StdSQLParser(new CommonTokenStream(new StdSQLLexer(CharStreams.fromString(
                "POP - 1 > 10 AND NOT POP IS NULL"))));

        ICondition and = (ICondition) new StdSQLVisitorImpl(fields).visit(parser.booleanExpr());

        assertEquals(ConditionOperators.AND, and.getOperator());
        ICondition greater = (ICondition) and.getTerms()[0];
        assertEquals(ConditionOperators.GT, greater.getOperator());
        ICalculation minus = (ICalculation) greater.getTerms()[0];
        assertEquals(CalculationOperators.SUBTRACT, minus.getOperator());
        assertSame(pop, minus.getTerms()[0]);
        assertEquals(1, ((ILiteral) minus.getTerms()[1]).getValue());
        ICondition not = (ICondition) and.getTerms()[1];
        assertEquals(ConditionOperators.NOT, not.getOperator());
        ICondition isNull = (ICondition) not.getTerms()[0];
        assertEquals(ConditionOperators.IS_NULL, isNull.getOperator());
        assertArrayEquals(new ITerm[] {pop}, isNull.getTerms());
    }

    @Test
    public void timeLiteralMayLeaveOutItsMilliseconds() {
        StdSQLParser parser = new StdSQLParser(new CommonTokenStream(new StdSQLLexer(CharStreams.fromString("TIME '12:30:00'"))));

        ILiteral time = (ILiteral) new StdSQLVisitorImpl(Collections.emptyList()).visit(parser.expr());

        assertEquals(java.sql.Time.valueOf("12:30:00"), time.getValue());
    }
}
