/*
 * Binds JSON tagged "source-sql-hana" to a source made of HanaQuery SQL text, its column names and
 * an optional upstream source; all behaviour comes from the generic SourceSql base.
 */
package com.esri.insights.saphana.dataset.source;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import javax.annotation.Nullable;

@SourceType(name = "source-sql-hana")
@JsonTypeName("source-sql-hana")
public class HanaSourceSql extends SourceSql<HanaQuery> {

    public HanaSourceSql(@JsonProperty("querySpec") HanaQuery querySpec,
                         @JsonProperty("columns") List<String> columns,
                         @JsonProperty("source") @Nullable Source source) {
        super(querySpec, columns, source);
    }   
}
