/*
 * Gives the shared coalesce SQL logic PostgreSQL settings: the Postgres identifier quoter and the
 * type names TEXT, INT and DOUBLE PRECISION. It also resolves a field's internal column name by
 * looking up the field by name in the dataset.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.SharedCoalesceSQL;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

public class PostgresServerCoalesceSQL extends SharedCoalesceSQL<PostgresDataset, PostgresField> {

    private static final String TEXT_DATA_TYPE = "TEXT";
    private static final String INT_DATA_TYPE = "INT";
    private static final String DOUBLE_DATA_TYPE = "DOUBLE PRECISION";

    public PostgresServerCoalesceSQL() {
        super(IdentifierEnquoterPostgres.ENQUOTER, TEXT_DATA_TYPE, INT_DATA_TYPE, DOUBLE_DATA_TYPE);
    }

    @Override
    public String getInternalName(Dataset<? extends Field> dataset, String name) {
        // The cast requires a PostgresDataset; any other Dataset throws ClassCastException.
        PostgresDataset sqlServerDataset = (PostgresDataset) dataset;
        return sqlServerDataset.getField(name).getInternalName();
    }

}
