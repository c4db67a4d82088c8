/*
 * Loads an in-memory feature set into a newly created, randomly named Oracle table and returns a
 * static single-entity dataset over it. importFeatureSet maps each input field to an OracleField:
 * date fields go through generateDateParts, which adds INT part fields computed in SQL, and other
 * fields are mapped directly. A geometry column is added when the feature set has geometry. All
 * these steps share one pair of name sets, so display and internal names stay unique across the
 * table. After DataLoaderOracle writes the rows, the table source is wrapped in a SELECT that
 * appends the date-part columns.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.core.geometry.Envelope;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.EsriFieldType;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AddFeatureSetParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.GeometryBBoxUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.db.DataLoaderOracle;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.services.OracleSpatialReferenceService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.Lists;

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

import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;

public class FeatureSetImporter {
    private final AddFeatureSetParameters.FeatureSet featureSet;
    private final OracleRunner sqlRunner;
    private final OracleIndexService indexService;
    private final OracleSpatialReferenceService wktImporterService;
    private final String connectorId;
    private final SpatialType spatialType;

    public FeatureSetImporter(AddFeatureSetParameters.FeatureSet featureSet, DataSource dataSource, OracleIndexService indexService,
                              OracleSpatialReferenceService wktImporterService,
                              String connectorId, SpatialType spatialType) {
        this.featureSet = featureSet;
        // The runner is created here from the data source and is used both to create the table and
        // to load it.
        sqlRunner = new OracleRunner(dataSource);
        this.indexService = indexService;
        this.wktImporterService = wktImporterService;
        this.connectorId = connectorId;
        this.spatialType = spatialType;
    }

    public OracleDataset importFeatureSet(ResultReceiver receiver, CancellationService cancellationService) {
        // fieldsToLoad holds physical columns, datePartFields holds computed parts that never
        // reach the table, and sqlForDateFields holds one SELECT-list fragment per date field.
        List<OracleField> fieldsToLoad = new ArrayList<>();
        List<OracleField> datePartFields = new ArrayList<>();
        List<String> sqlForDateFields = new ArrayList<>();
        Set<String> usedNames = new HashSet<>();
        Set<String> usedInternalNames = new HashSet<>();
        // Fields are handled in input order, so earlier fields claim names first, and a date
        // field's parts claim theirs right after the parent.
        for (Field field : featureSet.getFields()) {
            if (field.getType().isDateType()) {
                Triple<OracleField, List<OracleField>, String> datePartsData = generateDateParts(field, usedNames, usedInternalNames);
                fieldsToLoad.add(datePartsData.getLeft());
                datePartFields.addAll(datePartsData.getMiddle());
                sqlForDateFields.add(datePartsData.getRight());
            } else if (field.getType() != EsriFieldType.BLOB && field.getType() != EsriFieldType.RASTER) {
                // BLOB fields are not loaded
                String sanitizedName = FieldUtils.ArcGISNameSanitizer.cleanName(field.getName());
                // The internal name is derived from the raw name and made unique, while the
                // display name is only sanitized. Both are recorded so later fields and the shape
                // column avoid them.
                String internalName = OracleUtils.getValidInternalFieldName(field.getName(), usedInternalNames);
                OracleField oracleField = new OracleField.Builder(sanitizedName, FieldConverter.getDatasetFieldType(field))
                        .withInternalName(internalName)
                        .withAlias(field.alias)
                        .build();
                fieldsToLoad.add(oracleField);
                usedNames.add(oracleField.getName());
                usedInternalNames.add(oracleField.getInternalName());
            }
        }

        String shapeFieldName = null;
        // A geometry column needs both a geometry type and a spatial reference. The name shape
        // gets a unique variant if a field already holds it, and the extent is the bounding box of
        // all features in the spatial reference ensured in the database.
        if (featureSet.getGeometryType() != null && featureSet.getSpatialReference() != null) {
            shapeFieldName = OracleUtils.getValidFieldName("shape", usedNames);
            SpatialReferenceSde spatialReferenceSde = wktImporterService.ensureSpatialReference(featureSet.getSpatialReference());
            Envelope bbox = GeometryBBoxUtils.getBBox(featureSet.getSpatialReference(), featureSet.getFeatures());
            OracleField geometryField = new OracleField.Builder(shapeFieldName, FieldType.GEOMETRY)
                    .withInternalName(OracleUtils.getValidInternalFieldName(shapeFieldName, usedInternalNames))
                    .withGeometryType(featureSet.getGeometryType())
                    .withExtent(new ExtentSde(bbox.getXMin(), bbox.getYMin(), bbox.getXMax(), bbox.getYMax(),
                            spatialReferenceSde))
                    .withDisplayField(featureSet.getDisplayFieldName())
                    .withSpatialType(spatialType)
                    .withAlias("Location")
                    .build();
            fieldsToLoad.add(geometryField);
        }
        // The table name starts with FS_, and the reference is handed to the receiver before
        // loading begins, so it is registered even if loadData fails or is cancelled.
        CatalogTable catalogTable = OracleUtils.generateRandomTable(sqlRunner, "FS_");
        receiver.addReference(new Reference(Reference.Type.TABLE, catalogTable.getName()));
        // Key fields are the loaded fields whose display name equals the object id field name; the
        // list is empty when none match, for example when sanitizing changed that name.
        List<OracleField> keyFields = fieldsToLoad.stream()
                .filter(f -> f.getName().equals(featureSet.getObjectIdFieldName()))
                .collect(Collectors.toList());
        // Only fieldsToLoad become table columns; the loader also gets the key fields and the
        // cancellation service.
        DataLoaderOracle loader = new DataLoaderOracle(catalogTable, sqlRunner, fieldsToLoad, keyFields, indexService, cancellationService);
        loader.loadData(featureSet.getFeatures().iterator());
        // The entity type lists the stored fields followed by the date parts, so consumers see the
        // parts as fields even though the table lacks them.
        List<OracleField> datasetFields = Lists.newArrayList(fieldsToLoad);
        datasetFields.addAll(datePartFields);
        EntityType<OracleField> entityType = new EntityType<>(
                keyFields.stream().map(com.esri.insights.api.analysis.Field::getName).collect(Collectors.toList()),
                datasetFields);
        // Without date fields, the source reads just the stored columns, by internal name.
        List<String> columns = fieldsToLoad.stream()
                .map(OracleField::getInternalName)
                .collect(Collectors.toList());
        SourceDatabase<QuerySpecification> source = new OracleSourceTable(catalogTable, columns);
        // date part columns are computed on top of the loaded table
        if (!ListUtils.isEmpty(sqlForDateFields)) {
            // Each fragment is already comma-joined, so several date fields with several parts
            // each still yield one flat list, such as SELECT t.*, parts of A, parts of B FROM the
            // quoted table aliased t.
            String sqlQuery = String.format("SELECT t.*, %s FROM %s t", StringUtils.join(sqlForDateFields, ", "), ENQUOTER.enquote(catalogTable));
            QuerySpecification querySpec = QuerySpecification.newInstance(sqlQuery);
            // The column list widens to every dataset field, and the table source becomes the
            // inner source of the SQL source.
            columns = datasetFields.stream().map(OracleField::getInternalName).collect(Collectors.toList());
            source = new OracleSourceSql(querySpec, columns, source);
        }
        return new OracleDataset.Builder()
                .withName("Layer")
                .withConnectorId(connectorId)
                .withEntityTypes(Collections.singletonList(entityType))
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withSource(source)
                .build();
    }

    /**
     * Returns the stored date field on the left, its generated part fields in the middle and their
     * SELECT-list SQL on the right. The parent's sanitized name and internal name are claimed
     * before the parts are generated, so no part can take them.
     */
    private static Triple<OracleField, List<OracleField>, String> generateDateParts(Field field, Set<String> usedNames, Set<String> usedInternalNames) {
        String sanitizedName = FieldUtils.ArcGISNameSanitizer.cleanName(field.getName());
        usedNames.add(sanitizedName);
        String internalName = OracleUtils.getValidInternalFieldName(field.getName(), usedInternalNames);
        usedInternalNames.add(internalName);
        FieldType datasetFieldType = FieldConverter.getDatasetFieldType(field);
        // This temporary field, without child links, only drives part generation; its quoted
        // internal name becomes the operand of each part expression.
        OracleField tempDateField = new OracleField.Builder(field.getName(), datasetFieldType)
                .withInternalName(internalName)
                .withAlias(field.getAlias())
                .build();
        List<OracleField> generatedParts = DateComponentUtils.createDateComponentFields(tempDateField, usedNames, usedInternalNames);
        // The stored field is rebuilt with the same settings plus the part names as child fields,
        // which links the parent to its parts in the dataset.
        OracleField dateField = new OracleField.Builder(field.getName(), datasetFieldType)
                .withInternalName(internalName)
                .withAlias(field.getAlias())
                .withChildFields(generatedParts.stream().map(com.esri.insights.api.analysis.Field::getName).collect(Collectors.toList()))
                .build();
        return Triple.of(dateField, generatedParts, DateComponentUtils.createDateComponentsSql(generatedParts));
    }
}
