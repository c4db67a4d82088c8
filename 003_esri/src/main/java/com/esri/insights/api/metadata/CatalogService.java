package com.esri.insights.api.metadata;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.catalog.Column;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.veracode.annotation.SQLQueryCleanser;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Catalog operations over one data source, typed by the column class that its table details carry.
 */
public interface CatalogService<C extends Column> {

    /**
     * Turns a caller-supplied table ID into a Table. The annotation marks this as the point where
     * the ID is checked to name an actual table.
     */
    @SQLQueryCleanser("Validates if user provided table-ID is actually a table")
    Table createTableFromUntrustedSource(String tableId);

    /**
     * @return schemas and tables the current user has access to
     * (it may or maybe not include bounding info about a determined extent about the dataset)
     */
    TableList<? extends Table> getTables();

    /**
     * @return gets the source data connection metadata as a json
     */
    Json getMetaData();

    /**
     * @return list of schema names available with access
     */
    List<String> getSchemas();

    /**
     * @return the table details
     */
    TableDetails<C> getTableDetails(Table table);

    /**
     * @return key candidates for a given table.
     */
    KeyCandidates getCandidateKeyColumns(Table table, CancellationService cancellationService);

    /**
     * Returns sample rows plus a total row count. Long-running work can be cancelled through the
     * given service.
     */
    TablePreview getTablePreview(Table table, CancellationService cancellationService);

    boolean testKeyFieldIds(Table table, Set<String> keyFieldIds, boolean requireIds, CancellationService cancellationService);

    boolean tableOrViewExists(String schema, String tableId);

    boolean columnExists(String schema, String tableId, String colName);

    /**
     * Always serialized, so a null candidates map is written out rather than omitted.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    class KeyCandidates {
        private final Map<String, Boolean> candidates;

        public KeyCandidates(Map<String, Boolean> candidates) {
            // The map is stored as given, so later changes by the caller show through the getter.
            this.candidates = candidates;
        }

        @JsonProperty("candidates")
        @JsonView(RestApi.Visible.class)
        public Map<String, Boolean> getCandidates() {
            return candidates;
        }
    }
}
