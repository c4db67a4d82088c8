/*
 * Converts a legacy ADS dataset into an OracleDataset by overriding Upgrader's convertField and
 * createDataset. convertField turns each legacy field into an OracleField. Geometry fields also
 * get an extent, a geometry type and a spatial type read from the feature layer's geometry field
 * info. Their extent's spatial reference is resolved against the database through the OracleRunner
 * given at construction. createDataset copies the legacy dataset's identity onto a new
 * OracleDataset whose source is a fresh OracleSourceSql over the given SQL.
 */
package com.esri.insights.oracle.ads;

import com.esri.ads2.GeometryField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.dialect.impl.oracle.OracleSupportImpl;
import com.esri.insights.ads.AdsDataset;
import com.esri.insights.ads.DatasetField;
import com.esri.insights.ads.Upgrader;
import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.services.OracleSpatialReferenceService;
import com.esri.insights.sde.ExtentSde;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class OracleAdsUpgrader extends Upgrader<OracleField, OracleDataset> {
  /**
   * Used only in toOracleExtent, to build the spatial reference service that resolves each
   * geometry extent's reference against the database.
   */
  private final OracleRunner sqlRunner;
  public OracleAdsUpgrader(AdsDataset adsDataset, OracleSupportImpl dialect, OracleRunner sqlRunner) {
    super(adsDataset, dialect, dialect.getFunctionDialectImpl());
    this.sqlRunner = sqlRunner;
  }

  /**
   * Returns null when the legacy field has no extent, which leaves the built field without one.
   * Otherwise it copies the four bounds unchanged and swaps the spatial reference for the result
   * of ensureSpatialReference. A new service is created for each call.
   */
  private ExtentSde toOracleExtent(DatasetField datasetField) {
    Extent extent = datasetField.getExtent();
    if (extent == null) {
      return null;
    } else {
      return new ExtentSde(
          extent.getXmin(), extent.getYmin(), extent.getXmax(), extent.getYmax(),
          new OracleSpatialReferenceService(sqlRunner).ensureSpatialReference(extent.getSpatialReference().toCoreSpatialReference()));
    }
  }
  @Override
  protected OracleField convertField(DatasetField field, FeatureLayerInfo featureLayer) {
    // Only geometry fields get extent, geometry type and spatial type; every other type keeps just
    // name, converted type, role, alias and child fields.
    if(field.getType() == EsriFieldType.GEOMETRY) {
      SpatialType spatialType;
      if(featureLayer.getGeometryField() != null) {
        GeometryField geometryField = (GeometryField) featureLayer.getGeometryField();
        // The "dataType" entry is compared case-insensitively, so "sde.st_geometry" maps to
        // ST_GEOMETRY. Any other value maps to SDO_GEOMETRY, and so does a missing one, because
        // StringUtils.equalsIgnoreCase returns false for null.
        String geoDataType = geometryField.getFieldInfo().getString("dataType");
        if(StringUtils.equalsIgnoreCase(geoDataType, "SDE.ST_GEOMETRY")){
          spatialType = SpatialType.ST_GEOMETRY;
        } else {
          spatialType = SpatialType.SDO_GEOMETRY;
        }
      } else {
        // without geometry field info, default to SDO_GEOMETRY
        spatialType = SpatialType.SDO_GEOMETRY;
      }
      return new OracleField.Builder(field.getName(),
          FieldConverter.convertFromLegacyAdsToDatasetFieldType(field.getType()))
          .withExtent(toOracleExtent(field))
          .withGeometryType(field.getGeometryType())
          .withAlias(field.getAlias())
          .withRole(field.getRole())
          .withSpatialType(spatialType)
          .withChildFields(field.getChildFields())
          .build();
    } else {
      return new OracleField.Builder(field.getName(),
          FieldConverter.convertFromLegacyAdsToDatasetFieldType(field.getType()))
          .withRole(field.getRole())
          .withAlias(field.getAlias())
          .withChildFields(field.getChildFields())
          .build();
    }
  }

  @Override
  protected OracleDataset createDataset(String sql, List<Relationship<EntityType<OracleField>>> relationships, List<EntityType<OracleField>> entityTypesWithFields, AdsDataset adsDataset) {
    // Internal names are flattened across entity types in list order, with no de-duplication, so a
    // field shared by two entity types is listed twice.
    List<String> columns = entityTypesWithFields.stream()
        .map(EntityType::getFields)
        .flatMap(Collection::stream)
        .map(OracleField::getInternalName)
        .collect(Collectors.toList());
    OracleSourceSql source = new OracleSourceSql(QuerySpecification.newInstance(sql), columns, null/*since this source is new, it has no base source*/);

    // State, creation time, name and connector id come straight from the legacy dataset;
    // relationships and entity types are those already converted with convertField.
    return new OracleDataset.Builder()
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
