/*
 * Finds, for features of the left dataset, the nearest features of the right dataset and publishes
 * the pairs as a joined feature service. execute gives each input a default geometry if it lacks
 * one. It turns inputs that are not geography points into cached centroid datasets, then builds a
 * find-nearest advanced view whose near side is a nested view of the right input. That view is
 * cached and its geometry, distance and OID fields are renamed, converted or hidden.
 * joinToCachedDataset then joins it back to both inputs. Ids of intermediate centroid datasets are
 * collected in cachedDatasets and removed from the workspace.
 */
package com.esri.insights.tools.findnearest;

import com.esri.ads.dialect.IRelationalCatalogSupport;
import com.esri.ads.dialect.exceptions.ADSException;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;
import com.esri.ads2.PropertySet;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.LinearUnit;
import com.esri.insights.enums.SpatialDataType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.calculatefield.ADSCalcUtils;
import com.esri.insights.tools.centroid.CentroidParameters;
import com.esri.insights.tools.centroid.CentroidToolADS;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolADS;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.Utils;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class FindNearestToolADS extends ADSTool<FindNearestParameters> {

  protected final Context context;
  private final ADSDataset<? extends Dataset.Field> leftDataset;
  private final ADSDataset<? extends Dataset.Field> rightDataset;

  /**
   * Name of the distance column in the cached find-nearest result. applyParametersToFields renames
   * it to params.distanceField.
   */
  private static final String DISTANCE_FIELD = "distance";

  /**
   * This column and TO_OID_FIELD are added to the cached result's hidden fields.
   */
  private static final String FROM_OID_FIELD = "from_oid";

  private static final String TO_OID_FIELD = "to_oid";

  /**
   * Workspace ids of centroid datasets made by centroidAndCache. They are removed after the
   * find-nearest view is cached, or in execute's failure handler.
   */
  protected ArrayList<String> cachedDatasets = new ArrayList<>();

  public FindNearestToolADS(
      FindNearestParameters inParams,
      Context context,
      ADSDataset<? extends Dataset.Field> leftDataset,
      ADSDataset<? extends Dataset.Field> rightDataset) {
    super(inParams, context);
    this.context = context;
    this.leftDataset = leftDataset;
    this.rightDataset = rightDataset;
  }

  @Override
  protected Dataset execute(final String outDatasetId) {

    // Equal ids mean a dataset is searched against itself; the flag is passed on in the advanced
    // parameters.
    boolean sameSourceAndDestination = leftDataset.getId().equals(rightDataset.getId());

    AnalyticDataset leftAnalyticDataset = leftDataset.getAnalyticDataset();
    AnalyticDataset rightAnalyticDataset = rightDataset.getAnalyticDataset();

    // simple workaround to get geometry field
    setGeoForNearest(leftAnalyticDataset, params.geometryField);
    // Must run before analyzeInputDatasets, which reads geometryField.name on both inputs.
    setGeoForNearest(rightAnalyticDataset, params.nearGeometryField);

    ProjectedInputs projectedInputs = analyzeInputDatasets(leftDataset, rightDataset);

    ADSViewCreator viewCreator = new ADSViewCreator(projectedInputs.leftDataset.getAnalyticDataset());

    // With no cutoff the value stays 0.0. A cutoff is truncated by intValue before conversion, so
    // 2.7 becomes 2 units.
    Double meters = 0.0;
    if (params.searchCutoff != null) {
      meters = LinearUnit.from(params.searchCutoffUnits).convertDistanceToMeters(params.searchCutoff.intValue());
    }

    // nearViewId is a fresh id, and the nested near view below is registered under that same id.
    AdvancedFindNearestParameters findNearestAdvParameters =
        new AdvancedFindNearestParameters(
            meters,
            params.getMaxCount(),
            Utils.generateId(),
            sameSourceAndDestination);

    try {
      AnalyticDataset viewAds =
          viewCreator.createAdvancedType(findNearestAdvParameters, AnalyticDataset.AdvancedType.findNearest);

      AnalyticDataset.ADSView nearView = new AnalyticDataset.ADSView();
      nearView.id = findNearestAdvParameters.nearViewId;
      // The near side is the right input after any centroid step, not the original right dataset.
      nearView.definition = projectedInputs.rightDataset.getAnalyticDataset();
      viewAds.views.add(nearView);

      // The id is reserved before caching. If caching throws, the id is removed and the error goes
      // on to the outer catch.
      String cachedDatasetId = workspace.insertDataset();
      ADSDataset cachedDataset;
      try {
        cachedDataset = ADSCacheUtil.cacheDataset(
            cachedDatasetId,
            context,
            viewAds,
            Utils.mergeLists(leftDataset.getRequiredItems(), rightDataset.getRequiredItems()),
            Utils.mergeLists(leftDataset.getUsageIds(), rightDataset.getUsageIds()),
            new Prefix("FindN"),
            outDatasetId).getDataset();
      } catch (Exception cacheError) {
        workspace.removeDataset(cachedDatasetId);
        throw cacheError;
      }

      AnalyticDataset cachedAnalyticDataset = cachedDataset.getAnalyticDataset();

      // Renames the raw distance column to params.distanceField. That is why the lookup below uses
      // the new name and must come after this call.
      Optional<AnalyticDataset.CatalogField> geoField = applyParametersToFields(cachedAnalyticDataset);

      // On success, intermediate centroid datasets are removed after the find-nearest view has
      // been cached.
      cachedDatasets.forEach(workspace::removeDataset);
      cachedDatasets.clear();

      esriUnit distanceUnit = params.searchCutoffUnits;
      if (distanceUnit == null) {
        distanceUnit = esriUnit.esriMiles;// default to miles when no units are set
      }
      AnalyticDataset.Field originalDistance = cachedAnalyticDataset.getField(params.distanceField);

      // The raw distance is treated as meters, matching the cutoff conversion above, so no
      // calculation is needed.
      if (distanceUnit.equals(esriUnit.esriMeters)) {
        originalDistance.name = params.distanceField;
      } else {
        AnalyticDataset.CalculatedField newField = new AnalyticDataset.CalculatedField();
        newField.type = esriFieldType.esriFieldTypeDouble.name();
        newField.name = params.distanceField;
        newField.alias = params.distanceField;
        // The factor is the number of units per meter. For kilometers it is 1 / 1000 = 0.001,
        // giving the expression "<calcId> * 0.001".
        Double unitConversionFactor =
            (1 / LinearUnit.from(distanceUnit).convertDistanceToMeters(1.0));

        String calcId = ADSCalcUtils.fieldToCalcId(originalDistance);

        newField.expression = calcId + " * " + unitConversionFactor;
        // The raw field is swapped for a calculated field with the same name, so
        // params.distanceField now yields converted values.
        cachedAnalyticDataset.fields.remove(originalDistance);
        cachedAnalyticDataset.fields.add(newField);
      }
      return joinToCachedDataset(
          outDatasetId,
          leftDataset,
          rightDataset,
          cachedDatasetId,
          cachedDataset,
          cachedAnalyticDataset,
          geoField.isPresent());

    } catch (Exception e) {

      cachedDatasets.forEach(workspace::removeDataset);
      cachedDatasets.clear();
      throw new RuntimeException(e);
    }
  }

  /**
   * Renames the first geometry-typed field of the cached result to params.lineField and returns
   * it, or an empty Optional if none exists.
   */
  private Optional<AnalyticDataset.CatalogField> applyParametersToFields(final AnalyticDataset cachedAnalyticDataset) {

    // Set the line geometry field for the advanced result
    AnalyticDataset.CatalogField
        geoField =
        (AnalyticDataset.CatalogField) cachedAnalyticDataset.fields
            .stream()
            .filter(
                f -> ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name()))
            .findFirst()
            .orElse(null);

    if (geoField != null) {
      // rename geometry
      cachedAnalyticDataset.getLocationDefinition(geoField.name).geoField = params.lineField;
      geoField.name = params.lineField;
      geoField.alias = params.lineField;
      cachedAnalyticDataset.geometryField.name = params.lineField;
    }

    cachedAnalyticDataset.getField(DISTANCE_FIELD).name = params.distanceField;

    // mark from_oid and to_oid as hidden
    cachedAnalyticDataset.hiddenFields.add(FROM_OID_FIELD);
    cachedAnalyticDataset.hiddenFields.add(TO_OID_FIELD);

    return Optional.ofNullable(geoField);
  }

  /**
   * Acts only when the analytic dataset has no default geometry. It then selects the location
   * definition whose geoField matches the requested name, and throws if there is none.
   */
  private void setGeoForNearest(AnalyticDataset analyticDataset, String geometryField) {
    if (analyticDataset.geometryField == null) {
      // ads may not have a default geometry
      AnalyticDataset.LocationDefinition locDef =
          analyticDataset.locationDefinitions
              .stream()
              .filter(loc -> loc.geoField.equals(geometryField))
              .findFirst()
              .orElseThrow(() -> new RuntimeException("Location definition not found"));
      AnalyticDataset.CatalogField
          geoField =
          (AnalyticDataset.CatalogField) analyticDataset.getField(geometryField);
      ADSConfigManager.setGeo(analyticDataset, locDef, geoField);
    }
  }


  private Dataset joinToCachedDataset(
      String outDatasetId,
      ADSDataset leftDataset,
      ADSDataset rightDataset,
      String cachedDatasetId,
      ADSDataset queryDataset,
      AnalyticDataset analyticDataset,
      boolean hasGeo)
      throws Exception {
    // The OID field is sought by this name in the joined result.
    String oidFieldName = "esri_oid";

    // This is the same list as params.renameFields, so the esri_oid rename added below is also in
    // params. Its outField is then collected into allFieldNames.
    List<JoinParameters.FieldRename> renames = params.renameFields;//where to keep user renames

    //generate another unique name for original oid in right table
    Set<String> allFieldNames = Sets.newHashSet(leftDataset.getFieldNames());
    allFieldNames.addAll(rightDataset.getFieldNames());
    // Gives the right table's esri_oid a name that clashes with neither input's field names.
    String renamedOID = Utils.getUniqueNameFor(oidFieldName, allFieldNames, Utils.Suffixer.VIEW);
    renames.add(new JoinParameters.FieldRename(oidFieldName, renamedOID));

    // Adding the rename targets means the left-table renames below also avoid names already
    // claimed by the right table.
    allFieldNames.addAll(params.renameFields.stream().map(f -> f.outField).collect(Collectors.toList()));

    RelationalCatalogInfo rcs = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
    FeatureLayerInfo featureLayer = ADSConfigManager.getFeatureLayer(rcs, analyticDataset, null);

    JoinParameters joinParameters = new JoinParameters();
    List<JoinParameters.Join> joinList = Lists.newArrayList();
    // The cached result is the base of both joins. The cached layer's second field is matched to
    // the left dataset's key, its first to the right dataset's key.
    joinParameters.join = joinList;
    //left table
    joinList.add(getJoin(
        leftDataset,
        cachedDatasetId,
        ((IField) featureLayer.getFields().get(1)).getName(),
        getLeftTableRenames(allFieldNames, analyticDataset),
        JoinParameters.JoinType.RIGHT));
    //right table
    joinList.add(getJoin(
        rightDataset,
        cachedDatasetId,
        ((IField) featureLayer.getFields().get(0)).getName(),
        renames,
        JoinParameters.JoinType.LEFT));

    joinParameters.leftDataset = cachedDatasetId;

    JoinToolADS joinTool = new JoinToolADS(joinParameters, context, queryDataset, Lists.newArrayList(leftDataset, rightDataset));
    ADSDataset joinedDataset = (ADSDataset) joinTool.execute(outDatasetId);
    AnalyticDataset joinedAnalyticDataset = joinedDataset.getAnalyticDataset();
    // Re-establishes the line field as the geometry after the join, using the location definition
    // named after params.lineField.
    if (hasGeo) {
      AnalyticDataset.CatalogField
          lineField = (AnalyticDataset.CatalogField) joinedAnalyticDataset.getField(params.lineField);

      ADSConfigManager
          .setGeo(joinedAnalyticDataset, joinedAnalyticDataset.getLocationDefinition(params.lineField), lineField);
    }
    // The join output's esri_oid field is marked as the OID type.
    ADSConfigManager.setFieldType(joinedAnalyticDataset.getField(oidFieldName), esriFieldType.esriFieldTypeOID);

    configureLocationDefinition(joinedDataset, joinedAnalyticDataset);

    joinedDataset.setName(leftDataset.getName() + " - " + rightDataset.getName());

    joinedDataset.createFeatureService(
        joinedDataset.getName(), joinedDataset.getName(), workspace, featureServiceService, null, null, false);

    return joinedDataset;
  }

  /**
   * For each cached-result field whose name already appears in allFieldNames, builds a rename to a
   * unique name formed with the underscore suffixer. Fields without a clash are left out.
   */
  private List<JoinParameters.FieldRename> getLeftTableRenames(
      final Set<String> allFieldNames,
      final AnalyticDataset queryAds) {
    return queryAds.fields.stream()
        .filter(f -> allFieldNames.contains(f.name))
        .map(f -> new JoinParameters.FieldRename(f.name,
            Utils.getUniqueNameFor(f.name, allFieldNames, Utils.Suffixer.UNDERSCORE)))
        .collect(Collectors.toList());

  }

  /**
   * Builds an equality join from cachedKey to the dataset's key field. Simple datasets use their
   * ADS key field. Multi-entity datasets get a view created first, and that view replaces the
   * dataset's analytic dataset. Any other type throws.
   */
  private JoinParameters.Join getJoin(
      ADSDataset adsDataset,
      String cachedDatasetId,
      String cachedKey,
      List<JoinParameters.FieldRename> renames,
      JoinParameters.JoinType joinType) {

    ADSViewCreator viewCreator = new ADSViewCreator(adsDataset.getAnalyticDataset());
    String keyField;
    if (adsDataset instanceof ADSDataset.Simple) {
      keyField = ((ADSDataset.Simple) adsDataset).getAdsKeyField();
    } else if (adsDataset instanceof Dataset.MultiEntity) {
      AnalyticDataset analyticDataset = viewCreator.create();
      keyField = analyticDataset.keyField.name;
      viewCreator.setADS(analyticDataset);
      adsDataset.setAnalyticDataset(analyticDataset);
    } else {
      throw new RuntimeException("Dataset type not supported");
    }
    List<JoinParameters.JoinField>
        joinFields =
        Lists.newArrayList(
            new JoinParameters.JoinField(cachedKey, keyField, JoinParameters.JoinOperator.EQUALS));

    return new JoinParameters.Join(adsDataset.getId(), joinType, joinFields, renames);
  }

  /**
   * When the result has a geometry field, its location definition gets every non-geometry field
   * name of ads as related fields. Otherwise nothing changes.
   */
  protected static void configureLocationDefinition(ADSDataset resultAds, AnalyticDataset ads) {
    AnalyticDataset resultAnalyticDs = resultAds.getAnalyticDataset();
    if (resultAnalyticDs.geometryField != null) {
      AnalyticDataset.LocationDefinition
          locationDefinition = resultAnalyticDs.getLocationDefinition(resultAnalyticDs.geometryField.name);
      locationDefinition.relatedFields = ads.fields.stream()
          .filter(f -> !ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name()))
          .map(f -> f.name)
          .collect(Collectors.toList());
    }
  }

  /**
   * Values passed to createAdvancedType for the findNearest view: the cutoff in meters, maximum
   * count, near view id and the same-source flag.
   */
  private static class AdvancedFindNearestParameters extends JsonSerializable {

    public final Double searchCutoff;
    public final int maxCount;
    public final String nearViewId;
    public final boolean sameSource;

    private AdvancedFindNearestParameters(
        Double searchCutoff, int maxCount, String nearViewId, boolean sameSource) {
      this.searchCutoff = searchCutoff;
      this.maxCount = maxCount;
      this.nearViewId = nearViewId;
      this.sameSource = sameSource;
    }
  }

  protected Integer getDatasetSrid(ADSDataset dataset) {
    AnalyticDataset.Field
        geoField =
        dataset.getAnalyticDataset().getField(dataset.getAnalyticDataset().geometryField.name);
    // Reads the WKID from the spatial reference of the dataset's geometry field.
    return geoField.spatialReference.getWkid();
  }

  protected boolean isGreaterFeatureSize(ADSDataset left, ADSDataset right) {
    // True only when the left dataset has strictly more features; equal counts give false.
    return ADSDatasetQueryUtil.getFeatureCount(left.getAnalyticDataset()) > ADSDatasetQueryUtil
        .getFeatureCount(right.getAnalyticDataset());
  }

  /**
   * Keeps an input as is only when its geometry is point-typed and stored as geography. A
   * geography polygon or a projected point input is replaced by a cached centroid dataset.
   */
  protected ProjectedInputs analyzeInputDatasets(ADSDataset from, ADSDataset to) {
    AnalyticDataset.CatalogField
        fromGeoField =
        (AnalyticDataset.CatalogField) from.getAnalyticDataset()
            .getField(from.getAnalyticDataset().geometryField.name);

    AnalyticDataset.CatalogField
        toGeoField =
        (AnalyticDataset.CatalogField) to.getAnalyticDataset().getField(to.getAnalyticDataset().geometryField.name);

    ProjectedInputs result = null;
    try {
      boolean isFromGeography = isRoundEarth(from.getAnalyticDataset(), fromGeoField);
      boolean isToGeography = isRoundEarth(to.getAnalyticDataset(), toGeoField);

      boolean
          isFromPoint =
          fromGeoField.geometryType.equals(esriGeometryType.esriGeometryPoint.toString());
      boolean
          isToPoint =
          toGeoField.geometryType.equals(esriGeometryType.esriGeometryPoint.toString());

      ADSDataset cachedFrom;

      if (isFromPoint && isFromGeography) {
        cachedFrom = from;
      } else {
        cachedFrom = centroidAndCache(from);
      }
      ADSDataset cachedTo;
      if (isToPoint && isToGeography) {
        cachedTo = to;
      } else {
        cachedTo = centroidAndCache(to);
      }

      result = new ProjectedInputs(cachedFrom, cachedTo);
      return result;
    } catch (Exception e) {
      // Errors from the geography check or the centroid step are wrapped with this message.
      throw new RuntimeException("Error projecting find nearest datasets", e);
    }
  }

  private ADSDataset centroidAndCache(ADSDataset dataset) {
    AnalyticDataset.Field
        geoField =
        dataset.getAnalyticDataset().getField(dataset.getAnalyticDataset().geometryField.name);

    CentroidParameters param = new CentroidParameters();
    // Produces centroids alone, without joining back to the source dataset's attributes.
    param.setJoinToOriginalDataset(false);
    param.dataset = dataset.getId();
    param.geometryField = geoField.name;

    CentroidToolADS
        tool =
        new CentroidToolADS(param, context, dataset, true);
    String cachedDatasetId = workspace.insertDataset();
    // The id is recorded before the tool runs, so the later removal passes in execute include it.
    cachedDatasets.add(cachedDatasetId);
    return (ADSDataset) tool.run(cachedDatasetId);
  }


  /**
   * Looks up the catalog field info whose catalog id matches the field and reads its "dataType"
   * property; a later match replaces an earlier one. No match leaves an empty type, which gives
   * false. Comparison with GEOGRAPHY ignores case.
   */
  private boolean isRoundEarth(AnalyticDataset analyticDataset, AnalyticDataset.CatalogField field) {
    try {
      String dataType = "";
      // Try-with-resources closes the dialect whether or not the lookup succeeds.
      try (IRelationalCatalogSupport dialect = ADSConfigManager.getRelationalCatalogSupport(analyticDataset)) {
        String
            geometryFieldEntityCatalogId =
            ADSConfigManager.getEntityDefinition(analyticDataset, field.name).catalogId;
        Iterator<ICatalogFieldInfo> fieldInfos = dialect.fieldInfos(geometryFieldEntityCatalogId);
        while (fieldInfos.hasNext()) {
          ICatalogFieldInfo cFieldInfo = fieldInfos.next();
          if (cFieldInfo.getCatalogId().equals(field.catalogId)) {
            dataType = ((PropertySet) cFieldInfo).getString("dataType");
          }
        }
      }
      return SpatialDataType.GEOGRAPHY.name().equalsIgnoreCase(dataType);
    } catch (Exception e) {
      // An ADSException cause is rethrown through rethrowADSException. Otherwise
      // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in a
      // RuntimeException.
      if (e.getCause() instanceof ADSException) {
        ADSException ae = (ADSException) e.getCause();
        ADSConfigManager.rethrowADSException(ae);
      }
      throw Throwables.propagate(e);
    }
  }

  /**
   * Pairs the left and right inputs as used for the find-nearest view, each either the original
   * dataset or its cached centroid dataset.
   */
  public class ProjectedInputs {

    ADSDataset leftDataset;
    ADSDataset rightDataset;

    public ProjectedInputs(ADSDataset left, ADSDataset right) {
      leftDataset = left;
      rightDataset = right;
    }
  }
}
