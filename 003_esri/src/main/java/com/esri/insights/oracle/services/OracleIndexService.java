/*
 * Creates Oracle indexes for dataset fields: regular indexes on attribute columns and spatial
 * indexes on geometry columns. Attribute requests are grouped by schema and then by table, and
 * each table gets one CREATE INDEX. Its name is a murmur3 hash of schema, table and columns, and
 * it runs through the inherited createIndexCached. Spatial requests branch on the column's spatial
 * type: SDO_GEOMETRY columns are first registered in USER_SDO_GEOM_METADATA and then indexed with
 * MDSYS.SPATIAL_INDEX, while ST_GEOMETRY columns get an SDE.ST_SPATIAL_INDEX. Failures on the
 * spatial paths that raise InsightsException are only logged at debug level.
 */
package com.esri.insights.oracle.services;

import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.Geometry;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.IdentifierUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.AbstractIndexService;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Index related functions.
 */
public class OracleIndexService extends AbstractIndexService<OracleField, OracleDataset> {
    private static final Logger LOG = LoggerFactory.getLogger(OracleIndexService.class);
    /**
     * Prefix shared by every index name this service makes, whether the name is hashed or random.
     */
    private static final String PREFIX = "INS$_";

    private final OracleRunner sqlRunner;
    /**
     * When false, the field-list newIndex and both private spatial builders return without running
     * any SQL; the public four-argument newIndex does not check it.
     */
    private final boolean hasWritePermission;
    /**
     * Used only to skip SDO spatial indexing when the target table is reported to be a view.
     */
    private final OracleCatalogService catalogService;

    public OracleIndexService(final String indexCacheKeyPrefix, final OracleRunner sqlRunner, boolean hasWritePermission, OracleCatalogService catalogService) {
        super(indexCacheKeyPrefix);
        this.sqlRunner = sqlRunner;
        this.hasWritePermission = hasWritePermission;
        this.catalogService = catalogService;
    }

    /**
     * Fields whose getCatalogId returns null are dropped before grouping, so they never get an
     * index; each remaining schema gets one call.
     */
    @Override
    public void newIndex(List<OracleField> fields, OracleDataset dataset, CancellationService cancellationService) {
        if (!hasWritePermission) {
            return;
        }

        // group the fields by schema and then by table name and create indexes per table
        Map<String, List<CatalogId>> perSchema = fields.stream()
                .map(OracleField::getCatalogId)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(CatalogId::getSchema));
        perSchema.forEach((key, value) -> newIndex(key, value, cancellationService));
    }

    /**
     * Column names keep the order in which their ids appeared, so ids (S,T,a), (S,U,b), (S,T,c)
     * give T→[a,c] and U→[b]. Each entry becomes one composite index per table.
     */
    private void newIndex(String schema, List<CatalogId> catalogIds, CancellationService cancellationService) {
        Map<String, List<String>> columnsPerTable = catalogIds.stream()
                .collect(Collectors.groupingBy(CatalogId::getTable, // group by table name
                        Collectors.mapping(CatalogId::getColumn, // get all the column names
                                Collectors.toList())));
        columnsPerTable.forEach((key, value) -> newIndex(schema, key, value, cancellationService));
    }

    /**
     * The hash covers schema (when present), table and columns in order, so the same request
     * always yields the same name and createIndexCached can recognise a repeat. The same columns
     * in a different order give a different name.
     */
    public void newIndex(@Nullable String schema, String table, List<String> columns, CancellationService cancellationService) {
        final Hasher hasher = Hashing.murmur3_128().newHasher();

        if (schema != null) {
            hasher.putUnencodedChars(schema);
        }
        hasher.putUnencodedChars(table);
        columns.forEach(hasher::putUnencodedChars);
        // The 128-bit hash prints as 32 hex characters, giving a 37-character name that is then
        // cut to Oracle's maximum identifier length.
        final String indexName = IdentifierUtils.trim(PREFIX + hasher.hash(), OracleUtils.MAX_ORACLE_IDENTIFIER_LENGTH);

        // The SQL runs only inside the supplier handed to createIndexCached. The table is
        // schema-qualified only when a schema was given, and each column is enquoted separately
        // and then joined with commas.
        createIndexCached(indexName, () ->
                sqlRunner.execute(new StringTemplate("CREATE INDEX ${nameOfIndex} on ${table}(${columns})") // create index statement
                        .put("nameOfIndex", IdentifierEnquoterOracle.ENQUOTER.enquote(indexName)) // name of the index to create
                        .put("table", schema == null // table to index
                                ? IdentifierEnquoterOracle.ENQUOTER.enquote(table)
                                : IdentifierEnquoterOracle.ENQUOTER.enquote(new CatalogTable(schema, table)))
                        .put("columns", // columns to index
                                columns.stream()
                                        .map(IdentifierEnquoterOracle.ENQUOTER::enquote)
                                        .collect(Collectors.joining(", ")))
                        .build(), cancellationService, false));
    }

    /**
     * Treats the column as known 2D and takes the spatial reference from the field's extent.
     */
    @Override
    public void newSpatialIndex(String table, OracleField geometryField, CancellationService cancellationService) {
        newSpatialIndex(geometryField.getInternalName(), table, true, geometryField.getGeometryType(),
                geometryField.getExtent().getSpatialReference(),
                geometryField.getSpatialType(),
                cancellationService);
    }

    /**
     * Any spatial type other than SDO_GEOMETRY or ST_GEOMETRY, including null, ends in
     * IllegalStateException.
     */
    public void newSpatialIndex(String geometryColumnName, String tableName, boolean isKnown2D, GeometryType geometryType, SpatialReference spRef, SpatialType spatialType, CancellationService cancellationService) {
        if (spatialType == SpatialType.SDO_GEOMETRY) {
            newSpatialIndexSDO(geometryColumnName, tableName, isKnown2D, geometryType, spRef, cancellationService);
        } else if (spatialType == SpatialType.ST_GEOMETRY) {
            newSpatialIndexST(geometryColumnName, tableName, spRef, cancellationService);
        } else {
            throw new IllegalStateException("invalid spatial type: " + spatialType);
        }
    }

    /**
     * Same dispatch as above, but column name, geometry type and spatial type come from the field,
     * while the spatial reference is passed separately.
     */
    public void newSpatialIndex(OracleField geometryField, String tableName, boolean isKnown2D, SpatialReference spRef, CancellationService cancellationService) {
        if (geometryField.getSpatialType() == SpatialType.SDO_GEOMETRY) {
            newSpatialIndexSDO(geometryField.getInternalName(), tableName, isKnown2D, geometryField.getGeometryType(), spRef, cancellationService);
        } else if (geometryField.getSpatialType() == SpatialType.ST_GEOMETRY) {
            newSpatialIndexST(geometryField.getInternalName(), tableName, spRef, cancellationService);
        } else {
            throw new IllegalStateException("invalid spatial type: " + geometryField.getSpatialType());
        }
    }

    private void newSpatialIndexSDO(String geometryColumnName, String targetTable, boolean isKnown2D, GeometryType geometryType, SpatialReference spRef, CancellationService cancellationService) {
        // Nothing happens without write permission or when the catalog reports the target as a
        // view.
        if (hasWritePermission && !catalogService.isTableView(targetTable)) {
            // Defaults to 2 dimensions. When the column is not known to be 2D, it reads get_dims()
            // of the first non-null geometry, and an empty or all-null table falls back to 2.
            int dim = 2;
            if (!isKnown2D) {
                //try to figure the dimensions of the geometry object
                dim = sqlRunner.query(
                        StringTemplate.format("SELECT  a.${targetGeomColumn}.get_dims() FROM ${targetTable} a  WHERE ${targetGeomColumn} is not null AND rownum = 1")
                                .put("targetGeomColumn", IdentifierEnquoterOracle.ENQUOTER.enquote(geometryColumnName))
                                .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable)).build(),
                        (rs) -> {
                            if (rs.next()) {
                                return rs.getInt(1);
                            }
                            return 2;
                        }, CancellationService.noop());
            }
            // A random name is used here, unlike attribute indexes, so repeated calls are not
            // matched by name.
            final String indexName = OracleUtils.generateRandomIdentifier(PREFIX);

            Geometry.Type type = GeometryType.toEsri(geometryType);
            // The metadata bounds are the full-world extent of the spatial reference, and both
            // axes share the tolerance from getTolerance(0).
            Envelope2D envp = spRef.toCoreSpatialReference().getFullWorldExtent();
            double tolerance = spRef.toCoreSpatialReference().getTolerance(0);

            try {
                //register the geometry column in the spatial meta data
                //include all the dimensions
                StringTemplate template = StringTemplate.format("INSERT INTO USER_SDO_GEOM_METADATA VALUES (?,?,SDO_DIM_ARRAY(SDO_DIM_ELEMENT('Longitude',?,?,?),SDO_DIM_ELEMENT('Latitude',?,?,?)${addDim3}${addDim4}),?)");
                //handle higher dimensions
                if (dim > 2) {
                    // A dimension of 3 adds only Dim3. A dimension of 4 or more adds Dim3 and
                    // Dim4, each with fixed bounds 0..0 and tolerance .0005.
                    template.put("addDim3", ",MDSYS.SDO_DIM_ELEMENT('Dim3', 0, 0, .0005)");
                    if (dim > 3) {
                        template.put("addDim4", ",MDSYS.SDO_DIM_ELEMENT('Dim4', 0, 0, .0005)");
                    } else {
                        template.put("addDim4", "");
                    }
                } else {
                    // For 2D both placeholders become empty, so only the Longitude and Latitude
                    // elements remain in SDO_DIM_ARRAY.
                    template.put("addDim3", "")
                            .put("addDim4", "");
                }

                // use the SDE srid when available, otherwise the wkid
                final int srid = spRef instanceof SpatialReferenceSde ? ((SpatialReferenceSde) spRef).getSdesrid() : spRef.getWkid().intValue();

                // add the spatial grid to the meta data, table
                sqlRunner.execute(template.build(), Arrays.asList(
                        targetTable, // table name
                        geometryColumnName, // the column
                        envp.getLowerLeft().get(0), // min x
                        envp.getUpperRight().get(0), // max x
                        tolerance, // tolerance
                        envp.getLowerLeft().get(1), // min y
                        envp.getUpperRight().get(1), // max y
                        tolerance,
                        srid
                ), cancellationService);

                //create the spatial index
                sqlRunner.execute(new StringTemplate("CREATE INDEX ${indexName} ON ${targetTable} (${targetField}) INDEXTYPE IS MDSYS.SPATIAL_INDEX") // create index statement
                        .put("indexName", IdentifierEnquoterOracle.ENQUOTER.enquote(indexName)) // the name of the the index to create
                        .put("indexType", type.name()) // the type of the index
                        .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable)) // the table to create the index for
                        .put("targetField", IdentifierEnquoterOracle.ENQUOTER.enquote(geometryColumnName)) // the column to create the index for
                        .build(), cancellationService);

            } catch (InsightsException ex) {
                // Either the metadata insert or the CREATE INDEX can end here. The method then
                // returns normally, so callers get no sign of whether an index exists.
                LOG.debug("Creating spatial index on SDO_Geometry failed.", ex);
            }
        }
    }

    /**
     * Public entry that reads column name and geometry type from the field and always takes the
     * SDO path.
     */
    public void newSpatialIndexSDO(OracleField geometryField, String targetTable, boolean isKnown2D, SpatialReference spRef, CancellationService cancellationService) {
        newSpatialIndexSDO(geometryField.getInternalName(), targetTable, isKnown2D, geometryField.getGeometryType(), spRef, cancellationService);
    }

    /**
     * The ST path does no view check and no metadata registration. The srid comes from the wkid
     * rather than an SDE srid, and the grid size is fixed at 100.
     */
    private void newSpatialIndexST(String geometryColumnName, String targetTable, SpatialReference spRef, CancellationService cancellationService) {
        if (hasWritePermission) {
            final String indexName = OracleUtils.generateRandomIdentifier(PREFIX);
            try {
                sqlRunner.execute(new StringTemplate("CREATE INDEX ${indexName} ON ${targetTable} (${targetField}) INDEXTYPE IS SDE.ST_SPATIAL_INDEX PARAMETERS('st_grids=100 st_srid=${srid}')") // create index statement
                        .put("indexName", IdentifierEnquoterOracle.ENQUOTER.enquote(indexName)) // name of the index to create
                        .put("srid", spRef.getWkid().intValue()) // srid that was used for the geometry
                        .put("targetTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable)) // name of the table to create the index for
                        .put("targetField", IdentifierEnquoterOracle.ENQUOTER.enquote(geometryColumnName)) // the name of the column for the index
                        .build(), cancellationService);
            } catch (InsightsException ex) {
                // Failure is swallowed after a debug log, as on the SDO path.
                LOG.debug("Creating spatial index on ST_Geometry failed.", ex);
            }
        }
    }

    /**
     * Public entry that reads the column name from the field and always takes the ST path.
     */
    public void newSpatialIndexST(OracleField geometryField, String targetTable, SpatialReference spRef, CancellationService cancellationService) {
        newSpatialIndexST(geometryField.getInternalName(), targetTable, spRef, cancellationService);
    }
}
