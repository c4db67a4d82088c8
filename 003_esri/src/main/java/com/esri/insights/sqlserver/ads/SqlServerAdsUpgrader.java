/*
 * Turns a legacy ADS dataset description into a SQL Server dataset, as the SQL Server
 * implementation of the generic Upgrader. The superclass drives the conversion. It calls
 * convertField for each field, then calls createDataset once the SQL, relationships and entity
 * types with converted fields are ready. Geometry fields are enriched from the feature layer info,
 * while other fields keep their role.
 */
package com.esri.insights.sqlserver.ads;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.dialect.impl.sqlserver.SQLServerSupportImpl;
import com.esri.insights.ads.AdsDataset;
import com.esri.insights.ads.DatasetField;
import com.esri.insights.ads.Upgrader;
import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SqlServerAdsUpgrader extends Upgrader<SqlServerField, SqlServerDataset> {

  /**
   * The superclass receives both the dialect and the function dialect taken from it, so the two
   * always come from the same SQL Server support object.
   */
  public SqlServerAdsUpgrader(AdsDataset adsDataset, SQLServerSupportImpl dialectImpl) {
    super(adsDataset, dialectImpl, dialectImpl.getFunctionDialectImpl());
  }

  @Override
  protected SqlServerField convertField(DatasetField field, FeatureLayerInfo fliEntityTypeInfo) {
    // Geometry and non-geometry fields take different builder paths. Only geometry fields get an
    // extent, geometry type and SQL Server spatial type, and only non-geometry fields get a role.
    if (field.getType() == EsriFieldType.GEOMETRY) {
      // The field type is converted from the legacy ADS type. The SQL Server type comes from
      // parsing the spatial type name that spatialTypeForField reports for this field name.
      return new SqlServerField.Builder(field.getName(),
          FieldConverter.convertFromLegacyAdsToDatasetFieldType(field.getType()))
          .withExtent(toSqlServerExtent(field, fliEntityTypeInfo))
          .withGeometryType(field.getGeometryType())
          .withSqlServerType(SqlServerType.fromString(spatialTypeForField(field.getName(), fliEntityTypeInfo)))
          .withAlias(field.getAlias())
          .withChildFields(field.getChildFields())
          .build();
    } else {
      return new SqlServerField.Builder(field.getName(),
          FieldConverter.convertFromLegacyAdsToDatasetFieldType(field.getType()))
          .withRole(field.getRole())
          .withAlias(field.getAlias())
          .withChildFields(field.getChildFields())
          .build();
    }
  }

  @Override
  protected SqlServerDataset createDataset(String sql,
                                           List<Relationship<EntityType<SqlServerField>>> relationships,
                                           List<EntityType<SqlServerField>> entityTypesWithFields,
                                           AdsDataset adsDataset) {
    QuerySpecification query = QuerySpecification.newInstance(sql);

    // The column list holds the internal names of every field of every entity type, flattened in
    // entity-type order and then field order.
    final List<String> columns = entityTypesWithFields.stream()
        .map(EntityType::getFields)
        .flatMap(Collection::stream)
        .map(SqlServerField::getInternalName)
        .collect(Collectors.toList());
    SqlServerSourceSql source = new SqlServerSourceSql(query, columns, null);

    // State, creation time, name and connector id are copied across from the ADS dataset. Each
    // required item becomes a source feature layer item carrying its id and feature layer URL.
    return new SqlServerDataset.Builder()
        .withState(adsDataset.getState())
        .withCreated(adsDataset.getCreated())
        .withName(adsDataset.getName())
        .withConnectorId(adsDataset.getConnectorId())
        .withSourceItems(
            adsDataset.getRequiredItems().stream()
                .map(r -> new SqlServerDataset.SourceFeatureLayerItem(r.getId(), r.getFeatureLayerUrl(), true))
                .collect(Collectors.toList())
        )
        .withRelationships(relationships)
        .withEntityTypes(entityTypesWithFields)
        .withSource(source)
        .build();
  }

  /**
   * Returns null when the field has no extent, so the builder receives a null extent. Otherwise
   * the bounds, wkid, latest wkid and WKT are carried over, and the SRID is looked up in the
   * feature layer info by field name rather than taken from the extent.
   */
  private static ExtentSqlServer toSqlServerExtent(DatasetField field, FeatureLayerInfo fliEntityTypeInfo) {
    Extent e = field.getExtent();
    if (e == null) {
      return null;
    }
    return new ExtentSqlServer(
        e.getXmin(),
        e.getYmin(),
        e.getXmax(),
        e.getYmax(),
        new SpatialReferenceSqlServer(
            e.getSpatialReference().getWkid(),
            e.getSpatialReference().getLatestWkid(),
            e.getSpatialReference().getWkt(),
            sridForField(field.getName(), fliEntityTypeInfo))
    );
  }

}
