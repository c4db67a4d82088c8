/*
 * Serves workspace requests. It takes the workspace name from the request's service-name token and
 * verifies the request. It then wires a portal request service, connector store, workspace store,
 * publisher, tool-chain executor, query and insert into a WorkspaceResource, which handles the
 * stored path. Failures become HTTP errors, with the messages of the exception's causes added to
 * the response. Loading the class runs the enterprise initializer, and several steps are
 * package-private or protected methods that a subclass can replace.
 */
package com.esri.insights;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.client.UserRoles;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.enterprise.ConnectorStoreProvider;
import com.esri.insights.enterprise.EnterpriseInitializer;
import com.esri.insights.enterprise.EnterpriseServiceBundle;
import com.esri.insights.enterprise.EnterpriseState;
import com.esri.insights.enterprise.EnterpriseWorkspaceStore;
import com.esri.insights.enterprise.PortalPropertiesProvider;
import com.esri.insights.enterprise.RequestServiceEnterprise;
import com.esri.insights.portal.PortalServiceItemFactory;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class RequestHandler implements RHandler {

    static {
        EnterpriseInitializer.INSTANCE.init();
    }

    /**
     * The first group is greedy, so the split falls at the last slash: "a/b/ws" gives folder "a/b"
     * and name "ws". A value with no slash does not match.
     */
    private static final Pattern SERVICE_NAME = Pattern.compile("^(?<folder>.*)/(?<name>.*)");
    private static final Logger LOG = LoggerFactory.getLogger(RequestHandler.class);
    private final List<String> path;

    public RequestHandler(List<String> path) {
        this.path = ListUtils.newList(path); // create defensive copy
    }

    // adds the messages of all causes, skipping the exception itself
    private static void addExceptionCausesToHttpResponse(RRequest rrequest, Exception e) {
        // The list begins with e itself and then its cause chain. Index 0 is skipped, so an
        // exception with no cause adds no messages.
        List<Throwable> throwables = ExceptionUtils.getThrowableList(e);
        for (int i = 0; i < throwables.size(); i++) {
            if (i > 0) {
                rrequest.addErrorMessage(throwables.get(i).getMessage());
            }
        }
    }

    /**
     * What is the authentication mode configured in Enterprise?
     */
    AuthenticationMode getAuthMode() {
        try {
            return SiteManager.getInstance().getSecurityManager().getSecurityConfig().getAuthMode();
        } catch (AdminException e) {
            throw Throwables.propagate(e);
        }
    }

    public void service(RRequest rrequest) {
        try {
            handleRequest(rrequest);
        } catch (RequestException.AuthenticationError e) {
            addExceptionCausesToHttpResponse(rrequest, e);
            throw new HttpException(e.getError().getCode(), e.getError().getMessage());
        } catch (InsightsException e) {
            LOG.error("Request failed", e);
            addExceptionCausesToHttpResponse(rrequest, e);
            throw new HttpException(500, e.getError().getCode(), e.getError().getMessage());
        } catch (Exception e) {
            LOG.error("Request failed", e);
            addExceptionCausesToHttpResponse(rrequest, e);
            throw Throwables.propagate(e);
        }
    }

    private void handleRequest(RRequest rrequest) {
        String folderAndServiceName = rrequest.getNamedToken("serviceName");
        // A token without a slash fails with IllegalArgumentException, which service reports
        // through its generic branch.
        Matcher matcher = SERVICE_NAME.matcher(folderAndServiceName);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Cannot get service name from: " + folderAndServiceName);
        }

        String username = rrequest.getUserName();
        // The username is read before verification. It may be null, which is only checked later by
        // the owner check.
        verifyRequest(rrequest);
        // The user context is built only after verification has run.
        RequestContext requestContext = new RequestContext(PreAuthenticatedUserProvider.getUser(rrequest));

        // Multipart uploads are wrapped by the adapter; other requests pass through unchanged.
        HttpServletRequest request = rrequest.isMultipartRequest() ? UploadedFilePartAdapter.adaptMultipart(rrequest) : rrequest.getRequest();
        PortalPropertiesProvider portalProperties = getPortalProperties();
        String portalSharingUrl = portalProperties.getPrivatePortalSharingUrl();
        RequestService requestService = new RequestServiceEnterprise(portalSharingUrl,
                requestContext.getUser(),
                portalProperties.getWebgisServerTrustKey());

        // Only the name group is used; the folder part takes no further part in the request.
        String workspaceName = matcher.group("name");
        ConnectorStore connectorStore = getConnectorStore(new EnterpriseServiceBundle(requestService), requestContext);

        EnterpriseWorkspaceStore workspaceStore = getWorkspaceStore(connectorStore);
        Workspace workspace = workspaceStore.get(workspaceName);

        // The same publisher goes to both the executor and the workspace service, so both publish
        // with one request service and workspace.
        EnterpriseFeatureServicePublisher featureServicePublisher = new EnterpriseFeatureServicePublisher(requestService, workspace);
        ToolChainExecutor toolChainExecutor = new AsyncToolChainExecutor(connectorStore, featureServicePublisher, requestContext);
        WorkspaceService workspaceService = new WorkspaceService(toolChainExecutor,
                workspace,
                new PortalServiceItemFactory(requestService),
                workspaceStore,
                featureServicePublisher);
        Query query = new Query(connectorStore, requestContext);
        HttpServletResponse response = rrequest.getResponse();
        // Insert reports results back through workspace::updateResult. The username read before
        // verification is passed on for the owner check.
        WorkspaceResource resource = getResource(request,
                response,
                workspaceService,
                query,
                new Insert<>(connectorStore, workspace::updateResult),
                new UploadedFileEnterprise(rrequest),
                requestService,
                requestContext,
                rrequest,
                username);
        resource.handle(path);
    }

    public WorkspaceResource getResource(HttpServletRequest request,
                                         HttpServletResponse response,
                                         WorkspaceService workpaceService,
                                         Query query,
                                         Insert insert,
                                         UploadedFile uploadedFile,
                                         RequestService requestService,
                                         RequestContext requestContext,
                                         RRequest rrequest,
                                         String username) {
        // An anonymous subclass replaces the owner check with one based on the host's user roles.
        return new WorkspaceResource(workpaceService,
                query,
                insert,
                request,
                response,
                uploadedFile,
                requestService,
                requestContext) {
            // The host has already marked the owner in the request's user roles.
            @Override
            protected RequestContext.NamedUser verifyRequestMadeByOwner() {
                // A non-owner gets 403. An owner must still pass the named-user check, whose
                // result is returned.
                if (!isRequestMadeByOwner(rrequest, username)) {
                    throw new RequestException.AuthenticationError(HttpServletResponse.SC_FORBIDDEN, "Access denied");
                }
                return verifyRequestMadeByNamedUser();
            }
        };
    }

    protected boolean isRequestMadeByOwner(RRequest rrequest, String username) {

        // A null username ends the request with status 499 before any roles are read.
        if (username == null) {
            throw new HttpException(499, "Token Required");
        }

        boolean requestMadeByOwner;

        // The attribute must be a UserRoles object; a missing attribute, another type or a null
        // roles array all count as not owner. The match on "owner" is exact and case-sensitive.
        if (rrequest.get("userRoles") instanceof UserRoles) {
            UserRoles userRoles = (UserRoles) rrequest.get("userRoles");
            requestMadeByOwner = userRoles.getRoles() != null && Arrays.stream(userRoles.getRoles()).anyMatch(role -> "owner".equals(role));
        } else {
            requestMadeByOwner = false;
        }

        return requestMadeByOwner;
    }

    EnterpriseWorkspaceStore getWorkspaceStore(ConnectorStore connectorStore) {
        // Creates a new store on each call, over the shared Insights managed data source.
        return new EnterpriseWorkspaceStore(EnterpriseState.INSTANCE.getInsightsManagedDataSource(), connectorStore);
    }

    ConnectorStore getConnectorStore(ServiceBundle services, RequestContext requestContext) {
        return ConnectorStoreProvider.createConnectorStore(services, requestContext);
    }

    PortalPropertiesProvider getPortalProperties() {
        return new PortalPropertiesProvider();
    }

    void verifyRequest(RRequest rrequest) {
        // Runs the host utility's verification and owner-role step once per request, before any
        // service objects are built.
        ClientAppUtil.verifyAndAddOwnerRole(rrequest);
    }
}
