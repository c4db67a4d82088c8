package com.esri.ads.dialect.featurelayer.calculation;

/**
 * OID operators allowed in the query dialect
 *
 */
public enum OIDOperators implements ICalculationOperator {

    GENERATE_OID;

    @Override
    public String getName() {
        // The only constant, so this returns the same string as name().
        return "GENERATE_OID";
    }
}
