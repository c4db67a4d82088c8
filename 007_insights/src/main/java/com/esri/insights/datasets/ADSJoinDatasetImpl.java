/*
 * Exposes a joined dataset backed by an AnalyticDataset as Insights fields and entities, and reads
 * features and counts from that AnalyticDataset. createFeatureService first settles _extent, then
 * refresh clears the entities and calls generateFields, which rebuilds the fields from the
 * AnalyticDataset's fields and location definitions and copies _extent onto the geometry field, so
 * the extent must be set before refresh runs. Key fields come from JSON when present; otherwise
 * they are derived from the AnalyticDataset. extract queries a cloned, narrowed copy of the
 * AnalyticDataset, and for a spatial filter it briefly swaps that clone into _analyticDataset so
 * the filter tool modifies the copy.
 */
package com.esri.insights.datasets;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.ADSFeatureLayer;
import com.esri.insights.ExtractOptions;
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
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.StreamUtils;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mutable state shared by the methods: _analyticDataset is read everywhere and swapped during
 * extract, _keyFields is filled lazily by refresh, and _extent is written by createFeatureService
 * and read by getCorrectExtent.
 */
class ADSJoinDatasetImpl extends MultiDatasetImpl implements ADSDataset.Multi {

	/**
	 * Entity that holds every non-geographic field and the OID field; the OID step in
	 * generateFields writes the literal "e0", which must stay equal to this value.
	 */
	private static final String DEFAULT_ENTITY = "e0";
	/**
	 * Prefix for the entity built from each location definition, suffixed with its list index,
	 * e.g. geoEntity0, geoEntity1.
	 */
	private static final String geoEntity = "geoEntity";
	private String _relationalCatalogService;
	protected AnalyticDataset _analyticDataset;
	private List<String> _keyFields;
	private FeatureLayer.Extent _extent;

	ADSJoinDatasetImpl(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("fields") List<Dataset.Field.Multi> fields,
			@JsonProperty("entities") Map<String, Entity> entities, @JsonProperty("created") Long created,
			@JsonProperty("progress") Integer progress, @JsonProperty("error") Dataset.Error error, @JsonProperty("warnings") List<Dataset.Warning> warnings,
			@JsonProperty("state") Dataset.State state, @JsonProperty("analyticDataset") AnalyticDataset analyticDataset,
			@JsonProperty("relationalCatologService") String relationalCatalogService, @JsonProperty("keyFields") List<String> keyFields,
			@JsonProperty("requiredItems") Collection<RequiredItem> requiredItems, @JsonProperty("usageIds") Collection<String> usageIds,
			@JsonProperty("managedEntities") Set<String> managedEntities, @JacksonInject Workspace workspace) {
		// When the JSON has no state, the dataset starts as LIVE.
		super(id, name, fields, null, entities, created, progress, error, warnings, state != null ? state : Dataset.State.LIVE, requiredItems, usageIds,
				managedEntities, workspace);

		_analyticDataset = analyticDataset;
		_relationalCatalogService = relationalCatalogService;
		_keyFields = keyFields;
	}

	@Override
	public FeatureLayer.Extent getExistingExtent(String geoFieldName) {

		// Matches on both the name and a geometry field type, so a non-geometry field with the
		// requested name yields null.
		AnalyticDataset.Field geoField = _analyticDataset.fields.stream().filter(f -> f.name.equals(geoFieldName)
				&& ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name())).findFirst().orElse(null);

		if (geoField == null)
			return null;
		else if (geoField.extent != null) {
			return geoField.extent;
		} else
			return null;
	}

	private List<ADSDataset<? extends Dataset.Field>> getRightDatasets(List<JoinParameters.Join> join) {
		// Resolves each join's rightDataset id through the workspace and casts the result to
		// ADSDataset.
		return join.stream().map(childJoin ->
			((ADSDataset) getWorkspace().getDataset(childJoin.rightDataset))
		).collect(Collectors.toList());
	}
	


	public Dataset.Type getType() {
		return Dataset.Type.ADS_JOINED;
	}

	@Override
	public void createFeatureService(String serviceName, String layerName, Workspace workspace, FeatureServiceService featureServiceService,
			String timeField, FeatureLayer.Extent existingExtent, boolean real) {
		// The passed extent is stored even when null; the fetch below is only a fallback and needs
		// a geometry field.
		_extent = existingExtent;
		// Try to fetch extent if empty
		if (_extent == null && _analyticDataset.geometryField != null) {
			try {
				// Any failure is swallowed, leaving _extent null, so the geometry field then gets
				// a null extent.
				_extent = ADSDatasetQueryUtil.fetchInsightsExtent(_analyticDataset);
			} catch (Exception e) {
			}
		}

		// Must come after _extent is set, because generateFields copies _extent onto the geometry
		// field through getCorrectExtent.
		refresh(layerName, workspace, featureServiceService);

		String url;
		try {
			// When real is true, a new service is published from a definition of the
			// AnalyticDataset; otherwise only a URL to entity e0 of this dataset is built.
			if (real) {
				FeatureServiceDefinition fsd = new FeatureServiceDefinition(_analyticDataset, layerName, existingExtent);
				url = featureServiceService.createADSFeatureService(serviceName, fsd.toJSONObject(), workspace.getServiceName());
			} else
				url = featureServiceService.constructFeatureLayerUrl(this, DEFAULT_ENTITY);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// refresh has just recreated entity e0, so its feature layer is attached here after the
		// rebuild.
		getEntity(DEFAULT_ENTITY).setFeatureLayer(new FeatureLayerQuery(url));
	}

	public void refresh(String alias, Workspace workspace, FeatureServiceService featureServiceService) {

		setName(alias);

		// Entities are rebuilt from scratch: generateFields adds the geoEntityN entries, and e0 is
		// inserted last.
		entities.clear();

		generateFields(featureServiceService);

		// Key fields are derived only once; later refreshes reuse the list already stored.
		if (_keyFields == null)
			setBackwardsCompatibleKeyFields();

		// The key field string joins the names with commas, e.g. ["STATE","COUNTY"] gives
		// "STATE,COUNTY"; an empty list gives an empty string.
		entities.put(DEFAULT_ENTITY, new EntityImpl(DEFAULT_ENTITY, _keyFields.stream().collect(Collectors.joining(",")), null));

	}

	private FeatureLayer.Extent getCorrectExtent(AnalyticDataset.Field geoField) {
		// For the AnalyticDataset's geometry field, its stored extent is overwritten with _extent,
		// even when _extent is null; any other field keeps its own extent.
		if (_analyticDataset.geometryField != null && _analyticDataset.geometryField.name.equals(geoField.name))
			return geoField.extent = _extent;
		else
			return geoField.extent;
	}

	// set keyfields for old analytic datasets without them
	private void setBackwardsCompatibleKeyFields() {

		// Precedence: unique id fields first, then the key fields of the geometry field's location
		// definition, then every catalog field that is not a double, not a geometry and has no
		// statistic.
		if (_analyticDataset.uniqueIdFields != null && !_analyticDataset.uniqueIdFields.isEmpty()) {
			_keyFields = new ArrayList<>(_analyticDataset.uniqueIdFields);
		} else {

			// This branch reads geometryField without a null check, so it needs a geometry field
			// to be set.
			AnalyticDataset.GeometryField geoField = _analyticDataset.geometryField;

			_keyFields = ADSConfigManager.getLocDefKeyFields(geoField.keyFields, _analyticDataset.fields, geoField.entityName).stream()
					.collect(Collectors.toList());

			if (_keyFields.isEmpty()) {
				_keyFields = ADSConfigManager.getCatalogFields(_analyticDataset.fields)
						.filter(field -> !esriFieldType.esriFieldTypeDouble.name().equals(field.type) && !esriFieldType.esriFieldTypeGeometry.name().equals(field.type) && field.statistic == null)
						.map(f -> f.name).collect(Collectors.toList());
			}
		}
	}

	@Override
	@JsonView(View.Internal.class)
	public AnalyticDataset getAnalyticDataset() {
		return _analyticDataset;
	}

	@Override
	@JsonView(View.Internal.class)
	public List<String> getKeyFields() {
		return _keyFields;
	}

	@Override
	public void setAnalyticDataset(AnalyticDataset ads) {
		_analyticDataset = ads;
	}

	@Override
	public String getRelationalCatalogService() {
		return _relationalCatalogService;
	}

	@Override
	public void setRelationalCatalogService(String rcs) {
		_relationalCatalogService = rcs;
	}

	@Override
	public void generateFields(FeatureServiceService featureServiceService) {
		// Fields are rebuilt completely, so anything added earlier is discarded.
		getFields().clear();

		// Add non-geo fields based on analytic dataset
		for (AnalyticDataset.Field resultField : _analyticDataset.fields) {

			// valueOf throws IllegalArgumentException if the reported type string is not an
			// esriFieldType name.
			esriFieldType type = esriFieldType.valueOf(ADSConfigManager.getFieldType(resultField));

			if (_analyticDataset.isHiddenField(resultField.name)) {
				continue;
			}

			// For example, an integer field with a statistic is exposed as a double, since its
			// values are aggregates.
			if (resultField.statistic != null && type.isNumeric())
				// Numeric fields involved in statistics become
				// esriFieldTypeDouble
				type = esriFieldType.esriFieldTypeDouble;

			// Geometry-typed fields are skipped here and added in the location-definition loop
			// below, one per definition.
			if (resultField.geometryType == null) {
				Dataset.Field.Multi field = addField(resultField.name, resultField.alias, type, DEFAULT_ENTITY);
				// A date field with related fields gets child time fields; setTimeFields looks
				// those fields up among the fields added so far.
				if (field.getType().equals(esriFieldType.esriFieldTypeDate) && resultField.relatedFields != null)
					setTimeFields(resultField, field);
				if (resultField.role != null)
					field.setRole(fieldRole.valueOf(resultField.role));
			}
		}

		// Add geo field(s) based on location definitions
		if (_analyticDataset.locationDefinitions != null) {
			for (int i = 0; i < _analyticDataset.locationDefinitions.size(); i++) {

				AnalyticDataset.LocationDefinition locDef = _analyticDataset.locationDefinitions.get(i);

				// The geographic field named by the location definition must exist among the
				// catalog fields, otherwise generation stops with an exception.
				AnalyticDataset.CatalogField geoField = ADSConfigManager.getCatalogFields(_analyticDataset.fields).filter(f -> locDef.geoField.equals(f.name)).findFirst()
						.orElse(null);

				if (geoField == null)
					throw new RuntimeException("Geographic field not found: " + locDef.geoField);

				List<String> keyFieldList = ADSConfigManager.getLocDefKeyFields(locDef.keyFields, _analyticDataset.fields, geoField.entityName);
				String keyFields = keyFieldList.stream().collect(Collectors.joining(","));

				String newEntityId = geoEntity + i;

				// add new entity to key fields
				keyFieldList.forEach(key -> {((Dataset.Field.Multi) getField(key)).getEntities().add(newEntityId);});

				boolean hasGeometryField = _analyticDataset.geometryField != null && geoField.name.equals(_analyticDataset.geometryField.name);

				// Update the geoField extent to the geometry field extent
				geoField.extent = getCorrectExtent(geoField);

				// Create new entity and add to entity list
				addField(locDef.geoField, geoField.alias, esriGeometryType.valueOf(geoField.geometryType), geoField.extent, newEntityId);
				// This local variable shadows the static geoEntity prefix inside the loop.
				EntityImpl geoEntity = new EntityImpl(newEntityId, keyFields, null);
				entities.put(newEntityId, geoEntity);

				// Associate all relatedFields from this geo field with new
				// entity
				for (String relatedFieldName : locDef.relatedFields) {
					// Related fields that were not added, such as hidden ones, are skipped
					// silently.
					Dataset.Field.Multi relatedField = (Dataset.Field.Multi) fields.stream().filter(f -> f.getName().equals(relatedFieldName)).findFirst().orElse(null);
					if (relatedField != null)
						relatedField.getEntities().add(newEntityId);
				}

				// Only the location definition whose field is the AnalyticDataset's geometry field
				// gets its own feature layer URL; that geo field is moved into its new entity
				// alone.
				if (hasGeometryField) {
					// If this is the geometry field the primary field should
					// remove the geoentity from its
					// primary entity and assign a feature layer url for the
					// new geoEntity
					((Dataset.Field.Multi) getField(geoField.name)).getEntities().clear();
					((Dataset.Field.Multi) getField(geoField.name)).getEntities().add(geoEntity.getId());

					try {
						geoEntity.setFeatureLayer(new FeatureLayerQuery(featureServiceService.constructFeatureLayerUrl(this, geoEntity.getId())));
					} catch (Exception e) {
						throw new RuntimeException("Error setting geoEntity url", e);
					}
				}

			}
		}
		
		try {
			// The object id field name comes from the feature layer resolved through the
			// relational catalog, and is added last under the alias esri_oid in entity e0.
			RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(_analyticDataset.sourceCatalog);
			FeatureLayerInfo fl = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, _analyticDataset, null);
			addField(fl.getObjectIdField().getName(), "esri_oid", esriFieldType.esriFieldTypeOID, "e0");
		} catch (Exception e) {
			throw new RuntimeException("Error adding OID field", e);
		} 

	}

	private void setTimeFields(AnalyticDataset.Field resultField, Dataset.Field field) {

		// The date field records its related fields as children; each related field then takes the
		// role stored in the AnalyticDataset.
		field.setChildFields(resultField.relatedFields);

		for (String relatedFieldName : resultField.relatedFields) {

			Dataset.Field.Multi timeField = (Dataset.Field.Multi) getField(relatedFieldName);

			AnalyticDataset.Field adsField = (_analyticDataset.fields.stream().filter(f -> f.name.equals(relatedFieldName)).findFirst()
					.orElseThrow(() -> new RuntimeException("Time field not found")));

			// A related field with no role makes valueOf fail, because Enum.valueOf rejects a null
			// name.
			timeField.setRole(fieldRole.valueOf(adsField.role));
		}
	}

	@Override
	public String getAdsKeyField(String entity) {
		// Returns the comma-joined key field string stored on the entity by refresh or
		// generateFields.
		return getEntity(entity).getKeyField();
	}

	public Dataset.Field.Multi addField(String name, String alias, esriFieldType type, String entity) {
		// The name is passed as both of the first two constructor arguments, and the field belongs
		// to exactly one entity.
		FieldImpl field = new FieldImpl(name, name, alias, type, null, null, null, Sets.newHashSet(entity), null);
		addField(field);
		return field;
	}

	public WorkspaceFeatureLayer featureLayerFor(String entityId, Portal portal) {
		AnalyticDataset ads = getAnalyticDataset();

		// Neither entityId nor portal is used; the layer is always built from the whole
		// AnalyticDataset at layer index 0.
		return new ADSFeatureLayer(getWorkspace(), ads, getId(), 0);
	}

	public Integer getFeatureCount(String geoField) {
		if (_analyticDataset.locationDefinitions != null) {

			try {
				// The count comes from a separate AnalyticDataset built from the location
				// definition that matches geoField.
				AnalyticDataset.LocationDefinition locDef = _analyticDataset.locationDefinitions.stream().filter(l -> l.geoField.equals(geoField)).findFirst().orElse(null);
				AnalyticDataset ads = ADSConfigManager.createADSFromLocDef(_analyticDataset, locDef);
				RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(ads.sourceCatalog);
				FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, ads, null);
				return ADSDatasetQueryUtil.getFeatureCount(featureLayerInfo, relationalCatalogInfo);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}

		// A dataset with no location definitions cannot count per geographic field.
		throw new UnsupportedOperationException();

	}

	public Integer getFeatureCount() {
		return ADSDatasetQueryUtil.getFeatureCount(getAnalyticDataset());
	}

	public Optional<Integer> getFeatureCountDistinct(List<String> distinctOn) {
		return ADSDatasetQueryUtil.getFeatureCountDistinct(getAnalyticDataset(), distinctOn);
	}

	@Override
	public TransferingQueue<FeatureLayer.Feature> extract(ExtractOptions options) {
		
		// Only requested names that exist in the AnalyticDataset are kept, geometry fields
		// included.
		List<String> outFields = _analyticDataset.fields.stream().filter(f -> options.fields.contains(f.name)).map(f -> f.name).collect(Collectors.toList());
		
		try {
			
			AnalyticDataset clonedAds = ADSConfigManager.cloneAnalyticDataset(_analyticDataset);

			// The spatial filter is applied to the cloned dataset before its fields are narrowed,
			// so the geometry field is found even when it is not requested.
			if (options.filter != null) {
				// createStaticSpatialFilter applies the filter to this dataset's current
				// _analyticDataset, so the clone is swapped in first. The result is read back
				// before finally restores the live AnalyticDataset, so any replacement made by the
				// filter tool ends up in clonedAds.
				AnalyticDataset liveAds = _analyticDataset;
				_analyticDataset = clonedAds;
				try {
					createStaticSpatialFilter(options.filter);
					clonedAds = _analyticDataset;
				} finally {
					_analyticDataset = liveAds;
				}
			}

			// Geometry fields are excluded from the returned attribute list. The list is taken
			// from the filtered clone before its fields are narrowed.
			List<String> featureLayerOutFields = clonedAds.fields.stream().filter(f -> !ADSConfigManager.getFieldType(f).equals(esriFieldType.esriFieldTypeGeometry.name()) && options.fields.contains(f.name)).map(f -> f.name).collect(Collectors.toList());
			
			// The clone drops its unique ids, fields that were not requested and its geometry
			// field, so the query returns only the requested columns.
			clonedAds.uniqueIdFields = new ArrayList<>();
			clonedAds.fields = clonedAds.fields.stream().filter(f -> outFields.contains(f.name)).collect(Collectors.toList());
			clonedAds.geometryField = null;

			AnalyticDataset.Field geoField = clonedAds.fields.stream().filter(f -> f.geometryType != null).findFirst().orElse(null);
			
			// If a requested field has a geometry type, the first such field picks its location
			// definition. The clone is then rebuilt from that definition; with no matching
			// definition, extraction fails.
			if (geoField != null && clonedAds.geometryField == null) {
				
				AnalyticDataset.LocationDefinition locDef = clonedAds.locationDefinitions.stream().filter(loc -> loc.geoField.equals(geoField.name)).findFirst().orElseThrow(() -> new RuntimeException("Location definition not found"));
				clonedAds = ADSConfigManager.createADSFromLocDef(clonedAds, locDef, featureLayerOutFields);
				
			}
			
			return ADSDatasetQueryUtil.queryAllWithIterator(clonedAds, featureLayerOutFields, options.type);
			
		} catch (Exception e) {
			// Runtime exceptions and errors are rethrown unchanged; checked exceptions are wrapped
			// in a RuntimeException.
			throw Throwables.propagate(e);
		}
	}

	private void createStaticSpatialFilter(Filter filter) {

		// Accepts only spatial filters by geometry value; every other filter kind is rejected
		// before the dataset is touched.
		if (!(filter instanceof FilterParameters.SpatialFilter))
			throw new RuntimeException("Only spatial filter supported");

		FilterParameters.SpatialFilter spatialFilter = (FilterParameters.SpatialFilter) filter;

		if (!(spatialFilter instanceof FilterParameters.SpatialFilterGeometry))
			throw new RuntimeException("Only spatial filter by geometry value supported");

		
		// StreamUtils.exactlyOne expects a single geometry-typed field; its name is written into
		// the filter so the filter tool knows which field to test.
		Dataset.Field.Multi geometryField = (Dataset.Field.Multi) getFields().stream().filter(f -> f.getType().equals(esriFieldType.esriFieldTypeGeometry)).collect(StreamUtils.exactlyOne());

		((FilterParameters.SpatialFilter)filter).field = geometryField.getName();

		// During extract, this call runs while _analyticDataset points at the cloned copy.
		FilterToolADS.applyFilter(this, filter);
	}

}
