/*
 * Converts legacy hosted datasets to the current format through LegacyDatasetMigrationUtil, giving
 * it a PostgreSQL-backed test for whether a table exists. Failed upgrades become error results
 * instead of exceptions.
 */
package com.esri.insights.connectors.enterprise.hosted;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Result;
import com.esri.insights.connectors.enterprise.hosted.dataset.legacy.Hosted;
import com.esri.insights.connectors.enterprise.hosted.dataset.legacy.LegacyDatasetMigrationUtil;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.jdbc.SQLRunner;

import java.util.Collections;

class EnterpriseHostedUpgradeService {

  private static final Logger LOG = LoggerFactory.getLogger(EnterpriseHostedUpgradeService.class);

  private final LegacyDatasetMigrationUtil legacyDatasetMigrationUtil;

  EnterpriseHostedUpgradeService(SQLRunner sqlRunner) {
    // to_regclass returns null for a relation that does not exist, so a non-null first column
    // means the table is present. The name is enquoted and bound as a parameter, and the query
    // runs with a no-op cancellation service.
    legacyDatasetMigrationUtil = new LegacyDatasetMigrationUtil(table -> {
      return sqlRunner.query(
          "select to_regclass(?)",
          Collections.singletonList(IdentifierEnquoterPostgres.ENQUOTER.enquote(table)),
          resultSet -> {
            resultSet.next();
            return resultSet.getString(1) != null;
          },
          CancellationService.noop());
    });
  }

  Result upgrade(Hosted legacyHostedDataset, String id) {
    // Any exception is logged and turned into an error result tagged with the connector id and the
    // dataset id, so the caller gets a result rather than a throw.
    try {
      return legacyDatasetMigrationUtil.upgrade(legacyHostedDataset);
    } catch (Exception ex) {
      com.esri.insights.api.Error error = Errors.RESULT_UPGRADE_FAILED.buildError("type",
          "Pre-3.2 ArcGIS Relational Data Store dataset", "id", id);
      LOG.error(error.getMessage(), ex);
      return new ErrorResult(error, EnterpriseHostedConnector.ID);
    }
  }
}
