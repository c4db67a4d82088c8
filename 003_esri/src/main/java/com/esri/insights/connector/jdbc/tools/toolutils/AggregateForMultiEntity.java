/*
 * Builds aggregate SQL in which each entity type's statistics get their own row-number column,
 * computed over that entity's key fields and passed by alias to the CASE-based statistic SQL.
 * Entities are visited in map order, and each entity's position numbers its row-number alias
 * (rnr1, rnr2, …). Without group-by, that position also numbers its subquery (t1, t2, …). The
 * ungrouped query lists one subquery per entity, plus optional count and extent subqueries, side
 * by side. The grouped query computes all row numbers in one inner select, aggregates by the
 * group-by columns, then keeps groups with a non-null statistic.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.api.Statistic;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.GeometryFieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AggregateForMultiEntity extends AggregateForEntity {
    private static final String ROW_NUMBER = "rnr";
    private final Map<EntityType<FieldJDBC>, Set<Statistic>> statisticsPerEntity;

    public AggregateForMultiEntity(SQLDialect sqlDialect,
                                   DatasetJDBC dataset,
                                   Collection<Statistic> statistics,
                                   Map<EntityType<FieldJDBC>, Set<Statistic>> statisticsPerEntity,
                                   UnaryOperator<String> nameToInternalName) {
        super(sqlDialect, dataset, statistics, nameToInternalName);
        // Copied into a LinkedHashMap so the caller's iteration order, and with it the alias
        // numbering, is fixed at construction.
        this.statisticsPerEntity = new LinkedHashMap<>(statisticsPerEntity);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Build statistics query for multiple entities. Query without group-by
     * can apply where clause with on *entity_key IS NOT NULL* filter
     * <p>
     *
     * @return query
     */
    @Override
    public QuerySpecification getQueryWithoutGroupBy() {
        List<String> statFieldSubQuery = new ArrayList<>();
        // Advances once per entity, so the count subquery added after the loop takes the next
        // number. For example, two entities give t1 and t2, and the count gets t3.
        int counter = 1;

        for (Map.Entry<EntityType<FieldJDBC>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {
            String rnrAlias = ROW_NUMBER + counter;
            // The statistic SQL refers to this entity's row number only through the alias rnrN,
            // which the inner select defines.
            String statsField = AggregateUtils.getStatisticsSqlWithCase(dataset, entry.getValue(), rnrAlias, nameToInternalName, sqlDialect);
            EntityType<FieldJDBC> entityType = entry.getKey();
            List<FieldJDBC> keyFields = entityType.getKeyFieldNames().stream().map(dataset::getField).collect(Collectors.toList());
            String rownum = AggregateUtils.generateRowNumSql(keyFields, sqlDialect);
            String rnrCalc = StringTemplate.format("${rn} AS ${rnrAlias}")
                    .put("rn", rownum)
                    .put("rnrAlias", rnrAlias)
                    .build();
            // Keeps rows with at least one non-null key column (OR, not AND), so entities with a
            // partly filled key are still counted.
            String keysNotNull = entityType.getKeyFields(dataset.getFields()).stream()
                    .map(f -> sqlDialect.enquote(f.getInternalName()))
                    .map(f -> sqlDialect.getFunction(SQLFunctionName.IS_NOT_NULL).translate(f))
                    .collect(Collectors.joining(" OR "));
            // The key filter sits in the same select as the row number. Because WHERE is applied
            // before window functions, rows whose key columns are all null are removed before
            // numbering.
            String statsQuery = StringTemplate
                    .format("(SELECT ${statsField} FROM (SELECT ${rnrCalc}, s.* FROM (${sourceQuery}) s WHERE ${keysNotNull}) p) t${counter}")
                    .put("statsField", statsField)
                    .put("rnrCalc", rnrCalc)
                    .put("sourceQuery", dataset.getQuerySpecification(enquoter).getTableSource())
                    .put("keysNotNull", keysNotNull)
                    .put("counter", counter)
                    .build();
            statFieldSubQuery.add(statsQuery);
            counter++;
        }

        if (!starStatistics.isEmpty()) {
            String countFields = AggregateUtils.createStatisticsSql(dataset, starStatistics, nameToInternalName, sqlDialect);
            // Star counts read the whole source in their own subquery, without any entity's key
            // filter.
            String countQuery = StringTemplate
                    .format("(SELECT ${countFields} FROM (${sourceQuery}) q) t${counter}")
                    .put("counter", counter)
                    .put("countFields", countFields)
                    .put("sourceQuery", dataset.getQuerySpecification(enquoter).getTableSource())
                    .build();
            statFieldSubQuery.add(countQuery);
        }

        if (spatialExtent != null) {
            statFieldSubQuery.add(createSpatialExtentQuery());
        }

        // The subqueries are listed comma-separated, which cross-joins them, so every entity's,
        // the count's and the extent's columns appear side by side.
        String baseQuery = new StringTemplate("SELECT * FROM ${statFields}")
                .put("statFields", String.join(",", statFieldSubQuery))
                .build();

        return QuerySpecification.newInstance(baseQuery, dataset.getQuerySpecification(enquoter));
    }

    /**
     * Expects at least one group-by field, since the group-by list opens both the middle and the
     * inner select and fills GROUP BY. The layers are: s is the source, p projects columns and row
     * numbers, the middle query aggregates per group, and the outer query filters.
     */
    @Override
    public QuerySpecification getQueryWithGroupBy(Collection<String> groupByFieldNames, Collection<String> outFields, Collection<GeometryFieldJDBC> geometryFields) {
        List<FieldJDBC> groupByFields = groupByFieldNames.stream().map(dataset::getField).collect(Collectors.toList());
        // Fields read by statistics; they are added to the source projection so p can reference
        // them even when they are not group-by or out fields.
        Set<FieldJDBC> statParentFields = new HashSet<>();
        List<String> statFields = new ArrayList<>();
        List<String> outStats = new ArrayList<>();
        List<String> rnrCalc = new ArrayList<>();
        String rawStatFields;
        int counter = 1;

        for (Map.Entry<EntityType<FieldJDBC>, Set<Statistic>> entry : statisticsPerEntity.entrySet()) {
            String rnrAlias = ROW_NUMBER + counter;
            statFields.add(AggregateUtils.getStatisticsSqlWithCase(dataset, entry.getValue(), rnrAlias, nameToInternalName, sqlDialect));
            entry.getValue().forEach(statistic -> statParentFields.add(dataset.getField(statistic.getField())));

            EntityType<FieldJDBC> entityType = entry.getKey();
            List<String> keyFields = entityType.getKeyFieldNames().stream().map(f -> enquoter.enquote(dataset.getField(f).getInternalName())).collect(Collectors.toList());
            // Group-by columns that are already key columns are skipped so the ordering does not
            // repeat them.
            String groupBys = groupByFields.stream().map(f -> enquoter.enquote(f.getInternalName())).filter(f -> !keyFields.contains(f)).collect(Collectors.joining(", "));
            String keySql = String.join(",", keyFields);
            // For key id with group-by id and region, rows are partitioned by id and ordered by
            // id, region.
            String orderBySql = keySql + (groupBys.isBlank() ? "" : ", " + groupBys);
            String rownum = sqlDialect.createSql(SQLFunctionName.PARTITIONED_ROW_NUMBER, keySql, orderBySql);
            rnrCalc.add(StringTemplate.format("${rn} AS ${rnrAlias}")
                    .put("rn", rownum)
                    .put("rnrAlias", rnrAlias)
                    .build());
            counter++;
        }

        if (!starStatistics.isEmpty()) {
            // Star counts join the same aggregate list and so count rows per group.
            statFields.add(AggregateUtils.createStatisticsSql(dataset, starStatistics, nameToInternalName, sqlDialect));
        }

        if (!outFields.isEmpty()) {
            outStats.add(AggregateUtils.createStatisticsSql(
                    dataset,
                    AggregateUtils.getOutFieldsStatistics(dataset, outFields),
                    nameToInternalName,
                    sqlDialect));
        }

        List<FieldJDBC> combinedList = new ArrayList<>(groupByFields);
        combinedList.addAll(statParentFields);
        // Group-by, statistic and out fields together define which columns the source projection
        // must provide.
        combinedList.addAll(outFields.stream().map(dataset::getField).collect(Collectors.toList()));

        // Each statistic column not already a group-by column is projected once in p; distinct
        // removes repeats when several statistics share a field.
        rawStatFields = statistics.isEmpty() ? "" : statistics.stream()
                .map(Statistic::getField)
                .filter(f -> !groupByFieldNames.contains(f))
                .map(f -> sqlDialect.getIdentifierEnquoter().enquote(dataset.getField(f).getInternalName()))
                .distinct()
                .collect(Collectors.joining(","));

        // Keeps a group when any statistic output, looked up by internal name, is non-null. It is
        // empty when there are no field statistics, so no WHERE clause is added.
        String whereStatCalcNotNull = statistics.isEmpty() ? "" : statistics.stream()
                .map(statistic -> nameToInternalName.apply(statistic.getOutField()))
                .map(sqlDialect::enquote)
                .map(outField -> sqlDialect.getFunction(SQLFunctionName.IS_NOT_NULL).translate(outField))
                .collect(Collectors.joining(" OR ", "WHERE ", ""));

        // statFields carries its own trailing comma and the optional lists carry leading commas,
        // so each piece drops out cleanly when empty. For example, with no statistics the middle
        // select starts directly with the group-by columns.
        String baseQuery = new StringTemplate("SELECT * FROM (SELECT ${statFields}${groupByFields}${outStats}" +
                " FROM (SELECT ${groupByFields}${rnrCalc}${rawStatFields}${outFields} FROM (${sourceQuery}) s) p" +
                " GROUP BY ${groupByFields}) p ${whereStatCalcNotNull}")
                .put("groupByFields", groupByFields.stream().map(field -> enquoter.enquote(field.getInternalName())).collect(Collectors.joining(",")))
                .put("statFields", statFields.isEmpty() ? "" : String.join(",", statFields) + ",")
                .put("rnrCalc", !rnrCalc.isEmpty() ? "," + String.join(",", rnrCalc) : "")
                .put("rawStatFields", !StringUtils.isEmpty(rawStatFields) ? "," + rawStatFields : "")
                .put("outFields", !outFields.isEmpty() ? "," + outFields.stream().map(dataset::getField)
                        .map(field -> enquoter.enquote(field.getInternalName()))
                        .collect(Collectors.joining(",")) : "")
                .put("outStats", !outStats.isEmpty() ? "," + String.join(",", outStats) : "")
                .put("sourceQuery", dataset.getQuerySpecification(combinedList, enquoter).getTableSource())
                .put("whereStatCalcNotNull", whereStatCalcNotNull)
                .build();

        // Requested geometry columns are not part of the aggregate, so addOutGeometry attaches
        // them afterwards, one per group.
        if (!geometryFields.isEmpty()) {
            baseQuery = addOutGeometry(geometryFields, groupByFields, baseQuery);
        }

        return QuerySpecification.newInstance(baseQuery, dataset.getQuerySpecification(enquoter));
    }
}
