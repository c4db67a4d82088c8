/*
 * Resolves a WKT spatial reference to an existing row of PostGIS's spatial_ref_sys, using a
 * connection from the given DataSource. getFromWkt is the override entry point. It runs a single
 * case- and whitespace-insensitive text match, and throws UNKNOWN_SPATIAL_REFERENCE when no row
 * matches, so it never returns null.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.sde.SpatialReferenceSde;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class PostGISSpatialReferenceService extends SpatialReferenceService {

    /**
     * Each lookup borrows and closes its own connection from this source.
     */
    private DataSource postgresDatasource;

    public PostGISSpatialReferenceService(DataSource postgresDatasource) {
        this.postgresDatasource = postgresDatasource;
    }

    private static SpatialReferenceSde getSridFromPreparedStatement(PreparedStatement preparedStatement, String wkt) throws SQLException {
        try (ResultSet rs = preparedStatement.executeQuery()) {
            if (rs.next()) {
                // getInt returns 0 for SQL NULL, so a row with no auth_srid takes the WKT branch.
                int srid = rs.getInt(1);
                int auth = rs.getInt(2);

                // 500000 and 0 mean no usable authority id, so the spatial reference is kept as WKT
                if (auth != UNKNOWN_CS && auth != 0) {
                    return new SpatialReferenceSde(auth, null, null, srid);
                } else {
                    return new SpatialReferenceSde(null, null, wkt, srid);
                }
            }
        }

        // No matching row leads here, and getFromWkt turns the null into an error.
        return null;
    }

    @Override
    protected SpatialReferenceSde getFromWkt(String wkt) {
        SpatialReferenceSde existingSref = getExistingSridFromWkt(wkt);
        if (existingSref == null) {
            throw Errors.UNKNOWN_SPATIAL_REFERENCE.exception("wkt", wkt);
        }

        return existingSref;
    }

    private SpatialReferenceSde getExistingSridFromWkt(String wkt) {

        // Both sides are lowercased and trimmed, so WKT differing only in case or outer whitespace
        // still matches. LIMIT 1 picks an arbitrary row if several match.
        String spatialRefExistsSQL = "SELECT srid, auth_srid FROM public.spatial_ref_sys " +
                "WHERE lower(trim(srtext))=lower(trim(?)) limit 1";

        try (Connection connection = postgresDatasource.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(spatialRefExistsSQL)) {
            preparedStatement.setString(1, wkt);
            return getSridFromPreparedStatement(preparedStatement, wkt);
        } catch (SQLException e) {
            // Connection and query failures are wrapped as an unknown InsightsException.
            throw InsightsException.unknown(e);
        }
    }
}
