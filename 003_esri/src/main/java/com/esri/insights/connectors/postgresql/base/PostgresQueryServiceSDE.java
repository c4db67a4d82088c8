/*
 * Reads geometry columns of a PostgreSQL database that stores shapes as ST_Geometry and turns each
 * value into a core Geometry or into WKB. geometryFieldSql makes the query return each geometry as
 * bytes decoded from its hex text, plus a $NUMPOINTS column. mapFieldToQueryFieldMeta resolves the
 * precision descriptor for a geometry column's sdesrid once per column. extractJavaGeometry then
 * reads the bytes and the point count of each row and hands them, with an entity-type code, to
 * importSDE. Descriptors come from public.sde_spatial_references and are kept in a static cache
 * shared by all instances.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.OperatorImportFromSDEShapeInsights;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReferencePrecisionDescriptor;
import com.esri.insights.api.AbstractQueryService;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.binary.Hex;

/**
 * Postgres query content service that expects a Postgres SDE database.
 * <p>
 * This query service is backed by a SDE dataset and will query Esri extension ST_Geometry field encoding.
 */
public class PostgresQueryServiceSDE extends PostgresQueryServiceBase<PostgresQueryServiceSDE.PgSDEQueryFieldMeta> {

    private static final Logger LOG = LoggerFactory.getLogger(PostgresQueryServiceSDE.class);

    /**
     * A query field is a dataset field wrapper with extra metadata (e.g. geometry type and date type). Convert a {@link PostgresField} to this format early so we don't have to re-introspect on each value.
     */
    static class PgSDEQueryFieldMeta extends AbstractQueryService.QueryFieldMeta {

        /**
         * Grid, Z and M parameters used to decode this column's shapes; null for non-geometry
         * fields.
         */
        final SpatialReferencePrecisionDescriptor srpDescriptor;

        PgSDEQueryFieldMeta(Geometry.Type esriType, AbstractQueryService.DateType dateType, SpatialReferencePrecisionDescriptor srpDescriptor) {
            super(esriType, dateType);
            this.srpDescriptor = srpDescriptor;
        }
    }

    /**
     * Shared by every instance, so the key includes the connector id and equal srids from
     * different databases stay apart. It holds at most 1000 descriptors and evicts entries past
     * that; a failed load stores nothing, so the lookup is retried on the next call.
     */
    private static final Cache<CacheKey, SpatialReferencePrecisionDescriptor> spatialReferencePrecisionDescriptorCache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .build();

    /**
     * Alias of the ST_NumPoints column added by geometryFieldSql, which extractJavaGeometry reads
     * back by name, so both places must use this one constant.
     */
    private static final String NUM_POINTS_META_COL_NAME = "$NUMPOINTS";

    /**
     * Number of bytes in front of the SDE shape in the decoded ST_Geometry value.
     */
    private static final int PG_HEADER_SIZE = 16;

    /**
     * Set once from the connector and used only as part of the descriptor cache key.
     */
    private final String connectorId;

    @SuppressWarnings("WeakerAccess")
    public PostgresQueryServiceSDE(PostgreSQLRunner sqlRunner, PostgresConnector connector) {
        super(sqlRunner, connector);
        this.connectorId = connector.getId();
    }

    /**
     * Maps the field's geometry type to the entity-type code the SDE shape importer expects. Any
     * other type throws, and because extractJavaGeometry calls this outside importSDE's try block,
     * that error escapes instead of becoming a null geometry.
     */
    private static int getEntityType(GeometryType geometryType) {
        switch (geometryType) {
            case POINT:
                return 0x00000001;
            case MULTIPOINT:
                return 0x00000101;
            case POLYGON:
                return 0x00000108;
            case POLYLINE:
                return 0x00000102;
            default:
                throw new IllegalStateException("unsupported type: " + geometryType);
        }
    }

    /**
     * Only GEOMETRY fields trigger a descriptor lookup, keyed by the sdesrid of the field extent's
     * spatial reference. On a cache miss that lookup runs a query.
     */
    @Override
    protected PgSDEQueryFieldMeta mapFieldToQueryFieldMeta(ResultSet rs, int col, PostgresField field, CancellationService cancellationService) {
        AbstractQueryService.QueryFieldMeta meta = super.mapFieldToQueryFieldMetaBase(field);
        SpatialReferencePrecisionDescriptor srpDescriptor;
        if (field.getType() == FieldType.GEOMETRY) {
            srpDescriptor = getSpatialReferenceDescriptor(field.getExtent().getSpatialReference().getSdesrid(), cancellationService);
        } else {
            srpDescriptor = null;
        }
        return new PgSDEQueryFieldMeta(meta.esriType, meta.dateType, srpDescriptor);
    }

    /**
     * The row must contain the $NUMPOINTS column produced by geometryFieldSql. A SQL NULL point
     * count reads as 0 through getInt, and importSDE then returns null, as it does for a null
     * geometry.
     */
    @Override
    protected Geometry extractJavaGeometry(ResultSet rs, int col, PostgresField field, PgSDEQueryFieldMeta meta) throws SQLException {
        byte[] bytes = rs.getBytes(col);

        if (bytes == null) {
            return null;
        }

        // the number of geometry points is selected as an extra column next to the geometry
        int numPoints = rs.getInt(NUM_POINTS_META_COL_NAME);

        // entity type as 32 bit number
        int entityType = getEntityType(field.getGeometryType());

        return importSDE(meta.srpDescriptor, bytes, numPoints, entityType);
    }

    @Override
    protected byte[] extractWkbGeometry(ResultSet rs, int col, PostgresField field, PgSDEQueryFieldMeta meta) throws SQLException {
        Geometry geo = extractJavaGeometry(rs, col, field, meta);
        // have to do this round trip because there's no way to recover original WKB
        return geo == null ? null : GeometryWkbUtils.toWkbGeometry(geo);
    }

    /**
     * Returns null when there are no points, no bytes, or when decoding fails in any way. That
     * includes input shorter than the 16-byte header, where position throws. A failure is logged
     * with the whole input in hex and is not rethrown, so one bad row yields a null geometry
     * instead of failing the query.
     */
    private static Geometry importSDE(SpatialReferencePrecisionDescriptor spatialReferenceDescriptor, byte[] encodedShape, int numPoints, int entityType) {

        if (numPoints <= 0 || encodedShape == null) {
            return null;
        }

        try {
            ByteBuffer encodedShapeBuf = ByteBuffer.wrap(encodedShape).order(ByteOrder.LITTLE_ENDIAN);

            // skip the header so the buffer is positioned on the SDE shape
            encodedShapeBuf.position(PG_HEADER_SIZE);

            // create a new ByteBuffer but with position and limit of this buffer
            ByteBuffer sdeBytes = encodedShapeBuf.slice();

            // the precision descriptor comes from public.sde_spatial_references (see "getSpatialReferenceDescriptor")
            Geometry geometry = OperatorImportFromSDEShapeInsights.local().execute(spatialReferenceDescriptor, numPoints, entityType, sdeBytes);

            // sde shape polygons may be not exactly as simple/esri polygons. be extra clean
            if (geometry instanceof Polygon) {
                cleanPolygon((Polygon) geometry);
            }

            return geometry;
        } catch (Exception e) {
            LOG.error("Failed to import ST_Geometry {}", Hex.encodeHexString(encodedShape), e);
            return null;
        }
    }

    /**
     * Walks the paths from the last index down, so removing one does not shift paths that are
     * still to be checked. Example: path sizes 4, 0, 5 lose index 1, and the two paths left are
     * then both reversed.
     */
    private static void cleanPolygon(Polygon polygon) {
        // 1. remove empty paths
        for (int i = polygon.getPathCount() - 1; i >= 0; i--) {
            int pathSize = polygon.getPathSize(i);
            if (pathSize < 1) {
                polygon.removePath(i);
            }
        }
        // 2. reverse the orientation of all paths
        polygon.reverseAllPaths();
    }

    private static SpatialReferencePrecisionDescriptor createSpatialReferencePrecisionDescriptor(double falsex, double falsey, double xyunits,
                                                                                                 double falsez, double zunits,
                                                                                                 double falsem, double munits) {
        SpatialReferencePrecisionDescriptor descriptor = new SpatialReferencePrecisionDescriptor();
        descriptor.setGridParams(falsex, falsey, xyunits);
        descriptor.setMParams(falsem, munits);
        descriptor.setZParams(falsez, zunits);
        return descriptor;
    }

    /**
     * On a cache miss, queries public.sde_spatial_references for the srid and reads only the first
     * row. If no row exists it throws "sref not found". ExecutionException from the cache is
     * rethrown through InsightsException.propagate.
     */
    private SpatialReferencePrecisionDescriptor getSpatialReferenceDescriptor(int sdesrid, CancellationService cancellationService) {
        CacheKey cacheKey = new CacheKey(connectorId, sdesrid);
        try {
            return spatialReferencePrecisionDescriptorCache.get(cacheKey, () -> sqlRunner.query(
                    "select falsex,falsey,xyunits,falsez,zunits,falsem,munits from public.sde_spatial_references where srid=?", Collections.singletonList(sdesrid),
                    resultSet -> {
                        if (resultSet.next()) {
                            double falsex = resultSet.getDouble(1);
                            double falsey = resultSet.getDouble(2);
                            double xyunits = resultSet.getDouble(3);
                            double falsez = resultSet.getDouble(4);
                            double zunits = resultSet.getDouble(5);
                            double falsem = resultSet.getDouble(6);
                            double munits = resultSet.getDouble(7);
                            return createSpatialReferencePrecisionDescriptor(falsex, falsey, xyunits, falsez, zunits, falsem, munits);
                        }
                        throw new IllegalStateException("sref not found");
                    },
                    cancellationService));
        } catch (ExecutionException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Casting ST_Geometry to text and decoding it as hex yields the raw bytes under the field's
     * own enquoted name. SDE.ST_NumPoints is appended under the quoted $NUMPOINTS alias.
     */
    @Override
    protected String geometryFieldSql(PostgresField geometryField, QueryService.GeometryFormat geometryFormat) {
        // return hex representation of sde geometry plus num points
        return String.format("decode(%1$s::text,'hex') AS %1$s,SDE.ST_NumPoints(%1$s) AS \"%2$s\"",
                IdentifierEnquoterPostgres.ENQUOTER.enquote(geometryField.getInternalName()),
                NUM_POINTS_META_COL_NAME
        );
    }

    /**
     * equals and hashCode use both fields, so the same srid from two connectors maps to separate
     * cache entries.
     */
    private static final class CacheKey {

        private final String connectorId;
        private final int sdesrid;

        private CacheKey(String connectorId, int sdesrid) {
            this.connectorId = connectorId;
            this.sdesrid = sdesrid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheKey cacheKey = (CacheKey) o;
            return sdesrid == cacheKey.sdesrid &&
                    connectorId.equals(cacheKey.connectorId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(connectorId, sdesrid);
        }
    }
}
