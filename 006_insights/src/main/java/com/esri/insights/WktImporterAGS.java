/*
 * Resolves a WKT string to an SDE spatial reference on the managed-user connection. getFromWkt
 * first looks for a stored row whose text matches the WKT; only when none exists does it derive
 * false origins and XY units from the coordinate system and insert a new definition through an SDE
 * function. Each query opens and closes its own connection.
 */
package com.esri.insights;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.SpatialReferencePrecisionDescriptor;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.workspace.Connection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Creates new spatial references in SDE based on a WKT.
 */
public class WktImporterAGS implements WktImporter {
    
    /**
     * Supplies the managed-user connections that both the lookup and the insert use.
     */
    private RelationalDataStoreService dataStoreService;

    public WktImporterAGS(RelationalDataStoreService dataStoreService) {
        this.dataStoreService = dataStoreService;
    }
    
    /**
     * Looks up before inserting, so a WKT that is already stored reuses its srid instead of
     * creating a duplicate definition.
     */
    @Override
    public FeatureClass.SpatialReference getFromWkt(final String wkt) {
        FeatureClass.SpatialReference existingSref = getExistingSridFromWkt(wkt);
        if (existingSref == null) {
            return createNewSridFromWkt(wkt);
        } else {
            return existingSref;
        }
    }
    
    /**
     * Gets the srid from sde_spatial_references that have the same wkt as the input
     * @param wkt the wkt of a spatial reference
     * @return the srid corresponding to the spatial reference or null
     */
    private FeatureClass.SpatialReference getExistingSridFromWkt(final String wkt) {
        // Comparison ignores case and surrounding whitespace, and limit 1 takes a single match
        // when several rows share the text.
        final String sql = "SELECT srid, cs_id FROM public.sde_spatial_references WHERE lower(trim(srtext))=lower(trim(?)) limit 1";
        try (Connection connection = dataStoreService.getManagedUserConnection();
            java.sql.PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, wkt);
            return getSridFromPreparedStatement(preparedStatement, wkt);
        } catch (SQLException e) {
            throw new InsightsException(LogCode.UNKNOWN, e);
        }
    }
    
    /**
     * Runs the srid query and builds a spatial reference from the first row
     * @param preparedStatement the prepared srid query
     * @param wkt the wkt of the spatial reference
     * @return the spatial reference or null if no row matched
     * @throws SQLException 
     */
    private static FeatureClass.SpatialReference getSridFromPreparedStatement(final java.sql.PreparedStatement preparedStatement, final String wkt) throws SQLException {
        // Reads only the first row. A cs_id other than UNKNOWN_CS or 0 is returned as the wkid;
        // otherwise the WKT is kept so that the reference stays describable.
        try (ResultSet rs = preparedStatement.executeQuery()) {
            if (rs.next()) {
                final int sdesrid = rs.getInt(1);
                final int csid = rs.getInt(2);
                // unknown coordinate systems keep the sdesrid and wkt only
                if (csid != UNKNOWN_CS && csid != 0) {
                    return new FeatureClass.SpatialReference.Builder().sdesrid(sdesrid).wkid(csid).build();
                }
                return new FeatureClass.SpatialReference.Builder().sdesrid(sdesrid).wkt(wkt).build();
            }
            return null;
        }
    }
    
    /**
     * Target XY resolution for projected systems: 0.0001 base units, one tenth of a millimetre
     * when the base unit is the metre.
     */
    private static final double C_ONE_TENTH_MM = 0.0001;
    
    /**
     * Inserts a new wkt into sde_spatial_references.
     * @param wkt the wkt that will be used to create a new spatial reference in sde
     * @return the srid for the new spatial reference
     */
    private FeatureClass.SpatialReference createNewSridFromWkt(final String wkt) {
        try {
            SpatialReference spatialReference = SpatialReference.create(wkt);
            SpatialReferencePrecisionDescriptor desc = new SpatialReferencePrecisionDescriptor();
            spatialReference.queryPrecisionDescriptor(desc);
            double falsex = desc.getFalseX();
            double falsey = desc.getFalseY();
            double xyunits = desc.getGridUnitsXY();
            
            final SpatialReferencePrecisionDescriptor srefDescriptor = new SpatialReferencePrecisionDescriptor();
            spatialReference.queryPrecisionDescriptor(srefDescriptor);
            
            if (spatialReference.getCoordinateSystemType().value() == 2) { //Projected
                double resolution = C_ONE_TENTH_MM;
                // Example: for metres the unit factor is 1, so m2u is 1 and xyunits is 1 / (0.0001
                // × 1) = 10000, with the false origin at the full-world extent's minimum corner.
                double m2u = 1 / spatialReference.getUnit().getUnitToBaseFactor();
                falsex = spatialReference.getFullWorldExtent().xmin;
                falsey = spatialReference.getFullWorldExtent().ymin;
                xyunits = 1 / (resolution * m2u);
            } else if (spatialReference.getCoordinateSystemType().value() == 1) { //Geographic 
                // Example: for a unit factor of π/180, as for degrees, d2u is 1, so e is 400 and
                // both false origins are −400. Then r2u is 180/π, so xyunits is 1 / (1e-9 × π/180
                // × 180/π) = 1e9.
                double d2r = Math.PI / ONE_EIGHT_DEG;
                double u2r = spatialReference.getUnit().getUnitToBaseFactor();
                double d2u = Math.PI / (ONE_EIGHT_DEG * u2r);
                double e = D2U_MULTIPLIER * d2u;
                double r2u = 1 / u2r;
                double resolution = 1e-9;
                falsex = -e;
                falsey = -e;
                xyunits = 1 / (resolution * d2r * r2u);
            }
            return executeNewSridSql(wkt, spatialReference, srefDescriptor, falsex, falsey, xyunits);
        } catch (InsightsException e) {
            throw e;
        } catch (Exception e) {
            throw new InsightsException(LogCode.UNKNOWN, e);
        }
    }

    private FeatureClass.SpatialReference executeNewSridSql(
                                        final String wkt, 
                                        final SpatialReference sref,
                                        final SpatialReferencePrecisionDescriptor srefDescriptor,
                                        double falsex, double falsey, double xyunits
                                        ) {
        // The sixteen placeholders are bound below in this same order, with casts matching the
        // function's parameter types.
        final String sql = "SELECT sde.sde_sref_def_insert(?::integer,?::numeric,?::numeric,?::numeric,?::numeric,?::numeric,?::numeric,?::numeric,?,?,?,?::integer,?::integer,?::numeric,?::numeric,?::numeric)";
        try (Connection connection = dataStoreService.getManagedUserConnection();
            java.sql.PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            int parmIdx = 1;
            preparedStatement.setInt(parmIdx++, 0); // srid == 0
            preparedStatement.setDouble(parmIdx++, falsex); 
            preparedStatement.setDouble(parmIdx++, falsey);
            preparedStatement.setDouble(parmIdx++, xyunits);
            preparedStatement.setDouble(parmIdx++, srefDescriptor.getFalseZ());
            preparedStatement.setDouble(parmIdx++, srefDescriptor.getGridUnitsZ());
            preparedStatement.setDouble(parmIdx++, srefDescriptor.getFalseM());
            preparedStatement.setDouble(parmIdx++, srefDescriptor.getGridUnitsM());
            preparedStatement.setString(parmIdx++, sref.getText()); // srtext
            preparedStatement.setString(parmIdx++, null); // sref
            preparedStatement.setString(parmIdx++, sref.getAuthority()); // auth_name
            preparedStatement.setInt(parmIdx++, sref.getID()); // auth_srid
            preparedStatement.setInt(parmIdx++, 1); // is_public
            // Tolerances are read from descriptor indexes 0, 1 and 2 and fill the last three
            // numeric parameters.
            preparedStatement.setDouble(parmIdx++, srefDescriptor.getTolerance(0)); 
            preparedStatement.setDouble(parmIdx++, srefDescriptor.getTolerance(1)); 
            preparedStatement.setDouble(parmIdx++, srefDescriptor.getTolerance(2)); 

            try (ResultSet rs = preparedStatement.executeQuery()) {
                // The function returns the new srid in its single column; no row means the insert
                // produced nothing and FAILED_TO_GENERATE_WKT is thrown.
                if (rs.next()) {
                    final int sdesrid = rs.getInt(1);
                    return new FeatureClass.SpatialReference.Builder().sdesrid(sdesrid).wkt(wkt).build();
                } else {
                    throw new InsightsException(LogCode.FAILED_TO_GENERATE_WKT);
                }
            }
        } catch (SQLException e) {
            throw new InsightsException(LogCode.UNKNOWN, e);
        }
    }
    private static final double ONE_EIGHT_DEG = 180.0;
    /**
     * Multiplies the degree-to-unit factor to set how far below zero the geographic false origin
     * lies.
     */
    private static final double D2U_MULTIPLIER = 400;
    private static final int UNKNOWN_CS = 500000;

}
