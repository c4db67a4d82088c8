/*
 * Turns the first row of a geometry-column query into GeometryColumnMetadata for SQLRunner, taking
 * the spatial reference from an EPSG code, else the WKT, else the SRID, and the type from the OGC
 * name; a missing piece or any error gives null.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;

import java.sql.ResultSet;
import java.sql.SQLException;

public class GeometryColumnMetadataMapper implements SQLRunner.ResultSetTransformer<GeometryColumnMetadata> {
  private static final Logger LOG = LoggerFactory.getLogger(GeometryColumnMetadataMapper.class);

  /**
   * Passes null through so the caller's next fallback step still runs.
   */
  private static SpatialReferenceSqlServer createFromCoreSrid(SpatialReference sr) {
    if (sr != null) {
      return new SpatialReferenceSqlServer(sr);
    } else {
      return null;
    }
  }

  @Override
  public GeometryColumnMetadata get(ResultSet resultSet) throws SQLException {
    try {
      // Only the first row is read; an empty result gives null.
      if (!resultSet.next()) {
        return null;
      }

      final String authName = resultSet.getString("auth_name");
      // getInt reads SQL NULL as 0, so authId and srid are never null here.
      final Integer authId = resultSet.getInt("auth_id");
      final Integer srid = resultSet.getInt("srid");
      final String wkt = resultSet.getString("wkt");

      SpatialReferenceSqlServer spatialReference = null;

      //1) use EPSG codes first if possible
      if ("EPSG".equals(authName)) {
        // A constructed object is never null, so an EPSG row skips the WKT and SRID steps even
        // when wkt is present.
        spatialReference = new SpatialReferenceSqlServer(authId, null, null);
      }
      //2) try WKT
      if (spatialReference == null && wkt != null) {
        spatialReference = createFromCoreSrid(SpatialReference.create(wkt));
      }
      //3) fallback to SRID
      if (spatialReference == null) {
        spatialReference = createFromCoreSrid(SpatialReference.create(srid.intValue()));
      }
      //resolve the geometry type from its OGC name
      final String wkbGeometryType = resultSet.getString("geometrytype");
      GeometryType type = GeometryType.fromOgc(wkbGeometryType);

      //the must have fields
      if (type != null && spatialReference != null) {
        return new GeometryColumnMetadata(spatialReference, type);
      }
      return null;
    } catch (Exception e) {
      LOG.error("Error adding geometry column from SQL server.", e);
      return null;
    }
  }
}
