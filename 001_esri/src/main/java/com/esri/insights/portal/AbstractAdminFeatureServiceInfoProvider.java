/*
 * Resolves a feature layer or feature service URL to that service's admin description. getInfo
 * strips any trailing layer id, then asks the subclass through isOwnedBySystem whether the service
 * belongs to the system. It then makes a plain GET to the service URL and a signed POST to the
 * same path in its admin form, and decodes that reply as AdminFeatureServiceInfo. Request failures
 * surface unchecked through Throwables.propagate. Subclasses supply only the ownership test and
 * share the injected RequestService.
 */
package com.esri.insights.portal;

import com.esri.insights.api.Errors;
import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.google.common.base.Throwables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractAdminFeatureServiceInfoProvider implements AdminFeatureServiceInfoProvider {

  /**
   * The whole string must match and the layer suffix is optional, so both .../FeatureServer and
   * .../FeatureServer/3 give the same featureServiceUrl. A trailing slash or a query string makes
   * the match fail.
   */
  private static final Pattern FEATURE_LAYER_URL_PATTERN =
      Pattern.compile(
          "^(?<featureServiceUrl>https?://.*/rest/services/.*/FeatureServer)(/\\d+$)?",
          Pattern.CASE_INSENSITIVE);

  private static final JsonUtils.JsonReader ADMIN_FEATURE_SERVICE_INFO_JSON_READER =
      JsonUtils.readerFor(AdminFeatureServiceInfo.class);

  protected final RequestService requestService;

  public AbstractAdminFeatureServiceInfoProvider(RequestService requestService) {
    this.requestService = requestService;
  }

  /**
   * Only the request's success matters; the body is discarded, so the call acts as an access probe
   * that must pass before the admin request is sent.
   */
  private void checkAccess(String featureLayerUrl) {
    try {
      requestService
          .service()
          .get(featureLayerUrl)
          .send();
    } catch (RequestException e) {
      throw Throwables.propagate(e);
    }
  }

  private AdminFeatureServiceInfo getAdminFeatureServiceInfo(String adminUrl, boolean signed)
      throws RequestException {

    Request request = requestService.service().post(adminUrl);
    if (signed) {
      request.signed();
    }

    return (AdminFeatureServiceInfo) request.send(ADMIN_FEATURE_SERVICE_INFO_JSON_READER);
  }

  @Override
  public AdminFeatureServiceInfo getInfo(String featureLayerUrl) {

    Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Not a valid Feature Layer URL: " + featureLayerUrl);
    }

    String featureServiceUrl = matcher.group("featureServiceUrl");
    boolean ownedBySystem = isOwnedBySystem(featureServiceUrl);

    if (ownedBySystem) {
      return getFeatureServiceInfo(featureServiceUrl);
    } else {
      throw Errors.FEATURE_LAYER_NOT_OWNED.exception("url", featureServiceUrl);
    }
  }

  private AdminFeatureServiceInfo getFeatureServiceInfo(String featureServiceUrl) {

    checkAccess(featureServiceUrl);

    // Example: .../rest/services/Hosted/Parcels/FeatureServer becomes
    // .../rest/admin/services/Hosted/Parcels/FeatureServer; (?i) matches the case-insensitive URL
    // pattern.
    String adminUrl = featureServiceUrl.replaceAll("(?i)/rest/services/", "/rest/admin/services/");
    return getAdminFeatureServiceInfoAsAdmin(adminUrl);
  }

  private AdminFeatureServiceInfo getAdminFeatureServiceInfoAsAdmin(String adminUrl) {
    try {
      return getAdminFeatureServiceInfo(adminUrl, true);
    } catch (RequestException e) {
      throw Throwables.propagate(e);
    }
  }
}
