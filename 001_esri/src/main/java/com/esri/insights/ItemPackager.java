/*
 * Builds a zip package from an item's JSON and its results. streamItemOut writes item.json, then
 * addResultsToZipStream walks each result and sends datasets through packageDataToStream, which
 * picks the single-entity or multi-entity path. Each path writes one numbered .data entry per
 * entity type through addEntityTypeToZipEntry, which streams query rows via a MessagePackWriter.
 * The PackageResult records those paths return become package.json, written after all data
 * entries. An exception from the item or results steps adds an ERROR.txt entry instead of reaching
 * the caller.
 */
package com.esri.insights;

import com.esri.insights.api.Connector;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.msgpack.MessagePackWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.util.stream.Collectors.toList;

public class ItemPackager {

  /**
   * Chunk size in bytes that addZipEntry uses when copying a stream into the current zip entry.
   */
  private static final int PACKAGE_BYTE_LENGTH = 1024;

  public ItemPackager(ConnectorStore connectorStore) {
    this.connectorStore = connectorStore;
  }

  /**
   * Used only in addEntityTypeToZipEntry, to create a connector from each dataset's connector id
   * for querying rows.
   */
  private final ConnectorStore connectorStore;

  private static void addItemToZipStream(
    ZipOutputStream zos,
    String itemJson)
    throws IOException {
    byte[] bytes = itemJson.getBytes(StandardCharsets.UTF_8);
    InputStream itemStream = new ByteArrayInputStream(bytes);
    addZipEntry(zos, "item.json", itemStream);
  }

  private static void addMetadataToZipStream(
    InsightsPackage.PackageType type,
    ZipOutputStream zos,
    Map<String, PackageResult> packagedItems)
    throws IOException {
    // Each id maps to its PackageResult in the caller's insertion order, so package.json lists
    // datasets in the same order as the results map.
    String metadataJson = JsonUtils.toJson(new InsightsPackage(type, packagedItems));
    InputStream targetStream = new ByteArrayInputStream(metadataJson.getBytes(StandardCharsets.UTF_8));
    addZipEntry(zos, "package.json", targetStream);
  }

  /**
   * Turns the selected field names, in order, into BaseField descriptions copied from the
   * dataset's fields, so the package metadata matches the columns written to the data file.
   */
  private static <F extends Field> List<BaseField> getResultFields(
    Dataset<F> dataset,
    List<String> fields) {
    return fields.stream().map(name -> {
      F f = dataset.getField(name);
      // A display field or child field outside the selected list is dropped, so no field refers to
      // a column missing from the file. For example, child fields [a, b] with selection [a, c]
      // keep only [a].
      return new BaseField.Builder(f.getName(), f.getType())
        .withAlias(f.getAlias())
        .withGeometryType(f.getGeometryType())
        .withExtent(f.getExtent())
        .withRole(f.getRole())
        .withDisplayField(fields.contains(f.getDisplayField()) ? f.getDisplayField() : null)
        .withChildFields(f.getChildFields().stream().filter(fields::contains).collect(toList()))
        .withDrawingInfo(f.getDrawingInfo()).build();
    }).collect(toList());
  }

  /**
   * Maps each entity type related to entityType to the key fields used to join with it. In either
   * direction, ONE_TO_MANY joins on the left side's keys and any other cardinality on the right
   * side's keys.
   */
  private static <F extends Field> Map<EntityType<F>, List<String>> getNeighbours(
    final EntityType<F> entityType,
    final List<Relationship<EntityType<F>>> relationships) {
    final Map<EntityType<F>, List<String>> neighboursAndKeyFieldsToJoinOn = new LinkedHashMap<>();
    for (Relationship<EntityType<F>> relationship : relationships) {
      // Entity types are matched by identity. A relationship with entityType on both sides takes
      // only this branch, and a neighbour seen twice keeps the key fields from the later
      // relationship.
      if (relationship.getLeft() == entityType) {
        List<String> keyFields;
        if (relationship.getCardinality() == Relationship.Cardinality.ONE_TO_MANY) {
          keyFields = entityType.getKeyFieldNames();
        } else {
          keyFields = relationship.getRight().getKeyFieldNames();
        }
        neighboursAndKeyFieldsToJoinOn.put(relationship.getRight(), keyFields);
      } else if (relationship.getRight() == entityType) {
        List<String> keyFields;
        if (relationship.getCardinality() == Relationship.Cardinality.ONE_TO_MANY) {
          keyFields = relationship.getLeft().getKeyFieldNames();
        } else {
          keyFields = entityType.getKeyFieldNames();
        }
        neighboursAndKeyFieldsToJoinOn.put(relationship.getLeft(), keyFields);
      }
    }
    return neighboursAndKeyFieldsToJoinOn;
  }

  /**
   * Opens a new entry, copies the whole stream into it in PACKAGE_BYTE_LENGTH chunks, then closes
   * the entry, so the next entry starts cleanly.
   */
  private static void addZipEntry(
    ZipOutputStream zos,
    String fileName,
    InputStream stream)
    throws IOException {
    byte[] bytes = new byte[PACKAGE_BYTE_LENGTH];
    ZipEntry zipEntry = new ZipEntry(fileName);
    zos.putNextEntry(zipEntry);
    int length;
    // read returns -1 at end of stream, which ends the copy.
    while ((length = stream.read(bytes)) >= 0) {
      zos.write(bytes, 0, length);
    }
    zos.closeEntry();
  }

  /**
   * Starts an ERROR.txt entry holding the exception message. If a data entry is still open,
   * putNextEntry closes it first.
   */
  private static void createErrorZipEntry(
    ZipOutputStream zipOutputStream,
    Exception e)
    throws IOException {
    ZipEntry zipEntry = new ZipEntry("ERROR.txt");
    zipOutputStream.putNextEntry(zipEntry);
    zipOutputStream.write(String.format("Create package failed." + " The contents of the zip file might be incomplete." + "Error: %s",
      e.getMessage()).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Builds an OR of WITHIN spatial conditions, one for each query that carries a map geometry.
   * Returns null when there are no queries or none has a geometry, which means no row filter.
   */
  private static <F extends Field> FilterParams.Compound getCompoundGeometryFilters(
    Dataset<F> dataset,
    List<SnapshotParameters.Query> queries) {
    if (queries != null && !queries.isEmpty()) {
      List<FilterParams.Condition> filters = queries.stream().map(q -> {
          if (q.getMapGeometry() != null) {
            // The dataset's first GEOMETRY field is the one filtered. If the dataset has no such
            // field, the IllegalStateException reaches streamItemOut and becomes ERROR.txt.
            F geometryField = dataset.getFields().stream()
              .filter(f -> f.getType() == FieldType.GEOMETRY)
              .findFirst()
              .orElseThrow(() -> new IllegalStateException("missing geometry field"));
            return new FilterParams.Spatial(geometryField.getName(), FilterParams.Spatial.Operator.WITHIN, q.getMapGeometry(), null);
          }
          return null;
        }
      ).filter(Objects::nonNull).collect(toList());
      return filters.isEmpty() ? null : new FilterParams.Compound(filters, FilterParams.Compound.Operator.OR);
    }
    return null;
  }

  /**
   * Writes the whole package to out. The results map gives ids and their results; the queries map,
   * which may be null, gives each id's queries, which narrow fields and add spatial filters.
   */
  public void streamItemOut(
    InsightsPackage.PackageType packageType,
    OutputStream out,
    String itemJson,
    Map<String, Result> packageDatasetResults,
    Map<String, List<SnapshotParameters.Query>> packageDatasetQueries) throws IOException {
    // close does nothing here, so code that closes this wrapper leaves the caller's stream open;
    // the caller still owns out.
    ZipOutputStream zos = new ZipOutputStream(out) {
      @Override
      public void close() {
      }
    };
    try {
      // Sets the highest Deflater compression level.
      zos.setLevel(9);
      addItemToZipStream(zos, itemJson);
      addResultsToZipStream(packageType, zos, packageDatasetResults, packageDatasetQueries);
    } catch (Exception e) {
      createErrorZipEntry(zos, e);
    } finally {
      // finish writes the zip's central directory, even after an error, without closing out.
      zos.finish();
    }
  }

  /**
   * Writes data entries for every dataset result, then package.json describing all results.
   */
  private void addResultsToZipStream(
    InsightsPackage.PackageType packageType,
    ZipOutputStream zos,
    Map<String, Result> packageResults,
    Map<String, List<SnapshotParameters.Query>> packageDatasetQueries)
    throws IOException {
    Map<String, PackageResult> packagedItems = new LinkedHashMap<>();
    for (Map.Entry<String, Result> datasetQuery : packageResults.entrySet()) {
      String id = datasetQuery.getKey();
      Result result = packageResults.get(id);
      // A missing queries map or a missing id both give null queries, which means all fields and
      // no spatial filter.
      List<SnapshotParameters.Query> queries = packageDatasetQueries == null ? null : packageDatasetQueries.getOrDefault(id, null);
      if (result instanceof Dataset) {
        packagedItems.put(id, packageDataToStream(zos, id, (Dataset) result, queries));
      } else {
        // A result that is not a Dataset gets no data file, only its metadata with an empty file
        // list.
        PackageResult packageResult = new PackageResult(result, new ArrayList<>());
        packagedItems.put(id, packageResult);
      }
    }
    // Written last so it can list the data files produced above.
    addMetadataToZipStream(packageType, zos, packagedItems);
  }

  private <F extends Field>
    PackageResult packageDataToStream(
    ZipOutputStream zos,
    String id,
    Dataset<F> dataset,
    List<SnapshotParameters.Query> queries)
    throws IOException {
    // More than one entity type needs per-entity files with join keys; otherwise one file is
    // enough.
    if (dataset.getEntityTypes().size() > 1) {
      Collection<F> fields = dataset.getFields();
      List<EntityType<F>> entityTypes = dataset.getEntityTypes();
      return packageMultiDataset(id, dataset, queries, fields, entityTypes, zos);
    }
    return packageSingleDataset(id, dataset, queries, zos);
  }

  /**
   * Packages a dataset with one entity type into the single file <id>_1.data. An empty entity-type
   * list makes get(0) throw, which ends in ERROR.txt.
   */
  private <F extends Field> PackageResult packageSingleDataset(
    String id,
    Dataset<F> dataset,
    List<SnapshotParameters.Query> queries,
    ZipOutputStream zos) throws IOException {
    EntityType<F> entityType = dataset.getEntityTypes().get(0);
    List<String> keyFields = entityType.getKeyFieldNames();
    List<String> selectFields;
    // Key fields come first, followed by every query's out fields, with duplicates removed. For
    // example, keys [id] with out fields [name, id] and [pop] give [id, name, pop].
    if (queries != null && !queries.isEmpty()) {
      selectFields = Stream.concat(keyFields.stream(),
        queries.stream()
          .map(SnapshotParameters.Query::getOutFields)
          .flatMap(List::stream))
        .distinct()
        .collect(toList());
    } else {
      selectFields = dataset.getFields().stream()
        .map(Field::getName)
        .collect(toList());
    }
    List<BaseField> resultFields = getResultFields(dataset, selectFields);
    EntityType<BaseField> resultEntityType = new EntityType<>(keyFields, resultFields);
    PackageItem outDataset = new PackageItem(dataset.getName(), Collections.singletonList(resultEntityType), new ArrayList<>());
    FilterParams.Compound compoundFilters = getCompoundGeometryFilters(dataset, queries);
    String dataFile = String.format("%s_1.data", id);
    addEntityTypeToZipEntry(dataset, zos, dataFile, selectFields, compoundFilters);
    // The single file has no related files, so its relation map is empty.
    return new PackageResult(outDataset, Collections.singletonList(new PackageResult.FileEntityType(dataFile, new LinkedHashMap<>())));
  }

  /**
   * Writes one file per entity type, named <id>_1.data, <id>_2.data and so on in entity order. It
   * then records, for each file, the other files it joins to and the key fields to join on, and
   * rebuilds the relationships over the result entity types.
   */
  private <F extends Field> PackageResult packageMultiDataset(
    String id,
    Dataset<F> dataset,
    List<SnapshotParameters.Query> queries,
    Collection<F> fields,
    List<EntityType<F>> entityTypesToImport,
    ZipOutputStream zos) throws IOException {
    // queryFields is used only for membership checks, so duplicates do not matter.
    List<String> queryFields;
    if (queries != null && !queries.isEmpty()) {
      queryFields = queries.stream()
        .map(SnapshotParameters.Query::getOutFields)
        .flatMap(List::stream)
        .collect(toList());
    } else {
      queryFields = dataset.getFields().stream()
        .map(Field::getName)
        .collect(toList());
    }
    List<Relationship<EntityType<F>>> relationships = new ArrayList<>();
    // Keeps only relationships whose two ends are both being imported, so every neighbour found
    // later has a data file.
    for(Relationship<EntityType<F>> rel : dataset.getRelationships()) {
      if (entityTypesToImport.contains(rel.getLeft()) && entityTypesToImport.contains(rel.getRight())) {
        relationships.add(rel);
      }
    }
    Map<EntityType<F>, EntityType<BaseField>> entityToResultEntity = new LinkedHashMap<>();
    Map<EntityType<F>, String> entityToFile = new LinkedHashMap<>();
    Map<EntityType<F>, Map<EntityType<F>, List<String>>> entityToRel = new LinkedHashMap<>();
    FilterParams.Compound compoundFilters = getCompoundGeometryFilters(dataset, queries);

    int enumerate = 1;

    for (EntityType<F> entityType : entityTypesToImport) {
      List<String> outFields = new LinkedList<>();
      // Starts with the entity's own fields that are part of the dataset and requested by the
      // queries.
      outFields.addAll(entityType.getFields()
        .stream()
        .filter(fields::contains)
        .map(Field::getName)
        .filter(queryFields::contains)
        .collect(toList()));
      // A LinkedHashSet keeps insertion order and stores each key field once, even when it is both
      // a native key and a join key.
      Set<F> nonNativeKeyFields = entityType.getKeyFields(dataset.getFields())
        .stream()
        .collect(StreamUtils.toLinkedHashSet());
      Map<EntityType<F>, List<String>> joinKeyFields = getNeighbours(entityType, relationships);
      // Adds the fields needed to join with each neighbour, so every file carries the columns its
      // relations point to.
      joinKeyFields.forEach((neighbour, neighbourKeyFields) -> neighbourKeyFields.forEach(f -> nonNativeKeyFields.add(dataset.getField(f))));
      entityToRel.put(entityType, joinKeyFields);
      // Key fields already requested are not added twice.
      outFields.addAll(nonNativeKeyFields.stream()
        .map(Field::getName).filter(n -> !outFields.contains(n))
        .collect(toList()));
      List<String> keyFields = entityType.getKeyFieldNames();
      List<BaseField> resultFields = getResultFields(dataset, outFields);
      EntityType<BaseField> resultEntity = new EntityType<>(keyFields, resultFields);
      entityToResultEntity.put(entityType, resultEntity);
      String dataFile = String.format("%s_%s.data", id, enumerate);
      entityToFile.put(entityType, dataFile);
      // Each entity's rows are filtered by the same spatial conditions.
      addEntityTypeToZipEntry(dataset, zos, dataFile, outFields, compoundFilters);
      enumerate++;
    }
    // Built only after every entity has its file name, because relations can point to later
    // entities.
    List<PackageResult.FileEntityType> fileRel = new ArrayList<>();
    for (Map.Entry<EntityType<F>, EntityType<BaseField>> entry : entityToResultEntity.entrySet()) {
      EntityType<F> sourceEntityType = entry.getKey();
      String resultFileName = entityToFile.get(sourceEntityType);
      // Turns neighbour entity types into their file names. For example, {"abc_2.data": ["id"]}
      // means join with file 2 on id.
      Map<String, List<String>> related = entityToRel.get(sourceEntityType).entrySet().stream()
        .collect(Collectors.toMap(e -> entityToFile.get(e.getKey()), Map.Entry::getValue));
      fileRel.add(new PackageResult.FileEntityType(resultFileName, related));
    }
    // Each relationship's ends are replaced with the result entity types built above; cardinality
    // is kept.
    List<Relationship<EntityType<BaseField>>> finalRelationships = dataset.getRelationships()
      .stream()
      .map(r -> {
        EntityType<BaseField> left = entityToResultEntity.get(r.getLeft());
        EntityType<BaseField> right = entityToResultEntity.get(r.getRight());
        return new Relationship<>(left, right, r.getCardinality());
      }).collect(toList());
    List<EntityType<BaseField>> resultEntities = new ArrayList<>(entityToResultEntity.values());
    PackageItem outDataset = new PackageItem(dataset.getName(), resultEntities, finalRelationships);
    return new PackageResult(outDataset, fileRel);
  }

  /**
   * Writes one data entry by querying the dataset's connector for outFields with the given filter.
   * Rows go straight to the MessagePackWriter, with geometry in WKB.
   */
  private <F extends Field, D extends Dataset<F>> void addEntityTypeToZipEntry(
    D dataset, ZipOutputStream zos, String dataFile, List<String> outFields, FilterParams.Condition filters) throws IOException {

    ZipEntry zipEntry = new ZipEntry(dataFile);
    zos.putNextEntry(zipEntry);
    MessagePackWriter messagePackWriter = new MessagePackWriter(zos, dataset, outFields);
    try {
      Connector<D> connector = connectorStore.create(dataset.getConnectorId());
      QueryService<D> queryService = connector.getQueryService();
      // The query calls messagePackWriter.write for each row, so rows are not collected in memory
      // here.
      queryService.queryStream(dataset, outFields, filters, null, messagePackWriter::write,
        QueryService.GeometryFormat.WKB, null, null);
      messagePackWriter.close(null);
    } catch (Exception e) {
      // A query failure is passed to the writer's close and not rethrown, so the entry is still
      // closed and packaging goes on with the next entity.
      messagePackWriter.close(e);
    }
    zos.closeEntry();
  }
}
