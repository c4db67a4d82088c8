package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.AddFeatureSetParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.SqlServerNameSanitizer;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Imports an ArcGIS FeatureSet object into the SQL server database
 */
public class FeatureSetImporter {

    private final AddFeatureSetParameters.FeatureSet     featureSet;
    private final SQLServerSQLRunner                     sqlRunner;
    private final String                                 connectorId;

    public FeatureSetImporter(AddFeatureSetParameters.FeatureSet featureSet,
                              DataSource dataSource,
                              String connectorId) {
        this.featureSet = featureSet;
        this.sqlRunner = new SQLServerSQLRunner(dataSource);
        this.connectorId = connectorId;
    }

    /**
     * Constructs the "date part" fields that are created by
     * <code>DateComponentUtils</code> for a given date field.
     * 
     * @param field
     *      date field
     * @param usedNames
     *      a set that is updated as names are created
     * @param usedInternalNames
     *      a set that is updated as internal names are created
     * @return a triple with the base date field, the list of date part fields, and a SQL expression for retrieving the
     *         date part fields (host-specific)
     */
    private static Triple<SqlServerField, List<SqlServerField>, String> generateDateParts(Field field,
                                                                                         Set<String> usedNames,
                                                                                         Set<String> usedInternalNames) {
        // The base names go into the shared sets before DateComponentUtils runs, because the same
        // sets are handed to it. Later fields and the shape field are also named against these
        // sets.
        String sanitizedName = FieldUtils.ArcGISNameSanitizer.cleanName(field.getName());
        usedNames.add(sanitizedName);

        String internalName = SqlServerNameSanitizer.cleanName(field.getName());
        usedInternalNames.add(internalName);

        SqlServerField tempDateField = new SqlServerField.Builder(sanitizedName, FieldType.TIMESTAMP).withInternalName(
                internalName).withAlias(field.getAlias()).build();
        List<SqlServerField> generatedParts = DateComponentUtils.createDateComponentFields(
                tempDateField, usedNames, usedInternalNames);

        // The date field is rebuilt so it lists its generated parts as child fields. The temporary
        // field only seeds the part generation.
        SqlServerField dateField = (new SqlServerField.Builder(tempDateField)).withChildFields(
                generatedParts.stream().map(com.esri.insights.api.analysis.Field::getName)
                        .collect(Collectors.toList())).build();
        return Triple.of(dateField, generatedParts, DateComponentUtils.createDateComponentsSql(generatedParts));
    }

    public SqlServerDataset importFeatureSet(ResultReceiver receiver,
                                             CancellationService cancellationService) {
        // this is a key field
        String keyFieldName = featureSet.getObjectIdFieldName();

        List<SqlServerField> keyFields = new ArrayList<>();
        Set<String> usedNames = new HashSet<>();
        Set<String> usedInternalNames = new HashSet<>();
        List<SqlServerField> fieldsToLoad = new ArrayList<>();
        List<SqlServerField> datePartFields = new ArrayList<>();
        List<String> sqlForDateFields = new ArrayList<>();
        for (Field field : featureSet.getFields()) {
            // Date fields take this branch and skip the key check below. A date field is therefore
            // never a key, even when it is the object id field.
            if (field.getType().isDateType()) {
                Triple<SqlServerField, List<SqlServerField>, String> datePartsData = generateDateParts(field, usedNames,
                        usedInternalNames);
                // we need to load the base date field
                fieldsToLoad.add(datePartsData.getLeft());
                // date part fields are not loaded, they only become part of the dataset fields
                datePartFields.addAll(datePartsData.getMiddle());
                // we need to generate date parts during data selection
                sqlForDateFields.add(datePartsData.getRight());
                continue;
            }
            String sanitizedName = FieldUtils.ArcGISNameSanitizer.cleanName(field.getName());
            String internalName = SqlServerNameSanitizer.cleanName(field.getName());
            SqlServerField toLoad = new SqlServerField.Builder(sanitizedName,
                    FieldConverter.getDatasetFieldType(field)).withInternalName(internalName).withAlias(field.getAlias())
                    .build();
            fieldsToLoad.add(toLoad);
            // Registering the names lets the shape field, which is named last, avoid clashing with
            // them.
            usedNames.add(toLoad.getName());
            usedInternalNames.add(toLoad.getInternalName());
            if (field.getName().equals(keyFieldName)) {
                keyFields.add(toLoad);
            }
        }
        // This check runs before the table is created, so an unsupported spatial reference leaves
        // nothing in the database. A null spatial reference passes the check and yields no shape
        // field.
        if (featureSet.getSpatialReference() != null && featureSet.getSpatialReference().getID() == 0) {
            // we don't know the wkid of this spatial reference, so it is probably custom, not supported yet
            throw new UnsupportedOperationException("custom spatial references are not currently supported");
        }
        // This is null when there is no geometry type, no spatial reference or no geometry, and
        // the shape column is then left out. When present it is the last loaded column.
        SqlServerField shapeField = getShapeField(usedNames);
        if (shapeField != null) {
            fieldsToLoad.add(shapeField);
        }

        CatalogTable catalogTable = SqlServer.generateRandomTable(sqlRunner, "fs_");

        DataLoaderSqlServer loader = new DataLoaderSqlServer(catalogTable, sqlRunner, fieldsToLoad, keyFields,
                false, cancellationService);
        // getBBox has already iterated the features once, so the feature collection must support
        // being iterated again.
        loader.loadData(featureSet.getFeatures().iterator());
        // The table is reported only after loading returns; if loadData throws, no reference is
        // added.
        receiver.addReference(new Reference(Reference.Type.TABLE, catalogTable.getName()));

        // Dataset fields are the loaded fields followed by the date parts. datePartFields and
        // sqlForDateFields are filled in the same field order, so the column list built from this
        // lines up with the expressions appended after SELECT *.
        List<SqlServerField> datasetFields = ListUtils.newList(fieldsToLoad);
        datasetFields.addAll(datePartFields);
        // The key list is empty when no non-date field has the object id field name.
        EntityType<SqlServerField> entity = new EntityType<>(
                keyFields.stream().map(AbstractField::getName).collect(Collectors.toList()), datasetFields);

        List<String> columns = fieldsToLoad.stream().map(SqlServerField::getInternalName)
                .collect(Collectors.toList());
        SourceDatabase<QuerySpecification> source = new SqlServerSourceTable(catalogTable, columns);
        // Without date fields the table columns are read directly. With them, the date parts are
        // computed on every read by a query that wraps the plain table source.
        if (!ListUtils.isEmpty(sqlForDateFields)) {
            String sqlQuery = String.format("SELECT *, %s FROM %s", StringUtils.join(sqlForDateFields, ", "),
                    IdentifierEnquoterMSSQL.ENQUOTER.enquote(catalogTable));
            QuerySpecification querySpec = new QuerySpecification(sqlQuery, Collections.emptySet(),
                    Collections.emptyList());

            // the select statement will be retrieving both the real fields and the date part fields
            columns = datasetFields.stream().map(SqlServerField::getInternalName).collect(Collectors.toList());
            source = new SqlServerSourceSql(querySpec, columns, source);
        }
        return (new SqlServerDataset.Builder()).withName("Layer").withConnectorId(connectorId)
                .withEntityTypes(Collections.singletonList(entity)).withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli()).withSource(source).build();
    }

    /**
     * Returns FieldType.GEOMETRY field or null if the resource doesn't have a shape field.
     *
     * @param usedNames
     *      names already in use, consulted when naming the shape field
     * @return the shape field or null.
     */
    private SqlServerField getShapeField(Set<String> usedNames) {
        SqlServerField shapeField = null;
        SpatialReference spatialReference = featureSet.getSpatialReference();
        // Both a geometry type and a spatial reference are required; if either is missing, no
        // shape field is built.
        if (featureSet.getGeometryType() != null && spatialReference != null) {
            SpatialReferenceSqlServer ssSr = new SpatialReferenceSqlServer(spatialReference);
            String shapeFieldName = SqlServer.getValidFieldName("shape", usedNames);

            // prepare extent for shape field
            Envelope bbox = getBBox(spatialReference);
            // A geometry type alone is not enough. If no feature has a geometry there is no
            // extent, and no shape field is created.
            if (bbox != null) {
                shapeField = (new SqlServerField.Builder(shapeFieldName, FieldType.GEOMETRY)).withGeometryType(
                        featureSet.getGeometryType()).withExtent(
                        new ExtentSqlServer(bbox.getXMin(), bbox.getYMin(), bbox.getXMax(), bbox.getYMax(), ssSr))
                        .withAlias("Location").withSqlServerType(SqlServerType.GEOMETRY).build();
            }
        }
        return shapeField;
    }

    /**
     * Calculates bounding box for all the geometries in the feature resource.
     *
     * @param spatialReference
     *      spatial reference of the features
     * @return bbox or null if the resource doesn't have geometries
     */
    private Envelope getBBox(SpatialReference spatialReference) {
        List<Geometry> geometries = new ArrayList<>();
        for (Feature feature : featureSet.getFeatures()) {
            if (feature.getGeometry() != null) {
                geometries.add(feature.getGeometry());
            }
        }
        if (!geometries.isEmpty()) {
            Geometry[] toUnion = new Geometry[geometries.size()];
            toUnion = geometries.toArray(toUnion);
            // The envelope of the union spans all input geometries. For example, points at (0, 0)
            // and (10, 5) give xmin 0, ymin 0, xmax 10, ymax 5. Features with a null geometry were
            // skipped above.
            Geometry union = GeometryEngine.union(toUnion, spatialReference);
            Envelope bbox = new Envelope();
            union.queryEnvelope(bbox);
            return bbox;
        } else {
            // there are no geometries, so there shouldn't be an extent
            return null;
        }
    }

}
