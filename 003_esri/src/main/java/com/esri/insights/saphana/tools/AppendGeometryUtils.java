/*
 * Builds the metadata and SQL that turn the HANA append-geometry join into a result dataset.
 * createResultDataset chooses a layout. When normalization is requested and the source keys are
 * not all among the fields that share the join fields' cardinality, the non-key fields that do
 * share it move, along with the new shape, into their own entity type. Otherwise the shape stays
 * at the grain of the source rows: it is either added to the source entity type or, when that type
 * already holds a geometry, placed in a new entity type keyed by renamed copies of the source
 * keys. updateKeyFieldInShapeTableToMatchExistingPoints issues one UPDATE on the copied append
 * table, so appended points that land on existing source points take those points' keys, while the
 * rest are shifted past the source key maxima.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.saphana.CardinalityServiceHana;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.dataset.source.HanaSourceJoin;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Stream;

import static com.esri.insights.api.FieldType.GEOMETRY;
import static com.esri.insights.api.GeometryType.POINT;
import static com.esri.insights.api.analysis.State.STATIC;
import static com.esri.insights.api.utils.FieldUtils.getDisplayField;
import static com.esri.insights.api.utils.ListUtils.merge;
import static com.esri.insights.api.utils.StreamUtils.toLinkedMap;
import static com.esri.insights.saphana.CardinalityServiceHana.getUpdatedRelationships;
import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;
import static java.lang.String.format;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public interface AppendGeometryUtils {

    /**
     * A false normalized flag always gives the denormalized layout. A true flag also gives it when
     * every source key field shares the join fields' cardinality, and gives the normalized layout
     * otherwise. Example: with source key id, a report of {name} moves name into a new entity
     * type, while a report that also contains id falls back to the denormalized layout.
     */
    static HanaDataset createResultDataset(HanaSQLRunner sqlRunner,
                                           HanaDataset sourceDataset,
                                           EntityType<HanaField> sourceEntityType,
                                           List<HanaField> sourceJoinFields,
                                           HanaField newKeyField,
                                           Collection<HanaField> sourceKeyFields,
                                           HanaQuery specWithNewKey,
                                           SourceJoin<HanaQuery> source,
                                           HanaField newShapeField,
                                           boolean normalized,
                                           CancellationService cancellationService) {
        if (normalized) {
            // This is the only step of the layout choice that receives the runner and the
            // cancellation service.
            Collection<HanaField> sourceFieldsWithSameCardinality = new CardinalityServiceHana(sqlRunner).getFieldsThatHaveSameCardinality(
                    sourceDataset,
                    sourceJoinFields,
                    cancellationService);
            if (sourceFieldsWithSameCardinality.containsAll(sourceKeyFields)) {
                // if source keys are scalar fields, that have same cardinality as join fields, append all new fields to source entity type
                // key doesn't exist anymore, can not make normalized table
                return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, specWithNewKey, newShapeField, source);
            } else {
                // Keys of every entity type, not just the source entity type, are gathered and
                // de-duplicated, so no entity type loses a key field to the new entity type.
                final List<HanaField> allKeyFields = sourceDataset.getEntityTypes().stream()
                                                                  .map(e -> e.getKeyFields(sourceDataset.getFields()))
                                                                  .flatMap(Collection::stream)
                                                                  .distinct()
                                                                  .collect(toList());
                Collection<HanaField> nonKeyFieldsWithSameCardinality = sourceFieldsWithSameCardinality.stream()
                                                                                                       .filter(f -> !allKeyFields.contains(f))
                                                                                                       .collect(toList());
                // create new entity type with all fields that has same cardinality as key field
                return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, source, newShapeField, nonKeyFieldsWithSameCardinality);
            }
        } else {
            return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, specWithNewKey, newShapeField, source);
        }
    }

    /**
     * Moves the given fields out of every source entity type into one new entity type that is
     * keyed by the new key field and carries the new shape, then links that type to the source
     * entity type.
     */
    private static HanaDataset createNormalizedDataset(HanaDataset sourceDataset,
                                                       EntityType<HanaField> sourceEntityType,
                                                       HanaField newKeyField,
                                                       SourceDatabase<HanaQuery> source,
                                                       HanaField newShapeField, Collection<HanaField> sourceFieldsWithSameCardinality) {
        // fields with same cardinality, plus new key field, plus new geometry field
        final List<HanaField> newEntityFields = new ArrayList<>(sourceFieldsWithSameCardinality);
        // The shape's display field is chosen from the moved fields plus the new key. It is
        // computed before the shape itself is added, so the shape cannot be chosen.
        newEntityFields.add(newKeyField);
        newEntityFields.add(new HanaField.Builder(newShapeField)
                                    .withDisplayField(getDisplayField(newEntityFields))
                                    .build());
        // The new entity type has a single key, the new key field; each moved field and the shape
        // hang off it.
        final EntityType<HanaField> newEntityType = new EntityType<>(
                singletonList(newKeyField.getName()),
                newEntityFields);
        // remove source fields with same cardinality, and add a new entity type
        final List<EntityType<HanaField>> finalEntityTypes =
                merge(sourceDataset.getEntityTypes()
                              .stream().map(e -> {
                              // remove fields with same cardinality
                              List<HanaField> updatedFields = e.getFields().stream()
                                                                     .filter(f -> !sourceFieldsWithSameCardinality.contains(f))
                                                                     .collect(toList());
                              // Key names are kept as they were. Moved fields never include a key
                              // of any entity type, so every kept key name still refers to a field
                              // that remains.
                              return new EntityType<>(e.getKeyFieldNames(), updatedFields);
                          }),
                      Stream.of(newEntityType));
        // ONE_TO_MANY runs from the new type to the source type: one new key, and so one shape,
        // can serve many source rows, as when several rows share the same join values.
        final Relationship<EntityType<HanaField>> relationship = new Relationship<>(
                newEntityType,
                sourceEntityType,
                Relationship.Cardinality.ONE_TO_MANY);
        // The merged list, including the new link, is passed with the rebuilt entity types to
        // getUpdatedRelationships, because the source types were replaced by new objects with
        // fewer fields.
        final List<Relationship<EntityType<HanaField>>> finalRelationships =
                getUpdatedRelationships(merge(sourceDataset.getRelationships(), Stream.of(relationship)),
                                               finalEntityTypes,
                                               null);
        // State mixes the source's state with STATIC and warnings start empty, the same as in both
        // denormalized results.
        HanaDataset.Builder newDataset = new HanaDataset.Builder()
                .withSource(source)
                .withName(sourceDataset.getName())
                .withConnectorId(sourceDataset.getConnectorId())
                .withEntityTypes(finalEntityTypes)
                .withState(State.mix(sourceDataset.getState(), State.STATIC))
                .withRelationships(finalRelationships)
                .withWarnings(emptyList());
        return newDataset.build();
    }

    /**
     * Keeps one shape per source row. If the source entity type already has a GEOMETRY field, the
     * shape goes to a new entity type keyed by renamed copies of the source keys; otherwise it is
     * added to the source entity type itself.
     */
    private static HanaDataset createDenormalizedDataset(HanaDataset sourceDataset,
                                                         EntityType<HanaField> sourceEntityType,
                                                         Collection<HanaField> sourceKeyFields,
                                                         HanaQuery specWithNewKey,
                                                         HanaField newShapeField, SourceJoin<HanaQuery> source) {
        if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == GEOMETRY)) {
            // create a unique key field
            Map<HanaField, HanaField> newKeys = sourceKeyFields.stream()
                                                                         .collect(toLinkedMap(f -> f, f -> {
                                                                             // Each copy gets a name unique among all of the
                                                                             // dataset's field names and uses that name as its
                                                                             // internal name too, so the SELECT below can alias
                                                                             // the original key column to it. Example: key id
                                                                             // already exists among the field names, so
                                                                             // getValidFieldName returns a different name, and
                                                                             // the query gains a column id AS that name.
                                                                             final String name = HanaUtils.getValidFieldName(f.getName(), sourceDataset.getFields().stream().map(Field::getName).collect(toSet()));
                                                                             return new HanaField.Builder(f).withName(name).withInternalName(name).build();
                                                                         }));
            // Wraps the spec that already carries the new key and appends the aliased copies after
            // all its columns; the linked map keeps the aliases in source key order.
            HanaQuery hanaQuery = HanaQuery.newInstance(format("SELECT s.*,%s FROM (%s) s",
                                                               newKeys.entrySet().stream()
                                                                                  .map(e -> ENQUOTER.enquote(e.getKey().getInternalName()) + " AS " + ENQUOTER.enquote(e.getValue().getInternalName()))
                                                                                  .collect(joining(",")),
                                                               specWithNewKey.getTableSource()),
                                                        specWithNewKey
            );
            // create a new entity type for key fields
            EntityType<HanaField> newEntityType = new EntityType<>(
                    newKeys.values().stream().map(AbstractField::getName).collect(toList()),
                    merge(newKeys.values(),
                                Stream.of(new HanaField.Builder(newShapeField)
                                                  .withDisplayField(getDisplayField(sourceEntityType.getFields()))
                                                  .build())));
            // ONE_TO_ONE because the copied keys come from the same row as the source keys, so
            // each row of the new entity matches exactly one source row.
            Relationship<EntityType<HanaField>> relationship = new Relationship<>(
                    newEntityType,
                    sourceEntityType,
                    Relationship.Cardinality.ONE_TO_ONE);
            List<EntityType<HanaField>> finalEntityTypes =
                    merge(sourceDataset.getEntityTypes(), Stream.of(newEntityType));
            // Relationships are merged as given. The source below keeps its join structure, and
            // only its query is swapped for the aliased one so that the copied key columns exist
            // in the data.
            List<Relationship<EntityType<HanaField>>> finalRelationships =
                    merge(sourceDataset.getRelationships(),
                          Stream.of(relationship));
            // create a new source to keep keys mapping
            HanaSourceJoin sourceJoin = new HanaSourceJoin(hanaQuery,
                                                                    source.getLeftSource(),
                                                                    source.getRightSource(),
                                                                    source.getJoinType(),
                                                                    source.getJoinConditions(),
                                                                    source.getRenamedColumns());
            return new HanaDataset.Builder()
                    .withName(sourceDataset.getName())
                    .withConnectorId(sourceDataset.getConnectorId())
                    .withEntityTypes(finalEntityTypes)
                    .withState(State.mix(sourceDataset.getState(), STATIC))
                    .withRelationships(finalRelationships)
                    .withWarnings(emptyList())
                    .withSource(sourceJoin)
                    .build();
        } else {
            // append the new geometry field to the source entity type
            List<EntityType<HanaField>> entityTypes =
                    sourceDataset.getEntityTypes().stream()
                                 .map(e -> {
                              // The source entity type is found by equality and rebuilt with the
                              // shape appended, with the display field chosen from that type's
                              // existing fields. Every other entity type passes through unchanged;
                              // if no type is equal, the list comes back without the shape.
                              if (Objects.equals(e, sourceEntityType)) {
                                  return new EntityType<>(sourceEntityType.getKeyFieldNames(),
                                                                merge(sourceEntityType.getFields(),
                                                                            Stream.of(new HanaField.Builder(newShapeField)
                                                                                              .withDisplayField(getDisplayField(sourceEntityType.getFields()))
                                                                                              .build())));
                              } else {
                                  return e;
                              }
                          }).collect(toList());
            // Relationships are recomputed against the new list because the source entity type is
            // now a different object.
            return new HanaDataset.Builder()
                    .withName(sourceDataset.getName())
                    .withConnectorId(sourceDataset.getConnectorId())
                    .withEntityTypes(entityTypes)
                    .withState(State.mix(sourceDataset.getState(), STATIC))
                    .withRelationships(CardinalityServiceHana.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes, null))
                    .withWarnings(emptyList())
                    .withSource(source)
                    .build();
        }
    }

    /**
     * Builds a single UPDATE on the shape table. For each row, the key becomes the smallest key of
     * a source row whose point has the same X and Y, trying each qualifying point field in turn.
     * If none match, the key is shifted by the sum of the source key maxima. Example: with two
     * qualifying entity types whose maximum keys are 100 and 50, an unmatched row with key 3
     * becomes 150 + 3 = 153.
     */
    static void updateKeyFieldInShapeTableToMatchExistingPoints(HanaDataset sourceDataset,
                                                                final HanaSpatialReference spatialReference,
                                                                String newShapeFieldName,
                                                                HanaField newKeyField,
                                                                CatalogTable tableForShape,
                                                                HanaSQLRunner hanaSqlRunner,
                                                                CancellationService cancellationService) {
        // if source has point fields with same spatial reference and same coordinates
        // replace key field in the shape table

        boolean doUpdate = false;

        // Holds one scalar subquery per qualifying point field. Joined with commas, they become
        // the leading COALESCE arguments, so earlier entity types and earlier fields win.
        StringJoiner setKeySql = new StringJoiner(",");
        // Holds one MAX subquery per qualifying entity type, joined with '+' into the offset for
        // unmatched rows.
        StringJoiner checkMaxKeySql = new StringJoiner("+");

        for (EntityType<HanaField> et : sourceDataset.getEntityTypes()) {
            // Only entity types whose single key field has an integer type qualify, since that key
            // is written into the shape table's key column and summed for the offset.
            if (et.getKeyFieldNames().size() == 1
                        && sourceDataset.getField(et.getKeyFieldNames().get(0)).getType().isInteger()) {
                HanaField sourceKeyField = sourceDataset.getField(et.getKeyFieldNames().get(0));
                // Only POINT fields whose spatial reference equals the appended geometry's
                // reference are kept, so coordinates are compared within one reference.
                List<HanaField> pointFields = et.getFields().stream()
                                                      .filter(f -> f.getGeometryType() == POINT)
                                                      .filter(f -> f.getExtent().getSpatialReference().isEqualTo(spatialReference))
                                                      .collect(toList());
                if (!pointFields.isEmpty()) {
                    // One query over the entity type and its point fields feeds both the match
                    // subqueries and that type's MAX.
                    HanaQuery sourceQuery = sourceDataset.getQuerySpec(et, pointFields);
                    for (HanaField sourceField : pointFields) {
                        // For a point, ST_XMin and ST_YMin are its X and Y, so equal minima mean
                        // equal coordinates; the same source column fills shapeX and shapeY, and
                        // the shape column fills newShapeX and newShapeY. FIRST_VALUE ordered by
                        // the key returns the smallest matching key, and when nothing matches it
                        // yields NULL so COALESCE moves on.
                        setKeySql.add(
                                StringTemplate.format("(SELECT " +
                                                              "FIRST_VALUE (" +
                                                              "${sourceKeyField} ORDER BY ${sourceKeyField})" +
                                                              "    AS ${sourceKeyField} " +
                                                              "FROM (${sourceQuery}) sx " +
                                                              "WHERE ${shapeX}.ST_XMin() = ${shapeTable}.${newShapeX}.ST_XMin()" +
                                                              "   AND ${shapeY}.ST_YMin() = ${shapeTable}.${newShapeY}.ST_YMin())")
                                             .put("sourceQuery", sourceQuery.getTableSource())
                                             .put("shapeX", ENQUOTER.enquote(sourceField.getInternalName()))
                                             .put("shapeY", ENQUOTER.enquote(sourceField.getInternalName()))
                                             .put("newShapeX", ENQUOTER.enquote(newShapeFieldName))
                                             .put("newShapeY", ENQUOTER.enquote(newShapeFieldName))
                                             .put("sourceKeyField", ENQUOTER.enquote(sourceKeyField.getInternalName()))
                                             .build());
                    }
                    // Added once per entity type, after its point fields, however many point
                    // fields that type has.
                    checkMaxKeySql.add(StringTemplate
                                               .format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s) ")
                                               .put("keyField", ENQUOTER.enquote(sourceKeyField.getInternalName()))
                                               .put("sourceQuery", sourceQuery.getTableSource())
                                               .build());
                    doUpdate = true;
                }
            }
        }
        // With no qualifying entity type, no UPDATE is issued and the shape table keeps the append
        // keys unchanged.
        if (doUpdate) {
            // The last COALESCE argument reads the row's key before assignment, so the offset is
            // added to the original append key. The statement is built with the source dataset's
            // query as context because every subquery reads from it.
            HanaQuery sql = HanaQuery.newInstance(
                    StringTemplate.format(
                            "UPDATE ${shapeTable}" +
                                    " " +
                                    "SET ${newKeyField}=" +
                                    "COALESCE( " +
                                    "${selectExistingOidSql}," +
                                    "(${maxIdSql})+${newKeyField})")
                                  .put("shapeTable", ENQUOTER.enquote(tableForShape))
                                  .put("newKeyField", ENQUOTER.enquote(newKeyField.getInternalName()))
                                  .put("maxIdSql", checkMaxKeySql.toString())
                                  .put("selectExistingOidSql", setKeySql.toString())
                                  .build(), sourceDataset.getQuery());
            hanaSqlRunner.execute(sql, cancellationService);
        }
    }
}
