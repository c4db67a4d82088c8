/*
 * Works out how the key fields of SAP HANA datasets relate, by running aggregate SQL through a
 * HanaSQLRunner, and carries existing relationships over to another dataset's entity types. The
 * static getUpdatedRelationships matches each relationship's entity types to target types by key
 * field names, optionally through a rename function. getFieldsThatHaveSameCardinality groups the
 * entity's rows by the location fields and keeps the fields whose distinct-value count never
 * exceeds one per group. The instance getCardinality builds one CTE query, and the private
 * getCardinality turns its two true/false columns into a Cardinality value.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

public class HanaCardinalityService {
    /**
     * Only the instance getCardinality uses this runner; the static field-cardinality method is
     * given its own.
     */
    private final HanaSQLRunner sqlRunner;

    public HanaCardinalityService(HanaSQLRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    /**
     * Each source relationship is rebuilt with its left and right entity types swapped for
     * matching target types, keeping the original cardinality; the result keeps source order minus
     * the relationships that could not be matched.
     */
    public static List<Relationship<EntityType<HanaField>>> getUpdatedRelationships(List<Relationship<EntityType<HanaField>>> sourceRelationships,
            Collection<EntityType<HanaField>> targetDatasetEntityTypes,
            @Nullable Function<String, String> renames) {

        // A null rename function means names are compared as they are.
        Function<String, String> renameFunction;
        if (renames == null) {
            renameFunction = name -> name;
        } else {
            renameFunction = renames;
        }

        return sourceRelationships.stream()
                .map(r -> {

                    EntityType<HanaField> left = r.getLeft();
                    EntityType<HanaField> right = r.getRight();

                    // If several target types share the same key fields, the first one in the
                    // collection's iteration order is taken.
                    Optional<EntityType<HanaField>> newLeft = targetDatasetEntityTypes.stream()
                            .filter(t -> sameKeyFields(t,
                                    left,
                                    renameFunction))
                            .findFirst();

                    Optional<EntityType<HanaField>> newRight = targetDatasetEntityTypes.stream()
                            .filter(t -> sameKeyFields(t,
                                    right,
                                    renameFunction))
                            .findFirst();
                    // A relationship is kept only when both sides find a match; otherwise null is
                    // returned here and removed by the filter below.
                    return newLeft.flatMap(s -> newRight.map(t -> new Relationship<>(s,
                            t,
                            r.getCardinality())))
                            .orElse(null);
                    // relationships whose entity types have no match in the target are dropped
                })
                .filter(Objects::nonNull)
                .collect(toList());
    }

    /**
     * Same as the three-argument form with no renaming, taking the relationships from the source
     * dataset.
     */
    public static List<Relationship<EntityType<HanaField>>> getUpdatedRelationships(HanaDataset sourceDataset,
            Collection<EntityType<HanaField>> targetDatasetEntityTypes) {
        return getUpdatedRelationships(sourceDataset.getRelationships(),
                targetDatasetEntityTypes,
                null);
    }

    /**
     * Renames apply only to the second type's key names. Example: first keys [A,B], second keys
     * [x,y] with x→A and y→B gives equal sizes and full containment, so true.
     */
    private static boolean sameKeyFields(EntityType<HanaField> left,
                                         EntityType<HanaField> right,
                                         Function<String, String> renames) {
        return left.getKeyFieldNames()
                .size() == right.getKeyFieldNames()
                .size() &&
                right.getKeyFieldNames()
                        .stream()
                        .map(renames)
                        .collect(toList())
                        .containsAll(left.getKeyFieldNames());
    }

    /**
     * Returns fields of the entity type holding the location fields that take one value within
     * each group of equal location values, plus the child fields of each such field, in candidate
     * order.
     */
    public static Collection<HanaField> getFieldsThatHaveSameCardinality(HanaDataset dataset,
                                                                         List<HanaField> locationFields,
                                                                         HanaSQLRunner sqlRunner) {

        EntityType<HanaField> entityType = dataset.getEntityTypeForFields(locationFields);
        List<HanaField> entityFields = entityType.getFields();
        // Fields named as children of any entity field are left out of the candidates and are
        // added back only through a parent that qualifies.
        List<String> childFields = entityFields.stream()
                .map(AbstractField::getChildFields)
                .flatMap(Collection::stream)
                .distinct()
                .collect(toList());
        List<HanaField> candidates = entityFields.stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY && !childFields.contains(f.getName()))
                .collect(toList());

        // With no candidates the generated SELECT list would be empty, so an empty result is
        // returned without querying.
        if (candidates.isEmpty()) {
            return Collections.emptyList();
        }

        // Aliases c0…cN-1 follow the candidate index, so result column i+1 belongs to
        // candidates.get(i).
        String countDistinctSql = IntStream.range(0, candidates.size())
                .mapToObj(i -> {
                    HanaField field = candidates.get(i);
                    return String.format("COUNT(DISTINCT %s) AS c%s",
                            HanaUtils.escapeIdentifier(field.getInternalName()),
                            i);
                })
                .collect(joining(","));
        String maxSql = IntStream.range(0, candidates.size())
                .mapToObj(i -> String.format("MAX(c%s)",
                        i))
                .collect(joining(","));

        // The inner query must expose both the candidates and the location fields, since it counts
        // the first and groups by the second.
        List<HanaField> selectFields = ListUtils.merge(candidates,
                locationFields);
        HanaQuery sourceQuery = dataset.getQuerySpec(entityType,
                selectFields);
        // The inner query counts distinct values of each candidate per location group; the outer
        // takes each count's maximum over all groups. Example: field F with {a} at location L1 and
        // {b,c} at L2 gives counts 1 and 2, so MAX is 2 and F is dropped.
        String sql = StringTemplate.format(
                "SELECT ${maxs} FROM (SELECT ${distincts} FROM (${source}) s GROUP BY ${locationFields}) t")
                .put("distincts", countDistinctSql)
                .put("source", sourceQuery.getTableSource())
                .put("locationFields",
                        locationFields.stream()
                                .map(HanaField::getInternalName)
                                .map(HanaUtils::escapeIdentifier)
                                .collect(joining(",")))
                .put("maxs", maxSql)
                .build();

        return sqlRunner.runQuery(HanaQuery.newInstance(sql,
                sourceQuery),
                resultSet -> {

                    // A LinkedHashSet keeps candidate order and drops a child field that more than
                    // one qualifying candidate lists.
                    Set<HanaField> fieldsAtSameCardinality = new LinkedHashSet<>();
                    // If no row comes back the set stays empty.
                    if (resultSet.next()) {
                        for (int i = 0; i < candidates.size(); i++) {
                            // A maximum of exactly one is required; a SQL NULL maximum reads as 0
                            // through JDBC getInt and is not accepted.
                            if (resultSet.getInt(i + 1) == 1) {
                                // at most one distinct value per location group
                                HanaField candidate = candidates.get(i);
                                fieldsAtSameCardinality.add(candidate);
                                for (String childField : candidate.getChildFields()) {
                                    fieldsAtSameCardinality.add(dataset.getField(childField));
                                }
                            }
                        }
                    }
                    return fieldsAtSameCardinality;
                });
    }

    /**
     * NONE is returned when the cardinality query gives no row; the other values combine the two
     * uniqueness flags.
     */
    public enum Cardinality {
        NONE, ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }

    /**
     * Reads only the first row: column 1 says each left key pairs with one right key, column 2 the
     * reverse. Example: left unique and right not gives MANY_TO_ONE.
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
            // No row at all means no relationship could be judged.
            cardinality = Cardinality.NONE;
        }
        return cardinality;
    }

    /**
     * Judges how two key field sets relate within the rows of the source query, using the table
     * source of that query.
     */
    public Cardinality getCardinality(Collection<HanaField> leftKeyFields,
                                      Collection<HanaField> rightKeyFields,
                                      HanaQuery sourceQuery) {
        // t holds distinct left/right key pairs from rows where at least one left and at least one
        // right key column is non-null (the null checks are joined with OR). d1 and d2 hold the
        // distinct left and right keys. If t has as many rows as d1, no left key has two right
        // partners. Example: pairs (1,a),(2,a) give t=2, d1=2, d2=1, so true then false, which
        // maps to MANY_TO_ONE. The l_/r_ prefixes keep the two sides' columns apart when both use
        // the same field name.
        String distinctRelationshipsSQL = StringTemplate.format("" +
                "WITH t AS " +
                "(SELECT ${leftKeyFieldsAs},${rightKeyFieldsAs} FROM (${sourceQuery}) s WHERE (${leftKeysNotNull}) AND (${rightKeysNotNull}) GROUP BY ${leftKeyFields},${rightKeyFields})," +
                "d1 AS (SELECT ${leftKeyFieldsAliased} FROM t GROUP BY ${leftKeyFieldsAliased})," +
                "d2 AS (SELECT ${rightKeyFieldsAliased} FROM t GROUP BY ${rightKeyFieldsAliased}) " +
                "SELECT " +
                "CASE WHEN COUNT(*)=(SELECT COUNT(*) FROM d1) THEN 'true' ELSE 'false' END," +
                "CASE WHEN COUNT(*)=(SELECT COUNT(*) FROM d2)THEN 'true' ELSE 'false' END " +
                "FROM t")
                .put("leftKeyFields",
                        leftKeyFields.stream()
                                .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()))
                                .collect(joining(",")))
                .put("leftKeyFieldsAs",
                        leftKeyFields.stream()
                                .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()) +
                                        " AS " +
                                        HanaUtils.escapeIdentifier("l_" + f.getInternalName()))
                                .collect(joining(",")))
                .put("leftKeyFieldsAliased",
                        leftKeyFields.stream()
                                .map(f -> HanaUtils.escapeIdentifier("l_" + f.getInternalName()))
                                .collect(joining(",")))
                .put("leftKeysNotNull",
                        leftKeyFields.stream()
                                .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                                .collect(joining(" OR ")))
                .put("rightKeyFields",
                        rightKeyFields.stream()
                                .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()))
                                .collect(joining(",")))
                .put("rightKeyFieldsAs",
                        rightKeyFields.stream()
                                .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()) +
                                        " AS " +
                                        HanaUtils.escapeIdentifier("r_" + f.getInternalName()))
                                .collect(joining(",")))
                .put("rightKeyFieldsAliased",
                        rightKeyFields.stream()
                                .map(f -> HanaUtils.escapeIdentifier("r_" + f.getInternalName()))
                                .collect(joining(",")))
                .put("rightKeysNotNull",
                        rightKeyFields.stream()
                                .map(f -> HanaUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL")
                                .collect(joining(" OR ")))
                .put("sourceQuery", sourceQuery.getTableSource())
                .build();

        // The private static getCardinality maps the single row of the query to the enum.
        return sqlRunner.runQuery(HanaQuery.newInstance(distinctRelationshipsSQL,
                sourceQuery),
                HanaCardinalityService::getCardinality);
    }

}
