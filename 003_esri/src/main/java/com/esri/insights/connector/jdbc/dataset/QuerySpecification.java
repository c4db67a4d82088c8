/*
 * Holds one SQL fragment: a table-source string, the parameter values it needs and the common
 * table expressions it depends on. DatasetJDBC wraps a base specification's SQL in new text while
 * keeping the base's params and CTEs through newInstance(String, QuerySpecification). concat
 * merges several specifications, keeping parameter and CTE order the same as the order of their
 * SQL pieces, and gatherParamsAndCTEs uses it to collect only the params and CTEs.
 */
package com.esri.insights.connector.jdbc.dataset;

import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class QuerySpecification implements QuerySpec {

    private final String tableSource;
    private final List<Object> params;
    private final List<String> ctes;

    @JsonCreator
    public QuerySpecification(@JsonProperty("tableSource") String tableSource,
                              @JsonProperty("params") List<Object> params,
                              @JsonProperty("ctes") List<String> ctes) {
        this.tableSource = tableSource;
        this.params = ListUtils.newList(params);
        this.ctes = ListUtils.newList(ctes);
    }

    public static QuerySpecification newInstance(String query) {
        // The spec has no params and no CTEs.
        return new QuerySpecification(query, Collections.emptyList(), Collections.emptyList());
    }

    public static QuerySpecification newInstance(String query, List<Object> params) {
        return new QuerySpecification(query, params, Collections.emptyList());
    }

    public static QuerySpecification newInstance(String selectQuery, QuerySpecification base) {
        // Only the params and CTEs come from base; the given SQL fully replaces base's table
        // source.
        return new QuerySpecification(selectQuery, base.getParams(), base.getCTEs());
    }

    @Override
    public String getTableSource() {
        return tableSource;
    }

    @JsonProperty("params")
    public List<Object> getParams() {
        return ListUtils.newList(params);
    }

    @JsonProperty("ctes")
    public List<String> getCTEs() {
        return ListUtils.newList(ctes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QuerySpecification that = (QuerySpecification) o;
        return Objects.equals(getTableSource(), that.getTableSource()) &&
                Objects.equals(getParams(), that.getParams()) &&
                Objects.equals(ctes, that.ctes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTableSource(), getParams(), ctes);
    }

    public static QuerySpecification gatherParamsAndCTEs(QuerySpecification... specifications) {
        // Blanking each table source makes concat return an empty SQL string with the params and
        // CTEs combined in argument order. For example, specs with params [1] and [2, 3] give ""
        // with [1, 2, 3].
        List<QuerySpecification> querySpecifications = Arrays.asList(specifications).stream()
                .map(s -> new QuerySpecification("", s.params, s.ctes))
                .collect(Collectors.toList());
        return QuerySpecification.concat(querySpecifications);
    }

    public static QuerySpecification concat(Iterable<QuerySpecification> specs) {
        // Pieces are joined with no separator, so each one must carry its own spacing.
        StringJoiner joiner = new StringJoiner("");
        List<String> withs = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        // Each child's CTEs, SQL and params are appended in iteration order, so params line up
        // with the SQL text. An empty input gives "" with empty lists.
        for (QuerySpecification child : specs) {
            withs.addAll(child.ctes);
            joiner.add(child.tableSource);
            params.addAll(child.params);
        }
        return new QuerySpecification(joiner.toString(), params, withs);
    }
}
