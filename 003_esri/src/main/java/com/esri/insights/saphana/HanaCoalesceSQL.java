/*
 * Supplies the SAP HANA column types the shared coalesce SQL uses for text, integer and decimal
 * results, and resolves a field's internal name through the dataset.
 */
package com.esri.insights.saphana;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.SharedCoalesceSQL;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

/**
 * Handles data type for the columns in SAP Hana table
 */
public class HanaCoalesceSQL extends SharedCoalesceSQL<HanaDataset, HanaField> {

    private static final String TEXT_DATA_TYPE = "NVARCHAR(4000)";
    private static final String INT_DATA_TYPE = "INTEGER";
    private static final String DOUBLE_DATA_TYPE = "DECIMAL(38,8)";

    public HanaCoalesceSQL() {
        super(ENQUOTER, TEXT_DATA_TYPE, INT_DATA_TYPE, DOUBLE_DATA_TYPE);
    }

    @Override
    public String getInternalName(Dataset<? extends Field> dataset, String name) {
        // The cast assumes a HanaDataset; any other Dataset implementation fails here with
        // ClassCastException.
        HanaDataset hanaDataset = (HanaDataset) dataset;
        return hanaDataset.getInteralFieldName(name);
    }
}
