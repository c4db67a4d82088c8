/*
 * Resolves layers of desktop-published feature services to the datasets stored in the local
 * database. For a layer, it fetches the service item's JSON data from the portal as a
 * DesktopFeatureServer and picks one dataset id from it. It then either reads that dataset's JSON
 * from the datasets table or copies its rows from the refs table, in both cases keyed by dataset
 * id and workspace id. Whether a service counts as hosted is decided from its URL and the desktop
 * host name.
 */
package com.esri.insights.desktop.connector;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.portal.AdminFeatureServiceInfo;
import com.esri.insights.portal.AdminFeatureServiceInfoProvider;
import com.esri.insights.portal.HostedDatasetFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class DesktopDatasetFactory extends HostedDatasetFactory<Dataset<? extends Field>> {

    /**
     * The hostname group captures everything between the scheme and /server/desktop, and an
     * optional numeric layer suffix is allowed.
     */
    private static final Pattern HOSTED_FEATURE_SERVICE_URL_PATTERN = Pattern.compile(
            "^https?://(?<hostname>.*)/server/desktop/rest/services/.*/FeatureServer(/\\d+)?$",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Matches a layer URL that ends in a numeric id after MapServer or FeatureServer, so
     * .../a/FeatureServer/3 gives id 3 and url .../a/FeatureServer; a URL with no trailing id
     * fails.
     */
    private static final Pattern FEATURE_LAYER_URL_PATTERN = Pattern.compile(
            "^(?<url>https?://.*/server/desktop/rest/services/.*/(Map|Feature)Server)/(?<id>\\d+)$",
            Pattern.CASE_INSENSITIVE
    );

    private final RequestService requestService;
    private final DataSource dataSource;

    public DesktopDatasetFactory(RequestService requestService, DataSource dataSource, AdminFeatureServiceInfoProvider adminFeatureServiceInfoProvider) {
        super(adminFeatureServiceInfoProvider, null);
        this.requestService = requestService;
        this.dataSource = dataSource;
    }

    /**
     * Requests /content/items/<serviceItemId>/data from the portal with caching enabled and maps
     * the JSON to DesktopFeatureServer; request failures are rethrown as an unknown
     * InsightsException.
     */
    private DesktopFeatureServer getDesktopFeatureServer(AdminFeatureServiceInfo adminFeatureServiceInfo) {
        try {
            return requestService.portal().get(String.format("/content/items/%s/data",
                    adminFeatureServiceInfo.getServiceItemId()))
                    .cache()
                    .send(JsonUtils.readerFor(DesktopFeatureServer.class));
        } catch (RequestException e) {
            throw InsightsException.unknown(e);
        }
    }

    @Override
    protected HostedDataset<Dataset<? extends Field>> addAsHosted(AdminFeatureServiceInfo adminFeatureServiceInfo, boolean lowerCaseFieldNames, String featureLayerUrl, int layerId) {
        DesktopFeatureServer desktopFeatureServer = getDesktopFeatureServer(adminFeatureServiceInfo);
        List<String> datasetIds = desktopFeatureServer.getDatasetIds();

        // A single id serves every layer; otherwise the layer id indexes the list, so ids [a, b,
        // c] with layer 2 give c, and an index past the end throws IndexOutOfBoundsException.
        String datasetId = datasetIds.size() == 1
                ? datasetIds.get(0)
                : datasetIds.get(layerId);

        // The cast is checked at runtime and throws ClassCastException if the stored JSON is
        // another Result type.
        Result result = getResult(desktopFeatureServer.getWorkspaceId(), datasetId);
        return new HostedDataset<>((Dataset<? extends Field>) result, adminFeatureServiceInfo.getLayer(layerId));
    }

    /**
     * Reads the info column for one dataset id and workspace, and parses only the first row. A
     * missing row raises RESULT_NOT_FOUND carrying the id, and SQL errors are propagated as
     * InsightsException.
     */
    private Result getResult(String workspaceId, String id) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement("SELECT info FROM datasets WHERE id=? AND workspace=?")) {
            ps.setString(1, id);
            ps.setString(2, workspaceId);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw Errors.RESULT_NOT_FOUND.exception("id", id);
                }
                return JsonUtils.fromJson(rs.getString("info"), Result.class);
            }
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Copies the references of the dataset behind a layer URL into the receiver. The layer id
     * comes from the URL, the dataset is chosen by the same single-or-indexed rule as in
     * addAsHosted, and the query leaves out INSIGHTS_FS references.
     */
    public void inheritReferences(final ResultReceiver resultReceiver, String featureLayerUrl) {
        Matcher matcher = FEATURE_LAYER_URL_PATTERN.matcher(featureLayerUrl);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a Feature Layer URL");
        }

        // A digit run too large for an int makes parseInt throw NumberFormatException.
        int layerId = Integer.parseInt(matcher.group("id"));
        AdminFeatureServiceInfo adminFeatureServiceInfo =
                adminFeatureServiceInfoProvider.getInfo(featureLayerUrl);

        DesktopFeatureServer featureServer =
                getDesktopFeatureServer(adminFeatureServiceInfo);

        List<String> datasetIds = featureServer.getDatasetIds();
        String datasetId = datasetIds.size() == 1
                ? datasetIds.get(0)
                : datasetIds.get(layerId);

        try (
                Connection connection = this.dataSource.getConnection();
                PreparedStatement ps = connection
                        .prepareStatement("SELECT name, type FROM refs WHERE dataset=? AND workspace=? AND type<>?");
        ) {
            ps.setString(1, datasetId);
            ps.setString(2, featureServer.getWorkspaceId());
            ps.setString(3, Reference.Type.INSIGHTS_FS.name());

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    String refType = rs.getString(2);
                    // Each stored type must be the name of a Reference.Type constant, or valueOf
                    // throws IllegalArgumentException.
                    resultReceiver.addReference(new Reference(Reference.Type.valueOf(refType), name));
                }
            }
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Only the URL and DesktopHostName decide; the info argument plays no part.
     */
    @Override
    protected boolean isHosted(AdminFeatureServiceInfo featureServiceInfo, String featureServiceUrl) {
        Matcher matcher = HOSTED_FEATURE_SERVICE_URL_PATTERN.matcher(featureServiceUrl);
        if (!matcher.matches()) {
            return false;
        }

        String featureServicePortalHostName = matcher.group("hostname");
        return featureServicePortalHostName.equalsIgnoreCase(DesktopHostName.getHostname());
    }
}
