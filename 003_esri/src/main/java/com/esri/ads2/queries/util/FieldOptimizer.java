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

import org.apache.commons.collections4.CollectionUtils;

/**
 * Uses Expressions to handle use cases for ads2 specific objects like
 * Layer Parameters
 */

public class FieldOptimizer {

  /**
   * Static helpers only, so no instances are created.
   */
  private FieldOptimizer() {    
  }


  /**
   * Identify the minimal set of fields we need to query for an expression.
   * Calculated fields are resolved to the entity fields they refer to.
   * @param targetEntity is the table that the field must be contained in.
   * @param fieldsInUse is the fields that are being used in the expression.
   * @return the optimal subset for the target view.
   */
  public static Set<IEntityField> minimalFields(
    IEntity targetEntity, Set<IField> fieldsInUse) {

    List<IField> allViewFields =
      new ArrayList<>(fieldsInUse);

    Set<IEntityField> targetFields =
      new HashSet<>();

    for (IField field : allViewFields) {
      // Entity fields are kept only if they belong to the target entity. Calculated fields are
      // expanded into their entity fields, which get the same entity filter. Any other kind of
      // field is ignored, so an empty or unrelated input gives an empty set.
      if (field instanceof IEntityField &&
        ((IEntityField) field).getEntity().equals(targetEntity)) {
        // just add the field
        targetFields.add((IEntityField) field);
      } else if (field instanceof ICalculatedField) {
        List<IEntityField> fieldsFromCalc =
          Expressions.listEntityFields((ICalculatedField) field);
        fieldsFromCalc.stream()
          .filter(entityField -> entityField.getEntity().equals(targetEntity))
          .forEach(targetFields::add);
      }
    }

    return targetFields;
  }

  /**
   * Minimal fields refers to the minimal subset of fields required
   * in order to execute a request on the layer, including the time
   * fields when a time filter is set.
   *
   * @param layer is the layer whose view and time info are used.
   * @param parameters is the inbound request parameters.
   * @return an optimal subset of fields required to execute.
   */
  public static Set<IField> minimalFields(
      IFeatureLayer layer, IFeatureLayerParameters parameters) {
    // This returns a new HashSet built in the view overload, never the shared empty set, so the
    // time fields can be added to it directly.
    Set<IField> minFields = FieldOptimizer.minimalFields(
        layer.getView(), parameters);
    // special case if time is set the times field needs to be included
    if (!CollectionUtils.isEmpty(parameters.getTimeFilter()) &&
        layer.getTimeInfo() != null) {
      if (layer.getTimeInfo().getStartTimeField() != null) {
        minFields.add(layer.getTimeInfo().getStartTimeField());
      }
      if (layer.getTimeInfo().getEndTimeField() != null) {
        minFields.add(layer.getTimeInfo().getEndTimeField());
      }
    }
    return minFields;
  }

  /**
   * Identify the minimal set of fields we need to query based on a where parameter.
   * @param parameters is the layer parameters that refer to a where clause.
   * @return the minimal fields referred to in the expression.
   */
  private static Set<IField> fieldsForWhereParam(
    IFeatureLayerParameters parameters) {

    Set<IField> minimalFields = new HashSet<>();

    // No where clause means no fields from this step.
    if (parameters.getWhere() != null) {
      minimalFields.addAll(
        Expressions.usedFields(parameters.getWhere()));
    }

    return minimalFields;
  }

  /**
   * objectId field is required if objectids parameter is set.
   *
   * @param view is the abstract view that may contain the object id.
   * @param parameters is the parameters containing oids.
   * @return a set with the object id field, or an empty set.
   */
  private static Set<IField> fieldForObjectIdsParam(
      IAbstractView view, IFeatureLayerParameters parameters) {

    Set<IField> minimalFields = new HashSet<>();

    // A null or empty objectIds list adds nothing.
    if (!CollectionUtils.isEmpty(parameters.getObjectIds())) {
      minimalFields.add(view.getObjectIdField());
    }
    return minimalFields;
  }

  /**
   * Extent calculations need to return also the fields used in generating the extent.
   *
   * @param view is the layer/view.
   * @return the fields used in the geometry and extent calculation.
   */
  private static Set<IField> minGeometryFields(IAbstractView view) {
    Set<IField> minimalFields = new HashSet<>();
    IGeometryField geometryField = view.getGeometryField();
    if (geometryField != null) {
      minimalFields.add(geometryField);
      // Extent fields are optional. When present, every field in the map is included along with
      // the geometry field.
      if (geometryField.getExtentFields() != null) {
        minimalFields.addAll(geometryField.getExtentFields().values());
      }
    }
    return minimalFields;
  }

  /**
   * Order by fields may also be used in the results.
   *
   * @param parameters is the Layer/View parameters.
   * @return fields used in the order by expression
   */
  private static Set<IField> fieldsForOrderByParam(
    IFeatureLayerParameters parameters) {

    Set<IField> minimalFields = new HashSet<>();
    if (!CollectionUtils.isEmpty(parameters.getOrderByFields())) {
      minimalFields.addAll(
        parameters.getOrderByFields().stream()
          .map(iOrderBy -> iOrderBy.getField() != null?
              iOrderBy.getField() : iOrderBy.getOutStatistic().getOnStatisticField())
          .collect(Collectors.toList()));
    }

    return minimalFields;
  }

  /**
   * Fields required by the where and objectIds parameters.
   *
   * @param view of the request.
   * @param parameters of the call.
   * @return the standard fields for a query.
   */
  private static Set<IField> standardFilterFields(
    IAbstractView view, IFeatureLayerParameters parameters) {

    Set<IField> minimalFields = new HashSet<>();
    minimalFields.addAll(
      fieldsForWhereParam(parameters));
    minimalFields.addAll(
      fieldForObjectIdsParam(view, parameters));

    return minimalFields;
  }

  /**
   * Fields needed for count only or extent only requests.
   * @param view is the view/layer.
   * @param parameters is the client request.
   * @return the fields for a count or extent request, or an empty set.
   */
  private static Set<IField> countOrExtentMinFields(
      IAbstractView view, IFeatureLayerParameters parameters) {

    // An empty result here tells the caller to try the next kind of request. The caller copies it
    // with addAll, so the immutable empty set is never modified.
    if (!parameters.isReturnCountOnly() && !parameters.isReturnExtentOnly()) {
      return Collections.emptySet();
    }

    Set<IField> minimalFields = new HashSet<>();
    minimalFields.addAll(
        standardFilterFields(view, parameters));
    // The object id is included even when there is no filter, so a count or extent always has at
    // least one field to query.
    minimalFields.add(view.getObjectIdField());
    if (parameters.isReturnExtentOnly()) {
      // An extent needs the geometry and its extent fields, but a plain count does not.
      minimalFields.addAll(minGeometryFields(view));
    }

    return minimalFields;
  }

  /**
   * Basic performance improvement provides a list of object ids for
   * use in a paging scenario.
   * @param view is the view/layer.
   * @param parameters is the client request.
   * @return the fields for only returning ids of the features.
   */
  private static Set<IField> objectIdsMinFields(
      IAbstractView view, IFeatureLayerParameters parameters) {

    // An ids-only request needs just the filter fields and the object id, not the out fields or
    // geometry.
    if (parameters.isReturnIdsOnly()) {
      Set<IField> minimalFields = new HashSet<>();
      minimalFields.addAll(
          standardFilterFields(view, parameters));
      minimalFields.add(view.getObjectIdField());
      return minimalFields;
    } else {
      return Collections.emptySet();
    }

  }

  /**
   * The where, objectIds, order by, statistic and group by fields
   * are used in out statistic requests.
   *
   * @param view is the view/layer.
   * @param parameters used in the out statistic parameters.
   * @return a unique set of fields
   */
  private static Set<IField> outStatisticMinFields(
      IAbstractView view, IFeatureLayerParameters parameters) {

    if (!CollectionUtils.isEmpty(parameters.getOutStatistics())) {
      Set<IField> minimalFields = new HashSet<>();
      minimalFields.addAll(standardFilterFields(view, parameters));
      minimalFields.addAll(fieldsForOrderByParam(parameters));

      if (!CollectionUtils.isEmpty(parameters.getOutStatistics())) {
        minimalFields.addAll(parameters.getOutStatistics().stream()
            .map(iOutStatistic -> iOutStatistic.getOnStatisticField())
            .collect(Collectors.toList()));

        if (!CollectionUtils.isEmpty(parameters.getGroupByForStatistics())) {
          List<String> groupByForStatistics = parameters.getGroupByForStatistics();
          // Group-by entries are names, matched exactly against the view's field names. Names that
          // do not match a view field are dropped without error.
          minimalFields.addAll(view.getFields().stream()
              .filter(field -> groupByForStatistics.contains(field.getName()))
              .collect(Collectors.toList()));

        }
      }
      return minimalFields;
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Fields for a standard query.
   * `Where` and objectIds parameters require fields.
   * Order By params requires fields.
   * Specific out fields may require an object id for paging to work.
   * Is return Geometry requires fields and extent.
   *
   */
  private static Set<IField> queryMinFields(
      IAbstractView view, IFeatureLayerParameters parameters) {
    Set<IField> minimalFields = new HashSet<>();
    minimalFields.addAll(
      standardFilterFields(view, parameters));

    minimalFields.addAll(fieldsForOrderByParam(parameters));
    // no out fields does not require adding other attributes
    if (CollectionUtils.isNotEmpty(parameters.getOutFields())) {
      // object id needed for an offset, or a record count on non advanced views
      if (parameters.getResultOffset() != null ||
        (parameters.getResultRecordCount() != null &&
        !(view instanceof IAdvancedView))) {
        minimalFields.add(view.getObjectIdField());
      }
      // Out fields are added after the paging check. Without out fields, no extra attributes are
      // fetched beyond the filter, order-by, id and geometry fields.
      minimalFields.addAll(parameters.getOutFields());
    }

    // Return IDs requires object id
    if (parameters.isReturnIdsOnly() || parameters.isReturnCountOnly()) {
      // Applies the same rule when the count or ids-only checks earlier did not already return a
      // result.
      minimalFields.add(view.getObjectIdField());
    }

    if (parameters.isReturnGeometry()) {
      minimalFields.addAll(minGeometryFields(view));
    }
    return minimalFields;
  }

  /**
   * Identify the minimal set of fields we need to query based on parameters.
   *
   * @param view is the entity. Such as a layer or table.
   * @param parameters is the layer parameters.
   * @return the optimal subset of fields needed to execute the query.
   */
  public static Set<IField> minimalFields(
      IAbstractView view, IFeatureLayerParameters parameters) {
    Set<IField> minimalFields = new HashSet<>();
    // First query return count or the extent
    minimalFields.addAll(countOrExtentMinFields(view, parameters));
    // Steps are tried in order and the first non-empty result wins: count or extent, then ids
    // only, then out statistics, then a normal query. A count or extent request always adds the
    // object id, so it never falls through to the later cases.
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
   * Return set of fields used by the classification request.
   * this includes fields in definition and layer filters
   * @param layer is the view.
   * @param parameters are the classification definition and parameters.
   * @return list of fields used in the classification process
   */
  public static Set<IField> minimalFields(
    IView layer, IClassificationParameters parameters) {

    Set<IField> minimalFields = new HashSet<>();
    IClassificationDefinition classDef = parameters.getClassificationDefinition();

    Set<String> requestedFields = new HashSet<>();
    // The classification, normalization and unique value names are resolved against the layer's
    // fields below. A name with no matching field adds nothing.
    requestedFields.add(classDef.getClassificationField());
    requestedFields.add(classDef.getNormalizationField());
    requestedFields.addAll(classDef.getUniqueValueFields());

    minimalFields.addAll(
      layer.getFields().stream()
        .filter(field -> requestedFields.contains(field.getName()))
        .collect(Collectors.toList()));

    // include the fields used by the layer's where and having filters
    if (layer.getWhereFilter() != null) {
      // The layer's own where and having filters are applied during classification, so their
      // fields must be fetched as well as the request's where.
      minimalFields.addAll(
        Expressions.usedFields(layer.getWhereFilter()));
    }
    if (layer.getHavingFilter() != null) {
      minimalFields.addAll(
        Expressions.usedFields(layer.getHavingFilter()));
    }
    if (parameters.getWhere() != null) {
      minimalFields.addAll(
        Expressions.usedFields(parameters.getWhere()));
    }

    return minimalFields;
  }

}
