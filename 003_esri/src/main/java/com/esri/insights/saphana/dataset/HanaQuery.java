package com.esri.insights.saphana.dataset;

import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * A HANA table source plus the WITH clauses it depends on. The whole statement text is held here,
 * so no bind parameters travel with it.
 */
public class HanaQuery implements QuerySpec {

    private final String tableSource;
    private final List<String> withs;

    @JsonCreator
    public HanaQuery(@JsonProperty("tableSource") String tableSource,
                     @JsonProperty("withs") List<String> withs) {
        this.tableSource = tableSource;
        this.withs = ListUtils.newList(withs);
    }

    public static HanaQuery newInstance(String from) {
        return new HanaQuery(from, Collections.emptyList());
    }

    public static HanaQuery newInstance(String from, HanaQuery base) {
        return new HanaQuery(from, base.withs);
    }

    /**
     * Joins the children's table sources as start + s1 + separator + s2 ... + end and appends their
     * withs in order.
     */
    public static HanaQuery concat(Iterable<HanaQuery> queries, String separator, String start, String end) {
        StringJoiner joiner = new StringJoiner(separator);
        List<String> withs = new ArrayList<>();
        for (HanaQuery child : queries) {
            withs.addAll(child.withs);
            joiner.add(child.tableSource);
        }
        return new HanaQuery(start + joiner.toString() + end, withs);
    }

    /**
     * The result's table source is the query's own, carrying the dataset's withs before its own.
     */
    public static HanaQuery combine(HanaDataset dataset, HanaQuery query) {
        HanaQuery input = new HanaQuery("", dataset.getQuery().getWiths());
        return concat(Lists.newArrayList(input, query), "", "", "");
    }

    /**
     * Merges only the withs; the table sources are dropped.
     */
    public static HanaQuery combine(HanaQuery... queries) {
        List<HanaQuery> withsOnly = Arrays.stream(queries)
                .map(q -> new HanaQuery("", q.withs))
                .collect(Collectors.toList());
        return concat(withsOnly, "", "", "");
    }

    @JsonProperty("withs")
    public List<String> getWiths() {
        return new ArrayList<>(withs);
    }

    @Override
    public String getTableSource() {
        return tableSource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HanaQuery)) return false;
        HanaQuery that = (HanaQuery) o;
        return Objects.equals(getTableSource(), that.getTableSource()) &&
                Objects.equals(getWiths(), that.getWiths());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTableSource(), getWiths());
    }
}
