/*
 * Adds measured columns to the entity that owns a chosen geometry field: area and perimeter for
 * polygons and envelopes, length for polylines. execute imports the input if needed, builds one
 * property per measure, and fills a single catalog table, keyed by the entity's key fields, with
 * their SQL results. It then replaces that entity type with one carrying the new fields plus a
 * geometry field that lists them as children, and emits a dataset whose query combines the source
 * with that table. Subclasses supply every backend step: field creation, SQL text, queries,
 * internal names and table creation.
 */
package com.esri.insights.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.Role;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.InternalFieldNameService;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.DatasetImporter;
import com.esri.insights.jdbc.SQLRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The type parameters bind one backend's field, dataset, spatial reference, runner and query
 * types, so every hook receives and returns matching types.
 */
public abstract class GeometricPropertiesToolBase<F extends AdvancedField, D extends Dataset<F>, S extends SpatialReference, R extends SQLRunner, Q extends QuerySpec> implements Tool {

    protected final Dataset<? extends Field> inDataset;
    protected final GeometricPropertiesParameters.Params params;
    protected final DatasetImporter<F, D, S, R, Q> datasetImporter;

    protected static final String MULTIPLY = "*";
    protected static final String DIVIDE = "/";
    /**
     * 4326 is the well-known WKID of the WGS 84 geographic coordinate system, available to
     * subclasses.
     */
    protected static final int DEFAULT_WKID_GCS = 4326;

    public GeometricPropertiesToolBase(Dataset<? extends Field> dataset, GeometricPropertiesParameters.Params params,
                                       DatasetImporter<F, D, S, R, Q> datasetImporter) {
        inDataset = dataset;
        this.params = params;
        this.datasetImporter = datasetImporter;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // Everything after this line works on the imported dataset, never on inDataset, so field
        // and entity lookups use this backend's types.
        D dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        F inGeoField = dataset.getField(params.getField());
        EsriUnit unit = params.getUnit();

        // One table is created per run and shared by all properties, so area and perimeter end up
        // as columns of the same table.
        CatalogTable geometricPropertiesTable = createGeoPropertiesTable();

        List<GeometricProperty<F>> geometricProperties = createGeometricProperties(inGeoField, dataset, getInternalFieldNameService(dataset), geometricPropertiesTable, unit, params.getOutFields());

        EntityType<F> inGeoFieldEntityType = dataset.getEntityTypeForField(inGeoField);
        // Starts from the entity's non-geometry fields; property fields are appended in creation
        // order, then the geometry field last, giving for a polygon: other fields, area,
        // perimeter, geometry.
        List<F> resultGeoFieldEntityFields = inGeoFieldEntityType.getFields().stream().filter(f -> f.getType() != FieldType.GEOMETRY).collect(Collectors.toList());

        // These three lists stay index-aligned with geometricProperties: the function at index i
        // produces the column named at index i and belongs to the child field at index i.
        List<String> geometricFunctions = new ArrayList<>();
        List<String> geoPropertyFieldInternalNames = new ArrayList<>();
        List<String> childGeoFields = new ArrayList<>();

        for (GeometricProperty<F> p : geometricProperties) {
            F propertyField = p.getPropertyField();

            resultGeoFieldEntityFields.add(propertyField);
            childGeoFields.add(propertyField.getName());

            geometricFunctions.add(p.getGeometricFunction());
            geoPropertyFieldInternalNames.add(p.getPropertyFieldInternalName());
        }

        // add geometry field at the end
        resultGeoFieldEntityFields.add(createGeometricFieldWithChildren(inGeoField, childGeoFields));

        // The fill query covers only the geometry entity and only its geometry field, which is all
        // the property functions need.
        Q geoFieldSourceQuery = getDatasetQuery(dataset, inGeoFieldEntityType, Collections.singletonList(inGeoField));

        List<String> inGeoFieldEntityKeyFieldNames = inGeoFieldEntityType.getKeyFieldNames();
        // Internal key names serve both as key columns of the properties table and as the columns
        // the result query uses to combine it with the source.
        List<String> keyFieldInternalNames = getInternalKeyFieldNames(inGeoFieldEntityKeyFieldNames, dataset);

        // The table is registered as a reference before it is filled.
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, geometricPropertiesTable.getName()));

        createGeometricPropertiesTable(keyFieldInternalNames, geometricFunctions, geometricPropertiesTable, geoFieldSourceQuery, cancellationService);

        // The replacement entity keeps the original key field names, so rows still match the
        // properties table on the same keys.
        EntityType<F> resultGeoFieldEntityType = SharedEntityTypeUtil.generateEntityType(inGeoFieldEntityType, inGeoFieldEntityKeyFieldNames, resultGeoFieldEntityFields);

        // Matches by identity, so only the geometry field's entity is swapped and all other entity
        // types keep their order.
        List<EntityType<F>> resultEntityTypes = dataset.getEntityTypes().stream().map(e -> {
            if (e == inGeoFieldEntityType) {
                return resultGeoFieldEntityType;
            }
            return e;
        }).collect(Collectors.toList());

        Q sourceQuery = getDatasetQuery(dataset);
        Q resultQuery = getResultQuery(sourceQuery, geometricPropertiesTable, keyFieldInternalNames, geoPropertyFieldInternalNames);

        D resultDataset = createResultDataset(dataset, resultQuery, resultEntityTypes);

        resultReceiver.update(resultDataset);
    }

    /**
     * Builds properties from the geometry type. For a polygon whose geometry internal name is g,
     * internal names are generated from g_area and g_length; visible names come from outFields and
     * are made unique against all existing field names.
     */
    private List<GeometricProperty<F>> createGeometricProperties(F sourceGeometryField, D dataset,
                                                                 InternalFieldNameService internalFieldNameService, CatalogTable geometricPropertiesTable,
                                                                 EsriUnit unit, GeometricPropertiesParameters.OutFields outFields) {
        // Each chosen name is added to this set, so area and perimeter cannot collide with
        // existing fields or with each other.
        Set<String> usedNames = dataset.getFields().stream().map(AbstractField::getName).collect(Collectors.toSet());

        String geoFieldInternalNamedName = getGeometricFieldInternalName(sourceGeometryField);

        List<GeometricProperty<F>> geometricProperties = new ArrayList<>();

        // Polygons and envelopes yield two properties, polylines one; any other type reaches the
        // throw below.
        if (sourceGeometryField.getGeometryType() == GeometryType.POLYGON || sourceGeometryField.getGeometryType() == GeometryType.ENVELOPE) {
            String areaInternalName = internalFieldNameService.generateInternalName(geoFieldInternalNamedName + "_area");
            GeometricPropertyInfo areaPropertyInfo = createAreaPropertyInfo(new PropertyNameAndTable(areaInternalName, geometricPropertiesTable.getName()), outFields.getAreaName());

            String areaFieldUniqueName = FieldUtils.getUniqueName(areaPropertyInfo.getPropertyFieldName(), usedNames);
            usedNames.add(areaFieldUniqueName);

            geometricProperties.add(createGeometricProperty(areaFieldUniqueName, areaPropertyInfo, sourceGeometryField, areaInternalName, unit));

            // The perimeter uses the _length suffix and the length name from outFields, the same
            // inputs a polyline's length uses.
            String perimeterInternalName = internalFieldNameService.generateInternalName(geoFieldInternalNamedName + "_length");
            GeometricPropertyInfo perimeterPropertyInfo = createPerimeterPropertyInfo(new PropertyNameAndTable(perimeterInternalName, geometricPropertiesTable.getName()), outFields.getLengthName());

            String perimeterUniqueName = FieldUtils.getUniqueName(perimeterPropertyInfo.getPropertyFieldName(), usedNames);
            usedNames.add(perimeterUniqueName);

            geometricProperties.add(createGeometricProperty(perimeterUniqueName, perimeterPropertyInfo, sourceGeometryField, perimeterInternalName, unit));
        } else if (sourceGeometryField.getGeometryType() == GeometryType.POLYLINE) {
            String lengthInternalName = internalFieldNameService.generateInternalName(geoFieldInternalNamedName + "_length");
            GeometricPropertyInfo lengthPropertyInfo = createLengthPropertyInfo(new PropertyNameAndTable(lengthInternalName, geometricPropertiesTable.getName()), outFields.getLengthName());

            String lengthUniqueName = FieldUtils.getUniqueName(lengthPropertyInfo.getPropertyFieldName(), usedNames);
            usedNames.add(lengthUniqueName);

            geometricProperties.add(createGeometricProperty(lengthUniqueName, lengthPropertyInfo, sourceGeometryField, lengthInternalName, unit));
        } else {
            throw InsightsException.invalidParameters(sourceGeometryField.getName(), "geometry type POINT not supported");
        }

        return geometricProperties;
    }

    /**
     * Bundles the output field, the SQL expression that computes it and the internal column name
     * the expression fills.
     */
    private GeometricProperty<F> createGeometricProperty(String propertyUniqueName, GeometricPropertyInfo geometricPropertyInfo, F sourceGeometryField, String propertyInternalName, EsriUnit unit) {
        return new GeometricProperty<>(
                createField(propertyUniqueName, geometricPropertyInfo, unit),
                getFunctionSql(sourceGeometryField, geometricPropertyInfo, unit),
                propertyInternalName
        );
    }

    /**
     * Maps visible key field names to the internal names used in the properties table and result
     * query.
     */
    protected abstract List<String> getInternalKeyFieldNames(List<String> keyFieldNames, D dataset);

    protected abstract F createField(String propertyUniqueName, GeometricPropertyInfo propertyInfo, EsriUnit unit);

    protected abstract D createResultDataset(D sourceDataset, Q resultQuery, List<EntityType<F>> entityTypes);

    /**
     * Receives the properties table plus the index-aligned key and property internal names to
     * combine the table with the source query.
     */
    protected abstract Q getResultQuery(Q sourceQuery, CatalogTable geometricPropertiesTable, List<String> keyFieldInternalNames, List<String> geoPropertyFieldInternalNames);

    /**
     * Receives the key columns, the function SQL list aligned with the property order, the target
     * table and the restricted geometry-only query.
     */
    protected abstract void createGeometricPropertiesTable(List<String> keyFieldInternalNames, List<String> geometricFunctions,
                                                           CatalogTable geometricPropertiesTable, Q sourceQuery, CancellationService cancellationService);

    protected abstract String getFunctionSql(F sourceGeometryField, GeometricPropertyInfo propertyInfo, EsriUnit unit);

    protected abstract Q getDatasetQuery(D dataset);

    protected abstract Q getDatasetQuery(D dataset, EntityType<F> entityType, Collection<F> fieldsToInclude);

    protected abstract InternalFieldNameService getInternalFieldNameService(D dataset);

    protected abstract CatalogTable createGeoPropertiesTable();

    protected abstract String getGeometricFieldInternalName(F geometryField);

    /**
     * Builds the geometry field that is appended last to the result entity, naming the new
     * property fields as its children.
     */
    protected abstract F createGeometricFieldWithChildren(F geometryField, List<String> childFieldNames);

    /**
     * Function name is Area, the alias doubles as field name, and the four-argument constructor
     * leaves the table name null, so the table name held by propertyNameAndTable is not carried
     * over.
     */
    protected GeometricPropertyInfo createAreaPropertyInfo(PropertyNameAndTable propertyNameAndTable, String areaAliasAndName) {
        return new GeometricPropertyInfo(
                "Area",
                propertyNameAndTable.getPropertyInternalName(),
                areaAliasAndName,
                Role.AREA
        );
    }

    /**
     * Unlike area and length, perimeter has no default and every subclass must define it.
     */
    protected abstract GeometricPropertyInfo createPerimeterPropertyInfo(PropertyNameAndTable propertyNameAndTable, String perimeterAliasAndName);

    /**
     * Same shape as the area info but with function name Length and role LENGTH; the table name is
     * again left null.
     */
    protected GeometricPropertyInfo createLengthPropertyInfo(PropertyNameAndTable propertyNameAndTable, String lengthAliasAndName) {
        return new GeometricPropertyInfo(
                "Length",
                propertyNameAndTable.getPropertyInternalName(),
                lengthAliasAndName,
                Role.LENGTH
        );
    }

    /**
     * Immutable per-run record linking a property's output field, its SQL and its internal column
     * name.
     */
    private static class GeometricProperty<F> {
        private F propertyField;
        private String geometricFunction;
        private String propertyFieldInternalName;

        GeometricProperty(F propertyField, String geometricFunction, String propertyFieldInternalName) {
            this.propertyField = propertyField;
            this.geometricFunction = geometricFunction;
            this.propertyFieldInternalName = propertyFieldInternalName;
        }

        String getPropertyFieldInternalName() {
            return propertyFieldInternalName;
        }

        F getPropertyField() {
            return propertyField;
        }

        String getGeometricFunction() {
            return geometricFunction;
        }
    }

    /**
     * Describes one measure: function name, internal and visible names, alias, role and optional
     * table name.
     */
    protected static class GeometricPropertyInfo {
        private String propertyFieldName;
        private String functionName;
        private String geometricPropertiesTableName;
        private String propertyInternalName;
        private String propertyAlias;
        private Role role;

        /**
         * Parameter order differs between constructors: here the field name comes third and the
         * table fourth, while the five-argument form takes role third.
         */
        GeometricPropertyInfo(String functionName, String propertyInternalName, String propertyFieldName, String geometricPropertiesTableName, String propertyAlias, Role role) {
            this.propertyFieldName = propertyFieldName;
            this.functionName = functionName;
            this.role = role;
            this.geometricPropertiesTableName = geometricPropertiesTableName;
            this.propertyInternalName = propertyInternalName;
            this.propertyAlias = propertyAlias;
        }

        public GeometricPropertyInfo(String functionName, String propertyInternalName, String propertyAlias, Role role) {
            // Uses the alias as the field name and sets no table name.
            this(functionName, propertyInternalName, propertyAlias, null, propertyAlias, role);
        }

        public GeometricPropertyInfo(String functionName, String propertyInternalName, Role role, String geometricPropertiesTableName, String propertyAliasAndName) {
            // Uses one string as both field name and alias and records the table name.
            this(functionName, propertyInternalName, propertyAliasAndName, geometricPropertiesTableName, propertyAliasAndName, role);
        }

        public String getPropertyAlias() {
            return propertyAlias;
        }

        public String getPropertyFieldName() {
            return propertyFieldName;
        }

        public String getGeometricPropertiesTableName() {
            return geometricPropertiesTableName;
        }

        public Role getRole() {
            return role;
        }

        public String getFunctionName() {
            return functionName;
        }

        public String getPropertyInternalName() {
            return propertyInternalName;
        }
    }

    /**
     * Pairs a property's internal name with the properties table name when building its info.
     */
    protected static class PropertyNameAndTable {
        private String propertyInternalName;
        private String geometricPropertiesTableName;

        PropertyNameAndTable(String propertyInternalName, String geometricPropertiesTableName) {
            this.propertyInternalName = propertyInternalName;
            this.geometricPropertiesTableName = geometricPropertiesTableName;
        }

        public String getPropertyInternalName() {
            return propertyInternalName;
        }

        public String getGeometricPropertiesTableName() {
            return geometricPropertiesTableName;
        }
    }


}
