/*
 * Builds the dataset that results from joining two JDBC datasets, with its entity types, fields,
 * relationships and join source. The createDataset overloads all end in the eight-argument one.
 * Before that, the left and right result-entity-type helpers copy every entity type of each
 * dataset into a caller-supplied list and return the copy of one chosen entity type. While copying
 * they rename right fields through the rename map, apply per-side type overrides, rebuild child
 * fields and recompute geometry extents. The final overload remaps the existing relationships,
 * asks the cardinality service how the two key sets relate, and adds the matching relationship, or
 * a bridge entity type for many-to-many. Subclasses supply the dataset state and join expression,
 * and the source helpers at the end produce table sources that also select excluded child fields
 * the join needs.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceJoinJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connectors.RightField;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Defines utility logic to generate sql join queries
 */
public abstract class JoinServiceJDBC {

    protected final SQLDialect sqlDialect;
    protected final CancellationService cancellationService;
    /**
     * Decides, from the key fields of the two chosen result entity types, which relationship the
     * joined dataset gets.
     */
    protected final CardinalityServiceJDBC cardinalityService;
    /**
     * Recomputes the extent of every geometry field copied into the result, using a query over the
     * join.
     */
    protected final ExtentServiceJDBC extentService;
    /**
     * The two sides of the join; every method reads one or both of them, and the left one also
     * supplies the connector id of the result.
     */
    protected final DatasetJDBC leftDataset, rightDataset;

    public JoinServiceJDBC(SQLDialect sqlDialect, CancellationService cancellationService, CardinalityServiceJDBC cardinalityService,
                           ExtentServiceJDBC extentService,
                           DatasetJDBC leftDataset, DatasetJDBC rightDataset) {
        this.sqlDialect = sqlDialect;
        this.cancellationService = cancellationService;
        this.cardinalityService = cardinalityService;
        this.extentService = extentService;
        this.leftDataset = leftDataset;
        this.rightDataset = rightDataset;
    }

    /**
     * Returns the left fields that are excluded from the query yet named in the given list, that
     * is, hidden child fields the join refers to. Names not found among the left fields are
     * ignored.
     */
    protected List<FieldJDBC> getChildFieldsInLeftCondition(List<String> fields) {
        return leftDataset.getFields().stream()
            .filter(f -> fields.stream().anyMatch(c -> c.equals(f.getName())) && f.isExcludedFromQuery())
            .collect(Collectors.toUnmodifiableList());

    }

    /**
     * Returns excluded right fields that are either named in the list or renamed, where the target
     * name differs from the original. The rename lookup only runs for excluded fields not already
     * in the list. Each such field therefore needs an entry in the map, otherwise getTargetName is
     * called on null.
     */
    protected Set<FieldJDBC> getChildFieldsInRightConditionAndRename(List<String> fields,
                                                                     Map<String, RightField> renameMap) {
        return rightDataset.getFields().stream()
            .filter(f -> f.isExcludedFromQuery() && (fields.stream().anyMatch(c -> c.equals(f.getName()))
                || (!renameMap.get(f.getName()).getTargetName().equals(f.getName()))))
            .collect(Collectors.toSet());
    }


    /**
     * Convenience form with no replacement child fields, so every child field is rebuilt from the
     * datasets.
     */
    public DatasetJDBC createDataset(JoinParameters.JoinType joinType, List<JoinParameters.JoinCondition> joinConditions,
                                     QuerySpecification joinQuerySpec,
                                     Map<String, RightField> rightFieldNameToTargetName,
                                     List<Map<String, FieldType>> fieldsToUpdate) {


        return createDataset(joinType, joinConditions, joinQuerySpec, rightFieldNameToTargetName,
            fieldsToUpdate, null, null);
    }

    /**
     * The type overrides in fieldsToUpdate are read only for FULL joins. Index 0 holds the left
     * overrides and index 1 the right ones. For other join types the list is never touched and
     * both override maps stay null.
     */
    public DatasetJDBC createDataset(JoinParameters.JoinType joinType,
                                     List<JoinParameters.JoinCondition> joinConditions,
                                     QuerySpecification joinQuerySpec,
                                     Map<String, RightField> rightFieldNameToTargetName,
                                     List<Map<String, FieldType>> fieldsToUpdate,
                                     Map<String, List<FieldJDBC>> newLeftChildFields,
                                     Map<String, List<FieldJDBC>> newRightChildFields) {

        Map<String, FieldType> leftFieldsTypeToUpdate = null;
        Map<String, FieldType> rightFieldsTypeToUpdate = null;
        // A FULL join needs both override maps, so fieldsToUpdate must then hold at least two
        // entries.
        if (joinType == JoinParameters.JoinType.FULL) {
            leftFieldsTypeToUpdate = fieldsToUpdate.get(0);
            rightFieldsTypeToUpdate = fieldsToUpdate.get(1);
        }
        // The helper fills this list with a copy of every left entity type and returns only the
        // copy of the one holding the join fields. The eight-argument overload needs both.
        List<EntityType<FieldJDBC>> leftResultEntityTypes = new ArrayList<>();
        EntityType<FieldJDBC> leftResultEntityType = getLeftResultEntityType(joinConditions, leftFieldsTypeToUpdate,
            leftResultEntityTypes, joinQuerySpec, newLeftChildFields);

        // Same for the right side, where every copied field is also renamed through
        // rightFieldNameToTargetName.
        List<EntityType<FieldJDBC>> rightResultEntityTypes = new ArrayList<>();
        EntityType<FieldJDBC> rightResultEntityType = getRightResultEntityType(joinConditions,
            rightFieldNameToTargetName, rightFieldsTypeToUpdate, rightResultEntityTypes, joinQuerySpec, newRightChildFields);

        return createDataset(leftResultEntityTypes, leftResultEntityType, rightResultEntityTypes, rightResultEntityType,
            joinConditions, joinType, joinQuerySpec, rightFieldNameToTargetName);
    }

    /**
     * Variant where the caller names the entity type on each side and the join field names
     * directly. No type overrides or replacement child fields are applied.
     */
    public DatasetJDBC createDataset(EntityType<FieldJDBC> leftEntityType, List<String> leftFields,
                                     EntityType<FieldJDBC> rightEntityType, List<String> rightFields,
                                     QuerySpecification joinQuerySpec,
                                     Map<String, RightField> rightFieldNameToTargetName) {

        List<EntityType<FieldJDBC>> leftResultEntityTypes = new ArrayList<>();
        EntityType<FieldJDBC> leftResultEntityType = getLeftResultEntityType(leftEntityType, leftFields,
            null, leftResultEntityTypes, joinQuerySpec, null);

        List<EntityType<FieldJDBC>> rightResultEntityTypes = new ArrayList<>();
        EntityType<FieldJDBC> rightResultEntityType = getRightResultEntityType(rightEntityType, rightFields,
            rightFieldNameToTargetName, null, rightResultEntityTypes, joinQuerySpec, null);

        // Join conditions and join type are passed as null here, so the SourceJoinJDBC built below
        // receives null for both.
        return createDataset(leftResultEntityTypes, leftResultEntityType, rightResultEntityTypes, rightResultEntityType,
            null, null, joinQuerySpec, rightFieldNameToTargetName);
    }

    /**
     * Assembles the joined dataset from already-built result entity types. The lists passed in
     * become part of the result and may be extended, since a many-to-many join appends a bridge
     * entity type.
     */
    public DatasetJDBC createDataset(List<EntityType<FieldJDBC>> leftResultEntityTypes, EntityType<FieldJDBC> leftResultEntityType,
                                     List<EntityType<FieldJDBC>> rightResultEntityTypes, EntityType<FieldJDBC> rightResultEntityType,
                                     List<JoinParameters.JoinCondition> joinConditions, JoinParameters.JoinType joinType,
                                     QuerySpecification joinQuerySpec,
                                     Map<String, RightField> rightFieldNameToTargetName) {

        // Existing left relationships are re-pointed to the copied entity types without renaming.
        // The right ones are re-pointed with every field name mapped through
        // rightFieldNameToTargetName.
        List<Relationship<EntityType<FieldJDBC>>> leftRelationships = CardinalityService.getUpdatedRelationships(
            leftDataset.getRelationships(), leftResultEntityTypes, null);
        // The rename lambda needs an entry in rightFieldNameToTargetName for every field name it
        // is given.
        List<Relationship<EntityType<FieldJDBC>>> rightRelationships = CardinalityService.getUpdatedRelationships(
            rightDataset.getRelationships(), rightResultEntityTypes, oldName -> rightFieldNameToTargetName.get(oldName).getTargetName());
        List<Relationship<EntityType<FieldJDBC>>> relationships = ListUtils.merge(leftRelationships, rightRelationships);
        List<EntityType<FieldJDBC>> resultEntityTypes = ListUtils.merge(leftResultEntityTypes, rightResultEntityTypes);

        // Key fields of each chosen entity type are looked up among all fields of all result
        // entity types on the same side. On the right side that means the renamed fields.
        CardinalityService.Cardinality cardinality = cardinalityService.getCardinality(
            leftResultEntityType.getKeyFields(leftResultEntityTypes.stream()
                .map(EntityType::getFields)
                .flatMap(Collection::stream).collect(Collectors.toList())),
            rightResultEntityType.getKeyFields(rightResultEntityTypes.stream()
                .map(EntityType::getFields)
                .flatMap(Collection::stream).collect(Collectors.toList())),
            joinQuerySpec, cancellationService);

        // Must run before the builder below reads resultEntityTypes and relationships, because it
        // appends to both lists.
        addRelationships(cardinality, leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);

        // The source renames right columns from their original name to the target internal name.
        // For example, a right field "id" whose target internal name is "id_1" becomes {"id" ->
        // "id_1"}.
        Map<String, String> renameColumns = rightFieldNameToTargetName.entrySet().stream().collect(
            Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getTargetInternalName()));
        SourceJoinJDBC source = new SourceJoinJDBC(joinQuerySpec, leftDataset.getSource(),
            rightDataset.getSource(),
            joinType,
            joinConditions,
            renameColumns);

        // The name joins both dataset names with " - ". For example, "Stores" and "Sales" give
        // "Stores - Sales". The creation state is the earlier of the two datasets' states.
        return new DatasetJDBC.Builder()
            .withName(leftDataset.getName() + " - " + rightDataset.getName())
            .withConnectorId(leftDataset.getConnectorId())
            .withEntityTypes(resultEntityTypes)
            .withState(getState())
            .withCreated(State.earliest(leftDataset.getCreated(), rightDataset.getCreated()))
            .withRelationships(relationships)
            .withSource(source)
            .build();
    }

    private EntityType<FieldJDBC> getLeftResultEntityType(List<JoinParameters.JoinCondition> joinConditions,
                                                          Map<String, FieldType> leftFieldsTypeToUpdate,
                                                          List<EntityType<FieldJDBC>> leftResultEntityTypes,
                                                          QuerySpecification joinQuerySpec,
                                                          Map<String, List<FieldJDBC>> newLeftChildFields) {
        // Each left join field is resolved. The entity type found for these fields is the
        // one whose result the overload below returns.
        List<FieldJDBC> leftFields = joinConditions.stream()
            .map(f -> leftDataset.getField(f.getLeft()))
            .collect(Collectors.toList());
        EntityType<FieldJDBC> leftEntityType = leftDataset.getEntityTypeForFields(leftFields);
        // The left names of the conditions are also the list the next overload uses to turn
        // excluded child fields into queried columns.
        return getLeftResultEntityType(leftEntityType,
            joinConditions.stream().map(JoinParameters.JoinCondition::getLeft).collect(Collectors.toList()),
            leftFieldsTypeToUpdate, leftResultEntityTypes, joinQuerySpec, newLeftChildFields);
    }

    /**
     * Copies every left entity type into leftResultEntityTypes, in dataset order. Each copy gets
     * type overrides, recomputed geometry extents and rebuilt child fields. The method returns the
     * copy of leftEntityType, and throws IllegalStateException if that entity type is not one of
     * the dataset's.
     */
    private EntityType<FieldJDBC> getLeftResultEntityType(EntityType<FieldJDBC> leftEntityType, List<String> leftFields,
                                                          Map<String, FieldType> leftFieldsTypeToUpdate,
                                                          List<EntityType<FieldJDBC>> leftResultEntityTypes,
                                                          QuerySpecification joinQuerySpec,
                                                          Map<String, List<FieldJDBC>> newLeftChildFields) {
        EntityType<FieldJDBC> leftResultEntityType = null;

        // Names of hidden left child fields that the join refers to; these are made visible in
        // every copied entity type below.
        List<String> leftChildFieldsInJoin = getChildFieldsInLeftCondition(leftFields).stream()
            .map(AbstractField::getName).collect(Collectors.toUnmodifiableList());

        // All entity types are copied, not just the joined one, so that the relationships remapped
        // later find a copy for each of them.
        for (EntityType<FieldJDBC> entityType : leftDataset.getEntityTypes()) {

            // Child fields are skipped here and added again after the parents, so each child
            // appears once, in its rebuilt form.
            List<FieldJDBC> fields = getParentFields(entityType).stream()
                .map(field -> {
                    // Geometry fields keep their name but get a new extent, computed over the join
                    // query. The partition uses the enquoted internal names of the entity type's
                    // key fields.
                    if (field instanceof GeometryFieldJDBC) {
                        GeometryFieldJDBC f = (GeometryFieldJDBC) field;
                        return generateGeometryField(joinQuerySpec, entityType.getKeyFields(leftDataset.getFields()).stream()
                                .map(FieldJDBC::getInternalName)
                                .map(sqlDialect::enquote)
                                .collect(Collectors.toList()),
                            f, f.getName(), f.getInternalName());
                    } else {
                        // Non-geometry fields are copied as they are, except that a FULL join may
                        // override the field's type by name.
                        FieldJDBC.Builder<?> builder = new FieldJDBC.Builder<>(field);
                        if (leftFieldsTypeToUpdate != null && leftFieldsTypeToUpdate.containsKey(field.getName())) {
                            return builder
                                .withType(leftFieldsTypeToUpdate.get(field.getName()))
                                .build();
                        } else {
                            return builder.build();
                        }
                    }
                }).collect(Collectors.toList());

            // Maps each parent name to its child fields, resolved against the whole left dataset.
            // Collectors.toMap would throw if two parents in one entity type shared a name.
            Map<String, List<FieldJDBC>> childFields = entityType.getFields().stream()
                .filter(FieldJDBC::hasChildFields)
                .collect(Collectors.toMap(AbstractField::getName,
                    f -> f.getChildFields().stream()
                        .map(leftDataset::getField).collect(Collectors.toList())));

            // The rebuilt child fields come after all parent fields in the copied entity type.
            fields.addAll(childFields.entrySet().stream()
                .flatMap(e -> getNewLeftChildFields(e.getKey(), e.getValue(),
                    leftChildFieldsInJoin, leftFieldsTypeToUpdate, newLeftChildFields).stream())
                .collect(Collectors.toList()));

            // The original key field names are kept, since left fields are never renamed.
            EntityType<FieldJDBC> resultEntityType = SharedEntityTypeUtil.generateEntityType(entityType,
                entityType.getKeyFieldNames(), fields);

            // Added for every entity type, whether or not it is the joined one.
            leftResultEntityTypes.add(resultEntityType);
            if (entityType.equals(leftEntityType)) {
                leftResultEntityType = resultEntityType;
            }
        }

        // Reached only when no left entity type equals leftEntityType.
        if (leftResultEntityType == null) {
            throw new IllegalStateException("Expected leftResultEntityType to be set");
        }
        return leftResultEntityType;
    }

    /**
     * A replacement list supplied for this parent is returned as is, with no type override
     * applied. Otherwise each child is copied.
     */
    private static List<FieldJDBC> getNewLeftChildFields(String parent, List<FieldJDBC> childFields,
                                                         List<String> leftChildFields,
                                                         Map<String, FieldType> leftFieldsTypeToUpdate,
                                                         Map<String, List<FieldJDBC>> newLeftChildFields) {
        // A non-null map without this parent falls through to the copy below, as does a null map.
        if (newLeftChildFields != null && newLeftChildFields.containsKey(parent)) {
            return newLeftChildFields.get(parent);
        }
        return childFields.stream()
            .map(field -> {
                FieldJDBC.Builder<?> builder = new FieldJDBC.Builder<>(field);
                // A child named in the join is turned into a plain queried column. Its expression
                // is cleared and it is no longer excluded, so the joined query can select it
                // directly.
                if (leftChildFields.contains(field.getName())) {
                    builder.withExpression(null);
                    builder.withExcludedFromQuery(false);
                }
                // The type override applies to child fields by their own name, not by the parent's
                // name.
                if (leftFieldsTypeToUpdate != null && leftFieldsTypeToUpdate.containsKey(field.getName())) {
                    return builder
                        .withType(leftFieldsTypeToUpdate.get(field.getName()))
                        .build();
                } else {
                    return builder.build();
                }
            }).collect(Collectors.toList());

    }

    private EntityType<FieldJDBC> getRightResultEntityType(List<JoinParameters.JoinCondition> joinConditions,
                                                           Map<String, RightField> rightFieldNameToTargetName,
                                                           Map<String, FieldType> rightFieldsTypeToUpdate,
                                                           List<EntityType<FieldJDBC>> rightResultEntityTypes,
                                                           QuerySpecification joinQuerySpec,
                                                           Map<String, List<FieldJDBC>> newRightChildFields) {
        List<FieldJDBC> rightFields = joinConditions.stream()
            .map(f -> rightDataset.getField(f.getRight()))
            .collect(Collectors.toList());

        // Every right name in the join conditions must resolve to a field of the right dataset;
        // the entity type holding them decides which copy is returned.
        EntityType<FieldJDBC> rightEntityType = rightDataset.getEntityTypeForFields(rightFields);
        return getRightResultEntityType(rightEntityType,
            joinConditions.stream().map(JoinParameters.JoinCondition::getRight).collect(Collectors.toList()),
            rightFieldNameToTargetName, rightFieldsTypeToUpdate, rightResultEntityTypes, joinQuerySpec,
            newRightChildFields);
    }

    /**
     * Right-side counterpart of the left overload: copies every right entity type, but renames
     * each field, child list and key to its target name. rightFieldNameToTargetName must therefore
     * hold an entry for every right field name it meets. Throws IllegalStateException if
     * rightEntityType is not among the dataset's entity types.
     */
    private EntityType<FieldJDBC> getRightResultEntityType(EntityType<FieldJDBC> rightEntityType, List<String> rightFields,
                                                           Map<String, RightField> rightFieldNameToTargetName,
                                                           Map<String, FieldType> rightFieldsTypeToUpdate,
                                                           List<EntityType<FieldJDBC>> rightResultEntityTypes,
                                                           QuerySpecification joinQuerySpec,
                                                           Map<String, List<FieldJDBC>> newRightChildFields) {
        EntityType<FieldJDBC> rightResultEntityType = null;
        // Unlike the left side, this list also holds excluded child fields that are merely
        // renamed, not only those in the join.
        List<String> rightChildFieldsInJoin = getChildFieldsInRightConditionAndRename(rightFields, rightFieldNameToTargetName).
            stream().map(AbstractField::getName).collect(Collectors.toUnmodifiableList());

        for (EntityType<FieldJDBC> entityType : rightDataset.getEntityTypes()) {

            // Geometry key columns are taken from the entity type's own fields, and createField
            // maps them to their renamed internal names.
            List<FieldJDBC> fields = getParentFields(entityType).stream()
                .map(field -> createField(field, rightFieldNameToTargetName, rightFieldsTypeToUpdate,
                    entityType.getKeyFields(entityType.getFields()), joinQuerySpec))
                .collect(Collectors.toList());

            // Child lists still use original right names here; getNewRightChildFields renames
            // them.
            Map<String, List<FieldJDBC>> childFields = entityType.getFields().stream()
                .filter(FieldJDBC::hasChildFields)
                .collect(Collectors.toMap(AbstractField::getName,
                    f -> f.getChildFields().stream()
                        .map(rightDataset::getField).collect(Collectors.toList())));
            fields.addAll(childFields.entrySet().stream().flatMap(e -> getNewRightChildFields(e.getKey(),
                e.getValue(), rightChildFieldsInJoin, rightFieldNameToTargetName, rightFieldsTypeToUpdate,
                newRightChildFields).stream()).collect(Collectors.toList()));

            // Original-to-target name map handed to the entity-type helper so it can rename field
            // references.
            Map<String, String> originalToTargetName = rightFieldNameToTargetName.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, f -> f.getValue().getTargetName()));

            // Keys are expressed in target names. For example, key "id" renamed to "id_1" becomes
            // ["id_1"].
            List<String> keyFieldNames = entityType.getKeyFieldNames().stream()
                .map(f -> rightFieldNameToTargetName.get(f).getTargetName())
                .collect(Collectors.toList());

            // Unlike the left side, this helper receives the rename map as well as the rebuilt
            // fields.
            EntityType<FieldJDBC> resultEntityType = SharedEntityTypeUtil.getEntityTypeWithRenameFields(entityType,
                keyFieldNames, fields, originalToTargetName);

            rightResultEntityTypes.add(resultEntityType);
            if (entityType.equals(rightEntityType)) {
                rightResultEntityType = resultEntityType;
            }
        }

        if (rightResultEntityType == null) {
            throw new IllegalStateException("Expected rightResultEntityType to be set");
        }

        return rightResultEntityType;
    }

    /**
     * Returns every field that no other field in the entity type lists as a child. For example,
     * with fields date (children date_year, date_month), date_year, date_month and id, it returns
     * date and id. A null or empty child list counts as having no children.
     */
    private static List<FieldJDBC> getParentFields(EntityType<FieldJDBC> entityType) {
        // Child references are matched by name, so a child listed by any field is dropped, even if
        // it is itself a parent.
        Set<String> childFieldNames = entityType.getFields().stream()
            .filter(f -> (f.getChildFields() != null && !f.getChildFields().isEmpty()))
            .flatMap(f -> f.getChildFields().stream())
            .collect(Collectors.toSet());

        return entityType.getFields().stream()
            .filter(f -> !childFieldNames.contains(f.getName())).collect(Collectors.toList());
    }

    /**
     * Rebuilds each right child field under its target name and target internal name, with
     * possibly overridden type and renamed child list. A replacement list supplied for the parent
     * is returned as is.
     */
    private static List<FieldJDBC> getNewRightChildFields(String parent, List<FieldJDBC> childFields,
                                                          List<String> rightChildFields,
                                                          Map<String, RightField> rightFieldNameToTargetName,
                                                          Map<String, FieldType> rightFieldsToUpdate,
                                                          Map<String, List<FieldJDBC>> newRightChildFields) {
        // As on the left, replacement lists are used unchanged, so they should already use target
        // names.
        if (newRightChildFields != null && newRightChildFields.containsKey(parent)) {
            return newRightChildFields.get(parent);
        }
        return childFields.stream()
            .map(field -> {
                // Every child field, and every name in its own child list, needs an entry in the
                // rename map.
                RightField rightField = rightFieldNameToTargetName.get(field.getName());
                String targetFieldName = rightField.getTargetName();
                FieldJDBC.Builder<?> builder = new FieldJDBC.Builder<>(targetFieldName, getRightFieldType(field, rightFieldsToUpdate))
                    .withAlias(field.getAlias())
                    .withChildFields(field.getChildFields().stream()
                        .map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(Collectors.toList()))
                    .withInternalName(rightField.getTargetInternalName())
                    .withRole(field.getRole())
                    .withTable(field.getTable());
                // Children that the join refers to, or that are renamed, keep the builder's
                // default exclusion and expression. All others copy both from the source field.
                if (!rightChildFields.contains(field.getName())) {
                    builder.withExcludedFromQuery(field.isExcludedFromQuery());
                    builder.withExpression(field.getExpression());
                }

                return builder
                    .build();
            }).collect(Collectors.toList());

    }

    /**
     * A null override map, or one lacking the field's original name, keeps the source type.
     */
    private static FieldType getRightFieldType(FieldJDBC field, Map<String, FieldType> rightFieldsToUpdate) {
        return rightFieldsToUpdate != null && rightFieldsToUpdate.containsKey(field.getName()) ?
            rightFieldsToUpdate.get(field.getName()) : field.getType();
    }

    /**
     * Adds the relationship that matches the measured cardinality. Any value outside the four
     * handled cases adds nothing.
     */
    protected void addRelationships(CardinalityService.Cardinality cardinality, EntityType<FieldJDBC> leftResultEntityType,
                                    EntityType<FieldJDBC> rightResultEntityType,
                                    List<Relationship<EntityType<FieldJDBC>>> relationships,
                                    List<EntityType<FieldJDBC>> resultEntityTypes) {
        switch (cardinality) {
            case ONE_TO_ONE:
                relationships.add(new Relationship<>(leftResultEntityType, rightResultEntityType,
                    Relationship.Cardinality.ONE_TO_ONE));
                break;
            case ONE_TO_MANY:
                relationships.add(new Relationship<>(leftResultEntityType, rightResultEntityType,
                    Relationship.Cardinality.ONE_TO_MANY));
                break;
            // Many-to-one is stored as one-to-many with the sides swapped, so the right entity
            // type is the one side.
            case MANY_TO_ONE:
                relationships.add(new Relationship<>(rightResultEntityType, leftResultEntityType,
                    Relationship.Cardinality.ONE_TO_MANY));
                break;
            // A many-to-many join cannot be expressed directly, so it goes through a bridge entity
            // type.
            case MANY_TO_MANY:
                addManyToManyRelationship(leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);
                break;
        }
    }

    /**
     * Creates a bridge entity type with no fields whose keys are the left key names followed by
     * the right key names. It is appended to resultEntityTypes, and a one-to-many relationship is
     * added from each side to it.
     */
    private static void addManyToManyRelationship(EntityType<FieldJDBC> leftResultEntityType,
                                                  EntityType<FieldJDBC> rightResultEntityType,
                                                  List<Relationship<EntityType<FieldJDBC>>> relationships,
                                                  List<EntityType<FieldJDBC>> resultEntityTypes) {

        // For example, left keys ["store_id"] and right keys ["id_1"] give bridge keys
        // ["store_id", "id_1"].
        EntityType<FieldJDBC> bridgeEntityType = new EntityType<>(
            ListUtils.merge(leftResultEntityType.getKeyFieldNames(),
                rightResultEntityType.getKeyFieldNames()), new ArrayList<FieldJDBC>());

        // Appending here puts the bridge into the entity types of the built dataset, because the
        // caller passes this same list to the builder.
        resultEntityTypes.add(bridgeEntityType);
        relationships.add(new Relationship<>(leftResultEntityType, bridgeEntityType,
            Relationship.Cardinality.ONE_TO_MANY));
        relationships.add(new Relationship<>(rightResultEntityType, bridgeEntityType,
            Relationship.Cardinality.ONE_TO_MANY));
    }

    /**
     * Subclass hook that receives the join conditions and returns SQL text. No method shown here
     * calls it.
     */
    protected abstract String getJoinExpression(List<JoinParameters.JoinCondition> joinConditions);

    /**
     * State given to every dataset built by the final createDataset overload.
     */
    protected abstract State getState();

    /**
     * Builds the result copy of one right parent field under its target name and target internal
     * name. Geometry fields get a fresh extent over the join query. Other fields keep alias, role
     * and table, and take a possibly overridden type and renamed child names.
     */
    private FieldJDBC createField(FieldJDBC sourceRightField, Map<String, RightField> rightFieldNameToTargetName,
                                  Map<String, FieldType> rightFieldsToUpdate, List<FieldJDBC> keyFields,
                                  QuerySpecification joinQuerySpec) {
        // The field's own original name must be a key of the rename map.
        RightField rightField = rightFieldNameToTargetName.get(sourceRightField.getName());
        String targetFieldName = rightField.getTargetName();
        // For geometry, each key field's original name is mapped to its target internal name and
        // enquoted, because the join query exposes the renamed columns.
        if (sourceRightField instanceof GeometryFieldJDBC) {
            GeometryFieldJDBC geometryField = (GeometryFieldJDBC) sourceRightField;

            return generateGeometryField(joinQuerySpec, keyFields.stream().map(AbstractField::getName)
                    .map(f -> sqlDialect.enquote(rightFieldNameToTargetName.get(f).getTargetInternalName()))
                    .collect(Collectors.toList()),
                geometryField, targetFieldName, rightField.getTargetInternalName());
        }

        // No expression or query exclusion is copied here, so both stay at the builder's defaults.
        return new FieldJDBC.Builder<>(targetFieldName, getRightFieldType(sourceRightField, rightFieldsToUpdate))
            .withAlias(sourceRightField.getAlias())
            .withChildFields(sourceRightField.getChildFields().stream()
                .map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(Collectors.toList()))
            .withInternalName(rightField.getTargetInternalName())
            .withRole(sourceRightField.getRole())
            .withTable(sourceRightField.getTable())
            .build();
    }

    /**
     * Keeps one row per distinct key combination with at least one non-null key, then computes the
     * geometry extent over the shapes of those rows. It returns a geometry field named
     * targetFieldName that keeps the source field's alias, geometry type, geography flag, display
     * field, table and spatial reference.
     */
    private FieldJDBC generateGeometryField(QuerySpecification joinQuerySpec, List<String> keyFields,
                                            GeometryFieldJDBC geometryField, String targetFieldName,
                                            String targetInternalName) {
        // keyFields are already enquoted column names. For example, "a" and "b" give the text
        // "a","b".
        String keySql = String.join(",", keyFields);
        // The dialect builds the row number expression from the key list, which is passed in both
        // argument slots.
        String rownum = sqlDialect.createSql(SQLFunctionName.PARTITIONED_ROW_NUMBER, keySql, keySql);
        // With keys "a","b" and shape "geom", the query is SELECT "geom" FROM (SELECT "geom",
        // <rownum> rnr FROM (<join>) s WHERE "a" IS NOT NULL OR "b" IS NOT NULL) p WHERE rnr = 1.
        String sourceQuery = StringTemplate.format(
            "SELECT ${shape} FROM (" +
                "SELECT ${shape}, ${rownum} rnr FROM " +
                "(${baseQuery}) s " +
                "WHERE ${keysNotNull}" +
                ") p WHERE rnr = 1")
            .put("rownum", rownum)
            .put("shape", sqlDialect.enquote(targetInternalName))
            .put("baseQuery", joinQuerySpec.getTableSource())
            .put("keysNotNull", keyFields.stream().map(f -> f + " IS NOT NULL").collect(Collectors.joining(" OR ")))
            .build();

        // The extent query wraps sourceQuery in a new QuerySpecification derived from the join's
        // specification. The spatial reference comes from the source field's existing extent.
        return new GeometryFieldJDBC.Builder(targetFieldName)
            .withInternalName(targetInternalName)
            .withAlias(geometryField.getAlias())
            .withGeometryType(geometryField.getGeometryType())
            .withIsGeography(geometryField.isGeography())
            .withExtent(extentService.calculateExtent(targetInternalName, geometryField.getGeometryType(),
                geometryField.getExtent().getSpatialReference(),
                QuerySpecification.newInstance(sourceQuery, joinQuerySpec)))
            .withDisplayField(geometryField.getDisplayField())
            .withTable(geometryField.getTable())
            .build();
    }

    /**
     * Full table source of each dataset, quoting identifiers with the dialect's enquoter.
     */
    protected String getLeftTableSource() {
        return leftDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()).getTableSource();
    }

    protected String getRightTableSource() {
        return rightDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()).getTableSource();
    }

    /**
     * Returns the right table source, widened when needed to select excluded child fields the join
     * uses or that are renamed. Without such fields it is the plain table source.
     */
    protected String getRightSource(List<JoinParameters.JoinCondition> joinConditions,
                                    Map<String, RightField> sourceRightFieldNameToResultField) {
        Set<FieldJDBC> childFieldsRight = getChildFieldsInRightConditionAndRename(
            joinConditions.stream().map(JoinParameters.JoinCondition::getRight)
                .collect(Collectors.toList()), sourceRightFieldNameToResultField);

        // Starts from every field the dataset normally queries. The excluded children added next
        // cannot duplicate any of them.
        List<FieldJDBC> fieldsRight = rightDataset.getFields().stream()
            .filter(Predicate.not(FieldJDBC::isExcludedFromQuery))
            .collect(Collectors.toList());
        fieldsRight.addAll(childFieldsRight);

        // The field-list overload is only used when something has to be added to the selection.
        return childFieldsRight.isEmpty() ?
            rightDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()).getTableSource() :
            rightDataset.getQuerySpecification(fieldsRight, sqlDialect.getIdentifierEnquoter()).getTableSource();
    }

    /**
     * Left counterpart of getRightSource: only excluded fields named in the join conditions are
     * added, since left fields are never renamed.
     */
    protected String getLeftSource(List<JoinParameters.JoinCondition> joinConditions) {
        List<String> fields = joinConditions.stream()
            .map(JoinParameters.JoinCondition::getLeft)
            .collect(Collectors.toList());

        // Same selection as getChildFieldsInLeftCondition, collected into a set.
        Set<FieldJDBC> childFieldsLeft = leftDataset.getFields().stream()
            .filter(f -> f.isExcludedFromQuery() && fields.stream().anyMatch(c -> c.equals(f.getName())))
            .collect(Collectors.toSet());

        List<FieldJDBC> fieldsLeft = leftDataset.getFields().stream()
            .filter(Predicate.not(FieldJDBC::isExcludedFromQuery))
            .collect(Collectors.toList());

        fieldsLeft.addAll(childFieldsLeft);

        // With no such child fields, the default table source is returned unchanged.
        return childFieldsLeft.isEmpty() ?
            leftDataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter()).getTableSource() :
            leftDataset.getQuerySpecification(fieldsLeft, sqlDialect.getIdentifierEnquoter()).getTableSource();
    }
}
