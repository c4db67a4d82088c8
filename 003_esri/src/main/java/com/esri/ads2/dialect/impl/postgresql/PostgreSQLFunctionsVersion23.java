package com.esri.ads2.dialect.impl.postgresql;

/**
 * Functions of PostgreSQL with PostGIS 2.3, which ADS uses as it uses those of 2.2.
 */
public class PostgreSQLFunctionsVersion23 extends PostgreSQLFunctions {
}
