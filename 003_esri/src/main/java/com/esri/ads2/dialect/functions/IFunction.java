package com.esri.ads2.dialect.functions;

import com.esri.ads.sql.SQLPart;

/**
 * Translates an operator or function applied to already translated arguments into SQL.
 */
@FunctionalInterface
public interface IFunction {

    SQLPart translate(SQLPart... parts);
}
