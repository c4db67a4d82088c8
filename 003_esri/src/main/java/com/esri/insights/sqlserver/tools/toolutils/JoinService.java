/*
 * Builds the dataset that results from joining two SQL Server datasets. createDataset rebuilds the
 * left entity types, giving geometry fields new extents and applying type overrides. It rebuilds
 * the right entity types under their target names through createFieldFromRightDataset and carries
 * over each side's relationships. It asks the cardinality service how the two join entity types
 * relate on the join query, then either merges them into one entity type or links them through
 * addRelationships. Geometry extents are recomputed through the extent service on a query that
 * keeps one shape per key, and the result records a mixed state, the earliest creation time and a
 * join source.
 */
package com.esri.insights.sqlserver.tools.toolutils;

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
import com.esri.insights.sqlserver.CardinalityServiceMSSQL;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceJoin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.esri.insights.jdbc.CardinalityService.getUpdatedRelationships;
import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;
import static java.util.stream.Collectors.toList;

/**
 * The three final services are set once in the constructor. Every extent and cardinality query
 * below passes cancellationService along.
 */
public class JoinService {

   private final ExtentService extentService;
   private final CardinalityServiceMSSQL cardinalityService;
   private final CancellationService cancellationService;

   public JoinService(ExtentService extentService, CardinalityServiceMSSQL cardinalityService, CancellationService cancellationService) {
      this.extentService = extentService;
      this.cardinalityService = cardinalityService;
      this.cancellationService = cancellationService;
   }

   /**
    * Names the result "left - right" from the two dataset names. The connector id comes from the
    * left dataset only, and the source items of both sides are combined through ListUtils.merge.
    */
   private static SqlServerDataset constructDataset(SqlServerDataset leftDataset,
                                                    SqlServerDataset rightDataset,
                                                    List<Relationship<EntityType<SqlServerField>>> relationships,
                                                    List<EntityType<SqlServerField>> resultEntityTypes,
                                                    State state,
                                                    Long created,
                                                    SqlServerSourceJoin source) {
      return new SqlServerDataset.Builder()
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
    * Models many-to-many through a bridge entity type. Its key field names combine the left and
    * right key names, and it has no fields of its own. Both join entity types then point
    * one-to-many at the bridge, so left key id and right key code give a bridge keyed by id and
    * code.
    */
   private static void addManyToManyRelationship(EntityType<SqlServerField> leftResultEntityType,
                                                 EntityType<SqlServerField> rightResultEntityType,
                                                 List<Relationship<EntityType<SqlServerField>>> relationships,
                                                 List<EntityType<SqlServerField>> resultEntityTypes) {
      // create an intermediate entity type to handle the many-to-many relationship
      EntityType<SqlServerField> bridgeEntityType = new EntityType<>(
            ListUtils.merge(leftResultEntityType.getKeyFieldNames(), rightResultEntityType.getKeyFieldNames()),
            Collections.emptyList());

      resultEntityTypes.add(bridgeEntityType); // need to add the intermediate entityType
      relationships.add(new Relationship<>(leftResultEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
      relationships.add(new Relationship<>(rightResultEntityType, bridgeEntityType, Relationship.Cardinality.ONE_TO_MANY));
   }

   /**
    * The two join entity types are matched by reference, so they must be the very instances found
    * in leftEntityTypes and rightEntityTypes. rightFieldNameToTargetName needs an entry for every
    * right field, key and child field name, or the lookups below throw NullPointerException.
    * Either type-override map may be null.
    */
   public SqlServerDataset createDataset(SqlServerDataset leftDataset, Collection<EntityType<SqlServerField>> leftEntityTypes, EntityType<SqlServerField> leftEntityTypeToJoinWith,
                                         SqlServerDataset rightDataset, Iterable<EntityType<SqlServerField>> rightEntityTypes, EntityType<SqlServerField> rightEntityTypeToJoinWith,
                                         QuerySpecification joinQuerySpec, List<JoinParameters.JoinCondition> joinConditions, JoinParameters.JoinType joinType, Map<String, RightField> rightFieldNameToTargetName,
                                         Map<String, FieldType> leftFieldsTypeToUpdate, Map<String, FieldType> rightFieldsTypeToUpdate, boolean inludesStaticData,
                                         boolean mergeEntities) {
      // Flattened fields of every left entity type; each entity type's key fields are resolved
      // from this pool when a geometry extent is recomputed.
      List<SqlServerField> leftFields = leftEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList());
      List<EntityType<SqlServerField>> leftResultEntityTypes = new ArrayList<>();
      EntityType<SqlServerField> leftResultEntityType = null;
      for (EntityType<SqlServerField> entityType : leftEntityTypes) {
         // A geometry field always takes the extent path, even when leftFieldsTypeToUpdate also
         // lists it, so it keeps its type.
         List<SqlServerField> fields = entityType.getFields().stream().map(
               field -> {
                  if (field.getType() == FieldType.GEOMETRY) {
                     // update geometry field since it's based on a joined dataset
                     return generateGeometryField(joinQuerySpec, entityType.getKeyFields(leftFields), field);
                  } else if (leftFieldsTypeToUpdate != null && leftFieldsTypeToUpdate.containsKey(field.getName())) {
                     // An overridden field is rebuilt from its name, the new type and its internal
                     // name alone. Any other attribute is left to the builder's defaults.
                     return new SqlServerField.Builder(field.getName(), leftFieldsTypeToUpdate.get(field.getName()))
                           .withInternalName(field.getInternalName()).build();
                  }
                  return field;
               }
         ).collect(Collectors.toList());
         // Left fields are not renamed, so the original key field names are reused as they are.
         EntityType<SqlServerField> resultEntityType = SharedEntityTypeUtil.generateEntityType(entityType, entityType.getKeyFieldNames(), fields);
         leftResultEntityTypes.add(resultEntityType);

         // The reference comparison picks out the result for the join entity type. An equal but
         // distinct instance would not match, and the check below would then throw.
         if (entityType == leftEntityTypeToJoinWith) {
            leftResultEntityType = resultEntityType;
         }
      }

      // this should never happen
      if (leftResultEntityType == null) {
         throw new IllegalStateException("Expected leftResultEntityType to be set");
      }

      List<EntityType<SqlServerField>> rightResultEntityTypes = new ArrayList<>();
      EntityType<SqlServerField> rightResultEntityType = null;
      for (EntityType<SqlServerField> entityType : rightEntityTypes) {
         List<SqlServerField> fields = entityType.getFields().stream().map(
               field -> createFieldFromRightDataset(joinQuerySpec, field, entityType, rightFieldNameToTargetName, rightFieldsTypeToUpdate)
         ).collect(Collectors.toList());
         // Translates right names to target names, both for the entity type's fields and for its
         // keys. For example, a mapping from NAME to NAME_1 turns key NAME into NAME_1.
         Map<String, String> originalToTargetName = rightFieldNameToTargetName.entrySet().stream().collect(
               Collectors.toMap(Map.Entry::getKey, f -> f.getValue().getTargetName()));
         List<String> keyFieldNames = entityType.getKeyFieldNames().stream()
               .map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(toList());

         EntityType<SqlServerField> resultEntityType = SharedEntityTypeUtil.getEntityTypeWithRenameFields(
               entityType, keyFieldNames, fields, originalToTargetName);
         rightResultEntityTypes.add(resultEntityType);

         if (entityType == rightEntityTypeToJoinWith) {
            rightResultEntityType = resultEntityType;
         }
      }

      // this should never happen
      if (rightResultEntityType == null) {
         throw new IllegalStateException("Expected rightResultEntityType to be set");
      }

      // The left side keeps its names, so it passes no rename function. The right side's
      // relationships are remapped through the target-name lookup.
      List<Relationship<EntityType<SqlServerField>>> leftRelationships = getUpdatedRelationships(
            leftDataset.getRelationships(), leftResultEntityTypes, null);
      List<Relationship<EntityType<SqlServerField>>> rightRelationships = getUpdatedRelationships(
            rightDataset.getRelationships(), rightResultEntityTypes, oldName -> rightFieldNameToTargetName.get(oldName).getTargetName());
      List<Relationship<EntityType<SqlServerField>>> relationships = ListUtils.merge(leftRelationships, rightRelationships);

      // Cardinality is measured on the join query between the key fields of the two join entity
      // types. Each side's keys are resolved against the flattened fields of all result entity
      // types on that side.
      CardinalityService.Cardinality cardinality = cardinalityService.getCardinality(leftResultEntityType.getKeyFields(
            leftResultEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList())),
            rightResultEntityType.getKeyFields(
                  rightResultEntityTypes.stream().map(EntityType::getFields).flatMap(Collection::stream).collect(Collectors.toList())
            ), joinQuerySpec, cancellationService);

      List<EntityType<SqlServerField>> resultEntityTypes;
      // Merging happens only when it is requested, the join is one-to-one and the right side has
      // exactly one entity type. For example, mergeEntities true with ONE_TO_MANY takes the else
      // branch and adds a one-to-many relationship instead.
      if (mergeEntities && cardinality == CardinalityService.Cardinality.ONE_TO_ONE && rightResultEntityTypes.size() == 1) {
         List<SqlServerField> mergedFields = ListUtils.merge(leftResultEntityType.getFields(), rightResultEntityType.getFields());

         // The left join entity type is replaced by one that keeps its own key names and holds the
         // left and right fields together. The right entity types are dropped, so relationships
         // are remapped once more against the new left list.
         leftResultEntityTypes.remove(leftResultEntityType);
         leftResultEntityTypes.add(new EntityType<>(leftResultEntityType.getKeyFieldNames(), mergedFields));
         relationships = getUpdatedRelationships(relationships, leftResultEntityTypes, null);
         resultEntityTypes = leftResultEntityTypes;
      } else {
         // Both sides' entity types are kept. addRelationships links them and may append a bridge
         // entity type to this list.
         resultEntityTypes = ListUtils.merge(leftResultEntityTypes, rightResultEntityTypes);
         addRelationships(cardinality, leftResultEntityType, rightResultEntityType, relationships, resultEntityTypes);
      }

      //created based on left and right
      State state = State.mix(leftDataset.getState(), rightDataset.getState());
      Long created = State.earliest(leftDataset.getCreated(), rightDataset.getCreated());

      // Static data in the join forces STATIC into the mixed state and lets the current time
      // compete for the earliest creation time.
      if (inludesStaticData) {
         state = State.mix(State.STATIC, state);
         created = State.earliest(Instant.now().toEpochMilli(), created);
      }

      // Maps each original right field name to its target internal name for the join source. The
      // entity types above use the target names instead.
      Map<String, String> renameColumns = rightFieldNameToTargetName.entrySet().stream().collect(
            Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getTargetInternalName()));
      // The source records the join query, both original sources, the join type, the join
      // conditions and the column renames.
      SqlServerSourceJoin source = new SqlServerSourceJoin(joinQuerySpec, leftDataset.getSource(), rightDataset.getSource(), joinType, joinConditions, renameColumns);
      return constructDataset(leftDataset, rightDataset, relationships, resultEntityTypes, state, created, source);
   }

   /**
    * Adds one relationship, oriented from the "one" side. MANY_TO_ONE is stored reversed as right
    * ONE_TO_MANY left, MANY_TO_MANY goes through a bridge entity type, and any other value adds
    * nothing.
    */
   protected void addRelationships(CardinalityService.Cardinality cardinality, EntityType<SqlServerField> leftResultEntityType,
         EntityType<SqlServerField> rightResultEntityType, List<Relationship<EntityType<SqlServerField>>> relationships,
         List<EntityType<SqlServerField>> resultEntityTypes) {
      switch (cardinality) {
      case ONE_TO_ONE:
         Relationship<EntityType<SqlServerField>> newRelationship = new Relationship<>(leftResultEntityType, rightResultEntityType, Relationship.Cardinality.ONE_TO_ONE);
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
    * Builds the renamed copy of one right field. Its name and internal name come from its
    * RightField entry, its type from rightFieldsToUpdate when listed there, and its child field
    * names are translated through the same map. Alias, domain, length and role are copied over.
    */
   private SqlServerField createFieldFromRightDataset(QuerySpecification joinQuerySpec, SqlServerField sourceRightField,
         EntityType<SqlServerField> entityType, Map<String, RightField> rightFieldNameToTargetName, Map<String, FieldType> rightFieldsToUpdate) {
      RightField rightField = rightFieldNameToTargetName.get(sourceRightField.getName());
      String targetFieldName = rightField.getTargetName();
      SqlServerField.Builder builder = new SqlServerField.Builder(targetFieldName,
            rightFieldsToUpdate != null && rightFieldsToUpdate.containsKey(sourceRightField.getName()) ?
                  rightFieldsToUpdate.get(sourceRightField.getName()) : sourceRightField.getType())
            .withAlias(sourceRightField.getAlias())
            .withChildFields(sourceRightField.getChildFields().stream().map(f -> rightFieldNameToTargetName.get(f).getTargetName()).collect(toList()))
            .withInternalName(rightField.getTargetInternalName())
            .withGdbDomain(sourceRightField.getGdbDomain())
            .withLength(sourceRightField.getLength())
            .withRole(sourceRightField.getRole());

      // Geometry fields also get their SQL Server type, drawing info, display field and geometry
      // type copied, plus a fresh extent computed over the joined data.
      if (sourceRightField.getType() == FieldType.GEOMETRY) {
         // Keys are referenced by their target internal names because baseQuery is the join query,
         // where right columns carry those names.
         String keyFieldsSql = entityType.getKeyFieldNames().stream()
               .map(f -> ENQUOTER.enquote(rightFieldNameToTargetName.get(f).getTargetInternalName()))
               .collect(Collectors.joining(","));
         // The template numbers rows within each key partition and keeps only row 1, so each key
         // combination contributes one shape. Rows whose keys are all null are excluded. With keys
         // A and B it reads PARTITION BY A,B and WHERE A IS NOT NULL OR B IS NOT NULL, each name
         // enquoted.
         String sourceQuery = StringTemplate.format(
               "SELECT  ${shape} FROM (SELECT ${shape}, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY  ${keyFields}) rnr FROM (${baseQuery}) ssd WHERE  ${keysNotNull}) p WHERE rnr = 1")
               .put("keyFields", keyFieldsSql)
               .put("shape", ENQUOTER.enquote(rightField.getTargetInternalName()))
               .put("baseQuery", joinQuerySpec.getTableSource())
               .put("keysNotNull",
                     entityType.getKeyFieldNames().stream()
                           .map(f -> ENQUOTER.enquote(rightFieldNameToTargetName.get(f).getTargetInternalName()) + " IS NOT NULL")
                           .collect(Collectors.joining(" OR ")))
               .build();
         // The extent is computed over the renamed shape column, using the source field's spatial
         // reference and SQL Server type.
         ExtentSqlServer extent = extentService.calculateExtent(QuerySpecification.newInstance(
               sourceQuery, joinQuerySpec), rightField.getTargetInternalName(), sourceRightField.getExtent().getSpatialReference(),
               sourceRightField.getSqlServerType(), cancellationService);

         // The display field is renamed when it names a mapped right field and kept unchanged
         // otherwise.
         String displayField = rightFieldNameToTargetName.containsKey(sourceRightField.getDisplayField()) ?
               rightFieldNameToTargetName.get(sourceRightField.getDisplayField()).getTargetName() : sourceRightField.getDisplayField();
         builder.withSqlServerType(sourceRightField.getSqlServerType())
               .withDrawingInfo(sourceRightField.getDrawingInfo())
               .withDisplayField(displayField)
               .withGeometryType(sourceRightField.getGeometryType())
               .withExtent(extent)
               .build();
      }
      return builder.build();
   }


   /**
    * Recomputes a left geometry field's extent on the join query. It uses the same
    * one-shape-per-key template as the right side, but the key fields' internal names are
    * unchanged. For keys ID and REGION it partitions by both and keeps rows where either is not
    * null.
    */
   private SqlServerField generateGeometryField(QuerySpecification generatedQuerySpec, List<SqlServerField> keyFields, SqlServerField field) {
      String keyFieldsSql = keyFields.stream()
            .map(f -> ENQUOTER.enquote(f.getInternalName()))
            .collect(Collectors.joining(","));
      String sourceQuery = StringTemplate.format(
            "SELECT  ${shape} FROM (SELECT ${shape}, ROW_NUMBER() OVER(PARTITION BY ${keyFields} ORDER BY  ${keyFields}) rnr FROM (${baseQuery}) ssd WHERE  ${keysNotNull}) p WHERE rnr = 1")
            .put("keyFields", keyFieldsSql)
            .put("shape", ENQUOTER.enquote(field.getInternalName()))
            .put("baseQuery", generatedQuerySpec.getTableSource())
            .put("keysNotNull",
                  keyFields.stream()
                        .map(f -> ENQUOTER.enquote(f.getInternalName()) + " IS NOT NULL")
                        .collect(Collectors.joining(" OR ")))
            .build();
      ExtentSqlServer extent = extentService.calculateExtent(QuerySpecification.newInstance(
            sourceQuery, generatedQuerySpec), field.getInternalName(), field.getExtent().getSpatialReference(), field.getSqlServerType(),
            cancellationService);
      // Everything but the extent is copied from the original field.
      return new SqlServerField.Builder(field)
            .withExtent(extent).build();
   }

}
