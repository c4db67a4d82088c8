/*
 * Loads rows into a newly created Oracle table through the shared JDBC loader base class,
 * supplying the Oracle-specific hooks it overrides. createTable and createInsertSql both walk the
 * same fields list in the same order, so column positions and insert parameters line up.
 * convertValue turns each geometry into the form its spatial type needs: a JGeometry for SDO
 * geometry, or a typed-null sentinel that OracleRunner.setParameter binds as a null. finishLoading
 * updates and indexes geometry columns over the rows already in the table.
 */
package com.esri.insights.oracle.db;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Polygon;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.GeometryWkbUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.AbstractDataLoader;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.List;
import java.util.stream.Collectors;

import oracle.spatial.util.WKB;

public class DataLoaderOracle extends AbstractDataLoader<OracleField>
{
    /**
     * Used only by finishLoading, to build one spatial index per geometry field.
     */
    private final OracleIndexService indexService;

    public DataLoaderOracle(CatalogTable targetTable, OracleRunner sqlRunner, List<OracleField> fields, List<OracleField> keyFields, OracleIndexService indexService,
                            CancellationService cancellationService)
    {
        super(targetTable, sqlRunner, fields, keyFields, cancellationService);
        this.indexService = indexService;
    }

    @Override
    protected void createTable()
    {
        // Each column is the enquoted internal name followed by DBType text. For example, an
        // integer key field A plus an SDO geometry field B give roughly CREATE TABLE T (A
        // NUMBER(10,0),B sdo_geometry, PRIMARY KEY (A)), with every name enquoted.
        String createTableSql = new StringTemplate("CREATE TABLE ${name} (${fields}, PRIMARY KEY (${pk}))")
                .put("name", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
                .put("fields", fields.stream().map(f -> String.format(
                        "%s %s",
                        IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()),
                        DBType.fromFieldType(f.getType(), f.getSpatialType())
                )).collect(Collectors.joining(",")))
                .put("pk", keyFields.stream()
                        .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName()))
                        .collect(Collectors.joining(","))
                )
                .build();

        sqlRunner.execute(createTableSql, cancellationService);
    }

    @Override
    protected void finishLoading()
    {
        // create spatial indices and Update SRID if Spatial Type is SDO_GEOMETRY
        for (OracleField field : fields) {
            // Fields that are not geometry need no post-processing and are skipped.
            if (field.getType() == FieldType.GEOMETRY) {

                SpatialReferenceSde spRef = field.getExtent().getSpatialReference();
                // set the SRID of the field's spatial reference on sdo_geometry fields
                if (field.getSpatialType() == SpatialType.SDO_GEOMETRY) {
                    // SDO rows get their SRID here, after insert, whereas ST rows get it inside
                    // the INSERT through the second argument of ST_GeomFromWKB. The IS NOT NULL
                    // filter leaves rows that were bound as typed nulls untouched.
                    String updateSpRefSql = StringTemplate.format("UPDATE ${shapeTable} T SET T.${newShapeField}.SDO_SRID=${newSRID} WHERE T.${newShapeField} IS NOT NULL")
                            .put("shapeTable", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
                            .put("newShapeField", IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()))
                            .put("newSRID", spRef.getSdesrid())
                            .build();

                    sqlRunner.execute(updateSpRefSql, cancellationService);
                }

                // Runs for both spatial types and receives the spatial type, and for SDO fields it
                // runs only after the SRID UPDATE above.
                indexService.newSpatialIndex(field.getInternalName(), targetTable.getName(), true, field.getGeometryType(), spRef,field.getSpatialType(), cancellationService);
            }
        }
    }

    @Override
    protected String createInsertSql()
    {
        // Emits one value expression per field, in field order, so the N-th placeholder matches
        // the N-th column. For ST geometry the SRID is written into the SQL text as a literal,
        // giving SDE.ST_GeomFromWKB(?, srid). A geometry field with any other spatial type aborts
        // statement building.
        return new StringTemplate("INSERT INTO ${name} (${fields}) VALUES (${values})")
                .put("name", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
                .put("fields", fields.stream().map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("values", fields.stream()
                        .map(f -> {
                            if (f.getType() == FieldType.GEOMETRY) {

                                if (f.getSpatialType() == SpatialType.SDO_GEOMETRY) {
                                    return "?";
                                } else if(f.getSpatialType() == SpatialType.ST_GEOMETRY) {
                                    return String.format("SDE.ST_GeomFromWKB(?, %s)", f.getExtent().getSpatialReference().getSdesrid());
                                } else {
                                    throw new IllegalStateException("invalid spatial type: "+ f.getSpatialType());
                                }
                            } else {
                                return "?"; }
                        })
                        .collect(Collectors.joining(",")))
                .build();
    }

    @Override
    protected Object convertValue(Object value, OracleField field)
    {
        // Handles geometry fields according to their spatial type; all other values, and non-null
        // ST geometry, go to the base conversion.
        if (field.getType() == FieldType.GEOMETRY) {
            if (field.getSpatialType() == SpatialType.SDO_GEOMETRY) {
                if (value == null) {
                    // A sentinel is returned instead of null so setParameter can bind a null of
                    // the SDO object type.
                    return OracleRunner.NULL_SDO_GEOMETRY;
                }

                // reverse polygon ring order before converting to an Oracle geometry
                if (value instanceof Polygon) { ((Polygon) value).reverseAllPaths(); }

                byte[] wkbGeom = GeometryWkbUtils.toWkbGeometry((Geometry) value);
                WKB wkb = new WKB();
                try {
                    // Geometry is converted to WKB bytes and parsed into a JGeometry, which
                    // setParameter later stores as a Struct. Any parse failure becomes an
                    // IllegalStateException.
                    return wkb.toJGeometry(wkbGeom);
                } catch (Exception e) {
                    throw new IllegalStateException("corrupted geometry error", e);
                }

            } else if(field.getSpatialType() == SpatialType.ST_GEOMETRY) {
                if (value == null) {
                    // A sentinel again, so setParameter binds a binary null that ST_GeomFromWKB
                    // receives.
                    return OracleRunner.NULL_ST_GEOMETRY;
                }
            }
        }
        return super.convertValue(value, field);
    }
}
