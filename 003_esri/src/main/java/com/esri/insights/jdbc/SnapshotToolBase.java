/*
 * Copies a dataset into newly generated catalog tables and returns a dataset that reads from those
 * copies. execute gathers the requested out fields, then either writes one table of distinct
 * values or one table per entity type. In the per-entity case, buildJoinSqlParts walks the
 * relationships recursively and constructJoinSqlPart nests FULL JOIN sub-selects, so a single
 * SELECT reads all copies. Subclasses supply the backend steps: table creation, column names,
 * query specs and result fields. Each table is registered as a reference on the ResultReceiver
 * before it is filled, and the result dataset is passed to update last.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.analysis.SubtypeDataset;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.api.utils.SubtypeUtils;
import com.esri.insights.catalog.CatalogTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * F, D and Q tie fields, datasets and query specs to one backend, so every abstract hook below
 * works on the same concrete types.
 */
public abstract class SnapshotToolBase<F extends Field, D extends Dataset<F>, Q extends QuerySpec> implements Tool {
    protected final SnapshotParameters params;
    protected final SQLRunner runner;
    /**
     * Quotes the table and column identifiers in every SQL string this class builds, including the
     * outer column list.
     */
    private final IdentifierEnquoter enquoter;

    public SnapshotToolBase(SnapshotParameters params, SQLRunner runner, IdentifierEnquoter enquoter) {
        this.params = params;
        this.runner = runner;
        this.enquoter = enquoter;
    }

    protected abstract D getDataset(ResultReceiver rr, ToolServices ts, CancellationService cs);

    /**
     * Builds a snapshot field bound to table, keeping only the child fields that were requested;
     * displayField is null unless getDisplayField found a requested one.
     */
    protected abstract F createResultField(CatalogTable table, F field, List<String> requiredChildFields, String displayField);

    protected abstract D createResultDataset(D dataset, List<EntityType<F>> entityTypes, List<Relationship<EntityType<F>>> relationships, SourceDatabase<Q> source);

    /**
     * Called once per entity type from snapshot(); entityTypeFields holds keys, requested fields
     * and related key fields in insertion order, and relatedKeyFields groups those related keys
     * per related entity type.
     */
    protected abstract void createSnapshot(ResultReceiver rr, CatalogTable createdTable, D dataset, EntityType<F> entityType, Collection<F> entityTypeFields, List<List<F>> relatedKeyFields, CancellationService cs);

    protected abstract void createSnapshotDistinctTable(CatalogTable targetTable, D dataset, List<String> requiredFields, CancellationService cs);

    protected abstract SqlPart constructFilter(D dataset);

    /**
     * The name returned here is used both inside generated SQL and as the SqlPart params that
     * later become the output columns.
     */
    protected abstract String getColName(F field);

    /**
     * Called once for the distinct table, or once per entity type, and each result is registered
     * as a reference before it is filled.
     */
    protected abstract CatalogTable generateTable();

    protected abstract Q createQuerySpec(D dataset, String sql);

    protected abstract SourceTable<Q> createSourceTable(CatalogTable targetTable, List<F> entityTypeFields);

    protected abstract SourceSql<Q> createSourceSql(Source dataset, List<String> columns, Q querySpec);

    @Override
    public void execute(ResultReceiver rr, ToolServices ts, CancellationService cs) {
        D dataset = getDataset(rr, ts, cs);

        // Out fields of all queries are merged in first-seen order without repeats; queries with
        // [a,b] and [b,c] give [a,b,c]. This list decides which fields each snapshot keeps.
        List<String> requiredFields = params.getQueries().stream()
                .map(SnapshotParameters.Query::getOutFields)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        D snapshot;
        // The distinct path yields one flat entity type; the other path copies every entity type
        // and rebuilds their relationships.
        if (params.isReturnDistinctValues())
            snapshot = snapshotDistinct(dataset, requiredFields, rr, cs);
        else
            snapshot = snapshot(dataset, requiredFields, rr, cs);

        rr.update(snapshot);
    }

    private D snapshotDistinct(D dataset, List<String> requiredFields, ResultReceiver rr, CancellationService cs) {
        // create distinct table
        CatalogTable targetTable = generateTable();
        // The reference is added before createSnapshotDistinctTable runs, so it is in place while
        // the table is being filled.
        rr.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));
        createSnapshotDistinctTable(targetTable, dataset, requiredFields, cs);

        // create resulting entity type
        List<F> entityTypeFields = requiredFields.stream()
                .map(dataset::getField)
                .map(f -> {
                    // A child field is kept only if it was itself requested.
                    List<String> requiredChildFields = f.getChildFields().stream()
                            .filter(requiredFields::contains)
                            .collect(Collectors.toList());
                    String displayField = getDisplayField(requiredFields, f);
                    return createResultField(targetTable, f, requiredChildFields, displayField);
                })
                .collect(Collectors.toList());

        // Every requested field becomes a key field of the single result entity type, so a row is
        // identified by the combination of its values.
        List<String> entityTypeKeyFields = new ArrayList<>(requiredFields);
        List<EntityType<F>> resultEntityTypes = Collections.singletonList(new EntityType<>(entityTypeKeyFields, entityTypeFields));

        // generate query spec & return result filtered dataset
        SourceTable<Q> sourceTable = createSourceTable(targetTable, entityTypeFields);
        // The copy already holds exactly the result rows, so the query reads the whole table;
        // relationships are passed as null because only one entity type remains.
        Q querySpec = createQuerySpec(dataset, String.format("SELECT * FROM %s", enquoter.enquote(targetTable)));
        SourceSql<Q> source = createSourceSql(dataset.getSource(), sourceTable.getColumns(), querySpec);
        return createResultDataset(dataset, resultEntityTypes, null, source);
    }

    private D snapshot(D dataset, List<String> requiredFields, ResultReceiver rr, CancellationService cs) {
        // Gives aliases t0, t1, ... in entity-type order; the first entity type gets t0, which the
        // outer SELECT reuses as its alias.
        AtomicInteger tableId = new AtomicInteger(0);
        List<CopiedEntityType<F>> finalCopiedEntityTypes = new ArrayList<>();

        for (EntityType<F> entityType : dataset.getEntityTypes()) {
            // The LinkedHashSet keeps key fields first and drops repeats when a key field is also
            // requested or turns up again among the related keys.
            Set<F> finalFields = Stream.concat(entityType.getKeyFields(dataset.getFields()).stream(),
                            entityType.getFields().stream().filter(f -> requiredFields.contains(f.getName())))
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // Key fields of the entity types this one points to: for ONE_TO_ONE the other side,
            // for ONE_TO_MANY only when this entity is the right side, giving the left one. Equal
            // key lists reached through several relationships are kept once.
            List<List<F>> relatedKeyFields = dataset.getRelationships().stream()
                    .map(relationship -> getOptRelatedEntityType(entityType, relationship))
                    .filter(Objects::nonNull)
                    .map(r -> r.getKeyFields(dataset.getFields()))
                    .distinct()
                    .collect(Collectors.toList());

            finalFields.addAll(relatedKeyFields.stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList()));

            CatalogTable tableName = generateTable();
            // The counter is read and advanced once per entity type, so aliases are unique within
            // one call.
            String tableAlias = "t" + tableId.getAndIncrement();

            rr.addReference(new Reference(Reference.Type.TABLE, tableName.getName()));
            createSnapshot(rr, tableName, dataset, entityType, finalFields, relatedKeyFields, cs);

            // Join fields are this entity's keys plus the related keys, without repeats; two
            // copies are later joined only on fields both of their lists contain.
            List<F> joinFields = Stream.concat(entityType.getKeyFields(dataset.getFields()).stream(), relatedKeyFields.stream().flatMap(Collection::stream))
                    .distinct()
                    .collect(Collectors.toList());
            CopiedEntityType<F> copiedEntityType = constructCopiedEntityType(tableName, tableAlias, entityType, requiredFields, joinFields);
            finalCopiedEntityTypes.add(copiedEntityType);
        }

        // Each original relationship is rebuilt between the copied entity types, matched by
        // identity of the source entity type.
        List<Relationship<EntityType<F>>> snapshotRelationships = dataset.getRelationships().stream()
                .map(relationship -> {
                    CopiedEntityType<F> leftCopied = finalCopiedEntityTypes.stream()
                            .filter(c -> c.source == relationship.getLeft())
                            .collect(StreamUtils.exactlyOne());
                    CopiedEntityType<F> rightCopied = finalCopiedEntityTypes.stream()
                            .filter(c -> c.source == relationship.getRight())
                            .collect(StreamUtils.exactlyOne());
                    return new Relationship<>(leftCopied.target, rightCopied.target, relationship.getCardinality());
                })
                .collect(Collectors.toList());

        List<EntityType<F>> snapshotEntityTypes = finalCopiedEntityTypes.stream().map(c -> c.target).collect(Collectors.toList());

        // get(0) needs at least one entity type, and with none it throws
        // IndexOutOfBoundsException; the join tree is rooted at the first entity type.
        CopiedEntityType<F> startWithEntityForJoin = finalCopiedEntityTypes.get(0);
        // A fresh list is passed because buildJoinSqlParts removes each relationship it consumes.
        SqlPart joinSqlPart = buildJoinSqlParts(finalCopiedEntityTypes, requiredFields, startWithEntityForJoin, new ArrayList<>(dataset.getRelationships()));

        // With one entity type and no relationships this gives SELECT "a","b" FROM  "table"  t0;
        // with relationships the FROM part is a nested FULL JOIN sub-select aliased by the first
        // entity type's alias.
        String finalSql = new StringTemplate("SELECT ${fields} FROM ${joinSql} ${alias}")
                .put("fields", joinSqlPart.getParams().stream()
                        .distinct()
                        .map(paramsObj -> enquoter.enquote(paramsObj.toString()))
                        .collect(Collectors.joining(",")))
                .put("joinSql", joinSqlPart.getSql())
                .put("alias", startWithEntityForJoin.targetTableAlias)
                .build();

        Q querySpec = createQuerySpec(dataset, finalSql);
        // Columns keep the unquoted names in params order; the SELECT list uses the same names,
        // quoted and without repeats.
        List<String> columns = joinSqlPart.getParams().stream().map(Object::toString).collect(Collectors.toList());
        SourceSql<Q> source = createSourceSql(dataset.getSource(), columns, querySpec);

        return createResultDataset(dataset, snapshotEntityTypes, snapshotRelationships, source);
    }

    private CopiedEntityType<F> constructCopiedEntityType(CatalogTable tableName, String tableAlias, EntityType<F> entityType, List<String> requiredFields, List<F> joinFields) {
        // Only key fields and requested fields go into the copied entity type, each rebound to its
        // snapshot table.
        List<F> entityTypeFields = entityType.getFields().stream()
                .filter(f -> entityType.getKeyFieldNames().contains(f.getName()) || requiredFields.contains(f.getName()))
                .map(f -> {
                    List<String> requiredChildFields = f.getChildFields().stream()
                            .filter(requiredFields::contains)
                            .collect(Collectors.toList());
                    String displayField = getDisplayField(requiredFields, f);
                    return createResultField(tableName, f, requiredChildFields, displayField);
                })
                .collect(Collectors.toList());

        // Subtype information survives only when the type id field is among the kept fields; see
        // createNewEntityType.
        EntityType<F> resultEntity = createNewEntityType(entityType, entityTypeFields);
        return new CopiedEntityType<>(entityType, resultEntity, tableAlias, tableName, joinFields);
    }

    private String getDisplayField(List<String> requiredFields, F f) {
        // Only geometry fields carry a display field, and it is kept only when it was requested
        // too; every other case yields null.
        if (f instanceof GeometryField) {
            String displayField = ((GeometryField) f).getDisplayField();
            if (displayField != null && requiredFields.contains(displayField)) {
                return displayField;
            }
        }
        return null;
    }

    /**
     * Builds the FROM part rooted at currentEntity, removing each relationship from the shared
     * list as it is used; params lists the column names the fragment exposes.
     */
    private SqlPart buildJoinSqlParts(List<CopiedEntityType<F>> copiedEntityTypes,
                                      List<String> requiredFields,
                                      CopiedEntityType<F> currentEntity,
                                      List<Relationship<EntityType<F>>> relationships) {
        EntityType<F> current = currentEntity.source;
        // Base case: once no remaining relationship touches this entity, its copied table is used
        // directly, exposing its key and requested columns.
        if (relationships.stream().noneMatch(r -> r.getRight().equals(current) || r.getLeft().equals(current))) {
            return new SqlPart(String.format(" %s ", enquoter.enquote(currentEntity.targetTable.getName())),
                    current.getFields().stream()
                            .filter(f -> current.getKeyFieldNames().contains(f.getName()) || requiredFields.contains(f.getName()))
                            .map(this::getColName)
                            .collect(Collectors.toList()));
        }

        // Only the first relationship touching current is handled here; the recursive call on
        // current below picks up the rest.
        Relationship<EntityType<F>> currentRelationship = relationships.stream()
                .filter(r -> r.getRight().equals(current) || r.getLeft().equals(current))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("entity relationship required"));

        EntityType<F> related = currentRelationship.getRight().equals(current)
                ? currentRelationship.getLeft()
                : currentRelationship.getRight();

        // Removing the relationship before recursing shrinks the shared list at every step, so the
        // recursion ends and no relationship is joined twice.
        relationships.remove(currentRelationship);

        // Both calls share one list: the call on current runs first and consumes current's other
        // relationships. With A-B and A-C, starting at A, A-B is taken, the call on A takes A-C
        // and yields A FULL JOIN C, then B becomes a base case, giving (A FULL JOIN C) FULL JOIN
        // B.
        SqlPart currentEntitySqlPart = buildJoinSqlParts(copiedEntityTypes, requiredFields, currentEntity, relationships);
        SqlPart relatedEntitySqlPart = buildJoinSqlParts(copiedEntityTypes, requiredFields,
                copiedEntityTypes.stream()
                        .filter(e -> e.source == related)
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException("entity source match missing")), relationships);

        return constructJoinSqlPart(current, currentEntitySqlPart, related, relatedEntitySqlPart, copiedEntityTypes, requiredFields);
    }

    private SqlPart constructJoinSqlPart(EntityType<F> current, SqlPart currentEntitySqlPart, EntityType<F> related, SqlPart relatedEntitySqlPart, List<CopiedEntityType<F>> copiedEntityTypes, List<String> requiredFields) {
        // Both copied entities are looked up by identity of their source entity type to get their
        // aliases and join fields.
        CopiedEntityType<F> currentEntity = copiedEntityTypes.stream()
                .filter(e -> e.source == current)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("entity source match missing"));

        CopiedEntityType<F> nextCopiedEntity = copiedEntityTypes.stream()
                .filter(e -> e.source == related)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("entity source match missing"));

        List<String> qualifiedSelectFields = collectFullyQualifiedFields(currentEntitySqlPart, relatedEntitySqlPart, currentEntity, nextCopiedEntity, requiredFields);

        // Only join fields present in both copies are used in ON, in current's order; with none in
        // common, joining with prefix and suffix yields an empty "()".
        List<F> joinFields = currentEntity.joinFields.stream().filter(nextCopiedEntity.joinFields::contains).collect(Collectors.toList());

        // The result looks like (SELECT t0."x",t1."y" FROM <left> t0 FULL JOIN <right> t1 ON
        // ((t0."id" = t1."id"))), which the enclosing level wraps again under current's alias.
        String joinSql = new StringTemplate("(SELECT ${fields} FROM ${left} ${leftAlias} FULL JOIN ${right} ${rightAlias} ON ${on})")
                .put("fields", String.join(",", qualifiedSelectFields))
                .put("left", currentEntitySqlPart.getSql())
                .put("leftAlias", currentEntity.targetTableAlias)
                .put("right", relatedEntitySqlPart.getSql())
                .put("rightAlias", nextCopiedEntity.targetTableAlias)
                .put("on", joinFields.stream().map(field -> StringTemplate.format("(${leftAlias}.${column} = ${rightAlias}.${column})")
                        .put("leftAlias", currentEntity.targetTableAlias)
                        .put("rightAlias", nextCopiedEntity.targetTableAlias)
                        .put("column", enquoter.enquote(getColName(field)))
                        .build()).collect(Collectors.joining(" AND ", "(", ")")))
                .build();

        // The exposed columns are both sides' params plus the requested columns of both entity
        // types, without repeats, so outer levels can keep selecting them.
        List<Object> sqlPartSelectFields = Stream.concat(currentEntitySqlPart.getParams().stream(), relatedEntitySqlPart.getParams().stream())
                .collect(Collectors.toList());
        sqlPartSelectFields.addAll(Stream.concat(current.getFields().stream(), related.getFields().stream())
                .filter(field -> requiredFields.contains(field.getName()))
                .map(this::getColName)
                .collect(Collectors.toList()));

        return new SqlPart(joinSql, sqlPartSelectFields.stream().distinct().collect(Collectors.toList()));
    }

    private List<String> collectFullyQualifiedFields(SqlPart subSelectA, SqlPart subSelectB, CopiedEntityType<F> entityA, CopiedEntityType<F> entityB, List<String> requiredFields) {
        // Group order is kept (A's params, then B's params, then gap fillers), but inside each
        // group the order comes from a plain Set.
        Set<String> outCollection = new LinkedHashSet<>();
        outCollection.addAll(subSelectA.getParams().stream()
                .map(Object::toString)
                .map(f -> String.format("%s.%s", entityA.targetTableAlias, enquoter.enquote(f)))
                .collect(Collectors.toSet()));
        outCollection.addAll(subSelectB.getParams().stream()
                .map(Object::toString)
                .map(f -> String.format("%s.%s", entityB.targetTableAlias, enquoter.enquote(f)))
                .collect(Collectors.toSet()));

        // Columns already exposed by either side are not added again; only A's own requested and
        // join columns fill the gaps, so A's join keys stay visible to the enclosing join.
        List<String> alreadySelectedColumns = Stream.concat(subSelectA.getParams().stream(), subSelectB.getParams().stream())
                .map(Object::toString)
                .collect(Collectors.toList());
        outCollection.addAll(Stream.concat(entityA.source.getFields().stream().filter(f -> requiredFields.contains(f.getName())),
                        entityA.joinFields.stream())
                .map(this::getColName)
                .filter(column -> !alreadySelectedColumns.contains(column))
                .map(column -> entityA.targetTableAlias + "." + enquoter.enquote(column))
                .collect(Collectors.toSet()));
        return new ArrayList<>(outCollection);
    }

    /**
     * Returns the entity type whose keys sourceEntityType must carry: the other side of a
     * ONE_TO_ONE, or the left side of a ONE_TO_MANY whose right side is sourceEntityType;
     * otherwise null.
     */
    private EntityType<F> getOptRelatedEntityType(EntityType<F> sourceEntityType, Relationship<EntityType<F>> rel) {
        EntityType<F> entityType;
        if (rel.getCardinality() == Relationship.Cardinality.ONE_TO_ONE) {
            if (rel.getLeft() == sourceEntityType)
                entityType = rel.getRight();
            else if (rel.getRight() == sourceEntityType)
                entityType = rel.getLeft();
            else
                entityType = null;
        } else if (rel.getCardinality() == Relationship.Cardinality.ONE_TO_MANY && rel.getRight() == sourceEntityType)
            entityType = rel.getLeft();
        else
            entityType = null;
        return entityType;
    }

    /*
     * Creates a new EntityType with updated fields and subtypes if it has them.
     */
    private EntityType<F> createNewEntityType(EntityType<F> entityType, List<F> resultFields) {
        // The type id field is matched by name among the kept result fields; if it was dropped,
        // the subtypes and domains are dropped too.
        boolean hasTypeIdField = resultFields.stream().anyMatch(f -> f.getName().equals(entityType.getGdbTypeIdField()));
        EntityType<F> resultEntityType;
        if (hasTypeIdField) {
            Set<String> fieldNames = resultFields.stream().map(Field::getName).collect(Collectors.toSet());
            // Each subtype is rebuilt against the set of kept field names, so it refers only to
            // fields the snapshot still has.
            Collection<SubtypeDataset> subtypeDatasets = ListUtils.newList(entityType.getGdbTypes());
            Collection<SubtypeDataset> updatedSubtypeDatasets = subtypeDatasets.stream()
                    .map(s -> SubtypeUtils.getUpdatedSubtype(s, fieldNames, null))
                    .collect(Collectors.toList());
            resultEntityType = new EntityType<>(entityType.getKeyFieldNames(), resultFields,
                    entityType.getGdbTypeIdField(), updatedSubtypeDatasets, entityType.getGdbDomains());
        } else {
            resultEntityType = new EntityType<>(entityType.getKeyFieldNames(), resultFields);
        }
        return resultEntityType;
    }

    /**
     * Links a source entity type, matched by identity, to its snapshot entity type, table alias,
     * table and the join fields used to connect it to related copies.
     */
    protected static final class CopiedEntityType<F extends Field> {
        public final EntityType<F> source;
        public final EntityType<F> target;
        public final String targetTableAlias;
        public final CatalogTable targetTable;
        public final List<F> joinFields;

        public CopiedEntityType(EntityType<F> source, EntityType<F> target, String targetTableAlias, CatalogTable targetTable, List<F> joinFields) {
            this.source = source;
            this.target = target;
            this.targetTableAlias = targetTableAlias;
            this.targetTable = targetTable;
            this.joinFields = joinFields;
        }
    }

    /**
     * Pairs an SQL fragment with the column names it exposes; params are read through toString and
     * become the outer SELECT list and the source columns.
     */
    protected static class SqlPart {
        public final String sql;
        public final List<Object> params;

        public SqlPart(String sql) {
            this(sql, Collections.emptyList());
        }

        public SqlPart(String sql, List<Object> params) {
            this.sql = sql;
            this.params = ListUtils.newList(params);
        }

        public String getSql() {
            return sql;
        }

        public List<Object> getParams() {
            return ListUtils.newList(params);
        }
    }
}
