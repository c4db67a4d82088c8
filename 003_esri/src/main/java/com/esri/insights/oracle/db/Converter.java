/*
 * Turns a JDBC ResultSet into a value of type T, letting SQLException propagate.
 */
package com.esri.insights.oracle.db;

import java.sql.ResultSet;
import java.sql.SQLException;

@FunctionalInterface
public interface Converter<T> {
    T convert(ResultSet resultSet) throws SQLException;
}
