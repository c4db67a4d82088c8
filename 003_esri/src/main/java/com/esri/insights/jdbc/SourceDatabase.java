package com.esri.insights.jdbc;

import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.source.Source;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A source held in a database: the query that reads it and the columns it provides.
 *
 * @param <Q> - QuerySpec implementation
 */
public interface SourceDatabase<Q extends QuerySpec> extends Source {

    Q getQuerySpec(IdentifierEnquoter identifierEnquoter);

    @JsonProperty("columns")
    List<String> getColumns();
}
