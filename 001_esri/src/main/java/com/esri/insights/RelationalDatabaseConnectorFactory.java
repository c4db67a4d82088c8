/*
 * Connector factory that also exposes JDBC settings as string pairs.
 */
package com.esri.insights;

import com.esri.insights.api.ConnectorFactory;

import java.util.Map;

public interface RelationalDatabaseConnectorFactory extends ConnectorFactory
{
  Map<String, String> jdbcSettings();
}
