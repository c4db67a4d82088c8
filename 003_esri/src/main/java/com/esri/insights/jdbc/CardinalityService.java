package com.esri.insights.jdbc;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class CardinalityService<F extends Field & InternalField, D extends Dataset<F>, Q extends QuerySpec> {

    /**
     * Maps relationships onto the entity types of a target dataset, matching entity types by key field names.
     *
     * @param relationships              Relationships produced for origin dataset.
     * @param targetDatasetEntityTypes   Entity types in target dataset.
     * @param targetDatasetFieldsToNames Field renaming closure applied to origin key field names. Can be <code>null</code>.
     * @param <F>                        Target dataset field type.
     * @return Same relationship structure but pointing to target dataset entity types.
     */
    public static <F extends Field> List<Relationship<EntityType<F>>> getUpdatedRelationships(
            List<Relationship<EntityType<F>>> relationships,
            Collection<EntityType<F>> targetDatasetEntityTypes, @Nullable UnaryOperator<String> targetDatasetFieldsToNames) {

        // A null renaming closure means origin key names are compared unchanged.
        UnaryOperator<String> renames = targetDatasetFieldsToNames == null ? name -> name : targetDatasetFieldsToNames;
        return relationships
                .stream()
                .map(r -> {
                    EntityType<F> left = r.getLeft();
                    EntityType<F> right = r.getRight();
                    // Only the first target entity type with matching key names is used.
                    Optional<EntityType<F>> newLeft = targetDatasetEntityTypes
                            .stream()
                            .filter(t -> sameKeyFields(t, left, renames))
                            .findFirst();
                    Optional<EntityType<F>> newRight = targetDatasetEntityTypes
                            .stream()
                            .filter(t -> sameKeyFields(t, right, renames))
                            .findFirst();

                    // A relationship is dropped when either side has no matching target entity
                    // type, so the result can be shorter than the input. It keeps the origin
                    // cardinality.
                    return newLeft
                            .flatMap(s -> newRight.map(t -> new Relationship<>(s, t, r.getCardinality())))
                            .orElse(null);

                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }


    /**
     * Maps relationships onto the entity types of a target dataset, matching entity types by key field names.
     *
     * @param originDatasetRelationships Relationships produced for origin dataset.
     * @param targetDatasetEntityTypes   Entity types in target dataset.
     * @param <F>                        Target dataset field type.
     * @return Same relationship structure but pointing to target dataset entity types.
     */
    public static <F extends Field> List<Relationship<EntityType<F>>> getUpdatedRelationships(
            List<Relationship<EntityType<F>>> originDatasetRelationships,
            Collection<EntityType<F>> targetDatasetEntityTypes) {
        return getUpdatedRelationships(originDatasetRelationships, targetDatasetEntityTypes, null);
    }

    /**
     * Compares two entity types by key field names.
     *
     * @param left       One entity type.
     * @param right      Another entity type.
     * @param fieldNames Field renaming closure applied to right entity type.
     * @param <F>        Field type.
     * @return <code>true</code> is they have same key field names, <code>false</code> otherwise.
     */
    private static <F extends Field> boolean sameKeyFields(EntityType<F> left, EntityType<F> right, UnaryOperator<String> fieldNames) {
        // The renaming closure is applied only to the origin key names. The size check stops a
        // target with extra key fields from matching just because it contains all the origin
        // names.
        return left.getKeyFieldNames().size() == right.getKeyFieldNames().size() &&
                right.getKeyFieldNames().stream().map(fieldNames).collect(Collectors.toList()).containsAll(left.getKeyFieldNames());
    }

    /**
     * Supported cardinalities.
     */
    public enum Cardinality {

        /**
         * There is no relation between entities.
         */
        NONE,
        /**
         * Left entity has at most one value per field/fieldset, for each right entity.
         */
        ONE_TO_ONE,
        /**
         * Left entity has many values per field/fieldset, for each right entity.
         */
        ONE_TO_MANY,
        /**
         * Each left entity has at most one distinct value per field/fieldset.
         */
        MANY_TO_ONE,
        /**
         * Left entity has multiple values per field/fieldset.
         */
        MANY_TO_MANY,
    }

    protected final SQLRunner sqlRunner;
    protected final IdentifierEnquoter identifierEnquoter;

    public CardinalityService(SQLRunner sqlRunner, IdentifierEnquoter identifierEnquoter) {
        this.sqlRunner = sqlRunner;
        this.identifierEnquoter = identifierEnquoter;
    }

    /**
     * Finds all dataset fields that have same cardinality as provided ones.
     *
     * @param dataset DS.
     * @param fields  E.g, list of fields used in aggregation.
     * @return Distinct list of fields in dataset that have same cardinality.
     */
    public Collection<F> getFieldsThatHaveSameCardinality(D dataset, List<F> fields, CancellationService cancellationService) {
        EntityType<F> entityType = dataset.getEntityTypeForFields(fields);
        return getFieldsThatHaveSameCardinality(dataset, entityType, fields, cancellationService);
    }

    /**
     * Finds the fields of an entity type that have the same cardinality as the specified fields.
     *
     * @param dataset    dataset the fields belong to.
     * @param entityType entity type whose fields are tested.
     * @param fields     the fields the candidates' cardinality is tested against.
     * @return Distinct list of fields that have same cardinality, including their child fields.
     */
    public Collection<F> getFieldsThatHaveSameCardinality(D dataset, EntityType<F> entityType, Collection<F> fields, CancellationService cancellationService) {
        List<F> entityFields = entityType.getFields();

        // candidates are the entity fields that are neither geometries nor children of another field
        List<String> childFields = entityFields.stream().map(Field::getChildFields).flatMap(Collection::stream).distinct().collect(Collectors.toList());
        // Child fields are skipped here because each one is added together with its parent below.
        List<F> candidates = entityFields.stream().filter(f -> f.getType() != FieldType.GEOMETRY && !childFields.contains(f.getName())).collect(Collectors.toList());

        // The source query has to expose both the candidate columns and the given fields' columns,
        // since each test groups by the latter and counts the former.
        List<F> selectFields = ListUtils.merge(candidates, fields);
        Q sourceQuery = getSourceQuery(dataset, entityType, selectFields);

        // Keeps first-seen order and drops a field reached both as a candidate and as another
        // candidate's child.
        Set<F> fieldsAtSameCardinality = new LinkedHashSet<>();
        for (F candidate : candidates) {
            boolean relationshipExists;
            // No query is run for a field that is among the given fields.
            if (fields.contains(candidate)) {
                // the given fields are at their own cardinality
                relationshipExists = true;
            } else {
                relationshipExists = hasSameCardinality(fields, sourceQuery, candidate, cancellationService);
            }

            if (relationshipExists) {
                fieldsAtSameCardinality.add(candidate);

                for (String childField : candidate.getChildFields()) {
                    fieldsAtSameCardinality.add(dataset.getField(childField)); // child fields always same cardinality as parent
                }
            }
        }

        return fieldsAtSameCardinality;
    }

    protected abstract Q getSourceQuery(D dataset, EntityType<F> entityType, List<F> selectFields);

    /**
     * COUNT(DISTINCT) ignores nulls, so null candidate values never make a group fail.
     */
    private boolean hasSameCardinality(Collection<F> locationFields, Q sourceQuery, F candidate, CancellationService cancellationService) {
        // the candidate matches when no group of location fields holds more than one distinct candidate value
        String sql = StringTemplate.format(
                "SELECT 1 AS dummy FROM (${source}) t GROUP BY ${locationFields} HAVING COUNT(DISTINCT ${candidate}) > 1")
                .put("source", sourceQuery.getTableSource())
                .put("candidate", identifierEnquoter.enquote(candidate.getInternalName()))
                .put("locationFields", locationFields.stream().map(f -> identifierEnquoter.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .build();

        // One returned row is enough to reject the candidate, so the query is limited to a single
        // row. An empty result means the cardinality matches.
        Q querySpec = createQuerySpec(sourceQuery, createLimitOneQuery(sql));
        return !query(querySpec, ResultSet::next, cancellationService);
    }

    protected abstract String createLimitOneQuery(String sql);

    protected abstract Q createQuerySpec(Q querySpec, String sql);

    protected abstract <T> T query(Q querySpec, SQLRunner.ResultSetTransformer<T> cb, CancellationService cancellationService);

    /**
     * Computes the cardinality of a pair of entities using their fields for matching.
     *
     * @param leftKeyFields  fields used to join with the right entity.
     * @param rightKeyFields fields used to join with the left entity.
     * @param sourceQuery    source query used to extract attributes from.
     * @return the cardinality of the relationship between the joined entities using the match fields in their respective domains.
     */
    public Cardinality getCardinality(Collection<F> leftKeyFields, Collection<F> rightKeyFields, Q sourceQuery, CancellationService cancellationService) {
        // t holds the distinct (left key, right key) pairs. d1 and d2 hold the distinct non-null
        // left and right keys. A side is unique when the pair count equals its distinct-key count.
        // For example, pairs (A,1), (A,2), (B,3) give ct=3, cd1=2 and cd2=3. The left side is not
        // unique and the right side is, so the result is ONE_TO_MANY. Rows whose left or right key
        // is entirely null stay in t but not in d1 or d2, which makes that side non-unique.
        String distinctRelationshipsSQL = StringTemplate.format(
                "WITH t AS (" +
                        "SELECT ${leftKeyFieldsAs},${rightKeyFieldsAs} FROM (${sourceQuery}) s GROUP BY ${leftKeyFields},${rightKeyFields})," +
                        "d1 AS (SELECT ${leftKeyFieldsAliased}  FROM t where ${leftKeyFieldsAliasedNotNull}   GROUP BY ${leftKeyFieldsAliased})," +
                        "d2 AS (SELECT ${rightKeyFieldsAliased} FROM t where ${rightKeyFieldsAliasedNotNull}   GROUP BY ${rightKeyFieldsAliased}), " +
                        "ct AS (SELECT COUNT(*) AS v FROM t), " +
                        "cd1 AS (SELECT COUNT(*) AS v FROM d1), " +
                        "cd2 AS (SELECT COUNT(*) AS v FROM d2) " +
                        "SELECT " +
                        "CASE WHEN ct.v=cd1.v THEN 'true' ELSE 'false' END, " +
                        "CASE WHEN ct.v=cd2.v THEN 'true' ELSE 'false' END " +
                        "FROM ct,cd1,cd2")
                .put("leftKeyFields", leftKeyFields.stream().map(f -> identifierEnquoter.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("leftKeyFieldsAs", leftKeyFields.stream().map(f -> identifierEnquoter.enquote(f.getInternalName()) + " AS " + identifierEnquoter.enquote("l_" + f.getInternalName())).collect(Collectors.joining(",")))
                .put("leftKeyFieldsAliased", leftKeyFields.stream().map(f -> identifierEnquoter.enquote("l_" + f.getInternalName())).collect(Collectors.joining(",")))
                .put("leftKeyFieldsAliasedNotNull", leftKeyFields.stream().map(f -> identifierEnquoter.enquote("l_" + f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                .put("rightKeyFields", rightKeyFields.stream().map(f -> identifierEnquoter.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("rightKeyFieldsAs", rightKeyFields.stream().map(f -> identifierEnquoter.enquote(f.getInternalName()) + " AS " + identifierEnquoter.enquote("r_" + f.getInternalName())).collect(Collectors.joining(",")))
                .put("rightKeyFieldsAliased", rightKeyFields.stream().map(f -> identifierEnquoter.enquote("r_" + f.getInternalName())).collect(Collectors.joining(",")))
                .put("rightKeyFieldsAliasedNotNull", rightKeyFields.stream().map(f -> identifierEnquoter.enquote("r_" + f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                .put("sourceQuery", sourceQuery.getTableSource())
                .build();

        Q querySpec = createQuerySpec(sourceQuery, distinctRelationshipsSQL);
        return query(querySpec, CardinalityService::getCardinality, cancellationService);
    }

    /**
     * Column 1 tells whether each left key pairs with a single right key, and column 2 does the
     * same for right keys. If no row is returned, the result is NONE.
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
                    // Each left key maps to one right key while some right keys have several left
                    // keys, so the result is MANY_TO_ONE.
                    cardinality = Cardinality.MANY_TO_ONE;
                }
            } else if (rightKeyIsUnique) {
                cardinality = Cardinality.ONE_TO_MANY;
            } else {
                cardinality = Cardinality.MANY_TO_MANY;
            }
        } else {
            cardinality = Cardinality.NONE;
        }
        return cardinality;
    }


}
