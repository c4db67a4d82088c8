/*
 * Adapts the shared coalesce SQL builder to Oracle by supplying Oracle identifier quoting and the
 * column types for text, integer and double results. It also maps a field's name to its Oracle
 * internal name.
 */
package com.esri.insights.oracle.utils;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.SharedCoalesceSQL;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;

public class OracleCoalesceSQL extends SharedCoalesceSQL<OracleDataset, OracleField> {

    /**
     * Text goes up to 4000 bytes, integers to 9 digits, and doubles to 38 digits with 8 after the
     * point.
     */
    private static final String TEXT_DATA_TYPE = "VARCHAR2(4000)";
    private static final String INT_DATA_TYPE = "NUMBER(9,0)";
    private static final String DOUBLE_DATA_TYPE = "DECIMAL(38,8)";

    public OracleCoalesceSQL() {
        super(IdentifierEnquoterOracle.ENQUOTER, TEXT_DATA_TYPE, INT_DATA_TYPE, DOUBLE_DATA_TYPE);
    }

    @Override
    public String getInternalName(Dataset<? extends Field> dataset, String name) {
        // Any Dataset that is not an OracleDataset fails the cast with ClassCastException, and the
        // name must resolve through getField.
        OracleDataset oracleDataset = (OracleDataset) dataset;
        return oracleDataset.getField(name).getInternalName();
    }
}
