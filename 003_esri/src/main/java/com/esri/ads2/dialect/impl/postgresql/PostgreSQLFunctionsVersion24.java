package com.esri.ads2.dialect.impl.postgresql;

/**
 * Functions of PostgreSQL with PostGIS 2.4 and later, which ADS uses as it uses those of 2.3.
 */
public class PostgreSQLFunctionsVersion24 extends PostgreSQLFunctionsVersion23 {
}
