/*
 * Works out the smallest set of fields a query must read from a view, entity, feature layer or
 * classification request. The public minimalFields overloads combine small private helpers, each
 * building its set from one request parameter such as the where clause, object ids, order-by
 * fields, out statistics or geometry. For feature-layer parameters the request type decides the
 * set: count or extent requests first, then ids-only, then out statistics, then a plain query, and
 * the first non-empty result wins. Field references inside expressions are resolved through
 * Expressions.
 */
package com.esri.ads2.queries.util;

import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IAdvancedView;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads2.calculation.Expressions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class FieldOptimizer {
	
	private FieldOptimizer(){}

        /**
         * Keeps entity fields that belong to the target entity, and for calculated fields adds
         * every entity field the expression references that belongs to the target; other field
         * kinds are dropped. E.g. fields {A.x, B.y, calc(A.z + B.w)} with target A give {A.x,
         * A.z}.
         */
        public static Set<IEntityField> minimalFields(IEntity targetEntity, Set<IField> fieldsInUse) {
		List<IField> allViewFields = new ArrayList<>(fieldsInUse);
		Set<IEntityField> targetFields = new HashSet<>();
		for (IField field : allViewFields) {
			if (field instanceof IEntityField && ((IEntityField) field).getEntity().equals(targetEntity)) {
				targetFields.add((IEntityField) field);
			} else if (field instanceof ICalculatedField) {
				List<IEntityField> fieldsFromCalc = Expressions.listEntityFields((ICalculatedField) field);
				fieldsFromCalc.stream().filter(entityField -> entityField.getEntity().equals(targetEntity)).forEach(targetFields::add);
			}
		}
        return targetFields;
    }

	/**
	 * Starts from the view-level result, which is a new mutable HashSet, then adds the layer's
	 * start and end time fields when a time filter is present and time info exists; each time
	 * field is added only if it is not null.
	 */
	public static Set<IField> minimalFields(IFeatureLayer layer, IFeatureLayerParameters parameters) {
		Set<IField> minFields = minimalFields(layer.getView(), parameters);
		if (!CollectionUtils.isEmpty(parameters.getTimeFilter()) && layer.getTimeInfo() != null) {
            if(layer.getTimeInfo().getStartTimeField() != null) {
            	minFields.add(layer.getTimeInfo().getStartTimeField());
			}
            if(layer.getTimeInfo().getEndTimeField() != null) {
            	minFields.add(layer.getTimeInfo().getEndTimeField());
			}
        }
		return minFields;
	}


	private static Set<IField> fieldsForWhereParam(IFeatureLayerParameters parameters) {
		Set<IField> minimalFields = new HashSet<>();
		if (parameters.getWhere() != null) {
			minimalFields.addAll(Expressions.usedFields(parameters.getWhere()));
		}
		return minimalFields;
	}

	/**
	 * The object id field is needed only when the request filters by object ids.
	 */
	private static Set<IField> fieldForObjectIdsParam(IAbstractView view, IFeatureLayerParameters parameters) {
		Set<IField> minimalFields = new HashSet<>();
		if (!CollectionUtils.isEmpty(parameters.getObjectIds())) {
			minimalFields.add(view.getObjectIdField());
		}
		return minimalFields;
	}

	/**
	 * Adds the geometry field together with its extent fields; a view without a geometry field
	 * yields an empty set.
	 */
	private static Set<IField> minGeometryFields(IAbstractView view) {
		Set<IField> minimalFields = new HashSet<>();
		IGeometryField geometryField = view.getGeometryField();
		if (geometryField != null) {
			minimalFields.add(geometryField);
			if(geometryField.getExtentFields() != null) {
				minimalFields.addAll(geometryField.getExtentFields().values());
			}
		}
		return minimalFields;
	}

	private static Set<IField> fieldsForOrderByParam(IFeatureLayerParameters parameters) {
		Set<IField> minimalFields = new HashSet<>();
		if (!CollectionUtils.isEmpty(parameters.getOrderByFields())) {
			// An order-by entry names either a field or a statistic; in the latter case the
			// statistic's source field is the one to read.
			minimalFields.addAll(parameters.getOrderByFields()
					.stream()
					.map((iOrderBy -> iOrderBy.getField() != null ? iOrderBy.getField() : iOrderBy.getOutStatistic().getOnStatisticField()))
					.collect(Collectors.toList()));
		}
		return minimalFields;
	}

	/**
	 * Fields any filtered request needs: those referenced by the where clause, plus the object id
	 * field when object ids are given.
	 */
	private static Set<IField> standardFilterFields(IAbstractView view,
			IFeatureLayerParameters parameters) {
		Set<IField> minimalFields = new HashSet<>();
		minimalFields.addAll(fieldsForWhereParam(parameters));
		minimalFields.addAll(fieldForObjectIdsParam(view, parameters));
		return minimalFields;
	}

	private static Set<IField> countOrExtentMinFields(IAbstractView view,
			IFeatureLayerParameters parameters) {
		// Returning an empty set here lets minimalFields fall through to the next request type;
		// extent requests additionally need the geometry and its extent fields.
		if (!parameters.isReturnCountOnly() && !parameters.isReturnExtentOnly()) {
			return Collections.emptySet();
		}
		Set<IField> minimalFields = new HashSet<>();
		minimalFields.addAll(standardFilterFields(view, parameters));
		IField oidField = view.getObjectIdField();
		minimalFields.add(oidField);
		if (parameters.isReturnExtentOnly()) {
			minimalFields.addAll(minGeometryFields(view));
		}
		return minimalFields;
	}

	private static Set<IField> objectIdsMinFields(IAbstractView view,
			IFeatureLayerParameters parameters) {
		if (parameters.isReturnIdsOnly()) {
			Set<IField> minimalFields = new HashSet<>();
			minimalFields.addAll(standardFilterFields(view, parameters));
			minimalFields.add(view.getObjectIdField());
			return minimalFields;
		}
		return Collections.emptySet();
	}

	/**
	 * Statistic requests read the filter and order-by fields, each statistic's source field, and
	 * any view field whose name appears in the group-by list; group-by names that match no view
	 * field add nothing.
	 */
	private static Set<IField> outStatisticMinFields(IAbstractView view,
			IFeatureLayerParameters parameters) {
		if (!CollectionUtils.isEmpty(parameters.getOutStatistics())) {
			Set<IField> minimalFields = new HashSet<>();
			minimalFields.addAll(standardFilterFields(view, parameters));
			minimalFields.addAll(fieldsForOrderByParam(parameters));
			if (!CollectionUtils.isEmpty(parameters.getOutStatistics())) {
				minimalFields.addAll(parameters.getOutStatistics().stream().map(iOutStatistic -> iOutStatistic.getOnStatisticField()).collect(Collectors.toList()));
				if (!CollectionUtils.isEmpty(parameters.getGroupByForStatistics())) {
					List<String> groupByForStatistics = parameters.getGroupByForStatistics();
					minimalFields.addAll(view.getFields()
							.stream()
							.filter((field -> groupByForStatistics.contains(field.getName())))
							.collect(Collectors.toList()));
				}
			}
			return minimalFields;
		}

		return Collections.emptySet();
	}

	private static Set<IField> queryMinFields(IAbstractView view,
			IFeatureLayerParameters parameters)
	{
		Set<IField> minimalFields = new HashSet<>();
		minimalFields.addAll(standardFilterFields(view, parameters));
		minimalFields.addAll(fieldsForOrderByParam(parameters));

        if(CollectionUtils.isNotEmpty(parameters.getOutFields())){
            // An offset takes precedence over a record count; e.g. offset 10 with outFields [A]
            // reads {A, oid}, while a record count alone adds the oid only on a view that is not
            // an IAdvancedView.
            if(parameters.getResultOffset() != null){
                /*
                    OID is included when a result offset is set
                 */
               minimalFields.add(view.getObjectIdField());
            }else if(parameters.getResultRecordCount() != null && !(view instanceof IAdvancedView) ){
                /*
                    OID is included when the result size is restricted on a non-advanced view
                 */
                minimalFields.add(view.getObjectIdField());
            }

			minimalFields.addAll(parameters.getOutFields());
		}

        // The oid is also added for ids-only or count-only requests that reach this helper.
        if(parameters.isReturnIdsOnly() || parameters.isReturnCountOnly()){
            minimalFields.add(view.getObjectIdField());
        }

		if (parameters.isReturnGeometry()) {
			minimalFields.addAll(minGeometryFields(view));
		}
		return minimalFields;
	}


	/**
	 * Each later helper is consulted only while the set is still empty, so the first request type
	 * that applies decides the whole result; e.g. a count-only request never reaches
	 * queryMinFields, so its out fields are not read.
	 */
	public static Set<IField> minimalFields(IAbstractView view, IFeatureLayerParameters parameters) {
		Set<IField> minimalFields = new HashSet<>();
		minimalFields.addAll(countOrExtentMinFields(view, parameters));
		if (minimalFields.isEmpty()) {
			minimalFields.addAll(objectIdsMinFields(view, parameters));
		}
		if (minimalFields.isEmpty()) {
			minimalFields.addAll(outStatisticMinFields(view, parameters));
		}
		if (minimalFields.isEmpty()) {
			minimalFields.addAll(queryMinFields(view, parameters));
		}
		return minimalFields;
	}

	/**
	 * Collects view fields whose names match the classification, normalization or unique-value
	 * field names, then adds every field used by the view's where and having filters and by the
	 * request's where clause.
	 */
	public static Set<IField> minimalFields(IView layer, IClassificationParameters parameters) {
		Set<IField> minimalFields = new HashSet<>();
		IClassificationDefinition classDef = parameters.getClassificationDefinition();
		Set<String> requestedFields = new HashSet<>();
		requestedFields.add(classDef.getClassificationField());
		requestedFields.add(classDef.getNormalizationField());
		requestedFields.addAll(classDef.getUniqueValueFields());
		// Names are matched against layer.getFields(), so a requested name with no matching field
		// contributes nothing.
		minimalFields.addAll(layer.getFields().stream().filter(field -> requestedFields.contains(field.getName())).collect(Collectors.toList()));
		if (layer.getWhereFilter() != null) {
			minimalFields.addAll(Expressions.usedFields(layer.getWhereFilter()));
		}
		if (layer.getHavingFilter() != null) {
			minimalFields.addAll(Expressions.usedFields(layer.getHavingFilter()));
		}
		if (parameters.getWhere() != null) {
			minimalFields.addAll(Expressions.usedFields(parameters.getWhere()));
		}
		return minimalFields;
	}
}
