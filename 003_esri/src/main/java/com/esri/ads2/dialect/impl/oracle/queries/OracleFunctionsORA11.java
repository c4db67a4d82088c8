package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads2.dialect.impl.oracle.OracleFunctions;

/**
 * Functions of Oracle 11g, which ADS uses as it uses those of later releases; paging differs, and
 * the assembler writes it.
 */
public class OracleFunctionsORA11 extends OracleFunctions {
}
