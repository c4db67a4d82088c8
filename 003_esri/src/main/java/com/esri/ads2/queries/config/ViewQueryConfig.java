/*
 * Turns the parameters of a feature layer request into query pieces for a view. conditions
 * collects the where clause, an object id IN list and a spatial relation, projecting the request
 * geometry when needed. columns, groupBys and orderBys take a function that maps each view field
 * to its SQL reference, so the caller decides how fields are referred to. limit and offset pass
 * the request values through. Subclasses override these pieces to shape other kinds of result
 * while reusing the conditions.
 */
package com.esri.ads2.queries.config;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IOrderBy;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.calculation.ITerm;
import com.esri.ads.dialect.featurelayer.calculation.SpatialOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Literal;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.util.FieldOptimizer;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;

/**
 * What a feature layer request asks of a view: the fields it needs, the conditions on the rows,
 * and the columns, grouping, order and paging of the result. The columns are built over the
 * view's query through a function that gives the reference to each view field. This base answers
 * a plain query for features.
 */
public class ViewQueryConfig {

    /**
     * The alias under which columns returns the geometry in binary form.
     */
    public static final String SHAPE_ALIAS = "shape";

    protected final FunctionDialect dialect;
    protected final IAbstractView view;
    protected final IFeatureLayerParameters parameters;
    protected final QualifyUtil qualifyUtil;

    public ViewQueryConfig(FunctionDialect dialect, IAbstractView view, IFeatureLayerParameters parameters) {
        this.dialect = dialect;
        this.view = view;
        this.parameters = parameters;
        this.qualifyUtil = new QualifyUtil(dialect);
    }

    public FunctionDialect getDialect() {
        return dialect;
    }

    public IAbstractView getView() {
        return view;
    }

    public IFeatureLayerParameters getParameters() {
        return parameters;
    }

    /**
     * Delegates to FieldOptimizer with the view; FeatureLayerQueryConfig passes the layer instead.
     */
    public Set<IField> requiredFields() {
        return FieldOptimizer.minimalFields(view, parameters);
    }

    /**
     * The where clause, the object ids and the spatial filter of the request.
     */
    public Set<ICondition> conditions() {
        // Insertion order is kept: where, then object ids, then spatial. FeatureLayerQueryConfig
        // adds the time condition last.
        Set<ICondition> conditions = new LinkedHashSet<>();
        if (parameters.getWhere() != null) {
            conditions.add(parameters.getWhere());
        }
        if (CollectionUtils.isNotEmpty(parameters.getObjectIds())) {
            // The IN terms are the object id field followed by one literal per id; ids 3 and 7
            // give the terms oid, 3, 7. A null or empty id list adds no condition.
            List<ITerm> terms = new ArrayList<>();
            terms.add(view.getObjectIdField());
            parameters.getObjectIds().forEach(id -> terms.add(new Literal(id)));
            conditions.add(new Condition(ConditionOperators.IN, terms.toArray(new ITerm[0])));
        }
        ICondition spatial = spatialCondition();
        if (spatial != null) {
            conditions.add(spatial);
        }
        return conditions;
    }

    /**
     * The request geometry, projected from inSR into the geometry field's spatial reference, in
     * the requested spatial relation with the geometry field.
     */
    protected ICondition spatialCondition() {
        IGeometryField geometryField = view.getGeometryField();
        Geometry geometry = parameters.getGeometry();
        if (geometry == null || geometryField == null) {
            return null;
        }
        // An unknown spatialRel fails with an internal exception, so the spatial filter is never
        // dropped.
        SpatialOperators operator = SpatialOperators.fromString(parameters.getSpatialRel())
                .orElseThrow(() -> new ADSInternalException(MessageCodes.GENERAL_ERROR, "Invalid spatialRel: " + parameters.getSpatialRel()));
        SpatialReference inSR = parameters.getInSR();
        SpatialReference fieldSR = geometryField.getSpatialReference();
        // The geometry is projected only when both references are known and their ids differ. If
        // either is missing, the geometry is used as given.
        if (inSR != null && fieldSR != null && inSR.getID() != fieldSR.getID()) {
            geometry = GeometryEngine.project(geometry, inSR, fieldSR);
        }
        return new Condition(operator, geometryField, new Literal(geometry));
    }

    public Map<Geometry, String> variableMap() {
        return Collections.emptyMap();
    }

    /**
     * The out fields under their names, geometries left out, and, when geometry is asked for, the
     * geometry field as {@link #SHAPE_ALIAS}.
     */
    public List<SQLPart> columns(Function<IField, SQLPart> column) {
        List<SQLPart> columns = new ArrayList<>();
        // Names seen so far. A repeated out field name is kept once, and the first occurrence
        // wins.
        Set<String> names = new LinkedHashSet<>();
        IGeometryField geometryField = view.getGeometryField();
        if (parameters.getOutFields() != null) {
            for (IField field : parameters.getOutFields()) {
                // Geometry out fields are skipped; the geometry reaches the result only through
                // the shape column below, and only when returnGeometry is true.
                if (!isGeometry(field) && names.add(field.getName())) {
                    columns.add(as(column.apply(field), field.getName()));
                }
            }
        }
        if (Boolean.TRUE.equals(parameters.isReturnGeometry()) && geometryField != null) {
            // The geometry reference is wrapped in the dialect's ST_ASBINARY function. A field
            // geom becomes that function over the geom reference, AS shape.
            columns.add(as(dialect.getFunction(FunctionDialect.ST_ASBINARY).translate(column.apply(geometryField)), SHAPE_ALIAS));
        }
        return columns;
    }

    public List<SQLPart> groupBys(Function<IField, SQLPart> column) {
        return Collections.emptyList();
    }

    /**
     * The requested order; a paged request without one is ordered by object id so that pages do
     * not overlap.
     */
    public List<SQLPart> orderBys(Function<IField, SQLPart> column) {
        List<SQLPart> orderBys = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(parameters.getOrderByFields())) {
            for (IOrderBy orderBy : parameters.getOrderByFields()) {
                // An order item names either a view field, referenced through the column function,
                // or an out statistic, referenced by its out name as a result alias.
                SQLPart sort = orderBy.getField() != null ? column.apply(orderBy.getField())
                        : qualifyUtil.qualify(orderBy.getOutStatistic().getOutStatisticFieldName());
                // The direction is written as its enum constant name after the sort reference.
                orderBys.add(new CompoundExpression().append(sort).append(orderBy.getDirection().name()));
            }
        } else if ((parameters.getResultOffset() != null || parameters.getResultRecordCount() != null)
                && view.getObjectIdField() != null) {
            // Either paging value on its own triggers this. A view without an object id field
            // stays unordered.
            orderBys.add(column.apply(view.getObjectIdField()));
        }
        return orderBys;
    }

    public Integer limit() {
        // Passed through unchanged; FeatureLayerQueryConfig caps it by the layer's maximum record
        // count.
        return parameters.getResultRecordCount();
    }

    public Integer offset() {
        return parameters.getResultOffset();
    }

    protected static boolean isGeometry(IField field) {
        // A field counts as geometry by its Java type or by its declared field type, so a plain
        // field typed as geometry is also left out of the out columns.
        return field instanceof IGeometryField || field.getType() == esriFieldType.esriFieldTypeGeometry;
    }

    protected SQLPart as(SQLPart expression, String alias) {
        // Builds expression AS alias, with the alias passed through QualifyUtil; alias total gives
        // the expression, AS, and the qualified total.
        return new CompoundExpression().append(expression).append(SQL.AS).append(qualifyUtil.qualify(alias));
    }
}
