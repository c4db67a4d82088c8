/*
 * Turns a stream of features into a dataset backed by a new HANA table. generateDataset creates a
 * randomly named table and derives field definitions from the layer fields, plus an optional
 * geometry field placed last. It loads the features into that table through DataLoaderHana and
 * then wraps the table in a SQL source. Date fields are expanded into date-component fields, and
 * createAlphanumericFields appends one SQL fragment per date field to the datePartSql list that
 * generateDataset owns. Because of this, the fields must be created before the query is built.
 * Component fields are left out of the physical table and are computed by the final SELECT.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.utils.FieldConverter;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.saphana.DateComponentUtils;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.IdentifierEnquoterHANA;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaFieldType;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.dataset.source.HanaSourceTable;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.toolutils.DataLoaderHana;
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

public final class HanaGPToolUtils {

  private HanaGPToolUtils() {
  }

  /**
   * Writes every feature from the iterator into resultsTable, consuming the iterator, and returns
   * the same table object it was given, so callers' resultTable and resultsTable refer to one
   * table.
   */
  private static CatalogTable saveToUserManaged(CatalogTable resultsTable, List<HanaField>fields, List<HanaField> keyFields, Iterator<Feature> featureIterator, HanaSQLRunner sqlRunner,
                                                CancellationService cancellationService) {

    DataLoaderHana dataLoader = new DataLoaderHana(resultsTable, fields, keyFields, sqlRunner, cancellationService);
    dataLoader.loadData(featureIterator);

    return resultsTable;
  }


  static HanaDataset generateDataset(
      Collection<Field> featureLayerFields, FeatureLayerGeometryField featureLayerGeometryField,
      Iterator<Feature> featureIterator, String keyFieldName,
      Dataset<HanaField> inputDataset,
      String outGeometryName, String datasetName, String where,
      HanaSpatialReferenceService hanaSpatialReferenceService, HanaSQLRunner sqlRunner, ResultReceiver resultReceiver,
      CancellationService cancellationService) {

    // The new table name gets the "gp_" prefix, and the table is registered on the result receiver
    // as a TABLE reference before any data is written.
    CatalogTable resultsTable = HanaUtils.generateRandomTable(sqlRunner, "gp_");
    resultReceiver.addReference(new Reference(Reference.Type.TABLE, resultsTable.getName()));

    List<String> datePartSql = new ArrayList<>();
    List<HanaField> fields = createFields(
            inputDataset,
            featureLayerFields, datePartSql, featureLayerGeometryField, outGeometryName, resultsTable, hanaSpatialReferenceService);

    // Selects the fields whose name equals keyFieldName; the result is empty if none match, and a
    // null keyFieldName throws NullPointerException here.
    List<HanaField> keyFields =
            fields.stream().filter(f -> keyFieldName.equals(f.getName())).collect(Collectors.toList());

    // Keeps fields with no role or a non-date-part role; these are the columns that actually exist
    // in the stored table and that the loader writes.
    List<HanaField> fieldsMinusDatePart = fields.stream().filter(f -> f.getRole() == null || !f.getRole().isDatePart()).collect(Collectors.toList());
    CatalogTable resultTable = saveToUserManaged(resultsTable, fieldsMinusDatePart, keyFields, featureIterator, sqlRunner, cancellationService);


    // The entity type lists every field, including date-component fields, so finalColumns covers
    // both stored and computed columns.
    EntityType<HanaField> entityType = new EntityType<>(keyFields.stream().map(AbstractField::getName).collect(Collectors.toList()), fields);

    List<String> finalColumns = entityType.getFields().stream().map(HanaField::getInternalName).collect(Collectors.toList());

    HanaQuery querySpec;
    SourceDatabase<HanaQuery> tableSource;
    // With no date fields, every field is a stored column and the query is a plain SELECT.
    // Otherwise the date-component expressions are appended to the select list, e.g. two date
    // fields give "SELECT *, <frag1>, <frag2> FROM ...". In both branches the where string is
    // appended as given after the enquoted table name.
    if (datePartSql.isEmpty()) {
      querySpec = new HanaQuery(String.format("SELECT * FROM %s %s", IdentifierEnquoterHANA.ENQUOTER.enquote(resultTable), where), null);
      tableSource = new HanaSourceTable(resultsTable, finalColumns);
    } else {
      querySpec = new HanaQuery(
              String.format("SELECT *, %s FROM %s %s", StringUtils.join(datePartSql, ", "), IdentifierEnquoterHANA.ENQUOTER.enquote(resultsTable), where), null);

      // The table source lists only stored columns here, while finalColumns also names the
      // computed date-component columns produced by the query.
      List<String> tableColumns = fieldsMinusDatePart.stream().map(HanaField::getInternalName).collect(Collectors.toList());
      tableSource = new HanaSourceTable(resultTable, tableColumns);
    }
    HanaSourceSql source = new HanaSourceSql(querySpec, finalColumns, tableSource);

    // The connector id comes from the input dataset, and the result is marked STATIC.
    return new HanaDataset.Builder().withConnectorId(inputDataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(entityType))
            .withName(datasetName)
            .withState(State.STATIC)
            .withSource(source).build();
  }

  /**
   * Alphanumeric fields keep the layer order, with each date field followed by its components, and
   * the geometry field, if any, is added last to an immutable list.
   */
  private static List<HanaField> createFields(
      Dataset<HanaField> inputDataset, Collection<Field> layerFields, List<String> datePartSql, FeatureLayerGeometryField layerGeometryField, String outGeometryField,
      CatalogTable table, HanaSpatialReferenceService hanaSpatialReferenceService) {

    ImmutableList.Builder<HanaField> fieldBuilder = ImmutableList.builder();

    fieldBuilder.addAll(createAlphanumericFields(inputDataset, layerFields, datePartSql, table));

    createGeometryField(layerGeometryField, table, outGeometryField, hanaSpatialReferenceService).ifPresent(fieldBuilder::add);

    return fieldBuilder.build();
  }

  private static List<HanaField> createAlphanumericFields(Dataset<HanaField> inputDataset, Collection<Field> layerFields, List<String> datePartSql, CatalogTable table) {
    List<HanaField> fields = new ArrayList<>();
    // Both name sets start with every layer field name and are shared across all
    // createDateComponentFields calls in the loop.
    Set<String> usedFieldNames = layerFields.stream().map(Field::getName).collect(Collectors.toSet());
    Set<String> usedFieldInternalNames = new HashSet<>(usedFieldNames);

    for (Field field : layerFields) {
      // Prefers the alias of the same-named field in the input dataset and falls back to the layer
      // field's own alias.
      String originalAlias = inputDataset.hasField(field.getName())
              ? inputDataset.getField(field.getName()).getAlias()
              : field.alias;
      if (field.getType().isDateType()) {
        // A date field becomes a parent field that records its component field names as children
        // and has no catalog id, followed by the component fields themselves and one SQL fragment
        // in datePartSql.
        List<HanaField> dateComponentFields = DateComponentUtils.createDateComponentFields(field,
                usedFieldNames, usedFieldInternalNames);

        List<String> childFields = dateComponentFields.stream().map(AbstractField::getName).collect(Collectors.toList());
        HanaField dateField = new HanaField.Builder(field.getName(), FieldConverter.getDatasetFieldType(field))
                .withAlias(originalAlias)
                .withChildFields(childFields).build();
        fields.add(dateField);

        fields.addAll(dateComponentFields);
        datePartSql.add(DateComponentUtils.createDateComponentsSql(dateComponentFields));
      } else {
        // Other fields map to the results-table column of the same name through their catalog id.
        fields.add(new HanaField.Builder(field.getName(), FieldConverter.getDatasetFieldType(field))
                .withAlias(originalAlias)
                .withCatalogID(CatalogId.createColumn(table.getSchema(), table.getName(), field.getName()))
                .build());
      }
    }

    return fields;
  }

  private static Optional<HanaField> createGeometryField(FeatureLayerGeometryField flGeometryField, CatalogTable table, String outGeometryField,
                                                        HanaSpatialReferenceService hanaSpatialReferenceService) {
    // A geometry field is produced only when the layer geometry has both a name and a geometry
    // type; otherwise the dataset has no location field.
    if (flGeometryField.getName() != null && flGeometryField.getGeometryType() != null) {
      Extent extent = flGeometryField.getGeometryExtent();
      HanaExtent extentSqlServer =
              new HanaExtent(extent.getXmin(), extent.getYmin(), extent.getXmax(), extent.getYmax(), hanaSpatialReferenceService.from(extent.getSpatialReference()));
      // The field is named outGeometryField and aliased "Location", but its catalog id points at
      // the column named after the layer's geometry field. Its extent is rebuilt with the spatial
      // reference mapped by hanaSpatialReferenceService.
      HanaField field = new HanaField.Builder(outGeometryField, FieldType.GEOMETRY)
              .withAlias("Location")
              .withGeometryType(flGeometryField.getGeometryType())
              .withHanaFieldType(HanaFieldType.ST_GEOMETRY)
              .withExtent(extentSqlServer)
              .withDrawingInfo(flGeometryField.getDrawingInfo())
              .withDisplayField(flGeometryField.getDisplayField())
              .withCatalogID(CatalogId.createColumn(table.getSchema(), table.getName(), flGeometryField.getName()))
              .build();

      return Optional.of(field);
    }
    return Optional.empty();
  }

}
