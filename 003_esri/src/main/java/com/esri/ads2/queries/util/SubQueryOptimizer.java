package com.esri.ads2.queries.util;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ILocateParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.IViewField;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.impl.EntitySelectQuery;
import com.esri.ads2.queries.impl.GroupingQuery;
import com.esri.ads2.queries.impl.SpatialSelectQuery;
import com.esri.ads2.queries.impl.SpatialSelectQueryWithGroups;
import com.esri.ads2.utils.ViewUtil;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Chooses the query that reads a view, or an entity of a view, with no more than the fields
 * needed.
 */
public final class SubQueryOptimizer {

  private SubQueryOptimizer() {
  }

  /**
   * The query returning the required fields of the view, under their names, for the rows meeting
   * the conditions. A geometry joined to the view's rows on key fields is read by a spatial join
   * (which keeps one spatial row per key when the view is grouped); otherwise the view's entity
   * tree is read directly.
   */
  public static AbstractSelectQuery getOptimalSubQuery(FunctionDialect dialect, IView view, Set<IField> requiredFields,
                                                       Set<ICondition> conditions, Map<Geometry, String> variableMap) {
    IGeometryField geometryField = view.getGeometryField();
    if (geometryField != null && requiredFields.contains(geometryField)
        && geometryField.getKeyFields() != null && !geometryField.getKeyFields().isEmpty()) {
      boolean grouped = view.getFields().stream().anyMatch(f -> f.getStatistic() != null);
      if (grouped) {
        return new SpatialSelectQueryWithGroups(dialect, view, requiredFields, conditions, variableMap, null, false);
      }
      return new SpatialSelectQuery(dialect, view, requiredFields, conditions, variableMap, null, false);
    }
    return new GroupingQuery(dialect, view, requiredFields, conditions, variableMap, false);
  }

  /**
   * The query reading one entity of a view: the columns of a catalog table behind the entity's
   * fields, or the fields of a nested view.
   */
  public static AbstractSelectQuery getOptimalEntitySubQuery(FunctionDialect dialect, IView view, IEntity entity,
                                                             Set<IField> fields, Set<ICondition> conditions,
                                                             IGeometryField geometryField, Map<Geometry, String> variableMap,
                                                             Optional<SQLPart> spatialIndexHint) {
    if (entity instanceof IViewEntity) {
      return new NestedViewQuery(dialect, (IViewEntity) entity, fields, conditions, variableMap);
    }
    Set<IEntityField> entityFields = FieldOptimizer.minimalFields(entity, fields);
    return new EntitySelectQuery(dialect, entity, entityFields, conditions, geometryField, variableMap, spatialIndexHint);
  }

  /**
   * The request reading what a Locate view needs of its source view: the additional fields and
   * the latitude and longitude fields, without geometry.
   */
  public static IFeatureLayerParameters optimalFeatureLayerParameters(IAbstractView view, ILocateParameters locateParameters) {
    List<IField> outFields = new ArrayList<>();
    List<IField> needed = new ArrayList<>(locateParameters.getAdditionalFields());
    needed.add(locateParameters.getLatField());
    needed.add(locateParameters.getLonField());
    for (IField field : needed) {
      IField viewField = ViewUtil.getFieldByName(view, field.getName());
      if (viewField != null && !outFields.contains(viewField)) {
        outFields.add(viewField);
      }
    }
    return new FeatureLayerParameters() {
      @Override
      public List<IField> getOutFields() {
        return outFields;
      }

      @Override
      public Boolean isReturnGeometry() {
        return false;
      }
    };
  }

  /**
   * The column under which a view's query returns the view's geometry: the spatial joins return
   * it as SpatialSelectQuery.SHAPE_ALIAS, other queries under the geometry field's name.
   */
  public static String geometryColumn(AbstractSelectQuery query, IGeometryField geometryField) {
    if (query instanceof SpatialSelectQuery || query instanceof SpatialSelectQueryWithGroups) {
      return SpatialSelectQuery.SHAPE_ALIAS;
    }
    return geometryField.getName();
  }

  /**
   * Reads the fields of a nested view for an entity of the outer view: the columns keep the
   * nested fields' names, and the entity's filter applies to them.
   */
  private static final class NestedViewQuery extends AbstractSelectQuery {

    private static final String NESTED_ALIAS = "nested";

    private final IViewEntity entity;
    private final Map<String, IField> referencedFields = new LinkedHashMap<>();
    private final Set<ICondition> conditions;
    private final Map<Geometry, String> variableMap;
    private final AbstractSelectQuery nestedQuery;

    NestedViewQuery(FunctionDialect dialect, IViewEntity entity, Set<IField> fields, Set<ICondition> conditions,
                    Map<Geometry, String> variableMap) {
      super(dialect);
      this.entity = entity;
      this.conditions = conditions;
      this.variableMap = new HashMap<>(variableMap);
      IAbstractView nestedView = entity.getView();
      if (!(nestedView instanceof IView)) {
        throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW, entity.getName());
      }
      List<IField> used = new ArrayList<>(fields);
      if (entity.getFilter() != null) {
        used.addAll(Expressions.usedFields(entity.getFilter()));
      }
      conditions.forEach(c -> used.addAll(Expressions.usedFields(c)));
      for (IField field : used) {
        IField referenced = referenced(field);
        if (referenced != null) {
          referencedFields.put(referenced.getName(), referenced);
        }
      }
      this.nestedQuery = getOptimalSubQuery(dialect, (IView) nestedView, new java.util.HashSet<>(referencedFields.values()),
          Collections.emptySet(), variableMap);
      addChildSelectContext(NESTED_ALIAS, nestedQuery);
    }

    private IField referenced(IField field) {
      if (!(field instanceof IEntityField) || ((IEntityField) field).getEntity() != entity) {
        return null;
      }
      if (field instanceof IGeometryField) {
        return entity.getView().getGeometryField();
      }
      if (field instanceof IViewField) {
        return ((ViewFieldInfo) ((IViewField) field).getFieldInfo()).referencedField;
      }
      return null;
    }

    @Override
    public List<SQLPart> columns() {
      List<SQLPart> columns = new ArrayList<>();
      for (IField field : referencedFields.values()) {
        String column = field instanceof IGeometryField ? geometryColumn(nestedQuery, (IGeometryField) field) : field.getName();
        columns.add(new CompoundExpression().append(qualifyUtil.qualify(NESTED_ALIAS, column))
            .append(SQL.AS).append(qualifyUtil.qualify(field.getName())));
      }
      return columns;
    }

    @Override
    public SQLPart from() {
      return new CompoundExpression().append(SQL.LEFT_BRACKET).append(getResolvedContext(NESTED_ALIAS))
          .append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(NESTED_ALIAS));
    }

    @Override
    public SQLPart where() {
      List<ICondition> all = new ArrayList<>(conditions);
      if (entity.getFilter() != null) {
        all.add(entity.getFilter());
      }
      ICondition condition = Condition.conjunction(all);
      if (condition == null) {
        return null;
      }
      IQualifier qualifier = new IQualifier() {
        @Override
        public SQLPart qualify(IField field) {
          IField referenced = referenced(field);
          String column = referenced instanceof IGeometryField ? geometryColumn(nestedQuery, (IGeometryField) referenced)
              : (referenced != null ? referenced.getName() : field.getName());
          return qualifyUtil.qualify(NESTED_ALIAS, column);
        }

        @Override
        public SQLPart qualify(IEntity e) {
          return qualifyUtil.qualify(NESTED_ALIAS);
        }
      };
      return Expressions.toSQLPart(dialect, qualifier, condition, false, entity.getView().getGeometryField(), variableMap);
    }
  }
}
