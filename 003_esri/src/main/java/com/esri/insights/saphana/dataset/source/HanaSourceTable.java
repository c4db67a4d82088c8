/*
 * Represents a whole HANA catalog table as a query source. The class annotation registers a custom
 * Jackson deserializer, whose inherited parsing calls back into buildSourceTable to construct the
 * instance. Later, getQuerySpec turns the table into a SELECT of every column, quoted by whichever
 * enquoter the caller supplies.
 */
package com.esri.insights.saphana.dataset.source;

import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SourceTable;
import com.esri.insights.jdbc.SourceTableDeserializer;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@SourceType(name = "source-table-hana")
@JsonTypeName("source-table-hana")
@JsonDeserialize(using = HanaSourceTable.Deserializer.class)
public class HanaSourceTable extends SourceTable<HanaQuery> {

    @JsonCreator
    public HanaSourceTable(@JsonProperty("table") CatalogTable table, @JsonProperty("columns") List<String> columns) {
        super(table, columns);
    }

    @JsonIgnore
    @Override
    public HanaQuery getQuerySpec(IdentifierEnquoter enquoter) {
        // The table name goes through the enquoter instead of being pasted raw, so the caller's
        // quoting rules apply. The columns list is not used here; the query always selects all
        // columns.
        String sql = String.format("SELECT * FROM %s", enquoter.enquote(table));
        return HanaQuery.newInstance(sql);
    }

    public static class Deserializer extends SourceTableDeserializer<HanaSourceTable> {
        public Deserializer() {
            // The no-argument form passes a null value class to the base deserializer.
            this(null);
        }

        public Deserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        protected HanaSourceTable buildSourceTable(CatalogTable table, List<String> columns) {
            return new HanaSourceTable(table, columns);
        }
    }
}
