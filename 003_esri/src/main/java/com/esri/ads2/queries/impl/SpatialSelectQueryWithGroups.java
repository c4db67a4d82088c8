package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.ICalculatedField;
import com.esri.ads.dialect.featurelayer.ICatalogEntity;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.ViewFieldInfo;
import com.esri.ads2.arcgis.UniqueNameGenerator;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.calculation.Expressions;
import com.esri.ads2.dialect.functions.IFunction;
import com.esri.ads2.dialect.functions.TemplatedSQL;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.IQualifier;
import com.esri.ads2.queries.util.QualifyUtil;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 
 * A single arcgis SQL query consists of two sub-queries brought together through an INNER JOIN.
 *
 *    (SELECT
 *          OBJECTID
 *          , <metrics-or-non-metrics>
 *      FROM <group-by-subquery>
 *        <group-by>)  GQ
 * INNER JOIN
 *        (SELECT 
 *            <tableId>
 *            , OBJECTID
 *            , Shape
 *            , MBR
 *          FROM <spatial-subquery>) SPATIALTABLE
 *       ON GQ.<rid> = SPATIALTABLE.<rid>
 *  
 *  The group-by query is the child and the spatial subquery the parent.
 *   
 */
public class SpatialSelectQueryWithGroups extends AbstractSelectQuery {

  public static final String GROUPING_QUERY_ALIAS = "GQ";
  private static final String SPATIAL_TABLE = "SpatialTable";

  private final IView iView;
  private final QualifyUtil joinQualifyUtil;
  private final Set<IField> requiredFields;
  private final Integer maxRows;
  private final Set<ICondition> conditionsToUse = new HashSet<>(); // utilized on the outer query, i.e. spatial conditions when the object id is calculated
  private final Set<ICondition> conditionsToPassDown = new HashSet<>(); // passed down to the inner query

  private final Map<Geometry, String> variableMap;
  private final boolean isTableHintable;

  public SpatialSelectQueryWithGroups(FunctionDialect dialect, IView iView,
                                      Set<IField> requiredFields,
                                      Set<ICondition> inheritedConditions,
                                      Map<Geometry, String> variableMap,
                                      Integer maxRows,
                                      boolean isTableHintable) {
    super(dialect);
    this.iView = iView;
    this.maxRows = maxRows;
    this.requiredFields = requiredFields;
    // Copied so that the child queries see a map the caller cannot change afterwards.
    this.variableMap = new HashMap<>(variableMap);
    this.isTableHintable = isTableHintable;

    // This must run before setParameters(), which passes conditionsToPassDown to the
    // GroupingQuery.
    separateConditions(inheritedConditions);
    setParameters();
    joinQualifyUtil = new QualifyUtil(dialect); 
  }

  
  /**
   * Unlike SpatialSelectQuery, only the geometry field is removed here. Extent fields, if
   * required, stay in the grouping query. The key fields are added so that the join has its
   * right-hand side.
   */
  public void setParameters() {
    // analytic query to be joined with metadata information
    Set<IField> analyticFields = new HashSet<>(requiredFields);
    IGeometryField geometryField = iView.getGeometryField();

    analyticFields.remove(geometryField);
    //always include the keyfields from the locationDefinition (primary join column)
    analyticFields.addAll(geometryField.getKeyFields());

    AbstractSelectQuery asel = new GroupingQuery(dialect, iView, analyticFields, conditionsToPassDown, variableMap, isTableHintable); 
    addChildSelectContext("analyticQuery", asel);
    // A catalog entity needs no child query, because createLeftJoinClauseSQL() builds its spatial
    // side inline.
    if (geometryField.getEntity() instanceof IViewEntity) {

      Set<IField> spatialFields = new HashSet<>(geometryField.getKeyFields());
      spatialFields.add(geometryField);
      if (geometryField.getExtentFields() != null){
        spatialFields.addAll(geometryField.getExtentFields().values());
      }

      // Unfiltered spatial side, so all conditions act on the grouping query or in the outer
      // where().
      AbstractSelectQuery spatialJoinQuery = SubQueryOptimizer.getOptimalEntitySubQuery(dialect, iView, iView.getGeometryField().getEntity(), spatialFields,
                                                                                        Collections.emptySet(),  iView.getGeometryField(),  Collections.emptyMap(), Optional.empty());
      addChildSelectContext("spatialJoinQuery", spatialJoinQuery);
    }
  }

  /**
   * If there is a Spatial Condition, make it available in the outer query
   * @param inheritedConditions
   */
  private void separateConditions(Set<ICondition> inheritedConditions) {
    // Spatial conditions are kept outside only when the object id is calculated. All other
    // conditions are pushed into the grouping query.
    boolean isCalculatedOID = iView.getObjectIdField() instanceof ICalculatedField;

    inheritedConditions.forEach(condition -> {
      if (isCalculatedOID && Condition.isSpatial(condition)) {
        conditionsToUse.add(condition);
      } else {
        conditionsToPassDown.add(condition);
      }
    });
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    Set<String> columnAliases = new HashSet<>();

    //first add all result fields from the analytic query
    for(IField resultField : iView.getFields()) {
      // Only required view fields are selected, in view order, and each name is selected once.
      if (requiredFields.contains(resultField) && !columnAliases.contains(resultField.getName())) {
        columns.add(qualifyUtil.combineWithDots(GROUPING_QUERY_ALIAS, resultField.getName()));
        columnAliases.add(resultField.getName());
      }
    }

    //now add the geometry field from the spatial table
    IGeometryField geometryField = iView.getGeometryField();
    if (geometryField != null && requiredFields.contains(geometryField)) {
      // This renders as SpatialTable.<geometry column> AS shape, where a catalog geometry uses its
      // sqlColumn and any other geometry its alias. Only the shape is selected from
      // SpatialTable, and no extent columns are added.
      TemplatedSQL templatedSQL = new TemplatedSQL("$0.$1 AS $2");
      columns.add(templatedSQL.translate(
              qualifyUtil.qualify(SPATIAL_TABLE),
              joinQualifyUtil.qualify(geometryField.getEntity() instanceof ICatalogEntity
                  ? ((IPropertySet) geometryField.getFieldInfo()).getString("sqlColumn")
                  : geometryField.getFieldInfo().getAlias()),
              joinQualifyUtil.qualify(SpatialSelectQuery.SHAPE_ALIAS)));
    }
    return columns;
  }

  /**
   * if fields for view entity - sub-query is spatialsubquery
   */
  @Override
  public SQLPart from() {
    IEntity entity = iView.getGeometryField().getEntity();

    SQLPart from = new CompoundExpression()
    .append(SQL.LEFT_BRACKET)
    .append(getResolvedContext("analyticQuery"))
    .append(SQL.RIGHT_BRACKET)
    .append(joinQualifyUtil.qualify(GROUPING_QUERY_ALIAS))
    .append(SQL.INNER)
    .append(SQL.JOIN);

    if (entity instanceof ICatalogEntity) {
      // The spatial table is wrapped so that it keeps a single row per key combination. The inner
      // join then cannot repeat a grouped row.
      from.append(createLeftJoinClauseSQL()); //this is the first part of an inner join
    } else if (entity instanceof IViewEntity) {
      from
        .append(SQL.LEFT_BRACKET)
        .append(getResolvedContext("spatialJoinQuery"))
        .append(SQL.RIGHT_BRACKET)
        .append(joinQualifyUtil.qualify(SPATIAL_TABLE))
        .append(SQL.ON)
        .append(formLocationDefinitionKeyFieldsJoinClauseSQL());
    }
    return from;
  }

  @Override
  public SQLPart where() {
    if (CollectionUtils.isNotEmpty(conditionsToUse)) {
      ICondition allOfThem = Condition.conjunction(conditionsToUse);
      return Expressions.toSQLPart(dialect, qualifier, allOfThem,
                                   true, iView.getGeometryField(), variableMap);
    }
    return null;
  }

  @Override
  public SQLPart having() {
    return null;
  }

  @Override
  public SQLPart offset() {
    return null;
  }

  @Override
  public SQLPart limit() {
    // A null, zero or negative maxRows means no LIMIT clause.
    if (maxRows != null && maxRows > 0) {
      return new Expression(String.valueOf(maxRows));
    }
    else {
      return null;
    }
  }

  /**
   * Refer to the parent (Spatial query) for fields in the where clause,
   * or refer to the "sub query" aka the grouping query in the join clause.
   */
  private final IQualifier qualifier = new IQualifier() {
    // Geometry resolves to the SpatialTable column. Every other field is referenced by its name
    // under the GQ alias.
    @Override
    public SQLPart qualify(IField f) {
      if (f instanceof IGeometryField) {
        IGeometryField geometryField = (IGeometryField) f;
        if (geometryField.getEntity() instanceof ICatalogEntity) {
          return qualifyUtil.combineWithDots(SPATIAL_TABLE, ((IPropertySet) geometryField.getFieldInfo()).getString("sqlColumn"));
        } else {
          IViewEntity viewEntity = (IViewEntity) geometryField.getEntity();
          return qualifyUtil.combineWithDots(SPATIAL_TABLE, viewEntity.getView().getGeometryField().getName());
        }
      } else {
        return qualifyUtil.combineWithDots(GROUPING_QUERY_ALIAS, f.getName());
      }
    }

    @Override
    public SQLPart qualify(IEntity entity) {
      // Entity-level qualification is not provided by this qualifier.
      return null;
    }
  }; 
  
  /**
   * IEqual clause for the matching the region with the statistics table.
   * @return SQLPart
   */
  private SQLPart formLocationDefinitionKeyFieldsJoinClauseSQL() {
    // Builds one equality per key field, joined with AND. For example, keys A and B give
    // SpatialTable.<colA> = GQ.A AND SpatialTable.<colB> = GQ.B. It returns null without a
    // geometry field or key fields.
    if (iView.getGeometryField() != null) {
      IGeometryField outGeometryFieldDef = iView.getGeometryField();

      List<SQLPart> clauses = new ArrayList<>();
      if (outGeometryFieldDef.getKeyFields() != null) {
        for (IEntityField fieldDefinition : outGeometryFieldDef.getKeyFields()) {
          SQLPart left;
          // A catalog key uses its sqlColumn. Any other key must carry a ViewFieldInfo, and its
          // referenced field name is used.
          if (fieldDefinition instanceof ICatalogField) {
            left = qualifyUtil.combineWithDots(SPATIAL_TABLE, ((IPropertySet) fieldDefinition.getFieldInfo()).getString("sqlColumn"));
          } else {
            // calculated field or relational field
            ViewFieldInfo viewFieldInfo = (ViewFieldInfo) fieldDefinition.getFieldInfo();
            left = qualifyUtil.combineWithDots(SPATIAL_TABLE, viewFieldInfo.referencedField.getName());
          }

          // rowid
          SQLPart right = qualifyUtil.combineWithDots(GROUPING_QUERY_ALIAS, fieldDefinition.getName());
          IFunction equals = dialect.getFunction(ConditionOperators.EQ);
          clauses.add(equals.translate(left, right));
        }
        return CompoundExpression.join(clauses, SQL.AND);
      }
    }
    return null;
  }

  /**
   * This produces "( SELECT * FROM ( SELECT *, <row number> AS g FROM <table> ) al WHERE g = 1 )
   * SpatialTable ON <key equalities>". Here g is a generated name.
   */
  private SQLPart createLeftJoinClauseSQL() {
    CompoundExpression clause = new CompoundExpression();
    CompoundExpression innerSQL = new CompoundExpression();

    IGeometryField outGeometryFieldDef = iView.getGeometryField();
    // The partition list is built from the key columns (sqlColumn for catalog keys, otherwise the
    // alias), separated by commas. For example, keys K1 and K2 give "K1","K2".
    String keys = outGeometryFieldDef.getKeyFields().stream()
        .map(key -> qualifyUtil.qualify(key instanceof ICatalogField
            ? ((IPropertySet) key.getFieldInfo()).getString("sqlColumn")
            : key.getFieldInfo().getAlias()).SQL())
        .collect(Collectors.joining(","));

    // The row-number column is selected alongside "*", so its generated name avoids every view
    // field name.
    Set<String> usedFields = iView.getFields().stream()
        .map(f -> f.getName())
        .collect(Collectors.toSet());
    UniqueNameGenerator nameGenerator = new UniqueNameGenerator(usedFields);
    String groupFieldName = nameGenerator.next();

    // keep only the first row per key combination of the spatial table
    innerSQL.append(SQL.SELECT)
    .append(SQL.ASTERISK)
    .append(SQL.FROM)
    .append(SQL.LEFT_BRACKET)
    .append(SQL.SELECT)
    .append(SQL.ASTERISK)
    .append(SQL.COMMA)
    .append(dialect.getFunction("ROW_NUMBER_PARTITION")
      .translate(new Expression(keys)))
    .append(SQL.AS)
    .append(joinQualifyUtil.qualify(groupFieldName))
    .append(SQL.FROM)
    .append(joinQualifyUtil.fullEntity(iView.getGeometryField().getEntity()))
    .append(SQL.RIGHT_BRACKET)
    .append(joinQualifyUtil.qualify("al"))
    .append(SQL.WHERE)
    .append(joinQualifyUtil.qualify(groupFieldName) + "= 1");

    clause
    .append(SQL.LEFT_BRACKET)
    .append(innerSQL)
    .append(SQL.RIGHT_BRACKET)
    .append(joinQualifyUtil.qualify(SPATIAL_TABLE))
    .append(SQL.ON)
    .append(formLocationDefinitionKeyFieldsJoinClauseSQL());
    return clause;
  }
}
