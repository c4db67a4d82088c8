/*
 * Turns the features produced by a geoprocessing step into a PostgreSQL-backed result dataset.
 * generateDataset gets a table name from PGUtils.generateRandomTable with prefix gp_ and reports
 * it. It then asks createFields for the field list, which maps each layer field through
 * createPostgresAlphanumericFields and appends an optional geometry field from
 * createPostgresGeometryField. Date fields without a domain are expanded into date-part fields
 * whose SQL is collected in datePartSql as a side effect, so that list is complete only after
 * createFields returns. Stored fields are loaded by saveToUserManaged; then a SELECT over the
 * table adds the date-part expressions and the caller's where text, and createEntityType
 * recomputes geometry extents when the output spatial reference differs from the layer's.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.CodedValueDomainDataset;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.DataLoaderPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class GPToolUtils {

    private GPToolUtils() {
    }

    /**
     * keyFieldName and inputShapeField must be non-null, since keyFieldName.equals and
     * inputShapeField.getExtent() are called on every run, and where is pasted verbatim after the
     * table name, so it must be empty or a complete clause such as WHERE x > 1.
     */
    public static PostgresDataset generateDataset(java.util.Collection<Field> featureLayerFields,
                                                  FeatureLayerGeometryField featureLayerGeometryField,
                                                  Iterator<Feature> featureIterator,
                                                  String keyFieldName,
                                                  Dataset<PostgresField> inputDataset,
                                                  PostgreSQLRunner sqlRunner,
                                                  String outGeometryName,
                                                  PostgresField inputShapeField,
                                                  String datasetName,
                                                  ExtentService extentService,
                                                  String where,
                                                  ResultReceiver resultReceiver,
                                                  CancellationService cancellationService) {

        // The table reference goes to the receiver before any data is written, so it is recorded
        // even when the load below fails or is cancelled.
        CatalogTable resultsTable = PGUtils.generateRandomTable(sqlRunner, "gp_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, resultsTable.getName()));

        // Filled by createFields with one SQL fragment per expanded date field.
        List<String> datePartSql = new ArrayList<>();
        List<PostgresField> fields = createFields(inputDataset, featureLayerFields, datePartSql, featureLayerGeometryField, resultsTable.getName(), inputShapeField, outGeometryName);
        // Keys are matched on field name, so a name that no field carries gives an empty key list.
        List<PostgresField> keyFields = fields.stream().filter(f -> keyFieldName.equals(f.getName())).collect(Collectors.toList());
        // Fields whose role reports a date part are dropped, since the query computes them and the
        // table does not store them; fields with no role are kept.
        List<PostgresField> fieldsMinusDatePart = fields.stream()
                .filter(f -> f.getRole() == null || !f.getRole().isDatePart())
                .collect(Collectors.toList());

        // Writes the features into the new table using only the stored fields.
        saveToUserManaged(resultsTable, sqlRunner, fieldsMinusDatePart, keyFields, featureIterator, cancellationService);

        String query;
        // With where set to WHERE a > 1 and no date parts this gives SELECT * FROM <quoted table>
        // WHERE a > 1; with an empty where the query simply ends in a space.
        if (datePartSql.isEmpty()) {
            query = String.format("SELECT * FROM %s %s", IdentifierEnquoterPostgres.ENQUOTER.enquote(resultsTable), where);
        } else {
            query = String.format("SELECT *, %s FROM %s %s",
                                  StringUtils.join(datePartSql, ", "),
                                  IdentifierEnquoterPostgres.ENQUOTER.enquote(resultsTable),
                                  where);
        }
        // The entity type keeps every field, date parts included, and takes the output spatial
        // reference from the input shape field's extent; the same query is handed on for any
        // extent recalculation.
        EntityType<PostgresField> newEntityType = createEntityType(featureLayerGeometryField,
                                                                   fields,
                                                                   keyFields.stream().map(AbstractField::getName).collect(Collectors.toList()),
                                                                   query,
                                                                   inputShapeField.getExtent().getSpatialReference(),
                                                                   extentService,
                                                                   cancellationService);
        PostgresQuerySpec querySpec = new PostgresQuerySpec(query);
        // Dataset columns come from the entity type, so they include the date-part internal names.
        List<String> finalColumns = newEntityType.getFields().stream()
                .map(PostgresField::getInternalName)
                .collect(Collectors.toList());
        PostgresSourceTable sourceTable;
        // When date parts exist the table source lists only stored columns, because the parts
        // exist only in the query result and not in the table.
        if (datePartSql.isEmpty()) {
            sourceTable = new PostgresSourceTable(resultsTable, finalColumns);
        } else {
            List<String> tableColumns = fieldsMinusDatePart.stream()
                    .map(PostgresField::getInternalName)
                    .collect(Collectors.toList());
            sourceTable = new PostgresSourceTable(resultsTable, tableColumns);
        }
        // The table source is wrapped in the query in both cases, so the where text applies even
        // when there are no date parts.
        SourceDatabase<PostgresQuerySpec> source = new PostgresSourceSql(querySpec, finalColumns, sourceTable);

        // The connector id comes from the input dataset, and no source items are attached.
        return new PostgresDataset.Builder()
                .withConnectorId(inputDataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(newEntityType))
                .withName(datasetName)
                .withSourceItems(null)
                .withState(State.STATIC)
                .withSource(source)
                .build();
    }

    /**
     * Hands the stored fields, key fields and feature iterator to DataLoaderPostgres, which writes
     * the rows into resultTable.
     */
    private static void saveToUserManaged(CatalogTable resultTable,
                                          PostgreSQLRunner sqlRunner,
                                          List<PostgresField> fields,
                                          List<PostgresField> keyFields,
                                          Iterator<Feature> featureIterator,
                                          CancellationService cancellationService) {
        //create a table and load data
        DataLoaderPostgres dataLoader = new DataLoaderPostgres(resultTable, sqlRunner, fields, keyFields, cancellationService);
        dataLoader.loadData(featureIterator);

    }

    /**
     * Returns an immutable list with the alphanumeric fields first, each date field followed by
     * its parts, and the geometry field last if there is one; datePartSql is appended to along the
     * way.
     */
    private static List<PostgresField> createFields(Dataset<PostgresField> inputDataset,
                                                    Collection<Field> featureLayerFields,
                                                    List<String> datePartSql,
                                                    FeatureLayerGeometryField fsGeometryField,
                                                    String tableName,
                                                    PostgresField inputShapeField,
                                                    String outGeometryName) {
        ImmutableList.Builder<PostgresField> fieldBuilder = ImmutableList.builder();

        //map all fl fields to postgres fields
        fieldBuilder.addAll(createPostgresAlphanumericFields(inputDataset, featureLayerFields, datePartSql, tableName));

        //add shape field if there is one
        final Optional<PostgresField> geomField = createPostgresGeometryField(fsGeometryField, inputShapeField, outGeometryName);
        if (geomField.isPresent()) {
            fieldBuilder.add(geomField.get());
        }

        return fieldBuilder.build();
    }

    /**
     * Maps layer fields in order. usedFieldNames starts with every layer field name, so generated
     * date-part names are checked against fields not yet processed, while usedInternalNames grows
     * as the loop goes.
     */
    private static List<PostgresField> createPostgresAlphanumericFields(Dataset<PostgresField> inputDataset, Collection<Field> featureLayerFields, List<String> datePartSql, String tableName) {
        final Set<String> usedFieldNames = featureLayerFields.stream()
                .map(Field::getName)
                .collect(Collectors.toSet());
        final Set<String> usedInternalNames = new HashSet<>();
        List<PostgresField> datasetFields = new ArrayList<>();
        for (Field field : featureLayerFields) {
            // The internal name is the last dot-separated part, so a qualified name such as t.pop
            // is stored as pop while the display name stays t.pop.
            String internalName = getUnqualifiedFieldName(field.name);
            usedInternalNames.add(internalName);

            // Prefers the alias the input dataset has for a field of the same name, so aliases
            // carry over to the result; otherwise the layer field's own alias is used.
            final String originalAlias = inputDataset.hasField(field.getName()) ? inputDataset.getField(field.getName()).getAlias() : field.alias;

            // Only date fields without a domain are expanded; a date field with a domain takes the
            // else branch and keeps its domain instead.
            if (field.getType().isDateType() && field.getDomain() == null) {
                // TIMESTAMP is passed as the source type here, and the stored date field below
                // also uses TIMESTAMP, whatever the layer's date type.
                List<PostgresField> datePartFields = DateComponentUtils.createDateComponentFields(field.name,
                                                                                                  internalName,
                                                                                                  originalAlias,
                                                                                                  tableName,
                                                                                                  usedFieldNames,
                                                                                                  usedInternalNames,
                                                                                                  FieldType.TIMESTAMP);

                List<String> childFields = datePartFields.stream().map(PostgresField::getName).collect(Collectors.toList());

                // Stored date column, linked to its parts through their names as child fields.
                PostgresField dateField = new PostgresField.Builder(field.name, FieldType.TIMESTAMP)
                        .withInternalName(internalName)
                        .withAlias(originalAlias)
                        .withChildFields(childFields)
                        .withTable(tableName)
                        .build();

                datasetFields.add(dateField);
                datasetFields.addAll(datePartFields);

                // One fragment per expanded date field, later joined with commas into the SELECT
                // list.
                datePartSql.add(DateComponentUtils.createDateComponentsSql(datePartFields));
            } else {
                CodedValueDomainDataset codedValueDomainDataset = null;
                // A domain is carried as a CodedValueDomainDataset; fields without one get null.
                if (field.getDomain() != null) {
                    codedValueDomainDataset = new CodedValueDomainDataset(field.getDomain());
                }
                datasetFields.add(new PostgresField.Builder(field.name, FieldConverter.getDatasetFieldType(field))
                                          .withInternalName(internalName)
                                          .withAlias(originalAlias)
                                          .withTable(tableName)
                                          .withGdbDomain(codedValueDomainDataset)
                                          .build()

                );
            }
        }

        return datasetFields;
    }

    /**
     * Returns a geometry field only when the layer geometry has both a name and a geometry type;
     * otherwise no shape column is created. The field is named outGeometryName rather than the
     * layer's name and takes its spatial type from the input shape field.
     */
    private static Optional<PostgresField> createPostgresGeometryField(FeatureLayerGeometryField fsGeometryField, PostgresField inputShapeField, String outGeometryName) {
        if (fsGeometryField.getName() != null && fsGeometryField.getGeometryType() != null) {
            //get the sr
            final SpatialReference layerSpatialReference = fsGeometryField.getGeometryExtent()
                    .getSpatialReference();
            // Built from the layer's wkid, latest wkid and wkt.
            SpatialReferenceSde resultSR = new SpatialReferenceSde(layerSpatialReference.getWkid(),
                                                                   layerSpatialReference.getLatestWkid(),
                                                                   layerSpatialReference.getWkt(),
                                                                   layerSpatialReference.getWkid());
            if (layerSpatialReference.getWkid() == null || layerSpatialReference.getWkid() == 0) {
                // no wkid: fall back to the spatial reference of the input shape field
                resultSR = inputShapeField.getExtent().getSpatialReference();
            }

            // The bounds are the layer's own extent, paired with whichever spatial reference was
            // chosen above.
            final ExtentSde extent = new ExtentSde(fsGeometryField.getGeometryExtent()
                                                           .getXmin(),
                                                   fsGeometryField.getGeometryExtent()
                                                           .getYmin(),
                                                   fsGeometryField.getGeometryExtent()
                                                           .getXmax(),
                                                   fsGeometryField.getGeometryExtent()
                                                           .getYmax(), resultSR);
            //create PostgresField for geometry field
            final PostgresField field = new PostgresField.Builder(outGeometryName, FieldType.GEOMETRY)
                    .withAlias("Location")
                    .withGeometryType(fsGeometryField.getGeometryType())
                    .withExtent(extent)
                    .withDrawingInfo(fsGeometryField.getDrawingInfo())
                    .withDisplayField(fsGeometryField.getDisplayField())
                    .withSpatialType(inputShapeField.getSpatialType())
                    .build();

            return Optional.of(field);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Splits on a literal dot (escaped because split takes a regex) and keeps the last part:
     * schema.table.col gives col, a name without dots comes back unchanged, and a. gives a because
     * split drops trailing empty strings.
     */
    private static String getUnqualifiedFieldName(String fieldName) {
        final String[] split = fieldName.split("\\.");
        return split[split.length - 1];
    }

    /**
     * Builds the entity type for the result dataset. When the output sr differs from the layer sr,
     * the extents of geometry fields are recalculated in the output sr.
     *
     * @param flGeometryField  fl geometry field
     * @param postgresFields   postgres fields
     * @param keyFields        key fields
     * @param sourceQuery      source query for data
     * @param outSR            output sr
     * @param extentService    extent service
     * @param cancellationService cancellation service
     * @return adjusted entity type for result dataset
     */
    private static EntityType<PostgresField> createEntityType(FeatureLayerGeometryField flGeometryField, List<PostgresField> postgresFields, List<String> keyFields, String sourceQuery, SpatialReferenceSde outSR, ExtentService extentService, CancellationService cancellationService) {
        // When the layer's spatial reference already equals the output one, the fields are used
        // unchanged and no extent query runs.
        if (outSR.equals(flGeometryField.getGeometryExtent().getSpatialReference())) {
            return new EntityType<>(keyFields, postgresFields);
        }
        // Otherwise each field is copied through a builder, and only geometry fields whose SDE
        // srid differs from the output one get a new extent.
        List<PostgresField> fields = postgresFields.stream()
                .map(f -> {
                    PostgresField.Builder fieldBuilder = new PostgresField.Builder(f);
                    if (f.getType() == FieldType.GEOMETRY) {
                        ExtentSde fieldSr = f.getExtent();
                        if (fieldSr.getSpatialReference().getSdesrid() != outSR.getSdesrid()) {//the test of sr is not very robust
                            // The new extent is computed by ExtentService from the full result
                            // query, where text included, on this field's internal column in the
                            // output spatial reference.
                            ExtentSde newExtent = extentService.calculateExtent(sourceQuery, f.getInternalName(), outSR, f.getSpatialType(), f.getGeometryType(), cancellationService);
                            fieldBuilder = fieldBuilder.withExtent(newExtent);
                        }
                    }
                    return fieldBuilder.build();
                })
                .collect(Collectors.toList());
        return new EntityType<>(keyFields, fields);
    }
}
