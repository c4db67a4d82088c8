/*
 * Reads rows from PostgreSQL datasets and adjusts the shared base reader for point columns stored
 * as SDE geometry. For such columns, when Java geometries are requested, geometryFieldSql selects
 * the coordinates as a two-element array, and extractJavaGeometry turns that array back into a
 * Point. Every other geometry is selected as binary through the column's OGC functions and decoded
 * by the base class.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.insights.api.AbstractQueryService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresConnector;
import com.esri.insights.connectors.postgresql.base.PostgresQueryServiceBase;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.postgresql.jdbc.PgArray;

public class PostgresQueryService extends PostgresQueryServiceBase<AbstractQueryService.QueryFieldMeta> {
  private static final Logger LOG = LoggerFactory.getLogger(PostgresQueryService.class);

  public PostgresQueryService(final PostgreSQLRunner sqlRunner,
      final PostgresConnector connector) {
    super(sqlRunner, connector);
  }

  @Override
  protected AbstractQueryService.QueryFieldMeta mapFieldToQueryFieldMeta(ResultSet rs, int col, PostgresField field, CancellationService cancellationService) {
    return super.mapFieldToQueryFieldMetaBase(field);
  }

  @Override
  protected Geometry extractJavaGeometry(ResultSet rs,
      int col, PostgresField field, AbstractQueryService.QueryFieldMeta meta) throws SQLException {
    // This branch expects the array form produced by geometryFieldSql for SDE points.
    if (field.getSpatialType() == SpatialType.SDE && GeometryType.POINT.equals(field.getGeometryType())) {
      try {
        final PgArray value = (PgArray)rs.getObject(col);
        final Double[] xys = (Double[])value.getArray();
        // Element 0 is X and element 1 is Y. A NULL in either coordinate, or a NULL column value,
        // yields a null geometry instead of a point.
        return xys[0] != null && xys[1] != null ? new Point(xys[0], xys[1]) : null;
      } catch (Exception e) {
        LOG.error("could not decode point", e);
        return null;
      }
    }
    return super.extractJavaGeometry(rs, col, field, meta);
  }

  @Override
  protected String geometryFieldSql(PostgresField geometryField, QueryService.GeometryFormat geometryFormat) {
    if (geometryFormat == QueryService.GeometryFormat.JAVA_GEOMETRY && geometryField.getSpatialType() == SpatialType.SDE && GeometryType.POINT.equals(geometryField.getGeometryType())) {
      // Aliasing the expression back to the column's internal name lets result columns still be
      // looked up by that name.
      return String.format("CASE WHEN %1$s IS NULL THEN NULL ELSE ARRAY[SDE.ST_X(%1$s),SDE.ST_Y(%1$s)] END AS %1$s", IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField.getInternalName()));
    }
    // Takes the ST_AsBinary variant from the field, so SDE and PostGIS columns each use their own
    // function.
    final OGCFunctions ogcFunctions = PGUtils.getOGCFunctionsFromGeoField(geometryField);
    final String asBinary = ogcFunctions.ST_AsBinary(IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField.getInternalName()));
    return String.format("%s AS %s", asBinary, IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField.getInternalName()));
  }
}
