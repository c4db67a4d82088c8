/*
 * Builds the dataset that results from joining two PostgreSQL-backed datasets, given the SQL that
 * performs the join. createDataset rebuilds the left entity types, recomputing geometry extents
 * over the join SQL and applying requested type changes. It rebuilds the right entity types under
 * their target names through createField, and passes both sides' existing relationships through
 * CardinalityService.getUpdatedRelationships. It then asks the cardinality service how the two
 * joined key sets relate, and either merges the two joined entity types into one or adds
 * relationships via addRelationships. Finally it combines state, creation time and a
 * PostgresSourceJoin into the new dataset; the extent and cardinality services are injected once
 * and shared by every call.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.CardinalityServicePostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.CardinalityService.Cardinality;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.ExtentSde;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JoinService {

    protected final SQLRunner sqlRunner;
    protected final ResultReceiver resultReceiver;
    /**
     * Runs extent queries built from the join SQL, once for every geometry field on either side of
     * the join.
     */
    private final ExtentService extentService;
    /**
     * Classifies, by querying the join SQL, whether keys of the two joined entity types relate
     * one-to-one, one-to-many, many-to-one or many-to-many.
     */
    private final CardinalityServicePostgres cardinalityService;

    public JoinService(ExtentService extentService, SQLRunner sqlRunner, CardinalityServicePostgres cardinalityService, ResultReceiver resultReceiver) {
        this.extentService = extentService;
        this.sqlRunner = sqlRunner;
        this.cardinalityService = cardinalityService;
        this.resultReceiver = resultReceiver;
    }

    /**
     * The name is the two dataset names joined by " - ", so "Sales" and "Stores" give "Sales -
     * Stores". The connector id comes from the left dataset only, while source items are merged
     * from both datasets.
     */
    private static PostgresDataset constructDataset(
            PostgresDataset leftDataset,
            PostgresDataset rightDataset,
            List<Relationship<EntityType<PostgresField>>> relationships,
            List<EntityType<PostgresField>> resultEntityTypes,
            State state,
            Long created,
            PostgresSourceJoin source
    ) {
        return new PostgresDataset.Builder()
                .withName(leftDataset.getName() + " - " + rightDataset.getName())
                .withConnectorId(leftDataset.getConnectorId())
                .withEntityTypes(resultEntityTypes)
                .withSourceItems(ListUtils.merge(leftDataset.getSourceItems(), rightDataset.getSourceItems()))
                .withState(state)
                .withCreated(created)
                .withRelationships(relationships)
                .withSource(source)
                .build();
    }

    /**
     * Adds a new artificial entity type and 2 relationships: 1-* from the left entity type and 1-* from the right
     */
    private static void addManyToManyRelationship(EntityType<PostgresField> leftResultEntityType,
                                                  EntityType<PostgresField> rightResultEntityType,
                                                  List<Relationship<EntityType<PostgresField>>> relationships,
                                                  List<EntityType<PostgresField>> resultEntityTypes) {
        // The bridge's key field names are both sides' key field names merged, and it has no
        // fields of its own (empty list). Both sides then point ONE_TO_MANY at it, so a
        // many-to-many join is stored as two one-to-many links. resultEntityTypes and
        // relationships are appended to in place, so the caller must pass lists that accept
        // additions.
        EntityType<PostgresField> bridgeEntityType = new EntityType<>(
                ListUtils.merge(leftResultEntityType.getKeyFieldNames(), rightResultEntityType.getKeyFieldNames()), Collections.emptyList());
        resultEntityTypes.add(bridgeEntityType);
        relationships.add(new Relationship<>(leftResultEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
        relationships.add(new Relationship<>(rightResultEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
    }

    public SQLRunner getSqlRunner() {
        return sqlRunner;
    }

    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    /**
     * Preconditions: leftEntityTypeToJoinWith and rightEntityTypeToJoinWith must be the very
     * objects (compared with ==) found in leftEntityTypes and rightEntityTypes, else
     * IllegalStateException. rightFieldNameToTargetName must hold every right field name, key
     * field name and child field name, because its lookups are dereferenced without a null check.
     */
    @SuppressWarnings("squid:S3776")
    public PostgresDataset createDataset(
            PostgresDataset leftDataset, // left dataset to join with right dataset
            Collection<EntityType<PostgresField>> leftEntityTypes, // all entity types of left dataset
            List<Relationship<EntityType<PostgresField>>> leftRelationships, // relationships of left dataset
            EntityType<PostgresField> leftEntityTypeToJoinWith,
            PostgresDataset rightDataset,
            Iterable<EntityType<PostgresField>> rightEntityTypes,
            List<Relationship<EntityType<PostgresField>>> rightRelationships, // relationships of right dataset
            EntityType<PostgresField> rightEntityTypeToJoinWith,

            String joinSql,
            List<JoinParameters.JoinCondition> joinConditions,
            JoinParameters.JoinType joinType,

            // right field name to target name relation in case when right fields names were changed,
            // changed field names should correspond sql result set from joinSql
            Map<String, RightField> rightFieldNameToTargetName,
            Map<String, FieldType> leftFieldsTypeToUpdate,
            Map<String, FieldType> rightFieldsTypeToUpdate,
            boolean inludesStaticData,
            boolean mergeEntities, // if true with 1:1 cardinality result entity types will be merged into one
            CancellationService cancellationService
    ) {
        //prepare left fields and update their types where requested
        List<PostgresField> leftFields = leftEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList());
        // Collects every rebuilt left entity type, so that relationships can later be matched
        // against the rebuilt copies rather than the originals.
        List<EntityType<PostgresField>> leftResultEntityTypes = new ArrayList<>();
        EntityType<PostgresField> leftResultEntityType = null;
        for (EntityType<PostgresField> entityType : leftEntityTypes) {
            // Geometry fields get an extent recomputed over the join SQL, using this entity type's
            // key fields looked up among all left fields, and ignore leftFieldsTypeToUpdate. Other
            // fields are retyped only if that map is non-null and names them; otherwise they are
            // passed through unchanged.
            List<PostgresField> fields = entityType.getFields().stream().map(f -> {
                if (f.getType() == FieldType.GEOMETRY) {
                    return generateGeometryField(joinSql, entityType.getKeyFields(leftFields), f, cancellationService);
                } else {
                    if (leftFieldsTypeToUpdate != null && leftFieldsTypeToUpdate.containsKey(f.getName())) {
                        // The retyped field carries over only the name, internal name, child
                        // fields and alias from the original field.
                        return new PostgresField.Builder(f.getName(), leftFieldsTypeToUpdate.get(f.getName()))
                                .withInternalName(f.getInternalName())
                                .withChildFields(f.getChildFields())
                                .withAlias(f.getAlias())
                                .build();
                    }

                    return f;
                }
            }).collect(Collectors.toList());

            EntityType<PostgresField> resultEntityType = SharedEntityTypeUtil.generateEntityType(entityType, entityType.getKeyFieldNames(), fields);
            leftResultEntityTypes.add(resultEntityType);
            // Identity comparison marks which rebuilt entity type stands for the join entity type;
            // its key fields are used for the cardinality check below.
            if (entityType == leftEntityTypeToJoinWith) {
                leftResultEntityType = resultEntityType;
            }
        }

        // can't be null according to the analysis above
        if (leftResultEntityType == null) {
            // Reached when leftEntityTypeToJoinWith is not one of the objects in leftEntityTypes.
            throw new IllegalStateException("Expected leftResultEntityType to be set");
        }

        //prepare right fields and update their names in case of duplicate names!

        List<EntityType<PostgresField>> rightResultEntityTypes = new ArrayList<>();
        EntityType<PostgresField> rightResultEntityType = null;
        for (EntityType<PostgresField> entityType : rightEntityTypes) {
            // Each right field is rebuilt under its target name, and geometry fields also get a
            // new extent (see createField).
            List<PostgresField> fields = entityType.getFields().stream()
                    .map(f -> createField(joinSql, f, entityType, rightFieldNameToTargetName, rightFieldsTypeToUpdate, cancellationService))
                    .collect(Collectors.toList());
            // Maps each original right field name to its target display name, for the renaming
            // done by SharedEntityTypeUtil.
            Map<String, String> originalToTargetName = rightFieldNameToTargetName.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, f -> f.getValue().getTargetName()));
            // Key field names are translated to target names; a key missing from
            // rightFieldNameToTargetName throws NullPointerException here.
            List<String> keyFieldNames = entityType.getKeyFieldNames().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(Collectors.toList());
            EntityType<PostgresField> resultEntityType = SharedEntityTypeUtil.getEntityTypeWithRenameFields(entityType, keyFieldNames, fields, originalToTargetName);
            rightResultEntityTypes.add(resultEntityType);
            if (entityType == rightEntityTypeToJoinWith) {
                rightResultEntityType = resultEntityType;
            }
        }

        // can't be null according to the analysis above
        if (rightResultEntityType == null) {
            throw new IllegalStateException("Expected rightResultEntityType to be set");
        }

        leftRelationships = CardinalityService.getUpdatedRelationships(leftRelationships, leftResultEntityTypes, null);
        // Left field names never change, so the left update gets no renamer (null), while the
        // right update renames every field through rightFieldNameToTargetName.
        rightRelationships = CardinalityService.getUpdatedRelationships(rightRelationships, rightResultEntityTypes, oldName -> rightFieldNameToTargetName.get(oldName).getTargetName());

        // Both sides' remapped relationships form the starting list; the join's own relationship
        // is added further down.
        List<Relationship<EntityType<PostgresField>>> relationships = ListUtils.merge(leftRelationships, rightRelationships);

        // determine cardinality of the join between two entity types using the resulting joined SQL
        Cardinality cardinality = cardinalityService.getCardinality(
                leftResultEntityType.getKeyFields(leftResultEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList())),
                rightResultEntityType.getKeyFields(rightResultEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList())),
                new PostgresQuerySpec(joinSql),
                cancellationService
        );

        // add new relationships to the old list
        final List<EntityType<PostgresField>> resultEntityTypes;
        // Merging happens only when mergeEntities is set, the cardinality is ONE_TO_ONE and the
        // right side has exactly one entity type. A right side with two entity types keeps them
        // separate even at 1:1. In the merge, the left join type is removed and a new type with
        // the left key names and left-then-right fields is appended at the end of the list. No
        // relationship is added between the two sides.
        if (mergeEntities && cardinality == Cardinality.ONE_TO_ONE && rightResultEntityTypes.size() == 1) {
            // if we have one-to-one cardinality and the mergeEntities flag set then we combine the entity types into one resulting entity type
            List<PostgresField> mergedFields = ListUtils.merge(leftResultEntityType.getFields(), rightResultEntityType.getFields());
            leftResultEntityTypes.remove(leftResultEntityType);
            leftResultEntityTypes.add(new EntityType<>(leftResultEntityType.getKeyFieldNames(), mergedFields));
            // Only left relationships make sense here.
            relationships = CardinalityService.getUpdatedRelationships(relationships, leftResultEntityTypes);
            resultEntityTypes = leftResultEntityTypes;
        } else {
            // Both sides' entity types are kept; for MANY_TO_MANY, addRelationships also appends a
            // bridge entity type to this merged list.
            resultEntityTypes = ListUtils.merge(leftResultEntityTypes, rightResultEntityTypes);
            addRelationships(cardinality, leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);
        }

        // merge the result dataset settings from the both source datasets
        State state = State.mix(leftDataset.getState(), rightDataset.getState());
        // The creation time is the earlier of the two source datasets' creation times.
        Long created = State.earliest(leftDataset.getCreated(), rightDataset.getCreated());
        // Static data mixes STATIC into the state, and the current time also competes as a
        // candidate for the earliest creation time.
        if (inludesStaticData) {
            state = State.mix(State.STATIC, state);
            created = State.earliest(Instant.now().toEpochMilli(), created);
        }

        // create the resulting dataset
        PostgresQuerySpec querySpec = new PostgresQuerySpec(joinSql);
        // Unlike the map built for the entity types, this one maps each original right field name
        // to its target internal name, i.e. the column name in the join SQL result. For example,
        // an entry "name" whose target internal name is "name_r" yields "name" → "name_r".
        Map<String, String> renameColumns = rightFieldNameToTargetName.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getTargetInternalName()));
        PostgresSourceJoin source = new PostgresSourceJoin(querySpec, leftDataset.getSource(), rightDataset.getSource()
                , joinType, joinConditions, renameColumns);
        return constructDataset(leftDataset, rightDataset, relationships, resultEntityTypes, state, created, source);
    }

    /**
     * Adds a new relationships
     * based on left and right entity types and cardinality
     */
    protected void addRelationships(Cardinality cardinality,
                                    EntityType<PostgresField> leftResultEntityType,
                                    EntityType<PostgresField> rightResultEntityType,
                                    List<Relationship<EntityType<PostgresField>>> relationships,
                                    List<EntityType<PostgresField>> resultEntityTypes) {
        // MANY_TO_ONE is stored reversed, as right ONE_TO_MANY left, so the "one" side always
        // comes first. Any other cardinality (the default case) adds no relationship.
        switch (cardinality) {
            case ONE_TO_ONE:
                Relationship<EntityType<PostgresField>> newRelationship =
                        new Relationship<>(leftResultEntityType,
                                rightResultEntityType,
                                Relationship.Cardinality.ONE_TO_ONE);
                relationships.add(newRelationship);
                break;
            case ONE_TO_MANY:
                newRelationship =
                        new Relationship<>(leftResultEntityType,
                                rightResultEntityType,
                                Relationship.Cardinality.ONE_TO_MANY);
                relationships.add(newRelationship);
                break;
            case MANY_TO_ONE:
                relationships.add(new Relationship<>(rightResultEntityType,
                        leftResultEntityType,
                        Relationship.Cardinality.ONE_TO_MANY));
                break;
            case MANY_TO_MANY:
                addManyToManyRelationship(leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);
                break;
            default:
                // If the cardinality is unknown then we don't add any relationship.
                break;
        }
    }

    /**
     * Looks up the RightField by the source field's name; a name absent from the map throws
     * NullPointerException on the next line. The type comes from rightFieldsToUpdate when that map
     * is non-null and names the field, otherwise from the source field. Child field names are
     * translated to target names.
     */
    private PostgresField createField(String generatedSql, PostgresField sourceRightField, EntityType<PostgresField> entityType,
                                      Map<String, RightField> rightFieldNameToTargetName,
                                      Map<String, FieldType> rightFieldsToUpdate,
                                      CancellationService cancellationService) {
        RightField rightField = rightFieldNameToTargetName.get(sourceRightField.getName());
        String targetFieldName = rightField.getTargetName();
        PostgresField.Builder builder = new PostgresField.Builder(targetFieldName, (rightFieldsToUpdate != null) && rightFieldsToUpdate.containsKey(sourceRightField.getName()) ? rightFieldsToUpdate.get(sourceRightField.getName()) : sourceRightField.getType())
                .withAlias(sourceRightField.getAlias())
                .withChildFields(sourceRightField.getChildFields().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(Collectors.toList()))
                .withInternalName(rightField.getTargetInternalName())
                .withGdbDomain(sourceRightField.getGdbDomain())
                .withLength(sourceRightField.getLength())
                .withRole(sourceRightField.getRole());

        //Creating new extent for right field if it is geometry
        if (sourceRightField.getType() == FieldType.GEOMETRY) {
            // Right key columns are addressed by their target internal names and quoted, because
            // the join SQL result exposes the renamed columns.
            String keyFieldsSql = entityType.getKeyFieldNames().stream().map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(rightFieldNameToTargetName.get(f).getTargetInternalName())).collect(Collectors.joining(","));
            // DISTINCT ON keeps one shape per key, so a right row matched by three left rows
            // contributes its shape to the extent only once.
            String sourceQuery = StringTemplate.format("SELECT DISTINCT ON(${keyFields}) ${shape} FROM (${baseQuery}) s")
                    .put("keyFields", keyFieldsSql)
                    .put("shape", IdentifierEnquoterPostgres.ENQUOTER.enquote(rightField.getTargetInternalName()))
                    .put("baseQuery", generatedSql)
                    .build();

            // The spatial reference comes from the source field's old extent, so geometry fields
            // must already carry an extent.
            ExtentSde extent = extentService.calculateExtent(sourceQuery, rightField.getTargetInternalName(), sourceRightField.getExtent().getSpatialReference(),
                    sourceRightField.getSpatialType(), sourceRightField.getGeometryType(), cancellationService);

            //Update a display field if exist
            String displayField = rightFieldNameToTargetName.containsKey(sourceRightField.getDisplayField()) ? rightFieldNameToTargetName.get(sourceRightField.getDisplayField()).getTargetName() : sourceRightField.getDisplayField();

            // Geometry properties are set on the builder here and take effect in the build call at
            // the end of the method.
            builder.withDrawingInfo(sourceRightField.getDrawingInfo())
                    .withDisplayField(displayField)
                    .withGeometryType(sourceRightField.getGeometryType())
                    .withSpatialType(sourceRightField.getSpatialType())
                    .withExtent(extent)
                    .build();
        }

        return builder.build();
    }

    /**
     * Uses the same DISTINCT ON query as createField, but the left key and shape columns keep
     * their original internal names, since left columns are never renamed in the join.
     */
    private PostgresField generateGeometryField(String joinedSql, List<PostgresField> keyFields, PostgresField field, CancellationService cancellationService) {

        String sourceQuery = StringTemplate.format("SELECT DISTINCT ON(${keyFields}) ${shape} FROM (${baseQuery}) s")
                .put("keyFields", keyFields.stream().map(f -> IdentifierEnquoterPostgres.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("shape", IdentifierEnquoterPostgres.ENQUOTER.enquote(field.getInternalName()))
                .put("baseQuery", joinedSql)
                .build();
        // Recalculate extent based on the join
        ExtentSde extent = extentService.calculateExtent(sourceQuery, field.getInternalName(), field.getExtent().getSpatialReference()
                , field.getSpatialType(), field.getGeometryType(), cancellationService);

        // Copies every other property from the original field and replaces only the extent
        // (spatial type is set to its own value).
        return new PostgresField.Builder(field)
                .withExtent(extent)
                .withSpatialType(field.getSpatialType())
                .build();

    }

}
