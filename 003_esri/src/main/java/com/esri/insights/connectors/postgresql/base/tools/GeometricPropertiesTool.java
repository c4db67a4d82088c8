/*
 * Builds PostgreSQL SQL that measures the area, perimeter or length of a dataset's geometries and
 * attaches the values to the dataset as new DOUBLE fields. Geometry fields of SDE spatial type are
 * measured with the sde.ST_* functions, which take the unit as an argument; every other field is
 * cast to PostGIS geography and scaled by a conversion factor. The measurements are stored with
 * the dataset's key fields in a randomly named table that has an index on those keys. The result
 * dataset's query left-joins that table back onto the source query, so the table must be created
 * before that query runs. sqlRunner serves both to name the table and to create it.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.LinearUnit;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.sde.SpatialReferenceSde;
import com.esri.insights.tools.GeometricPropertiesToolBase;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import static com.esri.insights.api.utils.StringTemplate.format;
import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

public class GeometricPropertiesTool extends GeometricPropertiesToolBase<PostgresField, PostgresDataset, SpatialReferenceSde, PostgreSQLRunner, PostgresQuerySpec> {

    /**
     * Used to reserve the random table name in createGeoPropertiesTable and to run the CREATE
     * TABLE and CREATE INDEX statements.
     */
    private final PostgreSQLRunner sqlRunner;

    public GeometricPropertiesTool(Dataset<? extends Field> dataset,
                                   GeometricPropertiesParameters.Params parameters,
                                   DatasetImporterPostgres datasetImporter,
                                   PostgreSQLRunner sqlRunner) {
        super(dataset, parameters, datasetImporter);
        this.sqlRunner = sqlRunner;
    }

    /**
     * Maps a LinearUnit to the unit name that is passed as a quoted string literal to the sde.ST_*
     * functions; toString returns that label so it can go straight into the SQL template.
     */
    private enum SdeUnit {
        FOOT("foot"), MILE("mile"), METER("meter"), KILOMETER("kilometer");

        private final String label;

        SdeUnit(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Only FOOT, MILE_US, KILOMETER and METER are accepted, and MILE_US becomes "mile"; any
         * other unit raises an invalid-parameters exception naming the unit.
         */
        public static SdeUnit getSdeUnit(LinearUnit measuringUnit) {
            switch (measuringUnit) {
                case FOOT:
                    return FOOT;
                case MILE_US:
                    return MILE;
                case KILOMETER:
                    return KILOMETER;
                case METER:
                    return METER;
                default:
                    throw InsightsException.invalidParameters("Invalid unit of measurement", measuringUnit.toString());
            }
        }
    }

    /**
     * The SDE function converts to the requested unit itself, so unlike the PostGIS path no factor
     * is applied; for function "Area" and unit METER the result reads sde.ST_Area(<shape sql>,
     * 'meter') as <quoted internal name>.
     */
    private static String getFunctionSqlSde(PostgresField sourceGeometryField, GeometricPropertyInfo geometricPropsInfo, EsriUnit esriUnit) {
        LinearUnit unit = LinearUnit.from(esriUnit);
        SdeUnit sdeUnit = SdeUnit.getSdeUnit(unit);
        return format("sde.ST_${functionName}(${shapeFieldSql}, '${unit}') as ${internalName}")
                .put("functionName", geometricPropsInfo.getFunctionName())
                .put("shapeFieldSql", getShapeFieldSqlSde(sourceGeometryField))
                .put("unit", sdeUnit.toString())
                .put("internalName", ENQUOTER.enquote(geometricPropsInfo.getPropertyInternalName()))
                .build();
    }

    private static String getShapeFieldSqlSde(PostgresField sourceGeometryField) {
        // The spatial reference comes from the field's extent, so the field must carry an extent
        // with a spatial reference before this is called.
        SpatialReference coreSpatialReference = sourceGeometryField.getExtent().getSpatialReference().toCoreSpatialReference();
        // if the source geometry is NOT in geographic coordinates, transform it to its geographic coordinate system
        boolean transform = coreSpatialReference.getCoordinateSystemType() != SpatialReference.Type.Geographic;
        if (transform) {
            // use the WKID associated with the GCS of the source geometry, falling back to 4326
            int gcsLatestId = coreSpatialReference.getGCS().getLatestID();
            // A latest ID of 0 means the geographic coordinate system gave no usable WKID, so the
            // default constant is used instead.
            int targetWkid = gcsLatestId != 0 ? gcsLatestId : DEFAULT_WKID_GCS;
            return format("sde.ST_Transform(${shapeField}, ${wkid})")
                    .put("shapeField", ENQUOTER.enquote(sourceGeometryField.getInternalName()))
                    .put("wkid", targetWkid)
                    .build();
        }

        // Geometry that is already geographic is passed through as the quoted column with no
        // transform.
        return format("${shapeField}")
                .put("shapeField", ENQUOTER.enquote(sourceGeometryField.getInternalName()))
                .build();
    }

    /**
     * PostGIS measures geography in meters, or square meters for area, so the raw value is
     * converted. For Length in kilometers the expression becomes ST_Length(<shape sql>::geography)
     * / <conversion factor> as <quoted internal name>. Area uses the square factor, and perimeter
     * and length use the linear one.
     */
    private static String getFunctionSqlPostGis(PostgresField sourceGeometryField, GeometricPropertyInfo geometricPropsInfo, EsriUnit esriUnit) {
        LinearUnit unit = LinearUnit.from(esriUnit);
        // FOOT multiplies by its factor while every other unit divides, so changing how a unit's
        // factor is defined also means checking this operator.
        String operator = unit == LinearUnit.FOOT ? "*" : "/";
        Number factor = geometricPropsInfo.getRole() == Role.AREA ? unit.getConversionSquareFactor() : unit.getConversionFactor();

        return format("ST_${functionName}(${shapeFieldSql}) ${operator} ${factor} as ${internalName}")
                .put("functionName", geometricPropsInfo.getFunctionName())
                .put("shapeFieldSql", getShapeFieldSqlPostGis(sourceGeometryField))
                .put("operator", operator)
                .put("factor", factor.toString())
                .put("internalName", ENQUOTER.enquote(geometricPropsInfo.getPropertyInternalName()))
                .build();
    }

    /**
     * The ::geography cast applies on both branches, which is what makes the PostGIS measure
     * functions work on the spheroid and return meters.
     */
    private static String getShapeFieldSqlPostGis(PostgresField sourceGeometryField) {
        SpatialReference coreSpatialReference = sourceGeometryField.getExtent().getSpatialReference().toCoreSpatialReference();

        // non-geographic geometries are transformed to their geographic coordinate system;
        // the result is always cast to the geography type
        boolean transformAndCast = coreSpatialReference.getCoordinateSystemType() != SpatialReference.Type.Geographic;
        if (transformAndCast) {
            // use the WKID associated with the GCS of the source geometry, falling back to 4326
            int gcsLatestId = coreSpatialReference.getGCS().getLatestID();
            int targetWkid = gcsLatestId != 0 ? gcsLatestId : DEFAULT_WKID_GCS;
            return format("ST_TRANSFORM(${shapeField}, ${wkid})::geography")
                    .put("shapeField", ENQUOTER.enquote(sourceGeometryField.getInternalName()))
                    .put("wkid", targetWkid)
                    .build();
        }

        return format("${shapeField}::geography")
                .put("shapeField", ENQUOTER.enquote(sourceGeometryField.getInternalName()))
                .build();
    }

    @Override
    protected String getFunctionSql(PostgresField sourceGeometryField, GeometricPropertyInfo geometricPropsInfo, EsriUnit unit) {
        // Only SDE-typed fields take the sde.ST_* route; any other spatial type falls through to
        // PostGIS.
        if (sourceGeometryField.getSpatialType() == SpatialType.SDE) {
            return getFunctionSqlSde(sourceGeometryField, geometricPropsInfo, unit);
        }
        return getFunctionSqlPostGis(sourceGeometryField, geometricPropsInfo, unit);
    }

    @Override
    protected void createGeometricPropertiesTable(List<String> keyFields, List<String> geometricFunctions, CatalogTable targetTable, PostgresQuerySpec sourceQuerySpec, CancellationService cancellationService) {
        // Both statements run in one execute call. For keys [id] the SQL is CREATE TABLE t AS
        // SELECT "id",<area expr>,<perimeter expr> FROM (<source>) as s; CREATE INDEX ON t ("id").
        // The function expressions are inserted unquoted because each already carries its own
        // alias. The index on the key fields serves the join built in getResultQuery.
        String sql = format("CREATE TABLE ${targetTable} AS SELECT ${sourceKeyFields},${geometricProperties} FROM (${sourceQuery}) as s;" +
                "CREATE INDEX ON ${targetTable} (${sourceKeyFields});")
                .put("targetTable", ENQUOTER.enquote(targetTable))
                .put("sourceKeyFields", keyFields.stream().map(ENQUOTER::enquote).collect(Collectors.joining(",")))
                .put("geometricProperties", String.join(",", geometricFunctions))
                .put("sourceQuery", sourceQuerySpec.getTableSource())
                .build();

        sqlRunner.execute(sql, cancellationService);
    }

    @Override
    protected PostgresQuerySpec getResultQuery(PostgresQuerySpec sourceQuerySpec, CatalogTable geometricPropertiesTable, List<String> keyFields,
                                               List<String> geoPropertyFieldNames) {
        // The LEFT JOIN keeps every source row even when no measurement row matches, leaving its
        // property columns null. With keys [a, b] the condition is ON (g."a" = m."a" AND g."b" =
        // m."b"), so keyFields must be non-empty for the SQL to be valid.
        return new PostgresQuerySpec(
                format("SELECT g.*, ${geoPropertyFields} from (${sourceQuery}) g " +
                        "LEFT JOIN ${geometricPropertiesTable} m " +
                        "ON (${keyFields})")
                        .put("geoPropertyFields", geoPropertyFieldNames.stream()
                                .map(ENQUOTER::enquote)
                                .map(f -> "m." + f)
                                .collect(Collectors.joining(", ")))
                        .put("geometricPropertiesTable", ENQUOTER.enquote(geometricPropertiesTable))
                        .put("sourceQuery", sourceQuerySpec.getTableSource())
                        .put("keyFields", keyFields.stream().map(ENQUOTER::enquote).map(f -> "g." + f + " = m." + f).collect(Collectors.joining(" AND ")))
                        .build());
    }

    @Override
    protected PostgresField createField(String propertyFieldUniqueName, GeometricPropertyInfo geometricPropsInfo, EsriUnit unit) {
        // For an AREA property the alias gains an "sq" prefix, as in "Area (sq <unit alias>)". For
        // other roles the leading space left by the empty prefix is removed by trim, giving
        // "Length (<unit alias>)".
        String unitAlias = String.format("%s %s", geometricPropsInfo.getRole() == Role.AREA ? "sq" : "", LinearUnit.from(unit).getUnitAlias());
        String fieldAlias = String.format("%s (%s)", geometricPropsInfo.getPropertyAlias(), unitAlias.trim());
        return new PostgresField.Builder(propertyFieldUniqueName, FieldType.DOUBLE)
                .withInternalName(geometricPropsInfo.getPropertyInternalName())
                .withAlias(fieldAlias)
                .withTable(geometricPropsInfo.getGeometricPropertiesTableName())
                .withRole(geometricPropsInfo.getRole())
                .build();
    }

    @Override
    protected GeometricPropertyInfo createAreaPropertyInfo(PropertyNameAndTable propertyNameAndTable, String areaAliasAndName) {
        // The first argument is the function name placed after ST_, so "Area" yields ST_Area or
        // sde.ST_Area. The AREA role selects the square conversion factor and the "sq" alias
        // prefix.
        return new GeometricPropertyInfo(
                "Area",
                propertyNameAndTable.getPropertyInternalName(),
                Role.AREA,
                propertyNameAndTable.getGeometricPropertiesTableName(),
                areaAliasAndName);
    }

    @Override
    protected GeometricPropertyInfo createPerimeterPropertyInfo(PropertyNameAndTable propertyNameAndTable, String perimeterAliasAndName) {
        // Perimeter is given the LENGTH role, so it is scaled by the linear factor and its alias
        // has no "sq" prefix.
        return new GeometricPropertyInfo(
                "Perimeter",
                propertyNameAndTable.getPropertyInternalName(),
                Role.LENGTH,
                propertyNameAndTable.getGeometricPropertiesTableName(),
                perimeterAliasAndName);
    }

    @Override
    protected GeometricPropertyInfo createLengthPropertyInfo(PropertyNameAndTable propertyNameAndTable, String lengthAliasAndName) {
        return new GeometricPropertyInfo(
                "Length",
                propertyNameAndTable.getPropertyInternalName(),
                Role.LENGTH,
                propertyNameAndTable.getGeometricPropertiesTableName(),
                lengthAliasAndName);
    }

    @Override
    protected PostgresField createGeometricFieldWithChildren(PostgresField geometryField, List<String> childGeoFields) {
        // Copies the geometry field and records the new property field names as its children.
        return new PostgresField.Builder(geometryField)
                .withChildFields(childGeoFields)
                .build();
    }

    @Override
    protected List<String> getInternalKeyFieldNames(List<String> keyFieldNames, PostgresDataset dataset) {
        // Turns the key field names into the internal column names that the generated SQL quotes
        // and joins on.
        return keyFieldNames.stream()
                .map(n -> dataset.getField(n).getInternalName())
                .collect(Collectors.toList());
    }

    @Override
    protected String getGeometricFieldInternalName(PostgresField geometryField) {
        return geometryField.getInternalName();
    }

    @Override
    protected InternalFieldNameService getInternalFieldNameService(PostgresDataset dataset) {
        // The Postgres service shares its simple name with the imported connector type, so it has
        // to be fully qualified here; it is built from the dataset's fields.
        return new com.esri.insights.connectors.postgresql.InternalFieldNameService(dataset.getFields());
    }

    @Override
    protected CatalogTable createGeoPropertiesTable() {
        // The random name carries the prefix "geom_props_".
        return PGUtils.generateRandomTable(sqlRunner, "geom_props_");
    }

    @Override
    protected PostgresQuerySpec getDatasetQuery(PostgresDataset dataset) {
        return dataset.getQuerySpec();
    }

    @Override
    protected PostgresQuerySpec getDatasetQuery(PostgresDataset dataset, EntityType<PostgresField> entityType, Collection<PostgresField> fields) {
        // Limits the query to the given entity type and fields rather than the whole dataset.
        return new PostgresQuerySpec(dataset.getQuery(entityType, fields));
    }

    @Override
    protected PostgresDataset createResultDataset(PostgresDataset dataset, PostgresQuerySpec resultQuerySpec, List<EntityType<PostgresField>> entityTypes) {

        // The column list is the internal names of every field in every entity type, flattened in
        // order, and the new source keeps a link to the original dataset's source.
        PostgresSourceSql source = new PostgresSourceSql(resultQuerySpec, entityTypes.stream().map(EntityType::getFields)
                .flatMap(Collection::stream).map(PostgresField::getInternalName).collect(Collectors.toList()), dataset.getSource());
        return new PostgresDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(entityTypes)
                .withSourceItems(dataset.getSourceItems())
                .withState(dataset.getState())
                .withCreated(dataset.getCreated())
                .withSource(source)
                .build();
    }
}
