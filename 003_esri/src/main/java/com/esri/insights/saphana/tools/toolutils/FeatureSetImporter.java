/*
 * Turns a FeatureSet's attributes and geometries into a new, randomly named HANA table and returns
 * a static dataset over it. importFeatureSet first maps the feature fields through loadNewFields,
 * collecting key fields, stored fields, derived date-component fields and names already taken. It
 * adds a shape column only when both a geometry type and a spatial reference are present. It then
 * creates and fills the table with DataLoaderHana. The dataset's source is the plain table, or,
 * when date fields exist, a query that computes the date components over that table at read time.
 */
package com.esri.insights.saphana.tools.toolutils;

import com.esri.core.geometry.Envelope;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.AddFeatureSetParameters.FeatureSet;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.api.utils.GeometryBBoxUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import static com.esri.insights.api.analysis.State.STATIC;
import static com.esri.insights.api.utils.ListUtils.merge;
import static com.esri.insights.saphana.DateComponentUtils.createDateComponentFields;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static java.lang.String.format;
import static java.util.Collections.singletonList;

/**
 * Loads an array of points and polygons with attributes and uses loaded values
 * to create dataset by importing features into HANA table.
 * <p>
 * It assumes that geometry in the feature set has a single type (points or polygon)
 */
public class FeatureSetImporter {

    private final FeatureSet featureSet;
    private final HanaSpatialReferenceService hanaSpatialReferenceService;
    private final String connectorId;
    private final HanaSQLRunner sqlRunner;

    public FeatureSetImporter(FeatureSet featureSet,
                              HanaSpatialReferenceService hanaSpatialReferenceService,
                              String connectorId,
                              HanaSQLRunner sqlRunner
    ) {
        this.featureSet = featureSet;
        this.hanaSpatialReferenceService = hanaSpatialReferenceService;
        this.connectorId = connectorId;
        this.sqlRunner = sqlRunner;
    }

    /**
     * Date components are not stored columns, so they are computed in a wrapping SELECT. Each
     * component's expression is aliased to its quoted internal name. For one component with
     * expression E and internal name d_year over table fs_x, this gives SELECT c.*, E AS "d_year"
     * FROM (SELECT * FROM "fs_x" t) c.
     */
    private static HanaQuery buildDateComponentSql(List<HanaField> dateComponentFields, CatalogTable table) {
        StringJoiner expressionFromDateParts = new StringJoiner(", ");

        for (HanaField field : dateComponentFields) {
            expressionFromDateParts.add(format("%s AS %s", field.getExpression(), ENQUOTER.enquote(field.getInternalName())));
        }

        StringTemplate template = new StringTemplate("SELECT c.*, ${dates} FROM (SELECT * FROM ${table} t) c")
                .put("dates", expressionFromDateParts.toString())
                .put("table", ENQUOTER.enquote(table));

        return HanaQuery.newInstance(template.build());
    }

    /**
     * Builds the field lists, creates and loads the table, then builds the dataset. Every step
     * uses the same sqlRunner, and only the data load gets the cancellation service.
     */
    public HanaDataset importFeatureSet(ResultReceiver receiver, CancellationService cancellationService) {
        // Only a non-date field whose name equals this object-id name becomes a key field.
        String keyFieldName = featureSet.getObjectIdFieldName();

        List<HanaField> keyFields = new ArrayList<>();
        List<HanaField> fieldsToLoad = new ArrayList<>();
        List<HanaField> dateComponents = new ArrayList<>();
        // Both name sets are shared by every field and generated component, so each new name is
        // chosen against all names taken so far.
        Set<String> usedNames = new HashSet<>();
        Set<String> usedInternalNames = new HashSet<>();
        loadNewFields(keyFieldName, keyFields, fieldsToLoad, dateComponents, usedNames, usedInternalNames);

        // Without both a geometry type and a spatial reference, no shape column is added and the
        // dataset has attributes only.
        if (featureSet.getGeometryType() != null && featureSet.getSpatialReference() != null) {
            // The shape column's name is derived from "shape" and checked against the names
            // already taken by attribute fields.
            String shapeFieldName = HanaUtils.getValidFieldName("shape", usedNames);
            // The extent is the bounding box of all features in the set's spatial reference, and
            // it is stored on the shape field.
            Envelope bbox = GeometryBBoxUtils.getBBox(featureSet.getSpatialReference(), featureSet.getFeatures());
            HanaField shapeField = new HanaField.Builder(shapeFieldName, FieldType.GEOMETRY)
                    .withGeometryType(featureSet.getGeometryType())
                    .withExtent(new HanaExtent(bbox.getXMin(),
                            bbox.getYMin(),
                            bbox.getXMax(),
                            bbox.getYMax(),
                            hanaSpatialReferenceService.from(featureSet.getSpatialReference())))
                    .withAlias("Location")
                    .build();
            fieldsToLoad.add(shapeField);
        }

        // The table name is generated with the prefix fs_.
        CatalogTable newTable = HanaUtils.generateRandomTable(sqlRunner, "fs_");
        // The table is registered with the receiver before loading, so the reference is recorded
        // even if loadData throws.
        receiver.addReference(new Reference(Reference.Type.TABLE, newTable.getName()));

        // Only fieldsToLoad become table columns; date components are left out because they are
        // derived in SQL.
        DataLoaderHana loader = new DataLoaderHana(newTable, fieldsToLoad, keyFields, sqlRunner, cancellationService);
        loader.loadData(featureSet.getFeatures().iterator());

        // The entity exposes the key names plus both the stored fields and the date components, so
        // consumers see the components as ordinary fields.
        EntityType<HanaField> entity = new EntityType<>(keyFields.stream().map(AbstractField::getName).collect(Collectors.toList()), merge(fieldsToLoad, dateComponents));

        SourceDatabase<HanaQuery> source;

        // With no date fields, the table itself is the source, limited to the stored columns.
        if (dateComponents.isEmpty()) {
            List<String> columns = fieldsToLoad.stream().map(HanaField::getInternalName).collect(Collectors.toList());
            source = new HanaSourceTable(newTable, columns);
        } else {

            HanaQuery hanaQuery = buildDateComponentSql(dateComponents, newTable);

            // The column list includes component internal names, because the wrapping query in
            // hanaQuery produces them next to the table's own columns.
            List<String> columns = entity.getFields().stream().map(HanaField::getInternalName).collect(Collectors.toList());
            HanaSourceTable sourceTable = new HanaSourceTable(newTable, columns);
            source = new HanaSourceSql(hanaQuery, columns, sourceTable);

        }

        return new HanaDataset.Builder()
                .withName("Layer")
                .withConnectorId(connectorId)
                .withEntityTypes(singletonList(entity))
                .withState(STATIC)
                .withCreated(Instant.now().toEpochMilli())
                .withSource(source)
                .build();
    }

    /**
     * Fills the output lists and name sets from the feature set's fields in their given order.
     * Date-typed fields get component fields and are never key fields.
     */
    private void loadNewFields(String keyFieldName, List<HanaField> keyFields, List<HanaField> fieldsToLoad, List<HanaField> dateComponents, Set<String> usedNames, Set<String> usedInternalNames) {
        for (Field field : featureSet.getFields()) {

            FieldType fieldType = FieldConverter.getDatasetFieldType(field);

            if (field.getType().isDateType()) {

                // The date field's own name is reserved in both sets before its components are
                // named, so no component can take it.
                usedNames.add(field.getName());
                usedInternalNames.add(field.getName());

                List<HanaField> fieldComponents = createDateComponentFields(new HanaField.Builder(field.getName(), fieldType).build(), usedNames, usedInternalNames);
                dateComponents.addAll(fieldComponents);

                // Child field names are taken only from this field's components.
                fieldsToLoad.add(new HanaField.Builder(field.getName(), fieldType)
                        .withInternalName(field.getName())
                        .withChildFields(fieldComponents.stream().map(AbstractField::getName).collect(Collectors.toList()))
                        .build());
            } else {

                HanaField toLoad = new HanaField.Builder(field.getName(), fieldType).build();

                fieldsToLoad.add(toLoad);
                usedNames.add(toLoad.getName());
                usedInternalNames.add(toLoad.getName());

                if (field.getName().equals(keyFieldName)) {
                    keyFields.add(toLoad);
                }
            }
        }
    }

}
