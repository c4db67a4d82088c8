/*
 * Translates parsed filter trees into predicate expressions over known fields. asPredicate
 * dispatches on the filter's runtime type. Compound filters recurse through it, so AND, OR and NOT
 * nest to any depth, while attribute filters resolve a field and go through
 * getPredicateFromAttributeFilter. That method picks a null check, a geometry relation or a value
 * comparison, and turns raw values into literals typed by the field. Every method is static and
 * keeps no state, and the same field collection is passed down each level of recursion.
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
    /**
     * Each child is converted first with the same field collection, so a nested compound yields a
     * nested operator. NOT wraps only the first converted child, and any operator other than AND,
     * OR or NOT is rejected.
     */
    static Expression.Predicate compoundAsPredicate(CompoundFilter condition, Collection<? extends AdsField> fields) {
        Operator operator = condition.getOperator();
        var terms = condition.getValues().stream()
                .map(child -> ADSConditions.asPredicate(child, fields))
                .collect(Collectors.toList());
        if (operator.equals(Operator.AND)) {
            return new AndOperator(terms);
        } else if (operator == Operator.OR) {
            return new OrOperator(terms);
        } else if (operator == Operator.NOT) {
            return new Predicates.Not(terms.get(0));
        }
        throw new UnsupportedOperationException("Compound filter not supported");
    }

	 /**
	  * Subclasses are checked in the order entity, where, compound. A filter that is none of these
	  * raises an unknown-type error.
	  */
	 static Expression asPredicate(Filter child, Collection<? extends AdsField> fields) {
	        if (child instanceof EntityAttributeFilter) {
	            return ADSConditions.entityAttributeAsPredicate((EntityAttributeFilter) child, fields);
	        }
	        if (child instanceof WhereAttributeFilter) {
	            return whereAttributeAsPredicate((WhereAttributeFilter) child, fields);
	        }
	        if (child instanceof CompoundFilter) {
	            return compoundAsPredicate((CompoundFilter) child, fields);
	        }
	        throw InsightsException.unknown("FilterParameters type not supported");
	    }

    static Expression whereAttributeAsPredicate(WhereAttributeFilter condition, Collection<? extends AdsField> fields) {
        Operator operator = condition.getOperator();
        // The field must be an EntityField whose source equals the filter's source (fieldId, else
        // fieldCatalogId) and whose entity name equals the filter's. The first match wins and no
        // match throws, unlike the entity path, which builds a fallback field.
        AdsField field = fields.stream().filter(f -> f instanceof EntityField)
     		   		.map(EntityField.class::cast)
                    .filter(f -> f.getSource().equals(condition.getSource()) && f.getEntityName().equals( condition.getEntityName()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("unknown Field"));
        return getPredicateFromAttributeFilter(condition, operator, field);
    }

    static Expression.Predicate entityAttributeAsPredicate(EntityAttributeFilter condition, Collection<? extends AdsField> fields) {
        Operator operator = condition.getOperator();
        AdsField field = fields.stream()
        					.filter(f -> f instanceof EntityField)
        				   .map(EntityField.class::cast)
        				   .filter(f -> f.getSource().equals(condition.getField()))
                            .findFirst().orElse(null);
        // With no matching EntityField, the last dot-separated segment of the field string names a
        // STRING catalog field, so "layer.attrs.city" becomes "city". A string with no dot is used
        // whole.
        if (field == null) {
            String[] sourceSplit = condition.getField().split("\\.");
            String source = sourceSplit[sourceSplit.length - 1];
            field =
                    new CatalogField(new CatalogField.CatalogFieldBuilder().withName(source).withType(FieldType.STRING));
        }

        return getPredicateFromAttributeFilter(condition, operator, field);
    }

    static Expression.Predicate getPredicateFromAttributeFilter(AttributeFilter condition, Operator operator, AdsField field) {
        FieldReference fieldReference = new FieldReference(field.getName(), field.getType());
        // Null checks and geometry relations need no values list, so they return before getValues
        // and asLiteral run.
        if (checkIsNull(operator)) {
            return getNullOperator(operator, fieldReference);
        }
        if (operator == Operator.INTERSECTS || operator == Operator.WITHIN) {
            return getGeometryFilter(condition, fieldReference);
        }
        List<Object> values = getValues(condition);
        // Literals are typed by the resolved field, so on a DATE field a Long value becomes a
        // timestamp rather than a number.
        List<Expression> terms = values.stream().map(value -> asLiteral(fieldReference.getFieldType(), value))
                .collect(Collectors.toList());
        return getStandardEqualityPredicate(operator, fieldReference, terms);
    }

    static Expression.Predicate getNullOperator(Operator operator, FieldReference fieldReference) {
        if (operator == Operator.NOT_NULL) {
            return new Predicates.IsNotNull(fieldReference);
        } else if (operator == Operator.NULL) {
            return new Predicates.IsNull(fieldReference);
        }
        throw InsightsException.unknown("Invalid null check");
    }

    static List<Object> getValues(AttributeFilter condition) {
        // A non-empty values list wins. Otherwise the single value node is unwrapped to a String
        // or Number so asLiteral can type it, and any other node kind is passed on as the node
        // itself.
        if (condition.getValues().isEmpty()) {
            List<Object> values = new ArrayList<>();
            var value = condition.getValue();
            if (value.isTextual()) {
                values.add(value.textValue());
            } else if (value.isNumber()) {
                values.add(value.numberValue());
            } else {
                values.add(value);
            }
            return values;
        }
        return condition.getValues();
    }

    static Expression.Predicate getStandardEqualityPredicate(Operator operator, FieldReference fieldReference, List<Expression> terms) {
        // At least one term is required, because the first term is read before the operator is
        // checked.
        Expression firstTerm = terms.get(0);
        Expression.Predicate predicate = null;
        if (operator == Operator.LIKE) {
            // Several patterns match when any one of them matches.
            List<Expression> likes = terms.stream().map(term -> new Predicates.Like(fieldReference, term)).collect(Collectors.toList());
            predicate = likes.size() > 1 ? new OrOperator(likes) : (Expression.Predicate) likes.get(0);
        } else if (isInOperator(operator, terms)) {
        	Predicates.In in = new Predicates.In(fieldReference, terms);
            predicate = isEquals(operator) ? in : new Predicates.Not(in);
        } else if (operator.equals(Operator.EQ)) {
            predicate = new Equals(fieldReference, firstTerm);
        } else if (operator.equals(Operator.NEQ)) {
            predicate = new NotEquals(fieldReference, firstTerm);
        } else if (operator.equals(Operator.LTE)) {
            predicate = new LessThanOrEquals(fieldReference, firstTerm);
        } else if (operator.equals(Operator.LT)) {
            predicate = new LessThan(fieldReference, firstTerm);
        } else if (operator.equals(Operator.GT)) {
            predicate = new GreaterThan(fieldReference, firstTerm);
        } else if (operator.equals(Operator.GTE)) {
            predicate = new GreaterThanOrEquals(fieldReference, firstTerm);
        } else if (operator == Operator.BETWEEN) {
            predicate = getBetween(fieldReference, terms, firstTerm);
        }
        return predicate;
    }

    static Expression.Predicate getBetween(FieldReference fieldReference, List<Expression> terms, Expression firstTerm) {
        // Only the first two terms are used, as lower and upper bound. On DATE fields, LongLiteral
        // bounds become timestamps so both sides compare as dates.
        if (fieldReference.getFieldType() != FieldType.DATE) {
            return new Predicates.Between(fieldReference, firstTerm, terms.get(1));
        } else {
            var leftTerm = fixDateLiteral(firstTerm);
            var rightTerm = fixDateLiteral(terms.get(1));
            return new Predicates.Between(fieldReference, leftTerm, rightTerm);
        }
    }

    static Expression fixDateLiteral(Expression expression) {
        if (expression instanceof Numbers.LongLiteral) {
            // The long is taken as epoch milliseconds by java.sql.Timestamp. Any other expression
            // is returned unchanged.
            return new Dates.TimestampLiteral(new Timestamp(((Numbers.LongLiteral) expression).getValue().longValue()));
        }
        return expression;
    }

    static boolean isInOperator(Operator operator, Collection<Expression> terms) {
        // IN always qualifies. Any other operator qualifies once it has two or more terms, except
        // BETWEEN, whose two terms are bounds. For example, EQ with [1] gives false and IN with
        // [1] gives true.
        return (terms.size() > 1 || operator == Operator.IN) && operator != Operator.BETWEEN;
    }

    static boolean isEquals(Operator operator) {
        // Decides whether an IN list is kept or negated: IN and EQ keep it, and every other
        // operator reaching the IN branch gets NOT IN.
        return operator == Operator.IN || operator == Operator.EQ;
    }

    static Predicates.GeometryFilter getGeometryFilter(AttributeFilter condition, FieldReference fieldReference) {
        // Jackson's asText gives a textual node's content but an empty string for an object node.
        // So a geometry sent as a JSON object is re-serialized with toString, while one sent as a
        // string is used as is, before parsing as Esri JSON geometry.
        String geometryLiteralString =
                "".equals(condition.getValue().asText()) ? condition.getValue().toString() : condition.getValue().asText();
        return new Predicates.GeometryFilter(fieldReference,
                new GeometryLiteral(GeometryEngine.jsonToGeometry(geometryLiteralString)),
                SpatialRel.fromString(condition.getOperator().toString()));
    }

    static boolean checkIsNull(Operator operator) {
        return operator == Operator.NULL || operator == Operator.NOT_NULL;
    }

    static Expression asLiteral(FieldType type, Object value) {
        // Only a Long on a DATE field becomes a timestamp, and an Integer there falls through to
        // NumberLiteral. Numbers pass through toString into BigDecimal, so a Double 0.1 stays
        // exactly 0.1.
        Expression result = null;

        if (value instanceof String) {
            result = new StringLiteral((String) value);
        } else if (value instanceof Long && type == FieldType.DATE) {
            result = new Dates.TimestampLiteral(new Timestamp((Long) value));
        } else if (value instanceof Number) {
            result = new NumberLiteral(new BigDecimal(value.toString()));
        }
        return result;
    }

}
