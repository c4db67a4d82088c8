/*
 * Works out how rows of an Oracle dataset relate across sets of key fields by running aggregate
 * SQL through an OracleRunner. The instance getCardinality builds a query over a source
 * QuerySpecification that counts distinct key pairs, and the static getCardinality turns its
 * result row into a Cardinality value. A static helper finds which fields hold one value per group
 * of location fields. Another maps existing relationships onto a different dataset's entity types
 * by matching key field names, without running SQL.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.utils.OracleUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

public class OracleCardinalityService {

  /**
   * Used only by the instance getCardinality; the static field search takes its own runner as a
   * parameter.
   */
  private final OracleRunner sqlRunner;

  public OracleCardinalityService(OracleRunner sqlRunner) {
    this.sqlRunner = sqlRunner;
  }

  /**
   * For the specified relationships, discover the connections to the target dataset
   * The field names are used as the correspondence between entityfields and can be renamed if required
   * @param sourceRelationships Source relationships
   * @param targetDatasetEntityTypes Entities in the target dataset
   * @param renames Function defining how the field names in the source map to the target
   * @return Usable target relationships
   */
  public static List<Relationship<EntityType<OracleField>>> getUpdatedRelationships(
      Collection<Relationship<EntityType<OracleField>>> sourceRelationships,
      Collection<EntityType<OracleField>> targetDatasetEntityTypes,
      @Nullable Function<String, String> renames) {
    // A null renames means source and target use the same field names, so the identity function is
    // used.
    Function<String, String> renameFunction;
    if (renames == null) {
      renameFunction = name -> name;
    } else {
      renameFunction = renames;
    }
    return sourceRelationships.stream()
        .map(
            r -> {
              EntityType<OracleField> left = r.getLeft();
              EntityType<OracleField> right = r.getRight();
              // Each side is matched to the first target entity type with the same key names. If
              // either side has no match, the relationship maps to null and is filtered out below,
              // so the result can be shorter than the input. Cardinality is carried over
              // unchanged, not recomputed.
              Optional<EntityType<OracleField>> newLeft = targetDatasetEntityTypes.stream()
                  .filter(t -> sameKeyFields(t, left, renameFunction)).findFirst();
              Optional<EntityType<OracleField>> newRight = targetDatasetEntityTypes.stream()
                  .filter(t -> sameKeyFields(t, right, renameFunction)).findFirst();
              return newLeft.flatMap(s -> newRight.map(t -> new Relationship<>(s, t, r
                  .getCardinality())))
                  .orElse(null);
            }).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Called with the target type as left and the source type as right, so only the source's names
   * are renamed. Equal counts plus containment make this a name match regardless of order, e.g.
   * target keys [A,B] match source keys [b,a] when renames uppercases.
   */
  private static boolean sameKeyFields(EntityType<OracleField> left, EntityType<OracleField> right,
      Function<String, String> renames) {

    return left.getKeyFieldNames().size() == right.getKeyFieldNames().size()
        && right.getKeyFieldNames().stream().map(renames).collect(Collectors.toList())
        .containsAll(left.getKeyFieldNames());
  }

  public static Collection<OracleField> getFieldsThatHaveSameCardinality(OracleDataset dataset,
      List<OracleField> locationFields, OracleRunner sqlRunner) {
    EntityType<OracleField> entityType = dataset.getEntityTypeForFields(locationFields);
    List<OracleField> entityFields = entityType.getFields();

    // Names listed as children of any entity field; those fields are skipped as candidates and are
    // instead added alongside a parent that qualifies.
    List<String> childFields = entityFields.stream()
        .map(AbstractField::getChildFields)
        .flatMap(Collection::stream)
        .distinct()
        .collect(Collectors.toList());

    // Geometry fields are never tested, since COUNT(DISTINCT) is applied to every candidate.
    List<OracleField> candidates = entityFields.stream()
        .filter(f -> f.getType() != FieldType.GEOMETRY && !childFields.contains(f.getName()))
        .collect(Collectors.toList());

    // Alias cI ties each count to candidates index I, and the outer MAX columns keep the same
    // order, so result column i+1 belongs to candidates.get(i).
    String countDistinctSql = IntStream.range(0, candidates.size())
        .mapToObj(
            i -> {
              OracleField field = candidates.get(i);
              return String.format(
                  "COUNT(DISTINCT %s) AS c%s", OracleUtils
                      .escapeIdentifier(field.getInternalName()), i
              );
            }).collect(Collectors.joining(","));
    String maxSql = IntStream.range(0, candidates.size())
        .mapToObj(i -> String.format("MAX(c%s)", i))
        .collect(Collectors.joining(","));

    // Location fields are added to the selected fields so the GROUP BY columns exist in the source
    // query.
    List<OracleField> selectFields = ListUtils.merge(candidates, locationFields);
    QuerySpecification sourceQuery = dataset.getQuerySpec(entityType, selectFields);
    // The inner query groups by location and counts distinct values of each candidate per group;
    // the outer query takes the largest count. A result of 1 means no location has two different
    // non-null values of that field. For example, per-location counts 1,1,1 give 1 and the field
    // is kept, while 1,2 give 2 and it is rejected. A field that is null everywhere gives 0 and is
    // also rejected.
    String sql = StringTemplate
        .format(
            "SELECT ${maxs} FROM (SELECT ${distincts} FROM (${source}) s GROUP BY ${locationFields}) t")
        .put("distincts", countDistinctSql).put("source", sourceQuery.getTableSource())
        .put("locationFields",
            locationFields.stream().map(OracleField::getInternalName)
                .map(OracleUtils::quoted).collect(Collectors.joining(","))).put("maxs", maxSql)
        .build();
    return sqlRunner.runQuery(
        QuerySpecification.newInstance(sql, sourceQuery), resultSet -> {
          // LinkedHashSet keeps candidate order and stores a child only once even when several
          // qualifying parents list it.
          Set<OracleField> fieldsAtSameCardinality = new LinkedHashSet<>();
          if (resultSet.next()) {
            for (int i = 0; i < candidates.size(); i++) {
              if (resultSet.getInt(i + 1) == 1) {
                OracleField candidate = candidates.get(i);
                fieldsAtSameCardinality.add(candidate);
                for (String childField : candidate.getChildFields()) {
                  fieldsAtSameCardinality.add((OracleField) dataset.getField(childField));
                }
              }
            }
          }
          return fieldsAtSameCardinality;
        }
    );
  }

  /**
   * Reads the first row of the query built below. Column 1 is true when every left key occurs in
   * exactly one distinct pair, and column 2 is the same test for right keys. A unique left key
   * means each left value maps to one right value, hence MANY_TO_ONE. If no row is returned, the
   * result is NONE.
   */
  private static Cardinality getCardinality(ResultSet resultSet) throws SQLException {
    Cardinality cardinality;
    if (resultSet.next()) {
      boolean leftKeyIsUnique = resultSet.getBoolean(1);
      boolean rightKeyIsUnique = resultSet.getBoolean(2);

      if (leftKeyIsUnique) {
        if (rightKeyIsUnique) {
          cardinality = Cardinality.ONE_TO_ONE;
        } else {
          cardinality = Cardinality.MANY_TO_ONE;
        }
      } else {
        if (rightKeyIsUnique) {
          cardinality = Cardinality.ONE_TO_MANY;
        } else {
          cardinality = Cardinality.MANY_TO_MANY;
        }
      }
    } else {
      cardinality = Cardinality.NONE;
    }
    return cardinality;
  }

  public Cardinality getCardinality(Collection<OracleField> leftKeyFields,
      Collection<OracleField> rightKeyFields, QuerySpecification sourceQuerySpec) {

    // t holds distinct left/right key pairs, keeping rows where at least one left key column and
    // at least one right key column is non-null. Prefixes l_ and r_ keep the aliases apart when
    // both sides use the same column name. d1 and d2 are the distinct left and right keys, and a
    // side is unique when its count equals the pair count. Example: pairs (A,1),(B,1),(C,2) give
    // t=3, d1=3, d2=2, so left is TRUE and right FALSE, giving MANY_TO_ONE.
    String
        distinctRelationshipsSQL =
        StringTemplate.format("WITH "
            + "t AS (SELECT ${leftKeyFieldsAs},${rightKeyFieldsAs} FROM (${sourceQuery}) s WHERE (${leftKeysNotNull}) AND (${rightKeysNotNull}) GROUP BY ${leftKeyFields},${rightKeyFields}),"
            + "d1 AS (SELECT ${leftKeyFieldsAliased} FROM t GROUP BY ${leftKeyFieldsAliased}),"
            + "d2 AS (SELECT ${rightKeyFieldsAliased} FROM t GROUP BY ${rightKeyFieldsAliased}), "
            + "d3 AS (SELECT COUNT(*) AS c FROM d1), "
            + "d4 AS (SELECT COUNT(*) AS c FROM d2) "
            + "SELECT * from("
            + "SELECT CASE WHEN c=(SELECT COUNT(*) FROM t) THEN 'TRUE' ELSE 'FALSE' END FROM d3) "
            + "CROSS JOIN "
            + "(SELECT CASE WHEN c=(SELECT COUNT(*) FROM t) THEN 'TRUE' ELSE 'FALSE' END FROM d4)")
            .put("leftKeyFields",
                leftKeyFields.stream().map(f -> OracleUtils
                    .escapeIdentifier(f.getInternalName()))
                    .collect(Collectors.joining(","))).put("leftKeyFieldsAs",
            leftKeyFields.stream().map(f -> OracleUtils
                .escapeIdentifier(f.getInternalName()) + " AS " + OracleUtils
                .escapeIdentifier("l_" + f.getInternalName()))
                .collect(Collectors.joining(","))).put("leftKeyFieldsAliased",
            leftKeyFields.stream().map(f -> OracleUtils
                .escapeIdentifier("l_" + f.getInternalName()))
                .collect(Collectors.joining(","))).put("leftKeysNotNull",
            leftKeyFields.stream().map(f -> OracleUtils
                .escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                .collect(Collectors.joining(" OR ")))
            .put("rightKeyFields",
                rightKeyFields.stream().map(f -> OracleUtils
                    .escapeIdentifier(f.getInternalName()))
                    .collect(Collectors.joining(","))).put("rightKeyFieldsAs",
            rightKeyFields.stream().map(f -> OracleUtils
                .escapeIdentifier(f.getInternalName()) + " AS " + OracleUtils
                .escapeIdentifier("r_" + f.getInternalName()))
                .collect(Collectors.joining(","))).put("rightKeyFieldsAliased",
            rightKeyFields.stream().map(f -> OracleUtils
                .escapeIdentifier("r_" + f.getInternalName()))
                .collect(Collectors.joining(","))).put("rightKeysNotNull",
            rightKeyFields.stream().map(f -> OracleUtils
                .escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                .collect(Collectors.joining(" OR ")))
            .put("sourceQuery", sourceQuerySpec.getTableSource()).build();
    // The static getCardinality above turns the single result row into the returned value.
    return sqlRunner.runQuery(
        QuerySpecification.newInstance(
            distinctRelationshipsSQL, sourceQuerySpec), OracleCardinalityService::getCardinality);
  }

  /**
   * Read left to right: MANY_TO_ONE means several left keys share one right key, and NONE means
   * the query returned no row.
   */
  public enum Cardinality {
    NONE, ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
  }

}
