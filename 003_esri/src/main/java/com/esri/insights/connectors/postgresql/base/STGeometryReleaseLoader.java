/*
 * Guava cache loader that asks a data source for SELECT ST_GEOMETRY_RELEASE() and parses the
 * result into an STGeometryRelease. It yields an empty Optional when the function does not exist.
 */
package com.esri.insights.connectors.postgresql.base;

import com.google.common.cache.CacheLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import javax.sql.DataSource;

public class STGeometryReleaseLoader extends CacheLoader<DataSource, Optional<STGeometryRelease>> {

    private static final String UNDEFINED_FUNCTION = "42883";

    @Override
    public Optional<STGeometryRelease> load(DataSource dataSource) throws ExecutionException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement stmt = connection.prepareStatement("SELECT ST_GEOMETRY_RELEASE()");
             ResultSet rs = stmt.executeQuery()
        ) {
            rs.next();
            String release = rs.getString(1);
            // Expects at least three dot-separated integers; fewer parts or a non-numeric part
            // throw an unchecked exception that this method does not catch.
            final int[] parts = Stream.of(release.split("\\.")).mapToInt(Integer::parseInt).toArray();
            return Optional.of(new STGeometryRelease(parts[0], parts[1], parts[2]));
        } catch (SQLException e) {
            // 42883 is PostgreSQL's undefined_function state, so a database without the function
            // is cached as empty rather than failing. Any other SQL error becomes an
            // ExecutionException.
            if (UNDEFINED_FUNCTION.equals(e.getSQLState())) {
                return Optional.empty();
            }
            throw new ExecutionException("failed to find st geometry release", e);
        }
    }
}
