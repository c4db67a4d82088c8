/*
 * Works out how the values of PostgreSQL query results relate across key fields, by running
 * aggregate SQL through an SQLRunner. getUpdatedRelationships re-points existing relationships at
 * a target dataset's entity types by matching key field names, which can first be renamed.
 * getFieldsThatHaveSameCardinality keeps the fields that take at most one distinct value per group
 * of location field values. The instance getCardinality builds a query over distinct key pairs,
 * and the private static getCardinality turns its two boolean columns into a Cardinality value.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;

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

import javax.annotation.Nullable;

public class CardinalityService {
    /**
     * Used only by the instance getCardinality; the static methods take their runner as an
     * argument.
     */
    private final SQLRunner sqlRunner;

    public CardinalityService(SQLRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    /**
     * Each side of a relationship is replaced by the first target entity type whose key fields
     * match it, and the cardinality is kept. A relationship where either side finds no match
     * becomes null and is filtered out, so the result can be shorter than the input.
     */
    public static List<Relationship<EntityType<PostgresField>>> getUpdatedRelationships(
            List<Relationship<EntityType<PostgresField>>> relationships,
            Collection<EntityType<PostgresField>> targetDatasetEntityTypes,
            @Nullable Function<String, String> renames) {
        // With no renames, the identity function is used and key names are compared as they are.
        final Function<String, String> renameFunction;
        if (renames == null) {
            renameFunction = s -> s;
        } else {
            renameFunction = renames;
        }
        return relationships.stream()
                .map(r -> {
                    EntityType<PostgresField> left = r.getLeft();
                    EntityType<PostgresField> right = r.getRight();
                    Optional<EntityType<PostgresField>> newLeft = targetDatasetEntityTypes.stream()
                            .filter(t -> sameKeyFields(t, left, renameFunction)).findFirst();
                    Optional<EntityType<PostgresField>> newRight = targetDatasetEntityTypes.stream()
                            .filter(t -> sameKeyFields(t, right, renameFunction)).findFirst();
                    // Both Optionals must be present for a relationship to be built; otherwise
                    // null is returned and the nonNull filter removes it.
                    return newLeft
                            .flatMap(s -> newRight.map(t -> new Relationship<>(s, t, r.getCardinality())))
                            .orElse(null);
                }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static List<Relationship<EntityType<PostgresField>>> getUpdatedRelationships(
            List<Relationship<EntityType<PostgresField>>> relationships,
            Collection<EntityType<PostgresField>> targetDatasetEntityTypes) {
        return getUpdatedRelationships(relationships, targetDatasetEntityTypes, null);
    }

    /**
     * The renames are applied only to the second argument's key names, which is the original
     * relationship side. For example, target keys [a,b] and original keys [x,b] with x renamed to
     * a give [a,b], so the sizes match, containsAll holds and the result is true.
     */
    private static boolean sameKeyFields(EntityType<PostgresField> left, EntityType<PostgresField> right,
            Function<String, String> renames) {
        return left.getKeyFieldNames().size() == right.getKeyFieldNames().size() &&
                right.getKeyFieldNames().stream().map(renames).collect(Collectors.toList())
                        .containsAll(left.getKeyFieldNames());
    }

    /**
     * Finds the fields of the location fields' entity type whose values are determined by the
     * location fields, testing each candidate with its own query.
     */
    public static Collection<PostgresField> getFieldsThatHaveSameCardinality(PostgresDataset dataset,
                                                                             List<PostgresField> locationFields,
                                                                             SQLRunner sqlRunner) {
        EntityType<PostgresField> entityType = dataset.getEntityTypeForFields(locationFields);
        List<PostgresField> entityFields = entityType.getFields();
        // Child field names are gathered so they can be excluded as candidates; they are added
        // back only through a parent that qualifies.
        List<String> childFields = entityFields.stream()
                .map(AbstractField::getChildFields).flatMap(Collection::stream).distinct().collect(Collectors.toList());
        List<PostgresField> candidates = entityFields.stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY && !childFields.contains(f.getName()))
                .collect(Collectors.toList());

        // Candidates and location fields are merged so the source query selects every column that
        // the later GROUP BY and COUNT need.
        List<PostgresField> selectFields = ListUtils.merge(candidates, locationFields);
        final String sourceQuery = dataset.getQuery(entityType, selectFields);

        // The LinkedHashSet keeps candidate order and stores a child field only once, even when
        // several parents list it.
        Set<PostgresField> fieldsAtSameCardinality = new LinkedHashSet<>();
        for (PostgresField candidate : candidates) {
            // A candidate that is itself a location field is accepted without a query; every other
            // candidate costs one SQL round trip.
            if (locationFields.contains(candidate) ||
                    hasSameCardinality(locationFields, sqlRunner, sourceQuery, candidate)) {
                fieldsAtSameCardinality.add(candidate);
                for (String childField : candidate.getChildFields()) {
                    fieldsAtSameCardinality.add(dataset.getField(childField));
                }
            }
        }
        return fieldsAtSameCardinality;
    }

    /**
     * The query returns a row as soon as any location group holds more than one distinct non-null
     * candidate value, and a row means the cardinality differs. For example, a group loc=1 with
     * candidate values A and B yields a row, so the result is false; if no group qualifies, the
     * result is true.
     */
    private static boolean hasSameCardinality(Collection<PostgresField> locationFields, SQLRunner sqlRunner,
                                              String sourceQuery, PostgresField candidate){
        String sql = StringTemplate.format("SELECT 1 FROM (${source}) t " +
                "GROUP BY ${locationFields} " +
                "HAVING COUNT(DISTINCT ${candidate}) > 1 LIMIT 1")
                .put("source", sourceQuery)
                .put("candidate", PGUtils.escapeIdentifier(candidate.getInternalName()))
                .put("locationFields", locationFields.stream()
                        .map(PostgresField::getInternalName)
                        .map(PGUtils::escapeIdentifier)
                        .collect(Collectors.joining(","))).build();
        // ResultSet::next reports whether any row came back; the cast unboxes the generic query
        // result.
        return !(boolean) sqlRunner.query(sql, ResultSet::next);
    }

    /**
     * Column 1 is true when the distinct (left, right) pairs are as many as the distinct left
     * keys, meaning each left key pairs with one right key; column 2 is the same check for the
     * right keys. For example, pairs (1,a),(2,a) give 2 pairs, 2 left keys and 1 right key, so
     * true and false, which is MANY_TO_ONE.
     */
    private static Cardinality getCardinality(ResultSet resultSet) throws SQLException {
        final Cardinality cardinality;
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

    /**
     * t groups the source by all key columns, leaving one row per distinct key pair; the l_ and r_
     * aliases keep left and right columns apart in t. A row is dropped only when every left key
     * field is null or every right key field is null, because the null checks within each side are
     * joined with OR. d1 and d2 hold the distinct left and right keys that the final counts
     * compare against.
     */
    public Cardinality getCardinality(Collection<PostgresField> leftKeyFields, Collection<PostgresField> rightKeyFields,
                                      String sourceQuery) {
        final String distinctRelationshipsSQL =
                StringTemplate.format(
                        "WITH t AS (SELECT ${leftKeyFieldsAs},${rightKeyFieldsAs} FROM (${sourceQuery}) s " +
                                "WHERE (${leftKeysNotNull}) AND (${rightKeysNotNull}) " +
                                "GROUP BY ${leftKeyFields},${rightKeyFields}),d1 AS (SELECT DISTINCT ${leftKeyFieldsAliased} FROM t),d2 " +
                                "AS (SELECT DISTINCT ${rightKeyFieldsAliased} FROM t) " +
                                "SELECT COUNT(*)=(SELECT COUNT(*) FROM d1),COUNT(*)=(SELECT COUNT(*) FROM d2) FROM t"
                )
                        .put("leftKeyFields", leftKeyFields.stream().
                                map(f -> PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
                        .put("leftKeyFieldsAs", leftKeyFields.stream()
                                .map(f -> PGUtils.escapeIdentifier(f.getInternalName()) + " AS " +
                                        PGUtils.escapeIdentifier("l_" + f.getInternalName())).collect(Collectors.joining(",")))
                        .put("leftKeyFieldsAliased", leftKeyFields.stream()
                                .map(f -> PGUtils.escapeIdentifier("l_" + f.getInternalName())).collect(Collectors.joining(",")))
                        .put("leftKeysNotNull", leftKeyFields.stream()
                                .map(f -> PGUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))

                        .put("rightKeyFields", rightKeyFields.stream()
                                .map(f -> PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
                        .put("rightKeyFieldsAs", rightKeyFields.stream()
                                .map(f -> PGUtils.escapeIdentifier(f.getInternalName()) + " AS " +
                                        PGUtils.escapeIdentifier("r_" + f.getInternalName())).collect(Collectors.joining(",")))
                        .put("rightKeyFieldsAliased", rightKeyFields.stream()
                                .map(f -> PGUtils.escapeIdentifier("r_" + f.getInternalName())).collect(Collectors.joining(",")))
                        .put("rightKeysNotNull", rightKeyFields.stream()
                                .map(f -> PGUtils.escapeIdentifier(f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))

                        .put("sourceQuery", sourceQuery).build();
        // The single result row is read and classified by the static getCardinality(ResultSet).
        return sqlRunner.query(distinctRelationshipsSQL, CardinalityService::getCardinality);
    }

    /**
     * Named from the left side to the right: MANY_TO_ONE means each left key maps to one right
     * key, while a right key may have several left keys.
     */
    public enum Cardinality {
        NONE,
        ONE_TO_ONE,
        ONE_TO_MANY,
        MANY_TO_ONE,
        MANY_TO_MANY
    }
}
