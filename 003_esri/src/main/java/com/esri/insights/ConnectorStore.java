package com.esri.insights;

import com.esri.insights.api.Connector;

/**
 * Creates connectors by workspace id and supplies a fallback connector.
 */
public interface ConnectorStore {

  /**
   * Creates {@link Connector} with a given id.
   *
   * @param id of the workspace.
   * @return created connector.
   */
  Connector create(String id);

  /**
   * Returns a fallback connector.
   *
   * @return a connector.
   */
  Connector fallback();
}
