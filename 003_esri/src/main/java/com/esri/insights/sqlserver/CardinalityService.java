/*
 * Works out how rows relate across key fields in SQL Server data by building aggregate SQL and
 * reading back counts. Relationships from one dataset are remapped onto another dataset's entity
 * types by matching key field names, with optional renaming. getFieldsThatHaveSameCardinality
 * groups a dataset's entity query by location fields and keeps the fields that hold one distinct
 * value per group. The instance getCardinality builds a CTE query over a source query spec, and
 * the private static getCardinality turns its two boolean columns into a Cardinality. Only the
 * instance method uses the runner given to the constructor; the static field query takes its
 * runner as an argument.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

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

public class CardinalityService {
    private final SQLServerSQLRunner sqlRunner;

    public CardinalityService(SQLServerSQLRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    /**
     * @param sourceRelationships the source relationships
     * @param targetDatasetEntityTypes the entities in the dataset containing the resulting relationships
     * @param renames new name per original name (optional)
     * @return relationships referencing entity types from the target dataset
     */
    public static List<Relationship<EntityType<SqlServerField>>> getUpdatedRelationships(
            List<Relationship<EntityType<SqlServerField>>> sourceRelationships, Collection<EntityType<SqlServerField>> targetDatasetEntityTypes,
            @Nullable Function<String, String> renames) {

        // A null renames argument becomes the identity function, so key names are then compared
        // exactly as they stand.
        Function<String, String> renameFunction;
        if (renames == null) {
            renameFunction = name -> name;
        } else {
            renameFunction = renames;
        }

        // Each source relationship is rebuilt from target entity types; a relationship is dropped
        // when either side has no match.
        return sourceRelationships.stream().map(r -> {
            final EntityType<SqlServerField> left = r.getLeft();
            final EntityType<SqlServerField> right = r.getRight();

            // When several target entity types match, the first in the target collection's
            // iteration order wins.
            Optional<EntityType<SqlServerField>> newLeft = targetDatasetEntityTypes.stream()
                .filter(t -> sameKeyFields(t, left, renameFunction)).findFirst();
            Optional<EntityType<SqlServerField>> newRight = targetDatasetEntityTypes.stream()
                .filter(t -> sameKeyFields(t, right, renameFunction)).findFirst();

            // The cardinality is carried over unchanged; null marks an unmatched relationship and
            // is removed by the filter that follows.
            return newLeft.flatMap(s -> newRight.map(t -> new Relationship<>(s, t, r.getCardinality()))).orElse(null);
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * @param sourceDataset The source dataset is used to get relationships out of.
     * @param targetDatasetEntityTypes the entities in the dataset containing the resulting relationships
     * @return relationships referencing entity types from the target dataset
     */
    public static List<Relationship<EntityType<SqlServerField>>> getUpdatedRelationships(SqlServerDataset sourceDataset,
            Collection<EntityType<SqlServerField>> targetDatasetEntityTypes) {

        return getUpdatedRelationships(sourceDataset.getRelationships(), targetDatasetEntityTypes, null);
    }


    /**
     * Key counts must be equal, and every key name of the first entity must appear among the
     * renamed names of the second, regardless of order. Callers pass the source entity second, so
     * renames map source names to target names: left keys [id, code] match right keys [code,
     * old_id] when old_id renames to id.
     */
    private static boolean sameKeyFields(EntityType<SqlServerField> left, EntityType<SqlServerField> right,
            Function<String, String> renames) {
        return left.getKeyFieldNames().size() == right.getKeyFieldNames().size() &&
                right.getKeyFieldNames().stream().map(renames).collect(Collectors.toList()).containsAll(left.getKeyFieldNames());
    }

    public static Collection<SqlServerField> getFieldsThatHaveSameCardinality(SqlServerDataset dataset,
            List<SqlServerField> locationFields, SQLServerSQLRunner sqlRunner) {
        EntityType<SqlServerField> entityType = dataset.getEntityTypeForFields(locationFields);
        List<SqlServerField> entityFields = entityType.getFields();

        // Child fields of any entity field are left out of the candidates; they are added back
        // only when their parent field qualifies.
        List<String> childFields = entityFields.stream().map(AbstractField::getChildFields).flatMap(Collection::stream).distinct()
                .collect(Collectors.toList());
        List<SqlServerField> candidates = entityFields.stream()
                .filter(f -> f.getType() != FieldType.GEOMETRY && !childFields.contains(f.getName()))
                .collect(Collectors.toList());

        // Candidate i gets alias c{i}, which keeps its result column at position i+1 in the outer
        // select.
        String countDistinctSql = IntStream.range(0, candidates.size())
                .mapToObj(
                        i -> {
                            SqlServerField field = candidates.get(i);
                            return String
                                    .format("COUNT(DISTINCT %s) AS c%s", SqlServer.quoted(field.getInternalName()), i);
                        })
                .collect(Collectors.joining(","));

        // The outer MAX takes the largest distinct count over all location groups. COUNT(DISTINCT)
        // ignores NULLs, so with groups holding {x} and {y} both counts are 1 and MAX is 1, but a
        // group holding {x, z} raises it to 2.
        String maxSql = IntStream.range(0, candidates.size()).mapToObj(i -> String.format("MAX(c%s)", i))
                .collect(Collectors.joining(","));

        // The merged list makes the entity query expose both the candidate columns and the
        // location columns the inner GROUP BY needs.
        List<SqlServerField> selectFields = ListUtils.merge(candidates, locationFields);
        QuerySpecification sourceQuery = dataset.getQuerySpec(entityType, selectFields);

        String sql = StringTemplate
                .format("SELECT ${maxs} FROM (SELECT ${distincts} FROM (${source}) s GROUP BY ${locationFields}) t")
                .put("distincts", countDistinctSql).put("source", sourceQuery.getTableSource())
                .put("locationFields", locationFields.stream().map(SqlServerField::getInternalName).map(SqlServer::quoted)
                        .collect(Collectors.joining(",")))
                .put("maxs", maxSql).build();

        return sqlRunner.query(QuerySpecification.newInstance(sql, sourceQuery), resultSet -> {
            // A LinkedHashSet keeps candidate order and adds a child field shared by several
            // candidates only once.
            Set<SqlServerField> fieldsAtSameCardinality = new LinkedHashSet<>();
            if (resultSet.next()) {
                for (int i = 0; i < candidates.size(); i++) {
                    // Only a maximum of exactly 1 qualifies: no location group has more than one
                    // distinct non-null value, and at least one group has a value.
                    if (resultSet.getInt(i + 1) == 1) {
                        SqlServerField candidate = candidates.get(i);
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
     * Reads the single row from the instance getCardinality query. With no row, the result is
     * NONE.
     */
    private static Cardinality getCardinality(ResultSet resultSet) throws SQLException {
        Cardinality cardinality;
        if (resultSet.next()) {
            boolean leftKeyIsUnique = resultSet.getBoolean(1);
            boolean rightKeyIsUnique = resultSet.getBoolean(2);
            // Column 1 is true when the distinct pair count equals the distinct left key count,
            // meaning each left key pairs with one right key. Pairs (1,a),(2,a) give 2 = 2 left
            // keys (true) and 2 ≠ 1 right key (false), so MANY_TO_ONE.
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
     * Classifies how left key combinations relate to right key combinations across the rows of the
     * source query spec.
     */
    public Cardinality getCardinality(Collection<SqlServerField> leftKeyFields, Collection<SqlServerField> rightKeyFields,
            QuerySpecification sourceQuerySpec) {
        // CTE t holds the distinct left/right key pairs, and d1 and d2 hold the distinct left and
        // right keys. Each comparison of their counts yields the string 'true' or 'false', read
        // back as a boolean. The l_ and r_ aliases keep the columns apart when the same field
        // appears on both sides.
        String distinctRelationshipsSQL = StringTemplate.format(
                "WITH t AS (SELECT ${leftKeyFieldsAs},${rightKeyFieldsAs} FROM (${sourceQuery}) s "
                        + " WHERE (${leftKeysNotNull}) AND (${rightKeysNotNull}) GROUP BY ${leftKeyFields}, ${rightKeyFields}),"
                        + "d1 AS (SELECT ${leftKeyFieldsAliased} FROM t GROUP BY ${leftKeyFieldsAliased}),"
                        + "d2 AS (SELECT ${rightKeyFieldsAliased} FROM t GROUP BY ${rightKeyFieldsAliased}) "
                        + "SELECT CASE WHEN COUNT(*)=(SELECT COUNT(*) FROM d1) THEN 'true' ELSE 'false' END,"
                        + "CASE WHEN COUNT(*)=(SELECT COUNT(*) FROM d2)" + "THEN 'true' ELSE 'false' END " + "FROM t").put(
                                "leftKeyFields",
                                leftKeyFields.stream().map(f -> SqlServer.quoted(f.getInternalName())).collect(Collectors.joining(",")))
                .put("leftKeyFieldsAs",
                        leftKeyFields.stream()
                                .map(f -> SqlServer.quoted(f.getInternalName()) + " AS "
                                        + SqlServer.quoted("l_" + f.getInternalName()))
                                .collect(Collectors.joining(",")))
                .put("leftKeyFieldsAliased",
                        leftKeyFields.stream().map(f -> SqlServer.quoted("l_" + f.getInternalName())).collect(Collectors.joining(",")))
                .put("leftKeysNotNull", leftKeyFields.stream()
                        .map(f -> SqlServer.quoted(f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                .put("rightKeyFields",
                        rightKeyFields.stream().map(f -> SqlServer.quoted(f.getInternalName())).collect(Collectors.joining(",")))
                .put("rightKeyFieldsAs",
                        rightKeyFields.stream()
                                .map(f -> SqlServer.quoted(f.getInternalName()) + " AS "
                                        + SqlServer.quoted("r_" + f.getInternalName()))
                                .collect(Collectors.joining(",")))
                .put("rightKeyFieldsAliased",
                        rightKeyFields.stream().map(f -> SqlServer.quoted("r_" + f.getInternalName())).collect(Collectors.joining(",")))
                .put("rightKeysNotNull", rightKeyFields.stream()
                        .map(f -> SqlServer.quoted(f.getInternalName()) + " IS NOT NULL").collect(Collectors.joining(" OR ")))
                .put("sourceQuery", sourceQuerySpec.getTableSource()).build();

        // The new spec wraps the source spec, and the static getCardinality maps the result set to
        // the enum.
        return sqlRunner
                .query(QuerySpecification.newInstance(distinctRelationshipsSQL, sourceQuerySpec), CardinalityService::getCardinality);
    }

    /**
     * NONE is returned only when the query yields no row; the other values follow from which
     * side's keys are unique.
     */
    public enum Cardinality {
        NONE, ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE, MANY_TO_MANY
    }
}
