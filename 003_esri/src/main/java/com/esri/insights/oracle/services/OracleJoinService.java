/*
 * Builds the dataset that describes the join of two Oracle datasets. Left entity types keep their
 * field names, with type overrides applied and geometry extents recomputed against the join query;
 * right fields are renamed to their target names through the same steps. Relationships from both
 * sides are carried over and rebased onto the new entity types. The cardinality service then
 * measures how the two joined entity types relate over the join query, and a matching relationship
 * is added, with a bridge entity type when it is many-to-many. State and creation time come from
 * both inputs, and the source is an OracleSourceJoin wrapping both sources and the join query
 * spec.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceJoin;
import com.esri.insights.sde.ExtentSde;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;

public class OracleJoinService {
    /**
     * Computes extents for geometry fields by querying a deduplicated form of the join query.
     */
    private final OracleExtentService extentService;
    /**
     * Queries the join to classify how the key fields of the two joined entity types relate.
     */
    private final CardinalityServiceOracle cardinalityService;

    public OracleJoinService(OracleExtentService extentService,
                             CardinalityServiceOracle cardinalityService) {
        this.extentService = extentService;
        this.cardinalityService = cardinalityService;
    }


    /**
     * The name is "<left name> - <right name>", and the connector id is taken from the left
     * dataset only.
     */
    private static OracleDataset constructDataset(OracleDataset leftDataset,
                                                  OracleDataset rightDataset,
                                                  List<Relationship<EntityType<OracleField>>> relationships,
                                                  List<EntityType<OracleField>> resultEntityTypes,
                                                  State state,
                                                  Long created,
                                                  OracleSourceJoin source) {
        return new OracleDataset.Builder()
                .withName(leftDataset.getName() + " - " + rightDataset.getName())
                .withConnectorId(leftDataset.getConnectorId())
                .withEntityTypes(resultEntityTypes)
                .withState(state)
                .withCreated(created)
                .withRelationships(relationships)
                .withSource(source)
                .build();
    }

    /**
     * The bridge entity type's key is merged from both sides' key field names, and it has an empty
     * field list. Each side then points at the bridge as ONE_TO_MANY. Both lists passed in are
     * appended to in place, so the caller's relationships and result entity types grow by one
     * bridge and two relationships.
     */
    private static void addManyToManyRelationship(EntityType<OracleField> leftResultEntityType, EntityType<OracleField> rightResultEntityType, List<Relationship<EntityType<OracleField>>> relationships, List<EntityType<OracleField>> resultEntityTypes) {
        EntityType<OracleField> bridgeEntityType = new EntityType<OracleField>(
                ListUtils.merge(leftResultEntityType.getKeyFieldNames(), rightResultEntityType.getKeyFieldNames()),
                new ArrayList<>()
        );
        resultEntityTypes.add(bridgeEntityType);
        relationships.add(new Relationship(leftResultEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
        relationships.add(new Relationship(rightResultEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
    }

    /**
     * leftEntityTypeToJoinWith and rightEntityTypeToJoinWith must be the same instances (compared
     * with ==) as members of leftEntityTypes and rightEntityTypes, or an IllegalStateException
     * follows. rightFieldNameToTargetName must hold an entry for every right field, key field and
     * child field name, because its lookups are dereferenced directly.
     */
    public OracleDataset createDataset(
            OracleDataset leftDataset,
            Collection<EntityType<OracleField>> leftEntityTypes,
            EntityType<OracleField> leftEntityTypeToJoinWith,
            OracleDataset rightDataset,
            Iterable<EntityType<OracleField>> rightEntityTypes,
            EntityType<OracleField> rightEntityTypeToJoinWith,
            QuerySpecification joinQuerySpec,
            List<JoinParameters.JoinCondition> joinConditions,
            JoinParameters.JoinType joinType,
            Map<String, RightField> rightFieldNameToTargetName,
            Map<String, FieldType> leftFieldsTypeToUpdate,
            Map<String, FieldType> rightFieldsTypeToUpdate,
            boolean inludesStaticData,
            CancellationService cancellationService
    ) {
        // Fields of all left entity types are flattened so that getKeyFields can resolve key names
        // that live on any left entity type.
        List<OracleField> leftFields = leftEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList());
        List<EntityType<OracleField>> leftResultEntityTypes = new ArrayList<>();
        EntityType<OracleField> leftResultEntityType = null;
        for (EntityType<OracleField> entityType : leftEntityTypes) {
            // The geometry check runs first, so a geometry field keeps its type and gets only a
            // new extent, even if it also appears in leftFieldsTypeToUpdate.
            List<OracleField> fields = entityType.getFields().stream().map(field -> {
                if (field.getType() == FieldType.GEOMETRY) {
                    return generateGeometryField(joinQuerySpec, entityType.getKeyFields(leftFields), field, cancellationService);
                }
                // A null override map means no overrides. An overridden field is rebuilt from just
                // its name, the new type and its internal name.
                if (leftFieldsTypeToUpdate != null && leftFieldsTypeToUpdate.containsKey(field.getName())) {
                    return new OracleField.Builder(field.getName(), leftFieldsTypeToUpdate.get(field.getName()))
                            .withInternalName(field.getInternalName())
                            .build();
                }
                return field;
            }).collect(Collectors.toList());
            EntityType<OracleField> resultEntityType = SharedEntityTypeUtil.generateEntityType(entityType, entityType.getKeyFieldNames(), fields);
            leftResultEntityTypes.add(resultEntityType);
            // Identity comparison picks out the rebuilt counterpart of the join entity type.
            if (entityType == leftEntityTypeToJoinWith) {
                leftResultEntityType = resultEntityType;
            }
        }

        // Reached when leftEntityTypeToJoinWith was not one of the iterated instances.
        if (leftResultEntityType == null) {
            throw new IllegalStateException("Expected leftResultEntityType to be set");
        }

        List<EntityType<OracleField>> rightResultEntityTypes = new ArrayList<>();
        EntityType<OracleField> rightResultEntityType = null;
        for (EntityType<OracleField> entityType : rightEntityTypes) {
            // Every right field goes through createField, which renames it, applies type overrides
            // and recomputes geometry extents.
            List<OracleField> fields =
                    entityType.getFields().stream().map(field -> createField(joinQuerySpec, field, entityType, rightFieldNameToTargetName, rightFieldsTypeToUpdate, cancellationService)).collect(Collectors.toList());
            // Maps each original right field name to its target name so that SharedEntityTypeUtil
            // can rename references inside the entity type.
            Map<String, String> originalToTargetName = rightFieldNameToTargetName.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, f -> f.getValue().getTargetName()));
            // Key names are translated to target names; a key without a mapping entry fails here.
            List<String> keyFieldNames = entityType.getKeyFieldNames().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(Collectors.toList());
            EntityType<OracleField> resultEntityType = SharedEntityTypeUtil.getEntityTypeWithRenameFields(entityType, keyFieldNames, fields, originalToTargetName);
            rightResultEntityTypes.add(resultEntityType);
            if (entityType == rightEntityTypeToJoinWith) {
                rightResultEntityType = resultEntityType;
            }
        }

        if (rightResultEntityType == null) {
            throw new IllegalStateException("Expected rightResultEntityType to be set");
        }

        // Left relationships are rebased onto the rebuilt entity types with no renaming (null
        // renamer). Right relationships rename their field references through the target-name map.
        List<Relationship<EntityType<OracleField>>> leftRelationships = CardinalityService.getUpdatedRelationships(leftDataset.getRelationships(), leftResultEntityTypes, null);
        List<Relationship<EntityType<OracleField>>> rightRelationships = CardinalityService.getUpdatedRelationships(rightDataset.getRelationships(), rightResultEntityTypes, oldName -> rightFieldNameToTargetName.get(oldName).getTargetName());
        List<Relationship<EntityType<OracleField>>> relationships = ListUtils.merge(leftRelationships, rightRelationships);
        List<EntityType<OracleField>> resultEntityTypes = ListUtils.merge(leftResultEntityTypes, rightResultEntityTypes);

        // Key fields are resolved against all result fields of each side, so both are already in
        // their final (renamed) form when the cardinality is measured over joinQuerySpec.
        CardinalityService.Cardinality cardinality = cardinalityService.getCardinality(
                leftResultEntityType.getKeyFields(leftResultEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList())),
                rightResultEntityType.getKeyFields(rightResultEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList())),
                joinQuerySpec, cancellationService);
        // May append a bridge entity type to resultEntityTypes as well as relationships.
        addRelationships(cardinality, leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);
        State state = State.mix(leftDataset.getState(), rightDataset.getState());
        Long created = State.earliest(leftDataset.getCreated(), rightDataset.getCreated());

        // Static data forces STATIC into the mixed state and makes the creation time at most the
        // current epoch milliseconds.
        if (inludesStaticData) {
            state = State.mix(State.STATIC, state);
            created = State.earliest(Instant.now().toEpochMilli(), created);
        }

        // The SQL rename uses target internal names (column names), while the entity types use
        // target display names.
        Map<String, String> renameColumns = rightFieldNameToTargetName.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getTargetInternalName()));
        OracleSourceJoin source = new OracleSourceJoin(joinQuerySpec, leftDataset.getSource(), rightDataset.getSource(), joinType, joinConditions, renameColumns);
        return constructDataset(leftDataset, rightDataset, relationships, resultEntityTypes, state, created, source);
    }

    /**
     * MANY_TO_ONE is stored reversed, as right ONE_TO_MANY left, so the "one" side is always
     * first. MANY_TO_MANY goes through a bridge entity type. A cardinality that matches none of
     * the four cases adds nothing.
     */
    protected void addRelationships(CardinalityService.Cardinality cardinality, EntityType<OracleField> leftResultEntityType, EntityType<OracleField> rightResultEntityType, List<Relationship<EntityType<OracleField>>> relationships, List<EntityType<OracleField>> resultEntityTypes) {
        switch (cardinality) {
            case ONE_TO_ONE: {
                Relationship<EntityType<OracleField>> newRelationship = new Relationship<>(leftResultEntityType, rightResultEntityType, Relationship.Cardinality.ONE_TO_ONE);
                relationships.add(newRelationship);
                break;
            }
            case ONE_TO_MANY: {
                Relationship<EntityType<OracleField>> newRelationship = new Relationship<>(leftResultEntityType, rightResultEntityType, Relationship.Cardinality.ONE_TO_MANY);
                relationships.add(newRelationship);
                break;
            }
            case MANY_TO_ONE: {
                relationships.add(new Relationship(rightResultEntityType, leftResultEntityType, Relationship.Cardinality.ONE_TO_MANY));
                break;
            }
            case MANY_TO_MANY: {
                addManyToManyRelationship(leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);
                break;
            }
        }
    }

    /**
     * Builds the renamed right-side field. The name comes from the mapping's target name, and the
     * internal name from its target internal name. Alias, domain, length and role are copied, and
     * child field names are renamed through the same map.
     */
    private OracleField createField(
            QuerySpecification joinQuerySpec,
            OracleField sourceRightField,
            EntityType<OracleField> entityType,
            Map<String, RightField> rightFieldNameToTargetName,
            Map<String, FieldType> rightFieldsToUpdate,
            CancellationService cancellationService) {

        // Throws on a missing entry, because the result is used without a null check.
        RightField rightField = rightFieldNameToTargetName.get(sourceRightField.getName());
        String targetFieldName = rightField.getTargetName();

        OracleField.Builder builder = new OracleField.Builder(targetFieldName,
                rightFieldsToUpdate != null && rightFieldsToUpdate.containsKey(sourceRightField.getName()) ? rightFieldsToUpdate.get(sourceRightField.getName()) : sourceRightField.getType())
                .withAlias(sourceRightField.getAlias())
                .withChildFields(sourceRightField.getChildFields().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(Collectors.toList()))
                .withInternalName(rightField.getTargetInternalName())
                .withGdbDomain(sourceRightField.getGdbDomain())
                .withLength(sourceRightField.getLength())
                .withRole(sourceRightField.getRole());

        // For geometry, the extent is recomputed over the join output. Because that output already
        // uses the renamed columns, key and shape columns are referenced by their target internal
        // names.
        if (sourceRightField.getType() == FieldType.GEOMETRY) {
            // Key columns are enquoted and comma-joined, for example keys K1,K2 give "K1","K2" for
            // PARTITION BY. The not-null filter joins with OR, so a row survives when any key
            // column is non-null, and rnr = 1 keeps one row per distinct key combination.
            String keyFieldsSql = entityType.getKeyFieldNames().stream().map(f -> ENQUOTER.enquote(rightFieldNameToTargetName.get(f).getTargetInternalName())).collect(Collectors.joining(","));
            // one geometry per key combination, used to compute the extent
            String sourceQuery = StringTemplate.format("SELECT ${shape} FROM (SELECT ${shape}, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields}) rnr FROM (${baseQuery}) ssd WHERE ${keysNotNull}) p WHERE rnr = 1")
                    .put("keyFields", keyFieldsSql)
                    .put("shape", ENQUOTER.enquote(rightField.getTargetInternalName()))
                    .put("baseQuery", joinQuerySpec.getTableSource())
                    .put("keysNotNull", entityType.getKeyFieldNames().stream().map(f -> ENQUOTER.enquote(rightFieldNameToTargetName.get(f).getTargetInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                    .build();
            // The extent is computed for a field named by the target internal column and carrying
            // the source geometry type, spatial type and extent, over the deduplicated query
            // derived from joinQuerySpec.
            ExtentSde extent = this.extentService.forField(
                    new OracleField.Builder(rightField.getTargetInternalName(), sourceRightField.getType())
                            .withGeometryType(sourceRightField.getGeometryType())
                            .withSpatialType(sourceRightField.getSpatialType())
                            .withExtent(sourceRightField.getExtent())
                            .build(),
                    QuerySpecification.newInstance(sourceQuery, joinQuerySpec), cancellationService);
            // The display field is renamed when it has a mapping entry; otherwise the source value
            // is kept as given.
            String displayField = rightFieldNameToTargetName.containsKey(sourceRightField.getDisplayField()) ?
                    rightFieldNameToTargetName.get(sourceRightField.getDisplayField()).getTargetName() : sourceRightField.getDisplayField();
            // Sets the drawing info, display field, geometry settings and recomputed extent on the
            // builder that the method's final build turns into the returned field.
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
     * Left-side counterpart of the geometry branch in createField. It uses the key fields' own
     * internal names (left columns are not renamed) in the same one-row-per-key query and returns
     * a copy of the field with only its extent replaced.
     */
    private OracleField generateGeometryField(QuerySpecification generatedQuerySpec, List<OracleField> keyFields, OracleField field, CancellationService cancellationService) {
        String keyFieldsSql = keyFields.stream().map(f -> ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(","));
        String sourceQuery = StringTemplate.format("SELECT ${shape} FROM (SELECT ${shape}, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields}) rnr FROM (${baseQuery}) ssd WHERE  ${keysNotNull}) p WHERE rnr = 1")
                .put("keyFields", keyFieldsSql)
                .put("shape", ENQUOTER.enquote(field.getInternalName()))
                .put("baseQuery", generatedQuerySpec.getTableSource())
                .put("keysNotNull", keyFields.stream().map(f -> ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                .build();
        ExtentSde extent = this.extentService.forField(new OracleField.Builder(field).build(), QuerySpecification.newInstance(sourceQuery, generatedQuerySpec), cancellationService);
        return new OracleField.Builder(field).withExtent(extent).build();
    }


}
