/*
 * Filters an analytic-dataset (ADS) backed dataset and returns the filtered result. `execute`
 * first checks limits, which can swap the input's analytic dataset for a view. It then copies the
 * input and rewrites object-id conditions in `params.filter` into key-field conditions by querying
 * the source feature layer. Attribute filters are then pushed as AND-ed filters onto the entity
 * they target, and the copy is published as a feature service. After that, each dataset-based
 * spatial filter is run in turn as a geometry join on the latest result, which is cached or
 * extracted into a feature set. Both `params.filter` and `inDataset` are changed in place along
 * the way.
 */
package com.esri.insights.tools.filter;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.Context;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.client.FeatureLayerClient;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.ADSHostedMulti;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureLayerQuery;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.datasets.RequiredItem;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriSpatialRelation;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.FilterTools;
import com.esri.insights.tools.aggregate.AggregateToolADS;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolADS;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.utils.Utils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

@SuppressWarnings("Duplicates")
public class FilterToolADS extends ADSTool<FilterParameters>  {

  /**
   * Used only by `saveDataset`, to report a failed extent fetch at debug level.
   */
  private final static Logger logger = InsightsLoggerFactory.getLogger(FilterToolADS.class);
  /**
   * Kept separately from the superclass so that `cacheResult` can pass it to `ADSCacheUtil`.
   */
  private final Context context;

  /**
   * The tool's input. `checkADSLimitations` and `viewForJoinTypes` can replace its analytic
   * dataset with a view before it is copied. Spatial-filter checks compare against it, not against
   * the current result in the chain.
   */
  ADSDataset<? extends Dataset.Field> inDataset;

  public FilterToolADS(FilterParameters parameters, Context context, ADSDataset inDataset) {
    super(parameters, context);
    this.inDataset = inDataset;
    this.context = context;
  }

  /**
   * Builds a one-value condition on `key` from a queried feature's attribute. For example, key
   * "id" with attributes {id=42} gives a filter on id with value "42". A missing key becomes the
   * string "null" through `String.valueOf`.
   */
  private static FilterParameters.AttributeFilter createFilterFromAttributes(String key, Map<String, Object> attributes, FilterParameters.AttributeFilter.Op op) {
    return new FilterParameters.AttributeFilter(key,
      op, Collections.singletonList(String.valueOf(attributes.get(key)))
    );
  }

  /**
   * Uses the first catalog field of the geometry field's entity as a probe to move that entity to
   * the root. It then makes its entity ids distinct from the target's and returns the new root. It
   * throws if that entity has no catalog field.
   */
  private static AnalyticDataset.EntityDefinition prepareEntityForJoin(AnalyticDataset source, AnalyticDataset target, AnalyticDataset.CatalogField srcGeoField) {
    String probeField = ADSConfigManager.getCatalogFields(source.fields)
      .filter(f -> f.entityName.equals(srcGeoField.entityName)).findFirst()
      .orElseThrow(() -> new RuntimeException("Field not found")).name;
    JoinToolADS.sendCorrectEntityToRoot(source, probeField);
    JoinToolADS.ensureUniqueEntityIds(target.entity, source);
    return source.entity;
  }

  /**
   * Walks every non-null leaf of the converted filter as an attribute filter. Each leaf whose
   * field names a catalog field has its field rewritten to that field's source. Its entity name is
   * also collected, even when the result is later empty. The filter is only usable when exactly
   * one entity is hit. For example, a condition on a field of entity A plus one on entity B gives
   * two names, so the result is empty. Unknown fields are skipped.
   */
  private static Optional<AnalyticDataset.EntityDefinition> findFilteredEntity(AnalyticDataset ads, AnalyticDataset.Filter inFilter) {
    Set<String> entityNames = new HashSet<>();
    FilterTools.filterForEach(
      filter -> {
        if (filter != null) {
          AnalyticDataset.AttrFilter attrFilter = (AnalyticDataset.AttrFilter) filter;
          AnalyticDataset.CatalogField filteringField = ads.fields.stream()
            .filter(f -> f instanceof AnalyticDataset.CatalogField)
            .map(AnalyticDataset.CatalogField.class::cast)
            .filter(f -> f.name.equals(attrFilter.field)).findFirst()
            .orElse(null);
          if (filteringField != null) {
            attrFilter.field = filteringField.getSource();
            entityNames.add(filteringField.entityName);
          }
        }
      },
      inFilter,
      true
    );
    if (entityNames.size() != 1) return Optional.empty();
    return Optional.of(ads.entity.find(e -> e.name.equals(entityNames.toArray()[0])));
  }

  @Override
  public Dataset execute(String outDataset) {

    // work with a copy of the ADS dataset
    checkADSLimitations();
    // Simple inputs are copied through the factory. Any other input is treated as a multi-entity
    // dataset and copied by `createDataset`. The limit check above runs first so that any view it
    // installs is what gets copied.
    ADSDataset dataset = inDataset instanceof ADSDataset.Simple
      ? ADSDatasetFactory.createADSDataset((ADSDataset.Simple) inDataset, outDataset, inDataset.getState(), inDataset.getTimestamp(), workspace)
      : createDataset(outDataset, (ADSDataset.Multi) inDataset);

    try {
        // The feature layer is fetched only to learn the object-id field name. `replaceOIDField`
        // must rewrite `params.filter` before `fixMultiEntityFilter` and `executeFilter` convert
        // it. Any failure here is wrapped as a RuntimeException.
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(dataset.getAnalyticDataset().sourceCatalog);
        FeatureLayerInfo fl = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, dataset.getAnalyticDataset(), null);
        replaceOIDField(fl.getObjectIdField().getName());
        fixMultiEntityFilter(dataset);
    } catch (Exception e) {
        throw new RuntimeException(e);
    }

    // Holds a chain of results. Each dataset spatial filter reads the last entry and appends its
    // own result, and the final entry is the outcome.
    List<Dataset> filteredDS = Lists.newArrayList();
    filteredDS.add(executeFilter(dataset));
    // An AtomicBoolean lets the lambda below record that a geometry-literal spatial filter was
    // seen.
    AtomicBoolean hasSpatialLiteralFilter = new AtomicBoolean(false);

    FilterTools.filterForEach(
      (parent, filter) -> {
        try {
          // Only ADS results continue the chain. Once `cacheResult` returns a feature set, later
          // spatial filters are not run.
          Dataset curDataset = filteredDS.get(filteredDS.size() - 1);
          if (filter instanceof FilterParameters.SpatialFilterDataset
            && curDataset instanceof ADSDataset
          ) {
            filteredDS.add(executeSpatialFilter((ADSDataset) curDataset, outDataset, (FilterParameters.SpatialFilterDataset) filter));
          } if (filter instanceof FilterParameters.SpatialFilterGeometry
            && curDataset instanceof ADSDataset
          ) {
            hasSpatialLiteralFilter.set(true);
          }
        } catch (InsightsException e) {
            // InsightsException is rethrown unchanged to keep its log code. Other exceptions are
            // wrapped because the lambda cannot throw checked exceptions.
            throw e;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      },
      params.filter
    );

    Dataset outcome = filteredDS.get(filteredDS.size() - 1);
    // With a geometry-literal filter present, a result that still carries a where-filter is turned
    // into a view.
    if (outcome instanceof ADSDataset && hasSpatialLiteralFilter.get()) {

      ADSDataset filteredADS = (ADSDataset) outcome;
      if (FilterTools.isNotEmpty(filteredADS.getAnalyticDataset().whereFilter)) {
        filteredADS.setAnalyticDataset(
          new ADSViewCreator(filteredADS.getAnalyticDataset()).create()
        );
      }
      outcome = filteredADS;
    }
    return outcome;
  }

  /**
   * Pushes the whole filter onto the copy's entities, then publishes it named after the root
   * entity. For example, root entity "Sales" gives "Filtered_Sales".
   */
  protected Dataset executeFilter(ADSDataset dataset) {

    applyFilter(dataset, params.filter);
    AnalyticDataset.EntityDefinition entityDefinition = dataset.getAnalyticDataset().entity;
    return saveDataset(dataset, entityDefinition.name);
  }

  /**
   * Converts the tool filter into ADS filters. Each filter visited is then AND-ed onto the one
   * entity it targets. Nothing changes when conversion yields no filter.
   */
  public static void applyFilter(ADSDataset inDataset, Filter filter) {

    Optional<AnalyticDataset.Filter> convertedFilter = FilterTools.convertFilter(inDataset, filter, false);
    AnalyticDataset ads = inDataset.getAnalyticDataset();

    if (convertedFilter.isPresent()) {
      // Apply each filter to the entity it targets
      FilterTools.filterForEach(
        f -> applyFilter(ads, f),
        convertedFilter.get(),
        false
      );
    }
  }

  /**
   * A null filter is ignored. A filter not confined to exactly one entity throws. Otherwise it is
   * combined with the entity's existing filter. For example, existing F plus new G becomes AND[F,
   * G], and a later H gives AND[AND[F, G], H].
   */
  protected static void applyFilter(AnalyticDataset ads, AnalyticDataset.Filter convertedFilter) {

    if (convertedFilter == null) return;
    Optional<AnalyticDataset.EntityDefinition> entityOption = findFilteredEntity(ads, convertedFilter);
    if (!entityOption.isPresent()) throw new RuntimeException("Filter parameters are not supported for this dataset");
    AnalyticDataset.EntityDefinition entity = entityOption.get();
    AnalyticDataset.Filter filter =  entity.filter;
    if (filter == null) {
        filter = convertedFilter;
    } else {
      List<AnalyticDataset.Filter> filters = new ArrayList<>();
      filters.add(filter);
      filters.add(convertedFilter);
      AnalyticDataset.CompoundFilter cFilter = new AnalyticDataset.CompoundFilter();
      cFilter.operator = "AND";
      cFilter.values = filters;
      filter = cFilter;
    }
    entity.filter = filter;
  }

  /**
   * Returns false, meaning no conflict, when either dataset lacks a geometry field. Otherwise it
   * returns true only when the two geometry fields' SRIDs do not match.
   */
  private boolean checkUnsupportedSpatialFilter(
    ADSDataset leftDataset,
    ADSDataset rightDataset
  ) {

    AnalyticDataset lads = leftDataset.getAnalyticDataset();
    AnalyticDataset rads = rightDataset.getAnalyticDataset();

    if (lads.geometryField == null || rads.geometryField == null) {
      return false;
    }

    AnalyticDataset.Field lField = lads.getField(lads.geometryField.name);
    AnalyticDataset.Field rField = rads.getField(rads.geometryField.name);

    // a spatial filter between geometry fields whose SRIDs differ is unsupported
    return !ADSConfigManager.datasetSRIDsMatch(lField, rField);
  }

  /**
   * `outDataset` is the current result in the chain. The target must be ADS-backed, share the
   * input's catalog and pass the SRID check, else an unsupported-dataset InsightsException is
   * thrown.
   */
  private Dataset executeSpatialFilter(ADSDataset outDataset, String outDatasetId, FilterParameters.SpatialFilterDataset filter) {
    // Spatial filter (intersect, contains, etc) maps to a join between
    // input dataset and target dataset on their geometry fields

    Dataset targetDataset = filter.targetDataset;
    if (!(targetDataset instanceof ADSDataset &&
      ADSConfigManager.datasetCatalogsMatch(inDataset, (ADSDataset) targetDataset) &&
      !checkUnsupportedSpatialFilter(inDataset, (ADSDataset) targetDataset))
    ) throw new InsightsException(LogCode.UNSUPPORTED_DATASET_TYPE, null, null, true);

    try {

      ADSDataset<? extends Dataset.Field> targetADSDataset = (ADSDataset)targetDataset;
      checkSpatialFilterLimitations(filter, outDataset, targetADSDataset);

      // The join is assembled on the datasets returned by `ADSConfigManager.cloneAnalyticDataset`,
      // and `inAds` is what is handed on to caching.
      AnalyticDataset targetADS = ADSConfigManager.cloneAnalyticDataset(targetADSDataset.getAnalyticDataset());
      AnalyticDataset inAds = ADSConfigManager.cloneAnalyticDataset(outDataset.getAnalyticDataset());

      // The target geometry field is matched by the name recorded on the filter's target dataset.
      // The source geometry field is matched by the filter's own field.
      AnalyticDataset.CatalogField targetGeoField =
        ADSConfigManager.getCatalogFields(targetADS.fields)
          .filter(f -> f.name.equals(filter.getTargetDataset().geometryField))
          .findFirst().orElse(null);

      AnalyticDataset.CatalogField sourceGeoField =
        ADSConfigManager.getCatalogFields(inAds.fields)
          .filter(f -> f.name.equals(filter.field))
          .findFirst().orElse(null);

      if (targetGeoField == null || sourceGeoField == null) {
        throw new RuntimeException("Error: geometry field not found when executing spatial filter");
      }

      // The source entity becomes a child joined on its geometry field against the target's
      // geometry field. Any op name containing "intersects" maps to intersects, and every other op
      // maps to within. For example, NOT_INTERSECTS gives intersects with a RIGHT join.
      AnalyticDataset.EntityDefinition entity = prepareEntityForJoin(inAds, targetADS, sourceGeoField);
      entity.keyFields = Lists.newArrayList(sourceGeoField.getSource());
      entity.parentKeyFields = Lists.newArrayList(targetGeoField.getSource());
      entity.operator = filter.op.name().toLowerCase().contains("intersects")
        ? esriSpatialRelation.esriSpatialRelIntersects.name()
        : esriSpatialRelation.esriSpatialRelWithin.name();

      if (filter.op.name().toLowerCase().contains("not_")) { // Handle spatial filter of NOT intersect, NOT contains by adding a right join
        entity.type = "RIGHT";

        AnalyticDataset.AttrFilter attrFilter = new AnalyticDataset.AttrFilter();
        // The IS_NULL where-filter on the target geometry keeps only joined rows whose target
        // geometry is null.
        attrFilter.operator = "IS_NULL";
        attrFilter.setSource(targetGeoField);

        inAds.whereFilter = FilterTools.mergeFilters( inAds.whereFilter, attrFilter );

      } else {
        entity.type = "INNER";
      }

      // The source entity is attached under the target entity that owns the target geometry field,
      // creating that entity's child list if absent. `inAds` then takes the target's entity tree
      // and views, so the target is the root.
      AnalyticDataset.EntityDefinition parentEntity = ADSConfigManager.getEntityDefinition(targetADS, targetGeoField.name);
      parentEntity.relatedEntities = parentEntity.relatedEntities == null ? new ArrayList<>(): parentEntity.relatedEntities;
      parentEntity.relatedEntities.add(entity);

      inAds.entity = targetADS.entity;
      inAds.views.addAll(targetADS.views);

      // Required items and usage ids of both the input and the target are merged into the cached
      // result.
      return cacheResult(
        outDataset,
        outDatasetId,
        inAds,
        sourceGeoField,
        Utils.mergeLists(inDataset.getRequiredItems(), targetADSDataset.getRequiredItems()),
        Utils.mergeLists(inDataset.getUsageIds(), targetADSDataset.getUsageIds())
      );
    } catch (InsightsException e) {
        throw e;
    } catch (Exception e) {
      throw new RuntimeException("Error: Something went wrong when executing spatial filter", e);
    }
  }

  /**
   * Reuses the join tool's limit checks by describing the filter as a RIGHT INTERSECTS join of the
   * two geometry fields, whatever the real operator. The cast assumes a dataset-based spatial
   * filter, which is what `executeSpatialFilter` passes.
   */
  private void checkSpatialFilterLimitations(
    FilterParameters.SpatialFilter filter,
    ADSDataset<? extends Dataset.Field> inDataset,
    ADSDataset<? extends Dataset.Field> targetADSDataset
  ) {

    JoinParameters.JoinField joinField = new JoinParameters.JoinField(
      filter.field,
      ((FilterParameters.SpatialFilterDataset)filter).getTargetDataset().geometryField,
      JoinParameters.JoinOperator.INTERSECTS
    );
    JoinParameters.Join join = new JoinParameters.Join(
      targetADSDataset.getId(),
      JoinParameters.JoinType.RIGHT,
      Lists.newArrayList(joinField),
      new ArrayList<>()
    );
    JoinToolADS.checkADSLimitations(
        inDataset,
        Collections.singletonList(targetADSDataset),
        Lists.newArrayList(join)
    );
  }

  /**
   * Caches a slim copy that holds only the source geography's unique-id fields and no geometry.
   * When caching is supported, the input is joined back to the cache on those fields. Otherwise a
   * simple dataset is rebuilt as an in-memory feature set from the full join.
   */
  private Dataset cacheResult(
    ADSDataset<? extends Dataset.Field> outDataset,
    String outDatasetId,
    AnalyticDataset inAds,
    AnalyticDataset.CatalogField sourceGeoField,
    List<RequiredItem> requiredItems,
    Collection<String> usageIds
  ) throws IOException, InterruptedException, ExecutionException {

    AnalyticDataset datasetForCaching = ADSConfigManager.cloneAnalyticDataset(inAds);
    // The location definition whose geo field is the source geometry field supplies the key
    // fields. Without one, this throws.
    AnalyticDataset.LocationDefinition cachingLocDef = inAds.locationDefinitions
      .stream().filter(l -> l.geoField.equals(sourceGeoField.name))
      .findFirst()
      .orElseThrow(() -> new RuntimeException("Cannot find geography"));

    datasetForCaching.uniqueIdFields = ADSConfigManager.getLocDefKeyFields(cachingLocDef.keyFields, inAds.fields, sourceGeoField.entityName);
    datasetForCaching.fields = datasetForCaching.uniqueIdFields.stream().map(inAds::getField).collect(Collectors.toList());
    datasetForCaching.geometryField = null;

    // A new workspace dataset id receives the cached rows, and the output id is passed on with it.
    String cachedDatasetId = workspace.insertDataset();
    ADSCacheUtil.CacheResult cacheResult = ADSCacheUtil.cacheDataset(
      cachedDatasetId, context, datasetForCaching, requiredItems, usageIds, new Prefix("SpFilt"), new String[]{outDatasetId}
    );

    if (cacheResult.isSupported()) {
      return ADSCacheUtil.joinToCachedDataset(
          inDataset, cacheResult.getDataset(), outDatasetId, new ArrayList<>(), datasetForCaching.uniqueIdFields, sourceGeoField.name, context
      );
    } else {
      // The extract fallback is not available for multi-entity datasets.
      if (outDataset instanceof ADSDataset.Multi) throw new InsightsException(
        LogCode.UNSUPPORTED_DATASET_TYPE, null, null, true);
      outDataset.setAnalyticDataset(inAds);
      // Every field of the joined analytic dataset is requested by name.
      TransferingQueue<FeatureLayer.Feature> features = outDataset.extract(
        new ExtractOptions(ExtractType.ToolExtract, inAds.fields.stream().map(f -> f.name).collect(Collectors.toList())));
      FeatureSetDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset.getId(), outDataset.getName(), features.toList(), workspace);
      // Geometry fields are copied with their geometry type and extent. All other fields keep
      // name, alias and type.
      outDataset.getFields().forEach(field -> {
        if (field.getType().equals(esriFieldType.esriFieldTypeGeometry)) {
          featureSetDataset.addField(field.getName(), field.getAlias(), ((Dataset.GeometryField) field).getGeometryType(), ((Dataset.GeometryField) field).getExtent());
        } else {
          featureSetDataset.addField(field.getName(), field.getAlias(), field.getType());
        }
      });
      return featureSetDataset;
    }
  }


  /**
   * A lone top-level attribute filter is first wrapped in an AND compound. This gives
   * `replaceOIDInFilter` a parent to splice into. Every attribute filter on the object-id field is
   * then replaced.
   */
  private void replaceOIDField(String oidField) {

    if (params.filter instanceof FilterParameters.AttributeFilter){
      FilterParameters.CompoundFilter cFilter = new FilterParameters.CompoundFilter(
      FilterParameters.CompoundFilter.Op.AND,
      new ArrayList<>());
      cFilter.filters.add(params.filter);
      params.filter = cFilter;
    }

    FilterTools.filterForEach((parent, filter) -> {

      if (filter instanceof FilterParameters.AttributeFilter &&
        oidField.equals(((FilterParameters.AttributeFilter) filter).field)
      ) {
        replaceOIDInFilter(parent, (FilterParameters.AttributeFilter)filter);
      }
    }, params.filter);
  }

  /**
   * Looks up the OID filter's targets on the source layer. The OID condition is replaced by an OR,
   * over the matching features, of an AND of per-key-field conditions that reuse the original
   * operator.
   */
  private void replaceOIDInFilter(FilterParameters.CompoundFilter parent, FilterParameters.AttributeFilter attrFilter) {

    // The source layer is queried with a where clause built from the object-id condition, using
    // the layer's standardized-query and time settings.
    FeatureLayerQuery query = getFeatureLayerQuery();
    FeatureLayerClient featureLayerClient = new FeatureLayerClient(serviceUrlProvider.constructUrl(query.url));
    FeatureLayer sourceFeatureLayer = featureLayerClient.getInfo();
    // Key fields come from a comma-separated string. For example, "a,b" gives [a, b]. For simple
    // datasets the field name is not used.
    List<String> keyFields = getKeyFields("esri_oid");

    FilterUtils filterUtils = new FilterUtils();
    query.where = filterUtils.toWhere(
      inDataset, attrFilter, sourceFeatureLayer.useStandardizedQueries, sourceFeatureLayer.timeInfo,
      sourceFeatureLayer.dateFieldsTimeReference);

    FeatureLayerClient.QueryResponse queryResponse = featureLayerClient.fetch(query.getQuery());
    // An empty OR would be dropped and let every row through, so no match is an error.
    if (queryResponse.features.isEmpty()) {
      throw new RuntimeException("No feature matches the object id filter");
    }
    FilterParameters.CompoundFilter anyFeature = new FilterParameters.CompoundFilter(
      FilterParameters.CompoundFilter.Op.OR,
      new ArrayList<>());

    // Each matched feature contributes an AND of its key-field values, and other attributes are
    // ignored. For example, two features with keys a and b give OR[AND[a, b], AND[a, b]].
    for (FeatureLayer.Feature feature : queryResponse.features) {
      FilterParameters.CompoundFilter cFilter = new FilterParameters.CompoundFilter(
        FilterParameters.CompoundFilter.Op.AND,
        new ArrayList<>());

      for (String key : feature.attributes.keySet()) {
        if (keyFields.contains(key)) {
          FilterParameters.AttributeFilter newAttrFilter = createFilterFromAttributes(key, feature.attributes, attrFilter.op);
          cFilter.filters.add(newAttrFilter);
        }
      }
      anyFeature.filters.add(cFilter);
    }
    // The replacement goes to the front of the parent, and the original condition is then removed
    // by equality.
    parent.filters.add(0, anyFeature);

    parent.filters.remove(attrFilter);
  }

  /**
   * Publishes the dataset as a feature service named "Filtered_" plus the given name, with the
   * input's name passed alongside. Simple datasets pass no extent. Multi datasets pass the extent
   * of their current geometry field.
   */
  protected Dataset saveDataset(ADSDataset dataset, String name) {

    ADSDataset finalDataset = dataset;
    if (dataset instanceof ADSDataset.Simple) {
      finalDataset.createFeatureService(
        "Filtered_" + name,
        inDataset.getName(),
        workspace,
        featureServiceService,
        null,
        null,
        false);
    } else {

      AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
      FeatureLayer.Extent outExtent = null;
      // Each location definition's geo field gets its extent fetched from a dataset built for that
      // definition.
      for (AnalyticDataset.LocationDefinition locDef : analyticDataset.locationDefinitions) {
        AnalyticDataset.CatalogField geoField = (AnalyticDataset.CatalogField) analyticDataset.getField(locDef.geoField);
        AnalyticDataset adsFromLocDef = ADSConfigManager.createADSFromLocDef(analyticDataset, locDef);
        try {
          FeatureLayer.Extent extent = ADSDatasetQueryUtil.fetchInsightsExtent(adsFromLocDef);
          geoField.extent = extent;
        } catch (Exception e) {
          logger.debug("Fetching extent for multi dataset failed : " + adsFromLocDef.geometryField.name);
        }
        // Only the definition matching the current geometry field sets the extent passed to the
        // service. Without a geometry field, null is passed.
        if (analyticDataset.geometryField != null && analyticDataset.geometryField.name.equals(locDef.geoField)) { // use the extent of the current geometry field
          outExtent = geoField.extent;
        }
      }
      finalDataset.createFeatureService(
        "Filtered_" + name,
        inDataset.getName(),
        workspace,
        featureServiceService,
        null,
        outExtent,
        false);
    }
    return finalDataset;
  }

  private List<String> getKeyFields(String fieldName) {
    if (inDataset instanceof ADSDataset.Simple) {
      return Arrays.asList(((ADSDataset.Simple) inDataset).getAdsKeyField().split(","));
    } else {
      ADSDataset.Multi multi = (ADSDataset.Multi) inDataset;
      return Arrays.asList(multi.getAdsKeyField(fieldName).split(","));
    }
  }

  /**
   * Multi datasets take the query for their current geometry field, so they need a geometry field.
   */
  private FeatureLayerQuery getFeatureLayerQuery() {
    if (inDataset instanceof ADSDataset.Simple) {
      return ((ADSDataset.Simple) inDataset).getFeatureLayerQuery();
    } else {
      return ((ADSDataset.Multi) inDataset).getFeatureLayerQueryFor(inDataset.getAnalyticDataset().geometryField.name);
    }
  }

  /**
   * The analytic dataset is read once at the start, so every view created below is built from that
   * same original and the last one set wins. Object-id conditions are skipped here because
   * `replaceOIDField` rewrites them later. Simple datasets with spatial filters are left
   * unchanged.
   */
  private void checkADSLimitations() {

    final AnalyticDataset ads = inDataset.getAnalyticDataset();
    FilterTools.filterForEach(
      (parent, filter) -> {

        if (filter instanceof FilterParameters.AttributeFilter) {

          FilterParameters.AttributeFilter attrFilter = (FilterParameters.AttributeFilter)filter;
          if (attrFilter.field.equals("esri_oid")) return;
          AnalyticDataset.Field inField = ads.fields.stream().filter(f->f.name.equals(attrFilter.field)).findFirst().orElse(null);
          // attribute filters on unknown, calculated or statistic fields are applied on a view
          if (inField == null || inField instanceof AnalyticDataset.CalculatedField || inField.statistic != null) {
            inDataset.setAnalyticDataset(new ADSViewCreator(ads).create());
          }
          viewForJoinTypes(ads); // non-inner joins are also turned into a view
        } else if (filter instanceof FilterParameters.SpatialFilter) {
          // spatial filters on multi datasets are applied on a view with the complex geography set
          FilterParameters.SpatialFilter spatialFilter = (FilterParameters.SpatialFilter)filter;
          if (inDataset instanceof ADSDataset.Multi) {
            AnalyticDataset viewADS = new ADSViewCreator(ads).create();
            AnalyticDataset.CatalogField geoField = (AnalyticDataset.CatalogField)viewADS.getField(spatialFilter.field);
            AnalyticDataset.LocationDefinition locDef = viewADS.getLocationDefinition(spatialFilter.field);
            // The view's geography is set to the spatial filter's field and its location
            // definition.
            AggregateToolADS.complexSetGeo(viewADS.fields, locDef, geoField, viewADS);
            inDataset.setAnalyticDataset(viewADS);
          }
        }
      }, params.filter
    );
  }

  /**
   * Replaces the input with a view when any entity has a join type other than inner. A null type
   * counts as inner, and case is ignored, so "left" triggers the view but "inner" does not.
   */
  private void viewForJoinTypes(AnalyticDataset ads) {

    AtomicBoolean hasNonInnerJoin = new AtomicBoolean(false);
    ads.entity.forEach( entity -> {
      if (entity.type != null && !entity.type.equalsIgnoreCase((JoinParameters.JoinType.INNER.name()))) {
        hasNonInnerJoin.set(true);
      }
    });
    if (hasNonInnerJoin.get()) inDataset.setAnalyticDataset(new ADSViewCreator(ads).create());
  }

  /**
   * Hosted multi datasets are copied with their flat-view entity id. Other multi datasets are
   * copied as join datasets with a fresh list of their key fields.
   */
  private ADSDataset.Multi createDataset(String outDataset, ADSDataset.Multi dataset) {

    if (dataset instanceof ADSHostedMulti) {
      return ADSDatasetFactory.createADSMultiDataset(
        (ADSHostedMulti)dataset,
        dataset.getName(),
        outDataset,
        dataset.getRequiredItems(),
        dataset.getUsageIds(),
        dataset.getState(),
        dataset.getTimestamp(),
        dataset.getKeyFields(),
        workspace,
        dataset.getManagedEntities(),
        (((ADSHostedMulti) dataset).flatViewEntityID)
      );
    } else {
      List<String> keyFields = Lists.newArrayList(dataset.getKeyFields());
      return ADSDatasetFactory.createADSJoinDataset(
        dataset,
        outDataset,
        dataset.getRequiredItems(),
        dataset.getUsageIds(),
        dataset.getState(),
        dataset.getTimestamp(),
        keyFields,
        workspace,
        dataset.getManagedEntities()
      );
    }
  }

  /**
   * If the filter does not target exactly one entity, replace the dataset's analytic dataset with a view.
   */
  private void fixMultiEntityFilter(ADSDataset dataset) {

    // Converts the OID-rewritten filter anew on the copy. When `findFilteredEntity` cannot confine
    // it to one entity, the copy's analytic dataset becomes a view.
    AnalyticDataset ads = dataset.getAnalyticDataset();
    Optional<AnalyticDataset.Filter> convertedFilter = FilterTools.convertFilter(dataset, params.filter, false);
    if (convertedFilter.isPresent() && !findFilteredEntity(ads, convertedFilter.get()).isPresent()) {
      dataset.setAnalyticDataset(new ADSViewCreator(ads).create());
    }
  }
}
