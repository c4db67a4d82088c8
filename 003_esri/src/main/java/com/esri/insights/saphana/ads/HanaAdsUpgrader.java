/*
 * Upgrades a legacy ADS dataset description into a HanaDataset by filling in the two hooks of the
 * Upgrader base: converting each field and assembling the finished dataset. convertField builds a
 * HanaField whose extent comes from toHanaExtent. That method either reuses the extent stored on
 * the legacy field or computes one by querying the source table through HanaExtentService.
 * createDataset wraps the given SQL in a HanaSourceSql whose columns are the internal names of
 * every entity-type field. The two injected services are used only while working out extents.
 */
package com.esri.insights.saphana.ads;

import com.esri.ads.dialect.IPropertySet;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.dialect.impl.hana.SAPHANASupportImpl;
import com.esri.insights.ads.AdsDataset;
import com.esri.insights.ads.DatasetField;
import com.esri.insights.ads.Upgrader;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.tools.HanaExtentService;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class HanaAdsUpgrader extends Upgrader<HanaField, HanaDataset> {

	/**
	 * A wkid or latestWkid equal to this value makes toHanaExtent swap the reference to
	 * FLAT_EARTH_SRID.
	 */
	private static final int ROUND_EARTH_SRID = 4326;
	private static final int FLAT_EARTH_SRID = 1000004326;

	private final HanaSpatialReferenceService hanaSpatialReferenceService;
	private final HanaExtentService hanaExtentService;

	public HanaAdsUpgrader(AdsDataset adsDataset, SAPHANASupportImpl dialect, HanaSpatialReferenceService hanaSpatialReferenceService,
			HanaExtentService hanaExtentService) {
		super(adsDataset, dialect, dialect.getFunctionDialectImpl());
		this.hanaSpatialReferenceService = hanaSpatialReferenceService;
		this.hanaExtentService = hanaExtentService;
	}

	/**
	 * Non-geometry fields get a null extent. A geometry field is matched by exact name against the
	 * feature layer view and reduced with StreamUtils.exactlyOne, so the view is expected to hold
	 * a single field of that name; its catalog properties then supply the table and spatial
	 * reference.
	 */
	private HanaExtent toHanaExtent(DatasetField datasetField, FeatureLayerInfo featureLayer) {
		if (datasetField.getType() != EsriFieldType.GEOMETRY) {
			return null;
		}
		IPropertySet propertySet = (IPropertySet) getCatalogFieldInfo(featureLayer.getView().getFields().stream()
				.filter(f -> f.getName().equals(datasetField.getName()))
				.collect(StreamUtils.exactlyOne()));
		com.esri.insights.api.featurelayer.Extent extent = datasetField.getExtent();
		// With no stored extent, the extent is computed over the whole table named by the catalog
		// property sqlTable, quoted for HANA. It uses the spatial reference held in the catalog
		// property spatialReference, and a noop cancellation service, so the computation cannot be
		// cancelled.
		if (extent == null) {
			com.esri.core.geometry.SpatialReference geoSpatialRef = (com.esri.core.geometry.SpatialReference) propertySet.get("spatialReference");
			return hanaExtentService.calculateExtent(
					new StringTemplate("SELECT * FROM ${entities}").put("entities", IdentifierEnquoterHANA.ENQUOTER
							.enquote(propertySet.getString("sqlTable")))
							.build(),
					datasetField.getName(),
					hanaSpatialReferenceService.from(geoSpatialRef),
					CancellationService.noop());
		} else {
			com.esri.insights.api.featurelayer.SpatialReference spatialReference = extent.getSpatialReference();

			// WGS 84 extents are mapped to the flat-earth variant of the reference system
			if (spatialReference.getWkid() == ROUND_EARTH_SRID || spatialReference.getLatestWkid() == ROUND_EARTH_SRID) {
				// Both wkid and latestWkid become FLAT_EARTH_SRID. For example, an extent in wkid
				// 4326 yields a HanaExtent in 1000004326, while one in 3857/3857 passes through
				// unchanged.
				spatialReference = new com.esri.insights.api.featurelayer.SpatialReference(FLAT_EARTH_SRID,
						FLAT_EARTH_SRID,
						null);
			}
			// Coordinates are copied as stored; only the spatial reference may differ from the
			// legacy extent.
			return new HanaExtent(
					extent.getXmin(),
					extent.getYmin(),
					extent.getXmax(),
					extent.getYmax(),
					hanaSpatialReferenceService.from(spatialReference));
		}
	}

	@Override
	protected HanaField convertField(DatasetField field, FeatureLayerInfo featureLayer) {
		// The legacy type is mapped to the dataset field type, and the extent is non-null only for
		// geometry fields.
		return new HanaField.Builder(field.getName(), FieldConverter.convertFromLegacyAdsToDatasetFieldType(field.getType()))
				.withExtent(toHanaExtent(field, featureLayer))
				.withGeometryType(field.getGeometryType())
				.withAlias(field.getAlias())
				.withRole(field.getRole())
				.withChildFields(field.getChildFields())
				.build();
	}

	@Override
	protected HanaDataset createDataset(String sql, List<Relationship<EntityType<HanaField>>> relationships,
			List<EntityType<HanaField>> entityTypesWithFields, AdsDataset adsDataset) {
		// Columns follow entity-type order, then field order within each type, with no
		// de-duplication.
		List<String> columns = entityTypesWithFields.stream()
				.map(EntityType::getFields)
				.flatMap(Collection::stream)
				.map(HanaField::getInternalName)
				.collect(Collectors.toList());
		// The null third argument means this SQL source wraps no other source.
		HanaSourceSql source = new HanaSourceSql(HanaQuery.newInstance(sql), columns, null);
		// Only state, creation time, name and connector id are taken from the legacy dataset here.
		return new HanaDataset.Builder()
				.withState(adsDataset.getState())

				.withCreated(adsDataset.getCreated())
				.withName(adsDataset.getName())
				.withConnectorId(adsDataset.getConnectorId())

				.withRelationships(relationships)
				.withEntityTypes(entityTypesWithFields)

				.withSource(source)
				.build();
	}
}
