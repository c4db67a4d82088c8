package com.esri.ads2.calculation;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.IExpression;
import com.esri.ads.dialect.featurelayer.calculation.IKeyword;
import com.esri.ads.dialect.featurelayer.calculation.ILiteral;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.deserialize.CatalogFieldInfoContainer;
import com.esri.ads2.deserialize.EntityContainer;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.stdquery.StdSQLVisitorImpl;
import com.esri.core.geometry.Geometry;
import com.esri.stdquery.StdSQLLexer;
import com.esri.stdquery.StdSQLParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

/**
 * Parses expressions and conditions, lists the fields they use and translates them into SQL.
 */
public final class Expressions {

    private Expressions() {
    }

    /**
     * Translates a term into SQL with the dialect's functions. Fields are referred to through the
     * qualifier. In an inner query (isOuterQuery false) a calculated field is replaced by its
     * expression; in an outer query it is referred to by name like any other field. Values become
     * bound parameters, except a geometry found in variableMap, which is referred to by its
     * variable. A geometry value is built from well-known binary ($0) in the spatial reference
     * ($1) and the database type ($2) of the geometry field.
     */
    public static SQLPart toSQLPart(FunctionDialect dialect, IQualifier qualifier, ITerm term, boolean isOuterQuery,
                                    IGeometryField geometryField, Map<Geometry, String> variableMap) {
        if (term == null) {
            return null;
        }
        if (term instanceof ICalculatedField && !isOuterQuery) {
            return toSQLPart(dialect, qualifier, ((ICalculatedField) term).getExpression(), false, geometryField, variableMap);
        }
        if (term instanceof IField) {
            return qualifier.qualify((IField) term);
        }
        if (term instanceof IKeyword) {
            return dialect.keyword(((IKeyword) term).getName());
        }
        if (term instanceof ILiteral) {
            return literal(dialect, ((ILiteral) term).getValue(), geometryField, variableMap);
        }
        if (term instanceof IExpression) {
            IExpression expression = (IExpression) term;
            ITerm[] terms = expression.getTerms();
            SQLPart[] parts = new SQLPart[terms == null ? 0 : terms.length];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = toSQLPart(dialect, qualifier, terms[i], isOuterQuery, geometryField, variableMap);
            }
            return dialect.getFunction(expression.getOperator()).translate(parts);
        }
        throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Unsupported term: " + term.getClass().getName());
    }

    private static SQLPart literal(FunctionDialect dialect, Object value, IGeometryField geometryField, Map<Geometry, String> variableMap) {
        if (value == null) {
            return new Expression("NULL");
        }
        if (value instanceof Geometry) {
            if (variableMap != null && variableMap.containsKey(value)) {
                return new Expression(variableMap.get(value));
            }
            return dialect.getFunction(FunctionDialect.ST_GEOMFROMWKB)
                    .translate(new ValueExpression("?", value), new ValueExpression("?", srid(geometryField)), new Expression(dataType(geometryField)));
        }
        return new ValueExpression("?", value);
    }

    /**
     * The database type of the geometry column, such as geometry or geography; empty when not
     * known.
     */
    private static String dataType(IGeometryField geometryField) {
        if (geometryField != null && geometryField.getFieldInfo() instanceof IPropertySet) {
            String dataType = ((IPropertySet) geometryField.getFieldInfo()).getString("dataType");
            return dataType == null ? "" : dataType;
        }
        return "";
    }

    /**
     * The spatial reference id of the geometry column; 0 when it is not known.
     */
    public static int srid(IGeometryField geometryField) {
        if (geometryField != null && geometryField.getFieldInfo() instanceof IPropertySet) {
            Integer srid = ((IPropertySet) geometryField.getFieldInfo()).getInteger("srid");
            if (srid != null) {
                return srid;
            }
        }
        if (geometryField != null && geometryField.getSpatialReference() != null) {
            return geometryField.getSpatialReference().getID();
        }
        return 0;
    }

    /**
     * The fields a term refers to directly, in the order met.
     */
    public static Set<IField> usedFields(ITerm term) {
        Set<IField> fields = new LinkedHashSet<>();
        collectFields(term, fields);
        return fields;
    }

    private static void collectFields(ITerm term, Set<IField> fields) {
        if (term instanceof IField) {
            fields.add((IField) term);
        } else if (term instanceof IExpression && ((IExpression) term).getTerms() != null) {
            for (ITerm child : ((IExpression) term).getTerms()) {
                collectFields(child, fields);
            }
        }
    }

    /**
     * The entity fields a calculated field is computed from, following calculated fields it uses.
     */
    public static List<IEntityField> listEntityFields(ICalculatedField field) {
        List<IEntityField> entityFields = new ArrayList<>();
        for (IField used : usedFields(field.getExpression())) {
            if (used instanceof IEntityField) {
                entityFields.add((IEntityField) used);
            } else if (used instanceof ICalculatedField) {
                entityFields.addAll(listEntityFields((ICalculatedField) used));
            }
        }
        return entityFields;
    }

    /**
     * Parses a calculated field's expression, whose references entity.field resolve through the
     * containers; each reference becomes a field with a generated name.
     */
    public static ITerm parse(String expression, UniqueNameGenerator nameGenerator, EntityContainer entityContainer,
                              CatalogFieldInfoContainer catalogFieldInfoContainer) {
        StdSQLParser parser = parser(expression);
        ITerm term = (ITerm) new StdSQLVisitorImpl(nameGenerator, entityContainer, catalogFieldInfoContainer).visit(parser.expr());
        if (parser.getCurrentToken().getType() != Token.EOF) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid Syntax: " + parser.getCurrentToken().getText());
        }
        return term;
    }

    /**
     * Parses a where clause over the given fields, which it refers to by name. Text left after the
     * condition is a syntax error.
     */
    public static ICondition parseCondition(String where, List<IField> fields) {
        StdSQLParser parser = parser(where);
        ICondition condition = (ICondition) new StdSQLVisitorImpl(fields).visit(parser.booleanExpr());
        if (parser.getCurrentToken().getType() != Token.EOF) {
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid Syntax: " + parser.getCurrentToken().getText());
        }
        return condition;
    }

    private static StdSQLParser parser(String text) {
        BaseErrorListener errors = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int position,
                                    String message, RecognitionException e) {
                throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid Syntax: " + message);
            }
        };
        StdSQLLexer lexer = new StdSQLLexer(CharStreams.fromString(text));
        lexer.removeErrorListeners();
        lexer.addErrorListener(errors);
        StdSQLParser parser = new StdSQLParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(errors);
        return parser;
    }
}
