/*
 * Wraps an analytic dataset definition as a dataset with a single entity, "e0". generateFields
 * builds the visible fields, the location geometry fields and an object-id field from the
 * definition, and refresh rebuilds "e0" with the key chosen by getAdsKeyField.
 * createFeatureService settles the extent first, then refreshes, then either publishes a service
 * built from the definition or only builds the layer URL, and stores that URL as the layer query.
 * The extent is shared state and must be set before refresh, because generateFields hands it to
 * the primary geometry field. extract works on a clone of the definition and narrows it to the
 * requested fields before querying.
 */
package com.esri.insights.datasets;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.ADSFeatureLayer;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.WorkspaceFeatureLayer;
import com.esri.insights.client.Portal;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.FeatureServiceDefinition;
import com.esri.insights.tools.filter.Filter;
import com.esri.insights.tools.filter.FilterParameters;
import com.esri.insights.tools.filter.FilterToolADS;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.StreamUtils;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Analytic datasets wrapper.
 * Relationship:
 * dataset - ADS
 * QueryParams -  ADS keyField
 * entities - entity
 * - if location field is in the analytic field then it is treated as location field only (not an analytic field)
 */
class ADSDatasetImpl extends SimpleDatasetImpl implements ADSDataset.Simple {

  /**
   * Used as the alias of the object-id field that generateFields appends last; that field's name
   * comes from the feature layer's object-id field.
   */
  static final String OID = "esri_oid";
  @JsonIgnore
  private AnalyticDataset _analyticDataset;
  /**
   * Dataset extent, set by createFeatureService before refresh so getCorrectExtent can copy it
   * onto the primary geometry field; it is null when none was given and the fetch failed.
   */
  private FeatureLayer.Extent _extent;
  private String _relationalCatalogService;


  ADSDatasetImpl(@JsonProperty("id") String id,
                        @JsonProperty("name") String name,
                        @JsonProperty("fields") List<Field.Simple> fields,
                        @JsonProperty("entities") Map<String, Entity> entities,
                        @JsonProperty("created") Long created,
                        @JsonProperty("progress") Integer progress,
                        @JsonProperty("error") Error error,
                        @JsonProperty("warnings") List<Warning> warnings,
                        @JsonProperty("state") State state,
                        @JsonProperty("analyticDataset") AnalyticDataset analyticDataset,
                        @JsonProperty("relationalCatologService") String relationalCatalogService,
                        @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
                        @JsonProperty("usageIds") Collection<String> usageIds,
                        @JsonProperty("managedEntities") Set<String> managedEntities,
                        @JacksonInject Workspace workspace) {
    // A missing state defaults to LIVE, and the fourth superclass argument is passed as null.
    super(id, name, fields, null, entities, created, progress, error, warnings, state != null ? state : State.LIVE, requiredItems, usageIds, managedEntities, workspace);
    // A missing definition is replaced by a new empty AnalyticDataset, so the methods below have
    // an object to read after deserialization.
    _analyticDataset = analyticDataset != null ? analyticDataset : new AnalyticDataset();
    _relationalCatalogService = relationalCatalogService;
  }
  
  @JsonIgnore
  @Override
  public String getAdsKeyField() {

    final String keyField;
    // Key fields are chosen in this order: explicit unique-id fields, then the location key fields
    // of the primary geometry field, then the rules in findNonGeoKeyFields. The names are joined
    // with commas, so uniqueIdFields [regionId, year] yields "regionId,year".
    if (!_analyticDataset.uniqueIdFields.isEmpty()) {
      keyField = _analyticDataset.uniqueIdFields.stream().collect(Collectors.joining(","));
    } else if (_analyticDataset.geometryField != null) {
      AnalyticDataset.GeometryField gf = _analyticDataset.geometryField;
      final List<String> locDefKeyFields = ADSConfigManager.getLocDefKeyFields(gf.keyFields, _analyticDataset.fields, gf.entityName);
      keyField = locDefKeyFields.stream().collect(Collectors.joining(","));
    } else {
      keyField = findNonGeoKeyFields().stream().collect(Collectors.joining(","));
    }
    return keyField;
  }

  @JsonView(View.Internal.class)
  @Override
  public AnalyticDataset getAnalyticDataset() {
    return _analyticDataset;
  }

  @Override
  public void setAnalyticDataset(AnalyticDataset analyticDataset) {
    _analyticDataset = analyticDataset;
  }

  @JsonView(View.Public.class)
  @Override
  public String getRelationalCatalogService() {
    return _relationalCatalogService;
  }

  @Override
  public void setRelationalCatalogService(String rcs) {
    _relationalCatalogService = rcs;
  }

  @Override
  public void createFeatureService(String serviceName,
                                   String serviceAlias,
                                   final Workspace workspace,
                                   final FeatureServiceService featureServiceService,
                                   String timeField,
                                   final FeatureLayer.Extent existingExtent,
                                   boolean real) {

    // The extent is stored before refresh because generateFields, through getCorrectExtent, copies
    // it onto the primary geometry field.
    _extent = existingExtent;
    FeatureLayer.Extent outExtent = existingExtent;
    // Only a spatial dataset with no supplied extent queries one; if that query fails, fetchExtent
    // returns null and publishing goes on without an extent.
    if (outExtent == null && _analyticDataset.geometryField != null) {
      outExtent = _extent = fetchExtent();
    }

    // Regenerates the fields and resets entity "e0" with its key field before the definition or
    // the URL is built.
    refresh(serviceAlias, true);

    final String url;
    try {
      // With real set, a new service is published from a FeatureServiceDefinition of the whole
      // definition; otherwise only the URL for entity "e0" is constructed. Any failure is rethrown
      // unchecked.
      if (real) {
        final FeatureServiceDefinition fsd = new FeatureServiceDefinition(_analyticDataset, serviceAlias, outExtent);
        url = featureServiceService.createADSFeatureService(serviceName, fsd.toJSONObject(), workspace.getServiceName());
      } else {
        url = featureServiceService.constructFeatureLayerUrl(this, "e0");
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    _extent = outExtent;
    setFeatureLayerQuery(new FeatureLayerQuery(url));
  }

  private FeatureLayer.Extent fetchExtent() {
    FeatureLayer.Extent extent;
    try {
      // Reads xmin, ymin, xmax, ymax and spatialReference.wkid from the returned JSON; a missing
      // key or a failed query lands in the catch and yields null instead of an error.
      final JSONObject ext = ADSDatasetQueryUtil.fetchExtent(_analyticDataset);
      extent = new FeatureLayer.Extent(
              ext.getDouble("xmin"),
              ext.getDouble("ymin"),
              ext.getDouble("xmax"),
              ext.getDouble("ymax"),
              new FeatureClass.SpatialReference.Builder().wkid(ext.getJSONObject("spatialReference").getInt("wkid")).build());
    } catch (Exception ignored) {
      extent = null;
    }
    return extent;
  }

  /**
   * Replaces every entity with the single entity "e0"; when hasKeyFields is false, its key field
   * is null.
   */
  public void refresh(String alias, boolean hasKeyFields) {
    setName(alias);
    generateFields(null);
    final String keyField = hasKeyFields ? getAdsKeyField() : null;
    entities.clear();
    entities.put("e0", new EntityImpl("e0", keyField, null));
  }

  @Override
  public FeatureLayer.Extent getExistingExtent() {
    return _extent;
  }

  @Override
  public void generateFields(FeatureServiceService featureServiceService) {
    // The field list is rebuilt from scratch on each call, so fields dropped from the definition
    // disappear.
    getFields().clear();

    for (final AnalyticDataset.Field resultField : _analyticDataset.fields) {
      // The type is resolved before the hidden check. Every definition field, hidden or not,
      // therefore needs a type name that matches an esriFieldType constant, or valueOf throws
      // IllegalArgumentException.
      esriFieldType type = esriFieldType.valueOf(ADSConfigManager.getFieldType(resultField));
      if (_analyticDataset.isHiddenField(resultField.name) || resultField.geometryType != null) {
        // Part of the data model, but not available as a field
        continue;
      }
      Field.Simple field = createField(resultField.name, resultField.alias, type);
      // Only date fields that have related fields become parents; setTimeFields then gives each
      // related field its role from the definition.
      if (field.getType().equals(esriFieldType.esriFieldTypeDate)) {
        if (resultField.relatedFields != null) {
          setTimeFields(resultField, field);
        }
      }
      if (resultField.role != null) {
        field.setRole(fieldRole.valueOf(resultField.role));
      }
      addField(field);
    }

    // The geometry fields skipped above are added back here, one per location definition, with
    // their geometry type and extent. A definition that names a missing field makes the whole
    // regeneration fail.
    if (_analyticDataset.locationDefinitions != null) {
      for (final AnalyticDataset.LocationDefinition locDef : _analyticDataset.locationDefinitions) {
        final AnalyticDataset.Field geoField = _analyticDataset.fields.stream().filter(f -> locDef.geoField.equals(f.name)).findFirst().orElse(null);
        if (geoField == null) {
          throw new RuntimeException("Geographic field not found: " + locDef.geoField);
        }
        geoField.extent = getCorrectExtent(geoField);
        addField(createField(locDef.geoField, geoField.alias, esriGeometryType.valueOf(geoField.geometryType), geoField.extent));
      }
    }

    // The object-id field is added last. Its name is looked up through the relational catalog's
    // feature layer, so a failed catalog lookup aborts field generation.
    try {
      final RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(_analyticDataset.sourceCatalog);
      final FeatureLayerInfo fl = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, _analyticDataset, null);
      final Field.Simple oidField = createField(fl.getObjectIdField().getName(), OID, esriFieldType.esriFieldTypeOID);
      addField(oidField);
    } catch (Exception e) {
      throw new RuntimeException("Error adding OID field", e);
    }
  }

  private FeatureLayer.Extent getCorrectExtent(AnalyticDataset.Field geoField) {
    // Only the primary geometry field takes the dataset extent, and it is written into the
    // definition's own field object; other location fields keep their stored extent.
    if (_analyticDataset.geometryField != null && _analyticDataset.geometryField.name.equals(geoField.name)) {
      geoField.extent = _extent;
    }
    return geoField.extent;
  }

  private void setTimeFields(final AnalyticDataset.Field resultField, final Field.Simple field) {
    // The parent date field records the related names as children. Each related name must also
    // exist in the definition with a role that names a fieldRole constant, or the lookup or the
    // valueOf call throws.
    field.setChildFields(resultField.relatedFields);
    for (String relatedFieldName : resultField.relatedFields) {
      final Field.Simple timeField = (Field.Simple) getField(relatedFieldName);
      final AnalyticDataset.Field adsField = _analyticDataset.fields.stream().filter(f -> f.name.equals(relatedFieldName)).findFirst().orElseThrow(() -> new RuntimeException("Time field not found"));
      timeField.setRole(fieldRole.valueOf(adsField.role));
    }
  }

  private List<String> findNonGeoKeyFields() {
    if (_analyticDataset.uniqueIdFields != null && !_analyticDataset.uniqueIdFields.isEmpty()) {
      return _analyticDataset.uniqueIdFields;
    }
    // Fallback key: doubles, geometries, statistic fields and hidden fields are dropped. For
    // fields id (integer), amount (double) and shape (geometry), the key is [id]; if nothing
    // survives, all non-hidden fields form the key.
    final List<String> keyFields = _analyticDataset.fields.stream()
            .filter(field -> !esriFieldType.esriFieldTypeDouble.name().equals(ADSConfigManager.getFieldType(field)))
            .filter(field -> !esriFieldType.esriFieldTypeGeometry.name().equals(ADSConfigManager.getFieldType(field)))
            .filter(field -> field.statistic == null)
            .filter(field -> !_analyticDataset.hiddenFields.contains(field.name))
            .map(f -> f.name)
            .collect(Collectors.toList());
    if (keyFields.isEmpty()) {
      return _analyticDataset.fields.stream()
              .filter(f -> !_analyticDataset.hiddenFields.contains(f.name))
              .map(f -> f.name)
              .collect(Collectors.toList());
    }
    return keyFields;
  }

  public Type getType() {
    return Type.ADS;
  }

  public WorkspaceFeatureLayer featureLayerFor(final String entityId, final Portal portal) {
    AnalyticDataset ads = getAnalyticDataset();
    // Builds the layer over the full stored definition at layer index 0.
    return new ADSFeatureLayer(getWorkspace(), ads, getId(), 0);
  }

  @JsonView(View.Internal.class)
  public FeatureLayer.Extent getExtent() {
    return _extent;
  }

  public void setExtent(FeatureLayer.Extent extent) {
    this._extent = extent;
  }

  public Integer getFeatureCount(String geoField) {
    return ADSDatasetQueryUtil.getFeatureCount(getAnalyticDataset());
  }

  public Integer getFeatureCount() {
    return ADSDatasetQueryUtil.getFeatureCount(getAnalyticDataset());
  }

  public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
    return ADSDatasetQueryUtil.getFeatureCountDistinct(getAnalyticDataset(), distinctOn);
  }

  @Override
  public TransferingQueue<FeatureLayer.Feature> extract(final ExtractOptions options) {

    // Cloned so that the filtering and narrowing below leave the stored definition unchanged.
    AnalyticDataset ads = ADSConfigManager.cloneAnalyticDataset(getAnalyticDataset());

    // The filter goes on the clone before its fields are narrowed, so the geometry field is found.
    if (options.filter != null) {
      // createStaticSpatialFilter passes this dataset to FilterToolADS, so the clone is swapped in
      // as the current definition for that step. The finally block restores the stored definition
      // even if filtering throws, and reading _analyticDataset back keeps whatever definition the
      // filter left current.
      final AnalyticDataset stored = _analyticDataset;
      _analyticDataset = ads;
      try {
        createStaticSpatialFilter(options.filter);
        ads = _analyticDataset;
      } finally {
        _analyticDataset = stored;
      }
    }

    // The requested non-geometry fields, in dataset field order, are the columns passed to the
    // query.
    final List<String> usedFields = getFields().stream()
            .filter(f -> !f.getType().equals(esriFieldType.esriFieldTypeGeometry))
            .filter(f -> options.fields.contains(f.getName()))
            .map(Field::getName)
            .collect(Collectors.toList());

    final boolean optionalFieldsHaveGeoField = getFields().stream()
            .filter(f -> f.getType().equals(esriFieldType.esriFieldTypeGeometry))
            .filter(f -> options.fields.contains(f.getName()))
            .findFirst().isPresent();

    // If no geometry field was requested, the clone drops its geometry field, so no geometry goes
    // into the query.
    if (!optionalFieldsHaveGeoField) {
      ads.geometryField = null;
    }

    // For distinct copies, the requested columns become both the unique key and the only fields,
    // and geometry is dropped; requesting [state, city] makes that pair the key.
    if (options.copyOnlyDistinctValues) {
      ads.uniqueIdFields = usedFields;
      ads.fields = ads.fields.stream()
              .filter(f -> usedFields.contains(f.name))
              .collect(Collectors.toList());
      ads.geometryField = null;
    }

    return ADSDatasetQueryUtil.queryAllWithIterator(ads, usedFields, options.type);
  }

  private void createStaticSpatialFilter(final Filter filter) {
    // Accepts only a spatial filter by geometry value. The filter object is changed in place to
    // target the geometry field picked by StreamUtils.exactlyOne, and is then applied to the
    // current definition.
    if (filter instanceof FilterParameters.SpatialFilter) {
      final FilterParameters.SpatialFilter spatialFilter = (FilterParameters.SpatialFilter) filter;
      if (spatialFilter instanceof FilterParameters.SpatialFilterGeometry) {
        final Field geometryField = getFields().stream()
                .filter(f -> f.getType().equals(esriFieldType.esriFieldTypeGeometry))
                .collect(StreamUtils.exactlyOne());
        ((FilterParameters.SpatialFilter) filter).field = geometryField.getName();
        FilterToolADS.applyFilter(this, filter);
      } else {
        throw new RuntimeException("Only spatial filter by geometry value supported");
      }
    } else {
      throw new RuntimeException("Only spatial filter supported");
    }
  }
}
