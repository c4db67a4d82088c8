/*
 * Resolves a WKT spatial reference string to a geodatabase spatial reference id by querying
 * PostgreSQL through the injected DataSource. getFromWkt first searches the sde_spatial_references
 * table for matching definition text. Only when nothing matches does it parse the WKT with the
 * geometry library, compute an XY false origin and scale for projected or geographic systems, and
 * register a new definition through the sde_sref_def_insert database function. Each query opens
 * and closes its own connection, and SQL failures are rethrown as InsightsException.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.SpatialReferencePrecisionDescriptor;
import com.esri.insights.api.InsightsException;
import com.esri.insights.sde.SpatialReferenceSde;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class SdeSpatialReferenceService extends SpatialReferenceService {

    /**
     * Target XY resolution for projected systems, in base linear units.
     */
    private static final double C_ONE_TENTH_MM = .0001;
    private static final double PI = Math.PI;
    private static final double ONE_EIGHT_DEG = 180;
    /**
     * Sets the size of the false-origin offset for geographic systems, in degrees when the unit is
     * the degree.
     */
    private static final double D2U_MULTIPLIER = 400;
    private DataSource managedUserDatasource;

    public SdeSpatialReferenceService(DataSource managedUserDatasource) {
        this.managedUserDatasource = managedUserDatasource;
    }

    /**
     * Column 1 of the first row is the srid and column 2 the coordinate system id; with no row the
     * method returns null, which makes the caller register a new definition.
     */
    private static SpatialReferenceSde getSridFromPreparedStatement(PreparedStatement preparedStatement,
                                                                    String wkt) throws SQLException {
        try (ResultSet rs = preparedStatement.executeQuery()) {
            if (rs.next()) {
                int sdesrid = rs.getInt(1);
                int csid = rs.getInt(2);
                // UNKNOWN_CS is inherited. A known, nonzero coordinate system id is kept and the
                // WKT dropped; otherwise the WKT is kept with the srid.
                if (csid != UNKNOWN_CS && csid != 0)
                    return new SpatialReferenceSde(csid, null, null, sdesrid);
                else {
                    return new SpatialReferenceSde(null, null, wkt, sdesrid);
                }
            }
            return null;
        }
    }

    @Override
    protected SpatialReferenceSde getFromWkt(String wkt) {
        // The lookup runs before the insert so that a WKT already registered reuses its srid
        // instead of adding another definition row.
        SpatialReferenceSde existingSref = getExistingSridFromWkt(wkt);
        if (existingSref == null) {
            return createNewSridFromWkt(wkt);
        }
        return existingSref;
    }

    private SpatialReferenceSde getExistingSridFromWkt(String wkt) {
        // The match ignores case and surrounding whitespace on both sides, and limit 1 returns a
        // single row even when several definitions share the text.
        String sql = "SELECT srid, cs_id FROM public.sde_spatial_references WHERE lower(trim(srtext))=lower(trim(?)) limit 1";
        try (Connection connection = managedUserDatasource.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql);) {
            preparedStatement.setString(1, wkt);
            return getSridFromPreparedStatement(preparedStatement, wkt);
        } catch (SQLException e) {
            throw InsightsException.unknown(e);
        }
    }

    private SpatialReferenceSde createNewSridFromWkt(String wkt) {
        try {
            // A WKT the library cannot parse lands in the catch below and surfaces as
            // InsightsException.
            SpatialReference spatialReference = SpatialReference.create(wkt);
            SpatialReferencePrecisionDescriptor desc = new SpatialReferencePrecisionDescriptor();
            spatialReference.queryPrecisionDescriptor(desc);

            // These descriptor values survive only when the coordinate system is neither projected
            // nor geographic.
            double falsex = desc.getFalseX();
            double falsey = desc.getFalseY();
            double xyunits = desc.getGridUnitsXY();

            SpatialReferencePrecisionDescriptor srefDescriptor = new SpatialReferencePrecisionDescriptor();
            spatialReference.queryPrecisionDescriptor(srefDescriptor);

            // coordinate system type 2: projected, 1: geographic
            if (spatialReference.getCoordinateSystemType().value() == 2) {
                double resolution = C_ONE_TENTH_MM;
                // For a metre-based system the factor is 1, so m2u is 1 and xyunits is 1 / (0.0001
                // * 1) = 10000 grid units per unit. The origin is the lower-left corner of the
                // full world extent.
                double m2u = 1 / spatialReference.getUnit().getUnitToBaseFactor();
                falsex = spatialReference.getFullWorldExtent().xmin;
                falsey = spatialReference.getFullWorldExtent().ymin;
                xyunits = 1.0 / (resolution * m2u);
            } else if (spatialReference.getCoordinateSystemType().value() == 1) {
                double d2r = PI / ONE_EIGHT_DEG;
                // For degrees, u2r is pi/180, so d2u is 1 and e is 400. The false origin is then
                // -400 on both axes, r2u is 180/pi, and xyunits is 1 / (1e-9 * pi/180 * 180/pi) =
                // 1e9, a one-nanodegree grid.
                double u2r = spatialReference.getUnit().getUnitToBaseFactor();
                double d2u = PI / (u2r * ONE_EIGHT_DEG);
                double e = D2U_MULTIPLIER * d2u;
                double r2u = 1.0 / u2r;
                double resolution = 1.0e-9;
                falsex = -e;
                falsey = -e;
                xyunits = 1.0 / (resolution * d2r * r2u);
            }
            return executeNewSridSql(wkt, spatialReference, srefDescriptor, falsex, falsey, xyunits);
        } catch (Exception e) {
            throw InsightsException.unknown(e);
        }
    }

    private SpatialReferenceSde executeNewSridSql(String wkt,
                                                  SpatialReference sref,
                                                  SpatialReferencePrecisionDescriptor srefDescriptor,
                                                  double falsex,
                                                  double falsey,
                                                  double xyunits) {
        // Takes sixteen positional arguments; the setter calls below must follow this order
        // exactly, and the casts fix each parameter's SQL type.
        String sql =
                "SELECT sde.sde_sref_def_insert(?::integer,?::numeric,?::numeric,?::numeric,?::numeric,?::numeric," +
                        "?::numeric,?::numeric,?,?,?,?::integer,?::integer,?::numeric,?::numeric,?::numeric)";
        try (Connection connection = managedUserDatasource.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql);) {
            int parmIdx = 1;
            preparedStatement.setInt(parmIdx, 0);
            parmIdx++;
            preparedStatement.setDouble(parmIdx, falsex);
            parmIdx++;
            preparedStatement.setDouble(parmIdx, falsey);
            parmIdx++;
            preparedStatement.setDouble(parmIdx, xyunits);
            parmIdx++;

            // The Z and M origins and scales and the three tolerances come unchanged from the
            // library's precision descriptor; only the XY values were recomputed above.
            preparedStatement.setDouble(parmIdx, srefDescriptor.getFalseZ());
            parmIdx++;
            preparedStatement.setDouble(parmIdx, srefDescriptor.getGridUnitsZ());
            parmIdx++;
            preparedStatement.setDouble(parmIdx, srefDescriptor.getFalseM());
            parmIdx++;
            preparedStatement.setDouble(parmIdx, srefDescriptor.getGridUnitsM());
            parmIdx++;
            preparedStatement.setString(parmIdx, sref.getText());
            parmIdx++;
            preparedStatement.setString(parmIdx, null);
            parmIdx++;
            preparedStatement.setString(parmIdx, sref.getAuthority());
            parmIdx++;
            preparedStatement.setInt(parmIdx, sref.getID());
            parmIdx++;
            preparedStatement.setInt(parmIdx, 1);
            parmIdx++;
            preparedStatement.setDouble(parmIdx, srefDescriptor.getTolerance(0));
            parmIdx++;
            preparedStatement.setDouble(parmIdx, srefDescriptor.getTolerance(1));
            parmIdx++;
            preparedStatement.setDouble(parmIdx, srefDescriptor.getTolerance(2));
            // The function's single result column is the new srid. The returned object keeps the
            // caller's WKT, not sref.getText().
            try (ResultSet rs = preparedStatement.executeQuery()) {
                if (rs.next()) {
                    int sdesrid = rs.getInt(1);
                    return new SpatialReferenceSde(null, null, wkt, sdesrid);
                } else {
                    // A call that yields no row is reported as an error rather than returned as
                    // null.
                    throw InsightsException.unknown("Failed to generate WKT");
                }
            }
        } catch (SQLException e) {
            throw InsightsException.unknown(e);
        }
    }
}
