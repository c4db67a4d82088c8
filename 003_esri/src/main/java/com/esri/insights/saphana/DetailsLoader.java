/*
 * Cache loader that opens one connection from the given data source and runs four metadata queries
 * to build HanaConnectionDetails. The queries check whether the SDE geodatabase registry table
 * exists, read the database version, find a schema where the current user holds CREATE ANY, and
 * check whether SRS_ID 1000004326 maps to EPSG 4326. Any SQLException is converted by
 * HanaSQLRunner.toInsightsException.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.Errors;
import com.google.common.cache.CacheLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import static com.esri.insights.saphana.db.HanaSQLRunner.toInsightsException;
import static java.lang.Integer.parseInt;

class DetailsLoader extends CacheLoader<DataSource, HanaConnectionDetails> {
    /**
     * Lowest accepted patch level for databases at major version 1, minor version 0.
     */
    private static final int VALID_PATCH_NUMBER = 112;

    @Override
    public HanaConnectionDetails load(DataSource dataSource) {
        // All statements, result sets and the connection are closed in reverse order when the
        // block exits, including on exceptions.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement gdbStmt = connection.prepareStatement("SELECT 1 FROM tables  WHERE SCHEMA_NAME = 'SDE' and TABLE_NAME = 'GDB_TABLE_REGISTRY'");
             ResultSet gdbResultSet = gdbStmt.executeQuery();
             PreparedStatement versionStmt = connection.prepareStatement("SELECT  substr_before (version, '.') as major," +
                     " substr_before (substr_after (version, '.'), '.') as minor," +
                     " substr_before (substr_after (substr_after (version, '.'), '.') , '.') as patch" +
                     " FROM m_database;");
             PreparedStatement ownerStmt = connection.prepareStatement("SELECT \"SCHEMA_NAME\" FROM \"PUBLIC\".\"EFFECTIVE_PRIVILEGES\"" +
                     "WHERE  \"USER_NAME\" = CURRENT_USER AND \"PRIVILEGE\" = 'CREATE ANY' AND \"IS_VALID\" = 'TRUE'");
             ResultSet ownerResultSet = ownerStmt.executeQuery();
             ResultSet versionResultSet = versionStmt.executeQuery();
             PreparedStatement wgs84Planar = connection.prepareStatement("SELECT ORGANIZATION, ORGANIZATION_COORDSYS_ID FROM ST_SPATIAL_REFERENCE_SYSTEMS WHERE SRS_ID = 1000004326");
             ResultSet wgs84PlanarSet = wgs84Planar.executeQuery()
        ) {
            // Stays null if m_database returns no row.
            HanaVersion version = null;
            if (versionResultSet.next()) {
                // Each dot-separated part is parsed as an int; a part that is not numeric makes
                // parseInt throw NumberFormatException, which this catch block does not handle.
                int major = parseInt(versionResultSet.getString(1));
                int minor = parseInt(versionResultSet.getString(2));
                int patch = parseInt(versionResultSet.getString(3));
                // Rejects major 0 and 1.0 with patch below 112, e.g. 1.0.111 fails while 1.0.112
                // and 1.1.0 pass; major 2 and above always pass.
                if (major < 1 || (major == 1 && minor == 0 && patch < VALID_PATCH_NUMBER)) {
                    throw Errors.INVALID_VERSION.exception("Invalid database version");
                }
                version = new HanaVersion(major, minor, patch);
            }
            String ownerSchema = null;
            // Only the first schema returned is kept; it stays null when the user holds CREATE ANY
            // on no schema.
            if (ownerResultSet.next()) {
                ownerSchema = ownerResultSet.getNString(1);
            }

            // The geodatabase check only needs at least one row to exist.
            boolean isGdb = gdbResultSet.next();

            boolean faultyWGS84Plannar = false;
            if (wgs84PlanarSet.next()) {
                // Flagged faulty only when the row exists and does not name EPSG with id 4326;
                // with no row the flag stays false.
                faultyWGS84Plannar = !(("EPSG".equals(wgs84PlanarSet.getString(1))) && (4326 == wgs84PlanarSet.getInt(2)));
            }
            return new HanaConnectionDetails(isGdb, version, ownerSchema, faultyWGS84Plannar);
        } catch (SQLException e) {
            throw toInsightsException(e);
        }
    }
}
