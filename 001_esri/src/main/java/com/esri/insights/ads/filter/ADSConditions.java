/*
 * Turns deserialized filter trees into expression predicates against the fields of a result set.
 * asPredicate picks a path by the filter's runtime type, and compound filters recurse through it
 * once per child. Entity and where filters first resolve their target field, then share
 * getPredicateFromAttributeFilter. That method sends null checks, spatial operators and value
 * comparisons to separate builders. For comparisons, getValues and asLiteral first turn raw filter
 * values into typed literals. Every method is static and works only on its arguments, so no state
 * is shared.
 */
package com.esri.insights.ads.filter;

import com.esri.core.geometry.GeometryEngine;
import com.esri.insights.ads.AdsField;
import com.esri.insights.ads.CatalogField;
import com.esri.insights.ads.EntityField;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.expressions.AndOperator;
import com.esri.insights.api.expressions.Dates;
import com.esri.insights.api.expressions.Equals;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.GeometryLiteral;
import com.esri.insights.api.expressions.GreaterThan;
import com.esri.insights.api.expressions.GreaterThanOrEquals;
import com.esri.insights.api.expressions.LessThan;
import com.esri.insights.api.expressions.LessThanOrEquals;
import com.esri.insights.api.expressions.NotEquals;
import com.esri.insights.api.expressions.NumberLiteral;
import com.esri.insights.api.expressions.Numbers;
import com.esri.insights.api.expressions.OrOperator;
import com.esri.insights.api.expressions.Predicates;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.featurelayer.SpatialRel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public interface ADSConditions {

    static Expression.Predicate compoundAsPredicate(CompoundFilter condition, Collection<? extends AdsField> fields) {
        Operator operator = condition.getOperator();
        // Every child is converted before the operator is examined, so nested compound filters
        // recurse fully first. NOT keeps only the first converted child, and get(0) throws if
        // there are no children.
        List<Expression> terms = condition.getValues().stream()
                .map(child -> asPredicate(child, fields))
                .collect(Collectors.toList());
        if (operator.equals(Operator.AND)) {
            return new AndOperator(terms);
        } else if (operator == Operator.OR) {
            return new OrOperator(terms);
        } else if (operator == Operator.NOT) {
            return new Predicates.Not(terms.get(0));//should only have the one value to negate
        } else {
            throw new UnsupportedOperationException("Compound filter not supported");
        }
    }

    /**
     * Dispatches on the concrete filter class. A Filter subclass not listed here is rejected with
     * an exception rather than skipped.
     */
    static Expression asPredicate(Filter child, Collection<? extends AdsField> fields) {
        if (child instanceof EntityAttributeFilter) {
            EntityAttributeFilter condition = (EntityAttributeFilter) child;
            return entityAttributeAsPredicate(condition, fields);
        } else if (child instanceof WhereAttributeFilter) {
            WhereAttributeFilter whereAttributeFilter = (WhereAttributeFilter) child;
            return whereAttributeAsPredicate(whereAttributeFilter, fields);
        } else if (child instanceof CompoundFilter) {
            CompoundFilter compoundFilter = (CompoundFilter) child;
            return compoundAsPredicate(compoundFilter, fields);
        } else {
            throw InsightsException.unknown("FilterParameters type not supported");
        }
    }

    /**
     * Builds a predicate for a where filter on the entity field matching its source and entity name
     *
     * @param condition -- the condition involving fields
     * @param fields -- the fields in the result set
     * @return -- an expression
     */
    static Expression whereAttributeAsPredicate(WhereAttributeFilter condition, Collection<? extends AdsField> fields) {
        final Operator operator = condition.getOperator();

        //we can look for fields that have the same qualifying entity id and entity name
        AdsField field = fields.stream()
                .filter(f -> f instanceof EntityField)
                .map(EntityField.class::cast)
                .filter(f -> f.getSource().equals(condition.getSource()) &&
                        f.getEntityName().equals(condition.getEntityName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown Field"));

        // field is the first EntityField whose source and entity name both equal the filter's.
        // With no match an IllegalArgumentException is thrown; unlike the entity path, there is no
        // catalog fallback.
        return getPredicateFromAttributeFilter(condition, operator, field);
    }

    static Expression.Predicate entityAttributeAsPredicate(EntityAttributeFilter condition, Collection<? extends AdsField> fields) {
        final Operator operator = condition.getOperator();

        // Matches on source alone, taking the first EntityField whose source equals the filter's
        // field string. Null here means no match.
        AdsField field = fields.stream()
                .filter(f -> f instanceof EntityField)
                .map(EntityField.class::cast)
                .filter(f -> f.getSource().equals(condition.getField()))
                .findFirst().orElse(null);

        //assume it is a catalog field if no ID
        if (field == null) {
            // For example, a field of "layer.table.city" falls back to a catalog field named
            // "city". A string without dots is used whole.
            String[] sourceSplit = condition.getField().split("\\.");
            String source = sourceSplit[sourceSplit.length-1];//take the last part
            // STRING matters only to asLiteral's DATE check, so numeric values still become number
            // literals for this fallback field.
            field = new CatalogField(new CatalogField.CatalogFieldBuilder()
                    .withName(source)
                    .withType(FieldType.STRING));
        }

        return getPredicateFromAttributeFilter(condition, operator, field);
    }

    static Expression.Predicate  getPredicateFromAttributeFilter(AttributeFilter condition, Operator operator, AdsField field) {
        final FieldReference fieldReference = new FieldReference(field.getName(), field.getType());
        // Null checks come first because they need no values. Spatial operators come next because
        // they read the raw value node as geometry instead of going through getValues.
        if(checkIsNull(operator)) {
            return getNullOperator(operator, fieldReference);
        }

        if (operator == Operator.INTERSECTS || operator == Operator.WITHIN) {
            return getGeometryFilter(condition, fieldReference);
        }

        final List<Object> values = getValues(condition);

        // Each value is converted using the resolved field type, so Long values become timestamps
        // only when the field is a DATE.
        List<Expression> terms = values.stream().map(value -> asLiteral(fieldReference.getFieldType(), value)).collect(Collectors.toList());
        return getStandardEqualityPredicate(operator, fieldReference, terms);
    }

    static Expression.Predicate getNullOperator(Operator operator, FieldReference fieldReference) {
        if(operator == Operator.NOT_NULL) {
            return new Predicates.IsNotNull(fieldReference);
        }
        else if(operator == Operator.NULL) {
            return new Predicates.IsNull(fieldReference);
        }
        else {
            throw InsightsException.unknown("Invalid null check");
        }
    }

    /**
     * A non-empty values list is used as is. Only when it is empty is the single value node
     * unwrapped: integral JSON numbers become Long (5 becomes 5L), other numbers become Double
     * (2.5), text becomes String, and anything else stays as the node. A returned list therefore
     * holds at least one element, which the builders rely on when they read the first term.
     */
    static List<Object> getValues(AttributeFilter condition) {
        final List<Object> values;
        if (condition.getValues().isEmpty()) {
            values = new ArrayList<>();
            if (condition.getValue().isTextual()) {
                values.add(condition.getValue().asText());
            } else if (condition.getValue().isIntegralNumber()) {
                values.add(condition.getValue().asLong());
            } else if (condition.getValue().isNumber()) {
                values.add(condition.getValue().asDouble());
            } else {
                values.add(condition.getValue());
            }
        } else {
            values = condition.getValues();
        }
        return values;
    }

    /**
     * Operators are tried in order and the first match wins. LIKE and every multi-value case are
     * handled before the single-term comparisons, which read only the first term.
     */
    static Expression.Predicate getStandardEqualityPredicate(Operator operator, FieldReference fieldReference, List<Expression> terms) {
        Expression firstTerm = terms.get(0);
        Object o = null;
        if (operator == Operator.LIKE) {
            // Several patterns match when any one of them matches.
            List<Expression> likes = terms.stream().map(term -> new Predicates.Like(fieldReference, term)).collect(Collectors.toList());
            o = likes.size() > 1 ? new OrOperator(likes) : likes.get(0);
        }
        else if(isInOperator(operator, terms)) {
            Predicates.In in = new Predicates.In(fieldReference, terms);
            // IN and EQ keep the membership test. Any other operator reaching this branch, such as
            // NEQ with values ["a","b"], becomes NOT IN.
            o = isEquals(operator) ? in : new Predicates.Not(in);
        }
        else if (operator.equals(Operator.EQ)) {
            o = new Equals(fieldReference, firstTerm);
        }
        else if (operator.equals(Operator.NEQ)) {
            o = new NotEquals(fieldReference, firstTerm);
        }
        else if (operator.equals(Operator.LTE)) {
            o = new LessThanOrEquals(fieldReference, firstTerm);
        }
        else if (operator.equals(Operator.LT)) {
            o = new LessThan(fieldReference, firstTerm);
        }
        else if (operator.equals(Operator.GT)) {
            o = new GreaterThan(fieldReference, firstTerm);
        }
        else if (operator.equals(Operator.GTE)) {
            o = new GreaterThanOrEquals(fieldReference, firstTerm);
        }
        else if(operator == Operator.BETWEEN){
            o = getBetween(fieldReference, terms, firstTerm);
        }
        return (Expression.Predicate) o;
    }

    /**
     * Uses the first two terms as the lower and upper bounds, so at least two are needed. For DATE
     * fields both bounds pass through fixDateLiteral first.
     */
    static Expression.Predicate getBetween(FieldReference fieldReference, List<Expression> terms, Expression firstTerm) {
        if(fieldReference.getFieldType() != FieldType.DATE){
            return new Predicates.Between(fieldReference, firstTerm, terms.get(1));
        }
        else {
            Expression leftTerm = fixDateLiteral(firstTerm);
            Expression rightTerm = fixDateLiteral(terms.get(1));
            return new Predicates.Between(fieldReference, leftTerm, rightTerm);
        }
    }

    /**
     * A LongLiteral is read as epoch milliseconds, per java.sql.Timestamp's long constructor, and
     * rewrapped as a TimestampLiteral. Every other expression is returned unchanged.
     */
    static Expression fixDateLiteral(Expression expression) {
        if(expression instanceof Numbers.LongLiteral) {
            return new Dates.TimestampLiteral(new Timestamp(((Long)((Numbers.LongLiteral) expression).getValue()).longValue()));
        }
        return expression;
    }

    static boolean isInOperator(Operator operator, Collection<Expression> terms) {
        // Several terms imply membership even for EQ or NEQ; for example, EQ with three values
        // becomes IN. BETWEEN is excluded because its two terms are bounds, not members.
        boolean isIn = terms.size() > 1 || operator == Operator.IN;
        return isIn && operator != Operator.BETWEEN;
    }

    static boolean isEquals(Operator operator) {
        return operator == Operator.IN || operator == Operator.EQ;
    }

    static Predicates.GeometryFilter getGeometryFilter(AttributeFilter condition, FieldReference fieldReference) {
        // A text node supplies its string directly. For a non-text node, such as an inline
        // geometry object, Jackson's asText gives an empty string, so the node's JSON text is
        // parsed instead.
        final String geometryLiteralString = "".equals(condition.getValue().asText()) ? condition.getValue().toString() : condition.getValue().asText();

        // The operator's symbol, such as esriSpatialRelWithin, is passed to SpatialRel.fromString.
        // The spatial Operator symbols therefore have to be names that method accepts.
        return new Predicates.GeometryFilter(fieldReference, new GeometryLiteral(GeometryEngine.jsonToGeometry(geometryLiteralString)), SpatialRel.fromString(condition.getOperator().toString()));
    }

    static boolean checkIsNull(Operator operator) {
        return operator == Operator.NULL || operator == Operator.NOT_NULL;
    }

    /**
     * Long is checked before the general Number case so DATE fields get timestamps; for example,
     * 1000L on a DATE field becomes one second after the epoch. Values that are neither String nor
     * Number yield null.
     */
    static Expression asLiteral(FieldType type, Object value) {
        Object o = null;
        if (value instanceof String) {
            o = new StringLiteral((String) value);
        } else if (value instanceof Long && type == FieldType.DATE) {
            o = new Dates.TimestampLiteral(new Timestamp(((Long) value).longValue()));
        } else if (value instanceof Number) {
            // Building the BigDecimal from toString keeps the decimal form, so 0.1 stays exactly
            // 0.1 instead of the binary expansion that new BigDecimal(double) would give.
            o = new NumberLiteral(new BigDecimal(value.toString()));
        }

        return (Expression) o;
    }
}
