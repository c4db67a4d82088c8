/*
 * Rewrites a SQL expression so it yields a target parameter type, using the dialect's CAST
 * function and column type names, both fetched once in the constructor. The text overload wraps
 * its input with no declared type, so a cast is applied whenever a target type is given. Each
 * supported target fills the CAST template with the argument and the matching column type name.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.InsightsException;

import java.util.Map;

public class SQLDialectTypeCaster {

  private final SQLFunction cast;

  private final Map<SQLParameterType, String> sqlTypes;

  public SQLDialectTypeCaster(SQLDialect dialect) {
    this.cast = dialect.getFunction(SQLFunctionName.CAST);
    this.sqlTypes = dialect.getColumnTypes();
  }


  public String cast(String input, SQLParameterType outType) {
    return cast(new SQLFunctionArg(input), outType);
  }

  public String cast(SQLFunctionArg input, SQLParameterType outType) {
    String result;
    // A null target, or an input already declared as the target type, returns the argument's text
    // unchanged; for example, an INTEGER argument cast to INTEGER gets no CAST.
    if ((outType == null) || (input.getType() == outType)) {
      result = input.getArgument().toString();
    } else {
      if (outType == SQLParameterType.TIMESTAMP) {
        result = toTimestamp(input);
      } else if (outType == SQLParameterType.INTEGER) {
        result = toInteger(input);
      } else if (outType == SQLParameterType.BIGINT) {
        result = toBigInteger(input);
      } else if (outType == SQLParameterType.FLOAT) {
        result = toNumeric(input);
      } else if (outType == SQLParameterType.STRING) {
        result = toText(input);
      } else {
        // Target types without a branch above fail here.
        throw InsightsException.unknown("unsupported cast");
      }
    }
    return result;
  }

  private String toInteger(SQLFunctionArg col) {
    return cast.translate(col.getArgument(), sqlTypes.get(SQLParameterType.INTEGER));
  }

  private String toBigInteger(SQLFunctionArg col) {
    return cast.translate(col.getArgument(), sqlTypes.get(SQLParameterType.BIGINT));
  }

  private String toNumeric(SQLFunctionArg col) {
    return cast.translate(col.getArgument(), sqlTypes.get(SQLParameterType.FLOAT));
  }

  private String toTimestamp(SQLFunctionArg col) {
    return cast.translate(col.getArgument(), sqlTypes.get(SQLParameterType.TIMESTAMP));
  }

  private String toText(SQLFunctionArg col) {
    return cast.translate(col.getArgument(), sqlTypes.get(SQLParameterType.STRING));
  }
}
