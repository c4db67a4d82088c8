/*
 * Pairs a SQL text used as a table source with the Declare entries and withs strings that must
 * accompany it. Fragments can therefore be nested and joined without losing what they depend on.
 * newInstance wraps a new source around a base's declares and withs. concat joins several sources
 * and pools their declares and withs, and combine keeps only the pooled declares and withs under
 * an empty source. The getters return new collections, and equality covers all three parts.
 */
package com.esri.insights.sqlserver.dataset;

import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class QuerySpecification implements QuerySpec {

    private final String tableSource;
    private final Set<Declare> declares;
    private final List<String> withs;

    @JsonCreator
    public QuerySpecification(
            @JsonProperty(value = "tableSource") String tableSource,
            @JsonProperty(value = "declares") Set<Declare> declares,
            @JsonProperty(value = "withs") List<String> withs) {
        this.tableSource = tableSource;
        this.declares = ListUtils.newSet(declares);
        this.withs = ListUtils.newList(withs);
    }

    public static QuerySpecification newInstance(String from) {
        return new QuerySpecification(from, Collections.emptySet(), Collections.emptyList());
    }

    /**
     * Keeps base's declares and withs but replaces its source. This is how a query that wraps
     * base's SQL, such as SELECT ... FROM (base) p, still carries base's prerequisites.
     */
    public static QuerySpecification newInstance(String from, QuerySpecification base) {
        return new QuerySpecification(from, base.declares, base.withs);
    }

    /**
     * Declares are pooled in a HashSet, so a Declare shared by several children appears once.
     * Withs are appended in child order and kept even when repeated. Example: sources "a" and "b"
     * with separator ",", start "(" and end ")" give "(a,b)". With no children, the source is just
     * start + end.
     */
    public static QuerySpecification concat(Iterable<QuerySpecification> specs, String separator, String start, String end) {
        StringJoiner joiner = new StringJoiner(separator);
        Set<Declare> declares = new HashSet<>();
        List<String> withs = new ArrayList<>();
        for (QuerySpecification child : specs) {
            declares.addAll(child.declares);
            withs.addAll(child.withs);
            joiner.add(child.tableSource);
        }
        String tableSource = start + joiner.toString() + end;
        return new QuerySpecification(tableSource, declares, withs);
    }

    /**
     * The first element is an empty-source copy of the dataset's spec. The result therefore
     * carries the dataset's declares and withs plus those of specification, and its source is
     * specification's source unchanged, because every added string is empty.
     */
    public static QuerySpecification combine(SqlServerDataset dataset, QuerySpecification specification) {
        QuerySpecification input = new QuerySpecification("", dataset.getQuerySpec().getDeclares(), dataset.getQuerySpec().getWiths());
        return concat(Lists.newArrayList(input, specification), "", "", "");
    }

    /**
     * Every input is reduced to an empty source first, so the result has an empty source and only
     * the pooled declares and withs.
     */
    public static QuerySpecification combine(QuerySpecification... specifications) {
        List<QuerySpecification> querySpecifications = Arrays.asList(specifications).stream()
                .map(s -> new QuerySpecification("", s.declares, s.withs))
                .collect(Collectors.toList());
        return concat(querySpecifications, "", "", "");
    }

    @JsonProperty(value = "declares")
    public Set<Declare> getDeclares() {
        // Returns a new set, so callers cannot change this spec's declares; equals and hashCode
        // also work on these copies.
        return new HashSet<>(declares);
    }

    @JsonProperty(value = "withs")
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
        if (!(o instanceof QuerySpecification)) return false;
        QuerySpecification that = (QuerySpecification) o;
        // Declares are compared as sets, so their order does not matter, while withs must match
        // element by element in order.
        return getTableSource().equals(that.getTableSource()) &&
                Objects.equals(getDeclares(), that.getDeclares()) &&
                Objects.equals(getWiths(), that.getWiths());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTableSource(), getDeclares(), getWiths());
    }

    /**
     * A null value equals only another null value; a non-null value is compared with its own
     * equals, and sql must always match.
     */
    public static class Declare {
        private final String sql;
        private final Object value;

        public Declare(@JsonProperty(value = "sql") String sql) {
            this.sql = sql;
            this.value = null;
        }

        @JsonCreator
        public Declare(
                @JsonProperty(value= "sql") String sql,
                @JsonProperty(value= "value")Object value) {
            this.sql = sql;
            this.value = value;
        }

        @JsonProperty(value = "sql")
        public String getSql(){
            return sql;
        }

        @JsonProperty(value = "value")
        public Object getValue(){
            return value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sql, value);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            Declare that = (Declare) obj;
            boolean valueEqual = (value == null && that.value == null) || (value != null && value.equals(that.value));
            return this.sql.equals(that.sql) && valueEqual;
        }
    }
}
