/*
 * Checks that the current user may read a dataset's source portal item by fetching that item
 * through the portal request service; a successful fetch means access is granted.
 */
package com.esri.insights.connectors.enterprise.hosted;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;

import java.util.Optional;

public class DatasetAuthorizationService {

  private final RequestService requestService;

  DatasetAuthorizationService(RequestService requestService) {
    this.requestService = requestService;
  }

  public void checkAccess(PostgresDataset.SourceFeatureLayerItem sourceItem) {
    try {
      requestService.portal()
          .get(String.format("/content/items/%s", sourceItem.getItemId()))
          .cache()
          .send();
    } catch (RequestException e) {
      // Codes that map to an authentication error are rethrown as that error; any other failure is
      // wrapped by InsightsException.propagate.
      Optional<RequestException.AuthenticationError> authenticationError = RequestException.AuthenticationError
          .create(e.getCode());
      if (authenticationError.isPresent()) {
        throw authenticationError.get();
      } else {
        throw InsightsException.propagate(e);
      }
    }
  }

}
