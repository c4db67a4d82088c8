/*
 * Builds the dataset that results from joining two HANA datasets. createDataset rebuilds the
 * entity types of the left side and the right side. Left fields keep their names, and right fields
 * are renamed through the RightField map. Any requested type changes are applied, and each
 * geometry field gets a fresh extent computed over the join query. Both sides' existing
 * relationships are carried over, the cardinality service measures how the two join entity types
 * relate, and matching relationships are added. The combined state, creation time and a
 * HanaSourceJoin are then wrapped into a new dataset. The extent and cardinality work runs SQL,
 * and the CancellationService passed in is handed to each of those calls.
 */
package com.esri.insights.saphana;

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
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceJoin;
import com.esri.insights.saphana.tools.HanaExtentService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds the receiver, extent service and cardinality service given at construction; createDataset
 * keeps no state of its own between calls.
 */
public class HanaJoinService {
  private final ResultReceiver resultReceiver;
  private final HanaExtentService extentService;
  private final CardinalityServiceHana cardinalityService;

  public HanaJoinService(ResultReceiver resultReceiver,
                          HanaExtentService extentService,
                          CardinalityServiceHana cardinalityService) {
    this.resultReceiver = resultReceiver;
    this.extentService = extentService;
    this.cardinalityService = cardinalityService;
  }

  /**
   * The joined name is the left name, " - ", then the right name, so "Sales" and "Regions" give
   * "Sales - Regions". The connector id comes from the left dataset alone.
   */
  private static HanaDataset constructDataset(HanaDataset leftDataset, HanaDataset rightDataset, List<Relationship<EntityType<HanaField>>> relationships,
                                             List<EntityType<HanaField>> resultEntityTypes, State state, Long created, HanaSourceJoin source) {
    return new HanaDataset.Builder()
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
   * Models a many-to-many join with a bridge entity type that has no fields. Its key field names
   * are the left keys followed by the right keys. Each side is linked to it ONE_TO_MANY. Both
   * passed lists are mutated in place.
   */
  private static void addManyToManyRelationship(EntityType<HanaField> leftResultEntityType, EntityType<HanaField> rightResultEntityType,
                                                List<Relationship<EntityType<HanaField>>> relationships, List<EntityType<HanaField>> resultEntityTypes) {
    var bridgeEntityType = new EntityType<HanaField>(ListUtils.merge(
        leftResultEntityType.getKeyFieldNames(),
        rightResultEntityType.getKeyFieldNames()
    ), new ArrayList<>());
    resultEntityTypes.add(bridgeEntityType);
    relationships.add(new Relationship<>(leftResultEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
    relationships.add(new Relationship<>(rightResultEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
  }

  public ResultReceiver getResultReceiver() {
    return resultReceiver;
  }

  /**
   * Preconditions: leftEntityTypeToJoinWith and rightEntityTypeToJoinWith must be the very
   * instances found in their collections, because they are matched with ==. If either is not, an
   * IllegalStateException is thrown. rightFieldNameToTargetName is dereferenced for every right
   * field, key field and child field name, so a missing entry fails with a NullPointerException.
   */
  public HanaDataset createDataset(HanaDataset leftDataset,
                                   Collection<EntityType<HanaField>> leftEntityTypes,
                                   EntityType<HanaField> leftEntityTypeToJoinWith,
                                   HanaDataset rightDataset,
                                   Iterable<EntityType<HanaField>> rightEntityTypes,
                                   EntityType<HanaField> rightEntityTypeToJoinWith,
                                   HanaQuery joinQuerySpec,
                                   List<JoinParameters.JoinCondition> joinConditions,
                                   JoinParameters.JoinType joinType,
                                   Map<String, RightField> rightFieldNameToTargetName,
                                   Map<String, FieldType> leftFieldsTypeToUpdate,
                                   Map<String, FieldType> rightFieldsTypeToUpdate,
                                   boolean inludesStaticData,
                                   CancellationService cancellationService) {
    // All left fields across every entity type, because getKeyFields resolves an entity type's
    // keys against a field list.
    List<HanaField> leftFields = leftEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList());

    List<EntityType<HanaField>> leftResultEntityTypes = new ArrayList<>();
    EntityType<HanaField> leftResultEntityType = null;
    for (EntityType<HanaField> entityType : leftEntityTypes) {
        List<HanaField> fields = entityType.getFields().stream()
            .map(field -> {
                // The geometry check comes first, so a geometry field listed in
                // leftFieldsTypeToUpdate keeps GEOMETRY and only gets a new extent.
                if (field.getType() == FieldType.GEOMETRY) {
                    return generateGeometryField(joinQuerySpec, entityType.getKeyFields(leftFields), field, cancellationService);
                }
                else if (leftFieldsTypeToUpdate != null && leftFieldsTypeToUpdate.containsKey(field.getName())) {  
                    // The retyped field is built from its name, its new type and its internal name
                    // alone; alias, length and the other attributes are not copied over.
                    return new HanaField.Builder(field.getName(), leftFieldsTypeToUpdate.get(field.getName()))
                        .withInternalName(field.getInternalName())
                        .build();
                }
                else {
                    return field;
                }
            })
            .collect(Collectors.toList());
        
        EntityType<HanaField> resultEntityType = SharedEntityTypeUtil.generateEntityType(entityType, entityType.getKeyFieldNames(), fields);
        leftResultEntityTypes.add(resultEntityType);
        // Reference equality, so an equal but distinct entity type never matches.
        if (entityType == leftEntityTypeToJoinWith) {
            leftResultEntityType = resultEntityType;
        }
    }

    // Reached when no left entity type was the same instance as leftEntityTypeToJoinWith,
    // including when leftEntityTypes is empty.
    if (leftResultEntityType == null) {
        throw new IllegalStateException("Expected leftResultEntityType to be set");
    }

    List<EntityType<HanaField>> rightResultEntityTypes = new ArrayList<>();
    EntityType<HanaField> rightResultEntityType = null;
    for (EntityType<HanaField> entityType : rightEntityTypes) {
        List<HanaField> fields = entityType.getFields().stream()
            .map(field -> createField(joinQuerySpec, field, entityType, rightFieldNameToTargetName, rightFieldsTypeToUpdate, cancellationService))
            .collect(Collectors.toList());

        // Maps original right field names to their target display names, which is what
        // getEntityTypeWithRenameFields uses to rename fields.
        Map<String, String> originalToTargetName = rightFieldNameToTargetName.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, f -> f.getValue().getTargetName()));
        // Key field names are translated to target names so the renamed entity type's keys match
        // its renamed fields.
        List<String> keyFieldNames = entityType.getKeyFieldNames().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(Collectors.toList());
        EntityType<HanaField> resultEntityType = SharedEntityTypeUtil.getEntityTypeWithRenameFields(entityType, keyFieldNames, fields, originalToTargetName);
        rightResultEntityTypes.add(resultEntityType);
        if (entityType == rightEntityTypeToJoinWith) {
            rightResultEntityType = resultEntityType;
        }
    }

    if (rightResultEntityType == null) {
        throw new IllegalStateException("Expected rightResultEntityType to be set");
    }
      
    // Left relationships are rebuilt with no renamer, because left fields keep their names. Right
    // relationships are rebuilt with their field names looked up in the target-name map.
    List<Relationship<EntityType<HanaField>>> leftRelationships = CardinalityServiceHana.getUpdatedRelationships(leftDataset.getRelationships(), leftResultEntityTypes, null);
    List<Relationship<EntityType<HanaField>>> rightRelationships = CardinalityServiceHana.getUpdatedRelationships(rightDataset.getRelationships(), rightResultEntityTypes, oldName -> rightFieldNameToTargetName.get(oldName).getTargetName());
    List<Relationship<EntityType<HanaField>>> relationships = ListUtils.merge(leftRelationships, rightRelationships);
    
    List<EntityType<HanaField>> resultEntityTypes = ListUtils.merge(leftResultEntityTypes, rightResultEntityTypes);

    // Cardinality is measured on the key fields of the two join entity types, resolved against
    // every result field on their own side, and evaluated over the join query.
    CardinalityService.Cardinality cardinality = cardinalityService.getCardinality(
        leftResultEntityType.getKeyFields(leftResultEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList())),
        rightResultEntityType.getKeyFields(rightResultEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList())),
        joinQuerySpec,
        cancellationService
    );

    // This may append a relationship, or in the many-to-many case a bridge entity type as well, to
    // the merged lists built above.
    addRelationships(cardinality, leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);

    State state = State.mix(leftDataset.getState(), rightDataset.getState());
    Long created = State.earliest(leftDataset.getCreated(), rightDataset.getCreated());
    // When static data is included, the state is also mixed with STATIC. The creation time is
    // passed through State.earliest together with the current epoch milliseconds.
    if (inludesStaticData) {
      state = State.mix(State.STATIC, state);
      created = State.earliest(Instant.now().toEpochMilli(), created);
    }
    // Unlike the display-name map, this maps original right field names to target internal names,
    // which are the column names the join source renames to.
    Map<String, String> renameColumns = rightFieldNameToTargetName.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getTargetInternalName()));
    HanaSourceJoin source = new HanaSourceJoin(joinQuerySpec, leftDataset.getSource(), rightDataset.getSource(), joinType, joinConditions, renameColumns);
    return constructDataset(leftDataset, rightDataset, relationships, resultEntityTypes, state, created, source);
  }

  /**
   * MANY_TO_ONE is stored reversed, as right ONE_TO_MANY left. Any cardinality value not listed
   * adds nothing.
   */
  protected void addRelationships(CardinalityService.Cardinality cardinality, EntityType<HanaField> leftResultEntityType, EntityType<HanaField> rightResultEntityType, List<Relationship<EntityType<HanaField>>> relationships, List<EntityType<HanaField>> resultEntityTypes) {
    switch (cardinality) {
      case ONE_TO_ONE:
        Relationship<EntityType<HanaField>> newRelationship = new Relationship<>(leftResultEntityType, rightResultEntityType, Relationship.Cardinality.ONE_TO_ONE);
        relationships.add(newRelationship);
        break;
    
      case ONE_TO_MANY:
        newRelationship = new Relationship<>(leftResultEntityType, rightResultEntityType, Relationship.Cardinality.ONE_TO_MANY);
        relationships.add(newRelationship);
        break;
    
      case MANY_TO_ONE:
        relationships.add(new Relationship<>(rightResultEntityType, leftResultEntityType, Relationship.Cardinality.ONE_TO_MANY));
        break;
    
      case MANY_TO_MANY:
        addManyToManyRelationship(leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);
        break;
      default:
        break;
      }
  }

  /**
   * Builds the renamed copy of one right field. The type override is looked up by the original
   * name, while name, internal name and child field names all come from the target map.
   */
  private HanaField createField(HanaQuery joinQuerySpec, HanaField sourceRightField, EntityType<HanaField> entityType, Map<String, RightField> rightFieldNameToTargetName, Map<String, FieldType> rightFieldsToUpdate, CancellationService cancellationService) {
    RightField rightField = rightFieldNameToTargetName.get(sourceRightField.getName());
    String targetFieldName = rightField.getTargetName();

    HanaField.Builder builder = new HanaField.Builder(targetFieldName, (rightFieldsToUpdate != null && rightFieldsToUpdate.containsKey(sourceRightField.getName()))
      ? rightFieldsToUpdate.get(sourceRightField.getName())
      : sourceRightField.getType())
        .withAlias(sourceRightField.getAlias())
        .withChildFields(sourceRightField.getChildFields().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(Collectors.toList()))
        .withInternalName(rightField.getTargetInternalName())
        .withGdbDomain(sourceRightField.getGdbDomain())
        .withLength(sourceRightField.getLength())
        .withRole(sourceRightField.getRole());

    // Only geometry fields get a new extent, drawing info, display field and geometry type.
    if (sourceRightField.getType() == FieldType.GEOMETRY) {

      String keyFieldsSql = entityType.getKeyFieldNames().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetInternalName()).map(IdentifierEnquoterHANA.ENQUOTER::enquote).collect(Collectors.joining(","));
      // Keeps one shape per distinct key combination. Rows are partitioned by the key columns,
      // numbered, and only row 1 is kept. A row is kept when at least one key column is not null.
      // For keys "A" and "B", keysNotNull becomes "A" IS NOT NULL OR "B" IS NOT NULL. Target
      // internal names are used because the join query exposes renamed columns.
      String sourceQuery = StringTemplate.format("SELECT ${shape} FROM (SELECT ${shape}, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields}) rnr FROM (${baseQuery}) ssd WHERE  ${keysNotNull}) p WHERE rnr = 1")
          .put("keyFields", keyFieldsSql)
          .put("shape", IdentifierEnquoterHANA.ENQUOTER.enquote(rightField.getTargetInternalName()))
          .put("baseQuery", joinQuerySpec.getTableSource())
          .put("keysNotNull", entityType.getKeyFieldNames().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetInternalName()).map(IdentifierEnquoterHANA.ENQUOTER::enquote).map(f -> f + " IS NOT NULL").collect(Collectors.joining(" OR ")))
          .build();

      // The extent is computed for a temporary field named by the target internal name, carrying
      // the source geometry type and the field's previous extent.
      HanaExtent extent = extentService.forField(new HanaField.Builder(rightField.getTargetInternalName(), sourceRightField.getType())
              .withGeometryType(sourceRightField.getGeometryType()).withExtent(sourceRightField.getExtent()).build(),
          HanaQuery.newInstance(sourceQuery, joinQuerySpec), cancellationService);

      // The display field is renamed when it appears in the map; otherwise it is kept as is.
      String displayField = rightFieldNameToTargetName.containsKey(sourceRightField.getDisplayField()) ? rightFieldNameToTargetName.get(sourceRightField.getDisplayField()).getTargetName() : sourceRightField.getDisplayField();
      builder.withDrawingInfo(sourceRightField.getDrawingInfo())
              .withDisplayField(displayField)
              .withGeometryType(sourceRightField.getGeometryType());
      builder.withExtent(extent).build();
    }
    return builder.build();
  }

  /**
   * Same deduplicating query as createField, but it uses the key fields' own internal names, since
   * left columns are not renamed. It returns a copy of the field with the new extent.
   */
  private HanaField generateGeometryField(HanaQuery generatedQuerySpec, List<HanaField> keyFields, HanaField field, CancellationService cancellationService) {
      String keyFieldsSql = keyFields.stream().map(HanaField::getInternalName).map(IdentifierEnquoterHANA.ENQUOTER::enquote).collect(Collectors.joining(","));
      String sourceQuery = StringTemplate.format("SELECT ${shape} FROM (SELECT ${shape}, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY ${keyFields}) rnr FROM (${baseQuery}) ssd WHERE  ${keysNotNull}) p WHERE rnr = 1")
          .put("keyFields", keyFieldsSql)
          .put("shape", IdentifierEnquoterHANA.ENQUOTER.enquote(field.getInternalName()))
          .put("baseQuery", generatedQuerySpec.getTableSource())
          .put("keysNotNull", keyFields.stream().map(HanaField::getInternalName).map(IdentifierEnquoterHANA.ENQUOTER::enquote).map(f -> f + " IS NOT NULL").collect(Collectors.joining(" OR ")))
          .build();
      HanaExtent extent = extentService.forField(new HanaField.Builder(field).build(), HanaQuery.newInstance(sourceQuery, generatedQuerySpec), cancellationService);
      return new HanaField.Builder(field)
              .withExtent(extent)
              .build();
  }

}
