/*
 * Helpers used when translating expressions into Oracle SQL. They find a dataset's geometry field
 * and work out which spatial type an expression's geometry fields share by walking its tree. They
 * also wrap a string expression for trimmed, lower-cased comparison, recognise single
 * integer-typed key fields, and render Text nodes through TO_CHAR templates chosen by date type.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.expressions.CaseWhen;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.Lower;
import com.esri.insights.api.expressions.Null;
import com.esri.insights.api.expressions.Predicates;
import com.esri.insights.api.expressions.StringLiteral;
import com.esri.insights.api.expressions.Text;
import com.esri.insights.api.expressions.Trim;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.connectors.Template;
import com.esri.insights.oracle.OracleVisitor;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class OracleVisitorUtils {

	private OracleVisitorUtils() {
	}

	/**
	 * Gives an empty result when no field is GEOMETRY. The case of more than one geometry field is
	 * decided by StreamUtils.onlyOne.
	 */
	public static Optional<OracleField> getGeometryField(OracleDataset dataset) {
		return dataset.getFields().stream()
				.filter(f -> f.getType().equals(FieldType.GEOMETRY))
				.reduce(StreamUtils.onlyOne());
	}

	public static SpatialType getSpatialTypeFromExpression(Expression expression, OracleDataset dataset) {
		// Collects the distinct spatial types of the geometry fields the expression references.
		// Two geometry fields of the same type pass the check, while none or mixed types throw.
		Set<SpatialType> spatialTypesInFields = getFields(expression).stream()
				.map(dataset::getField)
				.filter(field -> field.getType() == FieldType.GEOMETRY)
				.map(OracleField::getSpatialType)
				.collect(Collectors.toSet());
		if (spatialTypesInFields.size() != 1) {
			throw InsightsException.unknown("error getting spatial type from expression");
		}
		return spatialTypesInFields.iterator().next();
	}

	/**
	 * Walks the whole tree without recursion. FieldReference nodes are collected and their
	 * children are not visited. Visit order does not matter because the result is a set.
	 */
	private static Set<String> getFields(Expression expression) {
		Set<String> fields = new HashSet<>();
		Deque<Expression> deque = new ArrayDeque<>();
		deque.add(expression);
		while (!deque.isEmpty()) {
			Expression current = deque.pop();
			if (current instanceof FieldReference) {
				fields.add(((FieldReference) current).getName());
			} else {
				deque.addAll(current.getChildren());
			}
		}
		return fields;
	}

	/**
	 * Builds Lower(Trim(BOTH, " ", CaseWhen(ctx IS NOT NULL, ctx, NULL))), so surrounding spaces
	 * and letter case are ignored while a null input stays null.
	 */
	public static Expression prepareFuzzyStringComparison(Expression ctx) {
		Predicates.IsNotNull isNotNull = new Predicates.IsNotNull(ctx);

		CaseWhen casewhen = new CaseWhen(isNotNull, ctx, new Null());
		Trim trim = new Trim(Trim.Type.BOTH, new StringLiteral(" "), casewhen);
		return new Lower(trim);
	}

	/**
	 * True only for exactly one key field typed OID or INT. For example, two INT fields, or a
	 * single STRING field, return false.
	 */
	public static boolean isNaturalOid(List<FieldReference> fields) {
		if (fields.size() != 1) {
			return false;
		}
		FieldReference fieldReference = fields.get(0);
		return FieldType.OID.equals(fieldReference.getFieldType()) || FieldType.INT
				.equals(fieldReference.getFieldType());
	}

	public static void visit(Text node, FieldType datasetFieldType, OracleVisitor visitor) {
		// TIMESTAMP renders date and time, DATE renders the date only, and every other date type
		// falls through to the time-only pattern. Non-date types pass the Template placeholder $0
		// through with no conversion.
		if (datasetFieldType.isDateType()) {
			if (datasetFieldType == FieldType.TIMESTAMP) {
				Template.newInstance("TO_CHAR($0, 'RRRR-MM-DD HH24:MI:SS')").apply(node, visitor);
			} else if (datasetFieldType == FieldType.DATE) {
				Template.newInstance("TO_CHAR($0, 'YYYY-MM-DD')").apply(node, visitor);
			} else {
				Template.newInstance("TO_CHAR($0, 'HH24:MI:SS')").apply(node, visitor);
			}
		} else {
			Template.newInstance("$0").apply(node, visitor);
		}
	}
}
