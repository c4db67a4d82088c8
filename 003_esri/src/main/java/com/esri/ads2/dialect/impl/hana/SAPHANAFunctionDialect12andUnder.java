package com.esri.ads2.dialect.impl.hana;

/**
 * Functions of SAP HANA 1.0, which ADS uses as it uses those of HANA 2.0.
 */
public class SAPHANAFunctionDialect12andUnder extends SAPHANAFunctionDialect {
}
