/*
 * Describes a data source read through a query spec and an explicit column list, optionally
 * layered on a parent Source, and exposes them as the Jackson properties querySpec, columns and
 * source. Subclasses supply the rest of SourceDatabase, while this class fixes how instances
 * compare. equals and hashCode use all three values and require the same runtime class, while
 * rootsEqual walks the parent chain to compare only where two sources originate.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Generic implementation of SourceDatabase that uses query and explicit list of columns to get data from the database
 *
 * @param <Q> - QuerySpec implementation
 */
public abstract class SourceSql<Q extends QuerySpec> implements SourceDatabase<Q> {
    protected final Source source;
    protected final List<String> columns;
    protected final Q querySpec;

    public SourceSql(
            @JsonProperty(value = "querySpec") Q querySpec,
            @JsonProperty(value = "columns") List<String> columns,
            @JsonProperty(value = "source") Source source) {
        this.querySpec = querySpec;
        this.columns = ListUtils.newList(columns);
        this.source = source;
    }

    /**
     * The identifier enquoter is not consulted; the stored spec is returned unchanged.
     */
    @Override
    public Q getQuerySpec(IdentifierEnquoter identifierEnquoter) {
        return querySpec;
    }

    @JsonProperty(value = "querySpec")
    public Q getQuerySpec() {
        return querySpec;
    }

    @Override
    public List<String> getColumns() {
        return ListUtils.newList(columns);
    }

    @Nullable
    @JsonProperty(value = "source")
    public Source getSource() {
        return source;
    }

    @Override
    public boolean rootsEqual(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SourceSql)) {
            return false;
        }

        final SourceSql<?> that = (SourceSql<?>) o;

        // With no parent, this source is its own root, so its columns and query spec decide the
        // result, and the other side must also have no parent.
        if (getSource() == null) {
            return (that.getSource() == null)
                    && Objects.equals(getColumns(), that.getColumns())
                    && Objects.equals(getQuerySpec(), that.getQuerySpec());
        }

        // With a parent, this source's own columns and query are ignored: two sources over the
        // same parent with different queries are roots-equal. Parents that are themselves
        // SourceSql recurse down the chain.
        if ((getSource() instanceof SourceSql) && (that.getSource() instanceof SourceSql)) {
            return getSource().rootsEqual(that.getSource());
        } else {
            return getSource().equals(that.getSource());
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final SourceSql<?> that = (SourceSql<?>) o;

        return Objects.equals(getSource(), that.getSource())
                && Objects.equals(getColumns(), that.getColumns())
                && Objects.equals(getQuerySpec(), that.getQuerySpec());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSource(), getColumns(), getQuerySpec());
    }
}
