/*
 * Computes geometric measures such as length, area and perimeter of a HANA geometry column in SAP
 * HANA, then joins them back to the source rows. createGeoPropertiesTable picks a random table
 * name with the prefix geom_props_. getFunctionSql builds one ST_ measuring expression per
 * property in HANA unit names, and createGeometricPropertiesTable materializes the key fields plus
 * those expressions into that table. getResultQuery left-joins the table back to the source query
 * on the key fields, and createResultDataset wraps that query in a dataset that keeps the input's
 * name, state and source as parent. Geometries outside round-earth systems are transformed to a
 * geographic system before they are measured.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaInternalFieldNameService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.tools.GeometricPropertiesToolBase;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class GeometricPropertiesTool
        extends GeometricPropertiesToolBase<HanaField, HanaDataset, HanaSpatialReference, HanaSQLRunner, HanaQuery> {
    /**
     * This runner creates the random table name and executes the CREATE COLUMN TABLE statement.
     */
    private final HanaSQLRunner hanaSqlRunner;

    public GeometricPropertiesTool(
            Dataset<? extends Field> inDataset,
            GeometricPropertiesParameters.Params params,
            DatasetImporterHana datasetImporterHana,
            HanaSQLRunner hanaSqlRunner) {
        super(inDataset, params, datasetImporterHana);
        this.hanaSqlRunner = hanaSqlRunner;
    }

    /**
     * Maps the supported LinearUnit values onto HANA unit-of-measure names; toString returns that
     * name, which getFunctionSql places inside quotes in the SQL.
     */
    private enum HanaUnit {
        FOOT("foot"), MILE("Statute mile"),
        METER("meter"), KILOMETER("kilometer");

        private final String label;

        HanaUnit(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }

        /**
         * Only FOOT, MILE_US, KILOMETER and METER are accepted; MILE_US maps to the label Statute
         * mile.
         */
        public static HanaUnit getHanaUnit(LinearUnit measuringUnit) {
            switch (measuringUnit) {
                case FOOT:
                    return FOOT;
                case MILE_US:
                    return MILE;
                case KILOMETER:
                    return KILOMETER;
                case METER:
                    return METER;
                // Any other unit, including ones LinearUnit.from produced from an EsriUnit, fails
                // with an invalid-parameters exception.
                default:
                    throw InsightsException.invalidParameters("Invalid unit of measurement", measuringUnit.toString());
            }
        }
    }

    protected void createGeometricPropertiesTable(
            List<String> keyFields,
            List<String> geometricFunctions,
            CatalogTable targetTable,
            HanaQuery sourceQuery,
            CancellationService cancellationService) {
        // Key fields are quoted and comma-joined, while the function expressions are inserted as
        // given because getFunctionSql already quotes their aliases; the table therefore holds one
        // row per source row, with the keys and the computed measures.
        String sql = StringTemplate
                .format("CREATE COLUMN TABLE ${geometricPropertiesTable} AS (" +
                        "SELECT ${keyFields}, ${geometricFunctions}" +
                        "FROM (${sourceQuery}))")
                .put("geometricPropertiesTable", IdentifierEnquoterHANA.ENQUOTER.enquote(targetTable))
                .put("keyFields", keyFields.stream().map(IdentifierEnquoterHANA.ENQUOTER::enquote).collect(Collectors.joining(",")))
                .put("geometricFunctions", String.join(", ", geometricFunctions))
                .put("sourceQuery", sourceQuery.getTableSource())
                .build();

        // The statement is wrapped together with sourceQuery, as getResultQuery does with its own
        // SQL.
        hanaSqlRunner.execute(HanaQuery.newInstance(sql, sourceQuery), cancellationService);
    }

    protected HanaQuery getResultQuery(
            HanaQuery sourceQuery,
            CatalogTable geometricPropertiesTable,
            List<String> keyFields,
            List<String> geoPropertyFields) {
        // For keys ["A","B"] the join condition becomes t."A" = p."A" AND t."B" = p."B"; the LEFT
        // JOIN keeps every source row and leaves the measures null where no row in the table
        // matches.
        String sql = StringTemplate
                .format("SELECT p.*, ${geoPropertyFields} " +
                        "FROM (${sourceQuery}) p " +
                        "LEFT JOIN ${geometricPropertiesTable} t " +
                        "ON ${joinCondition}")
                .put("geoPropertyFields", geoPropertyFields.stream()
                        .map(IdentifierEnquoterHANA.ENQUOTER::enquote)
                        .map(f -> "t." + f)
                        .collect(Collectors.joining(", ")))
                .put("sourceQuery", sourceQuery.getTableSource())
                .put("geometricPropertiesTable", IdentifierEnquoterHANA.ENQUOTER.enquote(geometricPropertiesTable))
                .put("joinCondition", keyFields.stream().map(IdentifierEnquoterHANA.ENQUOTER::enquote)
                .map(f -> "t." + f + " = p." + f).collect(Collectors.joining(" AND ")))
                .build();
        return HanaQuery.newInstance(sql, sourceQuery);
    }

    protected String getFunctionSql(
            HanaField sourceGeometryField,
            GeometricPropertyInfo geometricPropsInfo,
            EsriUnit esriUnit) {
        // The EsriUnit goes through LinearUnit to HanaUnit, so an unsupported unit fails here
        // before any SQL is built.
        LinearUnit unit = LinearUnit.from(esriUnit);
        HanaUnit hanaUnit = HanaUnit.getHanaUnit(unit);

        // For function name Length and unit METER this yields <shape>.ST_Length('meter') as
        // "<internal name>", where <shape> comes from getShapeFieldSql.
        return StringTemplate
                .format("${shapeFieldSql}.ST_${functionName}('${hanaUnit}') as ${internalName}")
                .put("shapeFieldSql", getShapeFieldSql(sourceGeometryField))
                .put("functionName", geometricPropsInfo.getFunctionName())
                .put("hanaUnit", hanaUnit.toString())
                .put("internalName", IdentifierEnquoterHANA.ENQUOTER.enquote(geometricPropsInfo.getPropertyInternalName()))
                .build();
    }

    private static String getShapeFieldSql(HanaField geometryField) {
        // Both the core spatial reference and the SRS type are read from the field's extent, so
        // the field must carry an extent with a spatial reference.
        SpatialReference coreSpatialReference = geometryField.getExtent().getSpatialReference().toCoreSpatialReference();
        HanaSpatialReference.SrsType srsType = geometryField.getExtent().getSpatialReference().getSrsType();

        // round-earth geometries are measured as they are; others are transformed to their geographic system
        boolean transform = srsType != HanaSpatialReference.SrsType.ROUND_EARTH;
        if (transform) {
            // The target is the GCS's latest ID, falling back to DEFAULT_WKID_GCS when that ID is
            // 0.
            int gcsLatestId = coreSpatialReference.getGCS().getLatestID();
            int targetWkid = (gcsLatestId != 0) ? gcsLatestId : DEFAULT_WKID_GCS;
            StringTemplate template;
            // When the field's sdesrid is 1000004326 and the target is 4326, the shape is first
            // set to SRID 4326 with ST_SRID and then passed to ST_Transform(4326), instead of the
            // plain ST_TRANSFORM used otherwise.
            boolean skipAreaTransform = geometryField.getExtent().getSpatialReference().getSdesrid() == 1000004326 &&
                    targetWkid == 4326;
            if (skipAreaTransform) {
                template = StringTemplate.format("${shapeField}.ST_SRID(4326).ST_Transform(4326)");
            } else {
                template = StringTemplate.format("${shapeField}.ST_TRANSFORM(${wkid})");
            }
            return template
                    .put("shapeField", IdentifierEnquoterHANA.ENQUOTER.enquote(geometryField.getInternalName()))
                    .put("wkid", targetWkid)
                    .build();
        }
        // Round-earth geometries are measured directly from the quoted column.
        return StringTemplate
                .format("${shapeField}")
                .put("shapeField", IdentifierEnquoterHANA.ENQUOTER.enquote(geometryField.getInternalName()))
                .build();

    }

    protected HanaField createField(
            String propertyFieldUniqueName,
            GeometricPropertyInfo geometricPropsInfo,
            EsriUnit unit) {
        // Area roles get an sq prefix; for a unit alias U, an area field becomes "<alias> (sq U)",
        // while other roles format as " U", which trim reduces to "<alias> (U)".
        String unitAlias = String.format("%s %s", (geometricPropsInfo.getRole() == Role.AREA ? "sq" : ""), LinearUnit.from(unit).getUnitAlias());
        String fieldAlias = String.format("%s (%s)", geometricPropsInfo.getPropertyAlias() , unitAlias.trim());
        // Every property field is a DOUBLE, and its internal name is the one getFunctionSql used
        // as the column alias, so the field lines up with the computed column.
        return new HanaField.Builder(propertyFieldUniqueName, FieldType.DOUBLE)
                .withInternalName(geometricPropsInfo.getPropertyInternalName())
                .withAlias(fieldAlias)
                .withRole(geometricPropsInfo.getRole())
                .build();
    }

    @Override
    protected GeometricPropertyInfo createPerimeterPropertyInfo(PropertyNameAndTable propertyNameAndTable, String perimeterAliasAndName) {
        // The function name Perimeter becomes ST_Perimeter in getFunctionSql, and the LENGTH role
        // keeps sq out of its alias.
        return new GeometricPropertyInfo("Perimeter", propertyNameAndTable.getPropertyInternalName(), perimeterAliasAndName, Role.LENGTH);
    }

    @Override
    protected HanaField createGeometricFieldWithChildren(HanaField geometryField, List<String> childGeoFields) {
        // Returns a copy of the geometry field with the property field names attached as its
        // children.
        return new HanaField.Builder(geometryField).withChildFields(childGeoFields).build();
    }

    protected List<String> getInternalKeyFieldNames(List<String> keyFieldNames, HanaDataset dataset) {
        // Key fields arrive as field names and are turned into internal names through
        // dataset.getField, because the SQL refers to internal column names.
        return keyFieldNames.stream()
                .map(n -> dataset.getField(n).getInternalName())
                .collect(Collectors.toList());
    }

    @Override
    protected String getGeometricFieldInternalName(HanaField geometryField) {
        return geometryField.getInternalName();
    }

    @Override
    protected InternalFieldNameService getInternalFieldNameService(HanaDataset dataset) {
        return new HanaInternalFieldNameService(dataset.getFields());
    }

    @Override
    protected CatalogTable createGeoPropertiesTable() {
        return HanaUtils.generateRandomTable(hanaSqlRunner, "geom_props_");
    }

    @Override
    protected HanaQuery getDatasetQuery(HanaDataset dataset) {
        return dataset.getQuery();
    }

    @Override
    protected HanaQuery getDatasetQuery(HanaDataset dataset, EntityType<HanaField> entityType, Collection<HanaField> fields) {
        return dataset.getQuerySpec(entityType, fields);
    }

    @Override
    protected HanaDataset createResultDataset(HanaDataset dataset, HanaQuery resultQuerySpec, List<EntityType<HanaField>> entityTypes) {
        // Result columns are the internal names of every field across all entity types, flattened
        // in order.
        List<String> columns = entityTypes.stream()
                .map(EntityType::getFields)
                .flatMap(Collection::stream)
                .map(HanaField::getInternalName).collect(Collectors.toList());
        // The input dataset's source becomes the parent source, and name, connector, state and
        // created time are all copied from the input dataset.
        HanaSourceSql source = new HanaSourceSql(resultQuerySpec, columns, dataset.getSource());
        return new HanaDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(entityTypes)
                .withState(dataset.getState())
                .withCreated(dataset.getCreated())
                .withSource(source)
                .build();
    }
}
