/*
 * Copies an in-memory feature set into a new PostgreSQL table and returns a static dataset that
 * reads it back. importFeatureSet turns each incoming field into a stored PostgresField and drops
 * BLOB and raster fields. It hands date fields to generateDateParts, which adds derived date-part
 * fields that are never stored but are computed by SQL at query time. A geometry column is
 * appended only when the set has both a geometry type and a spatial reference, with its extent
 * taken from the features. The two name sets built in importFeatureSet are shared with
 * generateDateParts, so generated names are checked against those already taken.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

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
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DataLoaderPostgres;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.PostgresIdentifierUtils;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.jdbc.SourceDatabase;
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

public class FeatureSetImporter {

    /**
     * Supplies the fields, features, geometry type, spatial reference, display field and object id
     * field name; only importFeatureSet reads it.
     */
    private final AddFeatureSetParameters.FeatureSet featureSet;
    /**
     * Built from the DataSource in the constructor and shared by table naming and the loader.
     */
    private final PostgreSQLRunner sqlRunner;
    private final PostgresIndexService indexService;
    /**
     * Used only to obtain the SpatialReferenceSde stored in the shape field's extent.
     */
    private final SpatialReferenceService wktImporterService;
    private final String connectorId;
    /**
     * Copied onto the shape field when one is created.
     */
    private final SpatialType spatialType;

    /**
     * Constructs FeatureSetImporter.
     *
     * @param featureSet         the feature set to import
     * @param dataSource         the data source
     * @param indexService       the index service
     * @param wktImporterService the wkt importer service
     */
    public FeatureSetImporter(AddFeatureSetParameters.FeatureSet featureSet,
                              DataSource dataSource,
                              PostgresIndexService indexService,
                              SpatialReferenceService wktImporterService,
                              String connectorId,
                              SpatialType spatialType) {
        this.featureSet = featureSet;
        this.sqlRunner = new PostgreSQLRunner(dataSource);
        this.indexService = indexService;
        this.wktImporterService = wktImporterService;
        this.connectorId = connectorId;
        this.spatialType = spatialType;
    }

    /**
     * Generate date part fields and sql from a regular date field
     *
     * @param field             the date field
     * @param usedNames         used names
     * @param usedInternalNames used internal names
     * @return date parts
     */
    private static Triple<PostgresField, List<PostgresField>, String> generateDateParts(Field field,
                                                                                       Set<String> usedNames,
                                                                                       Set<String> usedInternalNames) {


        String name = FieldUtils.ArcGISNameSanitizer.cleanName(field.getName());
        usedNames.add(name);
        // The display name goes into usedNames and the valid internal name into usedInternalNames
        // before the parts are generated, so the date parts and later fields are named against
        // them.
        String internalName = PostgresIdentifierUtils.getValidUnescapedFieldName(field.getName(), usedInternalNames);
        usedInternalNames.add(internalName);
        // Throwaway field that only carries name, internal name, alias, table and type into
        // createDateComponentFields; no table is set on it.
        final PostgresField tempDateField = new PostgresField.Builder(field.getName(), FieldConverter.getDatasetFieldType(
                field)).withInternalName(internalName).withAlias(field.getAlias()).build();
        // Receives the shared name sets so the date-part fields are named against every name taken
        // so far in the set.
        List<PostgresField> generatedParts = DateComponentUtils
                .createDateComponentFields(tempDateField.getName(),
                                           tempDateField.getInternalName(),
                                           tempDateField.getAlias(),
                                           tempDateField.getTable(),
                                           usedNames,
                                           usedInternalNames,
                                           tempDateField.getType());

        // Rebuilt with the part names as child fields, which links the stored date column to its
        // derived parts in the dataset.
        PostgresField dateField = new PostgresField.Builder(field.getName(), FieldConverter.getDatasetFieldType(field))
                .withInternalName(internalName)
                .withAlias(field.getAlias())
                .withChildFields(generatedParts.stream().map(PostgresField::getName).collect(Collectors.toList()))
                .build();

        // Left is the column that gets stored, middle holds the derived parts that exist only in
        // the dataset, and right is the SQL that computes those parts from the stored column.
        return Triple.of(dateField,
                         generatedParts,
                         DateComponentUtils.createDateComponentsSql(generatedParts));

    }

    /**
     * Imports a feature set into database table
     *
     * @param receiver receives the reference to the created table
     * @return dataset representing feature set
     */
    public PostgresDataset importFeatureSet(ResultReceiver receiver, CancellationService cancellationService) {

        // fieldsToLoad become the physical table columns; datePartFields are added to the dataset
        // only; sqlForDateFields gets one SQL fragment per date field, in field order.
        List<PostgresField> fieldsToLoad = new ArrayList<>();
        final List<PostgresField> datePartFields = new ArrayList<>();
        final List<String> sqlForDateFields = new ArrayList<>();

        // Shared across all fields of the set, so a later field is named against what earlier
        // fields and their date parts already use.
        final Set<String> usedNames = new HashSet<>();
        final Set<String> usedInternalNames = new HashSet<>();

        for (final Field field : featureSet.getFields()) {
            if (field.getType().isDateType()) {
                Triple<PostgresField, List<PostgresField>, String> datePartsData = generateDateParts(field,
                                                                                                    usedNames,
                                                                                                    usedInternalNames);
                // Only the date column itself is stored; its parts are kept aside for the dataset
                // and the query built at the end.
                fieldsToLoad.add(datePartsData.getLeft());
                datePartFields.addAll(datePartsData.getMiddle());
                sqlForDateFields.add(datePartsData.getRight());

            } else if (field.getType() == EsriFieldType.BLOB || field.getType() == EsriFieldType.RASTER) {
                // skip blob & raster fields
                continue;
            } else {
                // Other fields get a cleaned display name and an internal name made valid against
                // the internal names used so far.
                String name = FieldUtils.ArcGISNameSanitizer.cleanName(field.getName());
                String internalName = PostgresIdentifierUtils.getValidUnescapedFieldName(field.getName(),
                                                                                         usedInternalNames);
                final PostgresField pgField = new PostgresField.Builder(name, FieldConverter.getDatasetFieldType(field))
                        .withInternalName(internalName)
                        .withAlias(field.alias)
                        .build();
                fieldsToLoad.add(pgField);
                // Recorded after building so the shape field name and later fields are checked
                // against them.
                usedNames.add(pgField.getName());
                usedInternalNames.add(pgField.getInternalName());
            }
        }

        PostgresField shapeField = null;
        // Without both a geometry type and a spatial reference no shape column is made, and no
        // spatial index is built below.
        if (featureSet.getGeometryType() != null && featureSet.getSpatialReference() != null) {
            // Derives the shape column name from "shape", checked against the display names used
            // so far.
            String shapeFieldName = PGUtils.getValidFieldName("shape", usedNames);

            // Returns the SDE spatial reference that goes into the shape field's extent.
            SpatialReferenceSde spatialReferenceSde = wktImporterService.ensureSpatialReference(featureSet.getSpatialReference());
            // The bounding box is computed over all features before loading; the loader later asks
            // getFeatures for a new iterator, so the features are read twice.
            Envelope bbox = GeometryBBoxUtils.getBBox(featureSet.getSpatialReference(), featureSet.getFeatures());
            shapeField = new PostgresField.Builder(shapeFieldName, FieldType.GEOMETRY)
                    .withGeometryType(featureSet.getGeometryType())
                    .withExtent(new ExtentSde(bbox.getXMin(),
                                              bbox.getYMin(),
                                              bbox.getXMax(),
                                              bbox.getYMax(),
                                              spatialReferenceSde))
                    .withDisplayField(featureSet.getDisplayFieldName())
                    .withSpatialType(spatialType)
                    .withAlias("Location")
                    .build();
            fieldsToLoad.add(shapeField);
        }
        // The table name is reported to the receiver before any data is written, so the table is
        // recorded even if the load below throws or is cancelled.
        final CatalogTable catalogTable = PGUtils.generateRandomTable(sqlRunner, "fs_");
        receiver.addReference(new Reference(Reference.Type.TABLE, catalogTable.getName()));

        // Key fields are matched by display name against the object id field name; when the set
        // names no object id field, or cleanName changed that name, the list is empty.
        List<PostgresField> keyFields = fieldsToLoad.stream()
                .filter(f -> f.getName().equals(featureSet.getObjectIdFieldName()))
                .collect(Collectors.toList());

        // Only the stored fields go to the loader; the derived date parts never become table
        // columns.
        DataLoaderPostgres loader = new DataLoaderPostgres(catalogTable,
                                                           sqlRunner,
                                                           fieldsToLoad,
                                                           keyFields,
                                                           cancellationService);
        // Reads the features through a new iterator and writes them into the table.
        loader.loadData(featureSet.getFeatures().iterator());
        if (shapeField != null) {
            // The spatial index is built after the load, on the table that now holds the data.
            this.indexService.newSpatialIndex(catalogTable.getName(), shapeField, cancellationService);
        }

        // Stored fields first, then every date part, matching the query below, which puts the part
        // expressions after *.
        List<PostgresField> datasetFields = Lists.newArrayList(fieldsToLoad);
        datasetFields.addAll(datePartFields);

        EntityType<PostgresField> entityType = new EntityType<>(keyFields.stream().map(PostgresField::getName).collect(
                Collectors.toList()),
                                                                datasetFields);

        // Without date fields the dataset reads the table directly through its stored columns.
        List<String> columns = fieldsToLoad.stream().map(PostgresField::getInternalName).collect(Collectors.toList());
        SourceDatabase<PostgresQuerySpec> source = new PostgresSourceTable(catalogTable, columns);

        // With date fields the table source is wrapped in a query that adds the parts; two date
        // fields give SELECT *, <parts of first>, <parts of second> FROM the quoted table, and the
        // column list grows to include the part internal names.
        if (!ListUtils.isEmpty(sqlForDateFields)) {
            String sqlQuery = String.format("SELECT *, %s FROM %s",
                                            StringUtils.join(sqlForDateFields, ", "),
                                            IdentifierEnquoterPostgres.ENQUOTER.enquote(catalogTable));

            columns = datasetFields.stream()
                    .map(PostgresField::getInternalName)
                    .collect(Collectors.toList());
            source = new PostgresSourceSql(new PostgresQuerySpec(sqlQuery), columns, source);
        }

        // Marked static, with the creation time in epoch milliseconds and the fixed name Layer.
        return new PostgresDataset.Builder()
                .withName("Layer")
                .withConnectorId(connectorId)
                .withEntityTypes(Collections.singletonList(entityType))
                .withState(State.STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withSource(source)
                .build();
    }
}
