/*
 * Routes a servlet request by its first path segment to a handler, most of which subclasses
 * supply. Failures become either a JSON error body or a plain HTTP error, depending on whether the
 * chosen route answers in JSON. Package import opens the uploaded package, checks that the caller
 * owns the target workspace item, and puts placeholder results into that workspace. It then hands
 * the importer to a background thread, which runs the import, marks every package dataset as
 * failed on error, and closes the importer. Each instance holds one request, its response and its
 * context, while the cached self JSON is static and shared by all instances.
 */
package com.esri.insights;

import com.esri.insights.api.Empty;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.responses.WorkspaceItem;
import com.esri.insights.tools.ImportInsightsPackage;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class InsightsService {
    private static final Logger LOG = LoggerFactory.getLogger(InsightsService.class);
    /**
     * Holds the JSON of getSelf(), built on the first self request and then reused by every
     * instance, so later changes to getSelf() output are not picked up.
     */
    private static String self;
    protected final HttpServletRequest request;
    protected final HttpServletResponse response;
    protected final RequestContext requestContext;

    protected InsightsService(HttpServletRequest request, HttpServletResponse response, RequestContext requestContext) {
        this.request = request;
        this.response = response;
        this.requestContext = requestContext;
    }

    /**
     * Pops the first segment and switches on it; for example,
     * ["relationalDatastoreType","register"] reaches handleRDT with ["register"] left. An empty
     * path makes pop throw NoSuchElementException, which the last catch turns into a 500 JSON
     * error with the UNKNOWN code.
     */
    public void handle(List<String> path) throws IOException {
        // assume response is JSON
        boolean responseJson = true;
        try {
            // Copied into a mutable deque so popping leaves the caller's list untouched and the
            // remaining segments can be passed on.
            Deque<String> pathParts = new LinkedList<>(path);
            String pathPart = pathParts.pop();
            switch (pathPart) {
                case "upload":
                    handleUpload();
                    break;
                case "download":
                    // response is not JSON
                    responseJson = false;
                    handleDownload();
                    break;
                case "importPackage":
                    handleImportInsightsPackage();
                    break;
                case "previewPackage":
                    handlePreviewInsightsPackage();
                    break;
                case "self":
                    handleSelf();
                    break;
                case "query":
                    handleQuery();
                    break;
                case "canQuery":
                    handleCanQuery();
                    break;
                case "executeSync":
                    handleExecuteSync();
                    break;
                case "dataset":
                    handleDataset();
                    break;
                case "runTask":
                    handleRunTask();
                    break;
                case "relationalDatastoreType":
                    handleRDT(pathParts);
                    break;
                default:
                    // Unmatched segments go to the overridable hook; its default throw lands in
                    // the generic catch as a 500 error reading "Unknown URL: <segment>".
                    handle(pathPart);
                    break;
            }
        } catch (RequestException.AuthenticationError e) {
            // Authentication errors report their own code and message rather than the generic 500
            // used by the later clauses.
            handleAuthenticationError(responseJson, e);
        } catch (IOException e) {
            handleIOException(e);
        } catch (InsightsException e) {
            handleInsightsException(responseJson, e);
        } catch (Exception e) {
            // The fallback for anything else, including unknown routes, keeps the JSON or non-JSON
            // choice made by the switch.
            LOG.error(e.getMessage(), e);
            if (responseJson) {
                sendResponse(new HttpErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Errors.UNKNOWN.getCode(), e.getMessage()));
            } else {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Subclasses override this to serve routes the switch does not know.
     */
    protected void handle(String pathPart) {
        throw new UnsupportedOperationException("Unknown URL: " + pathPart);
    }

    /**
     * The caller must own the workspace item named by the itemId parameter; a null owner never
     * equals the name, so it also gives ACCESS_FORBIDDEN, with the owner as the phrase parameter.
     * From here on, the importer belongs to the spawned thread, which closes it.
     */
    private void handleImportToWorkbook(
            ImportInsightsPackage<? extends Field, ? extends Dataset<?>, ? extends QuerySpec, ? extends Source,
                    ? extends Table> importer, RequestContext.NamedUser namedUser) {
        RequestService requestService = createRequestService();
        String serviceItemid = request.getParameter("itemId");
        WorkspaceItem workspaceItem = getWorkspaceItem(requestService, serviceItemid);
        if (!namedUser.getName().equals(workspaceItem.getOwner())) {
            throw Errors.ACCESS_FORBIDDEN.exception("code", "ServiceItemOwner",
                    "phrase", workspaceItem.getOwner());
        }
        String serviceName = workspaceItem.getServiceName();

        Workspace workspace = getWorkspace(workspaceItem);
        // Removes every existing result, so afterwards the workspace holds only the package's
        // datasets.
        workspace.deleteDatasets(workspace.getResultIds());
        importer.getPackageDatasets().forEach(
                id -> workspace.insertResult(id, new Empty(-1, getSelf().getDefaultConnector())));
        // Read here on the request thread, since the thread below may still run after the request
        // has finished.
        String updateConnectionsJson = request.getParameter("updateConnections");

        new Thread(() -> {
            try {
                Map<String, String> updateConnectionsMap = null;
                // With no updateConnections parameter, null is passed, and the importer gets no
                // connection remapping.
                if (updateConnectionsJson != null) {
                    updateConnectionsMap =  JsonUtils.INSTANCE.getMapper().readValue(
                            updateConnectionsJson, new TypeReference<Map<String, String>>() {
                            });
                }
                importer.importInsightsPackage(workspace, updateConnectionsMap);
            } catch (Exception e) {
                // On any failure, every package dataset's placeholder is replaced by an
                // ErrorResult carrying PACKAGE_IMPORTER_FAILED and the exception message.
                com.esri.insights.api.Error error = new com.esri.insights.api.Error(
                        Errors.PACKAGE_IMPORTER_FAILED.getCode(), e.getMessage(), null);
                importer.getPackageDatasets().forEach(
                        id -> workspace.updateResult(id, new ErrorResult(error, getSelf().getDefaultConnector())));
                // This only ends the background thread; the request handler never sees it.
                throw InsightsException.propagate(e);
            } finally {
                // Closing here, whether or not the import succeeded, is why the request path skips
                // closing once importStarted is true.
                Resource.closeQuietly(importer, "importer", LOG);
            }
        }, "insights-package-import-" + serviceName + "-" + Instant.now().toEpochMilli()).start();

    }

    /**
     * A null return means no file was uploaded, which both package routes report as
     * UPLOAD_FILE_MISSING.
     */
    protected abstract UploadedFile getUploadedFile();

    /**
     * Reads the package's item and connection JSON without touching any workspace or checking the
     * user; try-with-resources closes the importer once the JSON is written.
     */
    protected void handlePreviewInsightsPackage() throws Exception {
        UploadedFile uploadedFile = getUploadedFile();
        if (uploadedFile == null) {
            throw Errors.UPLOAD_FILE_MISSING.exception();
        }

        try(ImportInsightsPackage<?, ? extends Dataset<?>, ?, ?, ?> importer =
                    getInsightsPackageImporter(uploadedFile)) {
            importer.open();
            Json result = new Json();
            result.put("item", importer.getPackageItemJson());
            result.put("remoteCatalogServices", importer.getPackageConnectionJson());
            response.setContentType("application/json;charset=utf-8");
            OutputStream out = getGZIPOutputStreamIfAccepted();
            RestApi.toJson(result, out);
        }
    }

    /**
     * Anonymous or other non-named users get TOKEN_REQUIRED, which handle sends through
     * handleAuthenticationError.
     */
    protected RequestContext.NamedUser requireNamedUser() {
        RequestContext.User user = requestContext.getUser();
        if (user instanceof RequestContext.NamedUser) {
            return (RequestContext.NamedUser)user;
        }
        throw new RequestException.AuthenticationError(RequestException.TOKEN_REQUIRED, "Token Required");
    }


    /**
     * The result JSON is built from the importer before handleImportToWorkbook starts the thread
     * that takes over the importer. The importStarted flag marks that handover, so the catch
     * blocks close the importer and clean up the upload only if nothing else owns them.
     */
    private void handleImportInsightsPackage() {
        RequestContext.NamedUser namedUser = requireNamedUser();
        UploadedFile uploadedFile = getUploadedFile();
        if (uploadedFile == null) {
            throw Errors.UPLOAD_FILE_MISSING.exception();
        }

        // Created outside the try so both catch blocks can reach it; if creating it throws,
        // nothing here is cleaned up.
        ImportInsightsPackage<?, ? extends Dataset<?>, ?, ?, ?> importer = getInsightsPackageImporter(uploadedFile);
        boolean importStarted = false;

        try {
            importer.open();
            Json result = new Json();
            result.put("success", true);
            result.put("item", importer.getPackageItemJson());
            result.put("remoteCatalogServices", importer.getPackageConnectionJson());

            handleImportToWorkbook(importer, namedUser);
            importStarted = true;

            response.setContentType("application/json;charset=utf-8");

            OutputStream out = getGZIPOutputStreamIfAccepted();
            RestApi.toJson(result, out);
        } catch (InsightsException e) {
            // On failure before the import thread starts, the importer is closed and the uploaded
            // file cleaned up before rethrowing, so nothing is left open.
            if (!importStarted) {
                Resource.closeQuietly(importer, "importer", LOG);
                Resource.exceptionallyCleanup(uploadedFile, e);
            }
            throw e;
        } catch (Exception e) {
            // Any non-Insights failure, at any step, is wrapped under the same "Error opening
            // importer" message.
            InsightsException wrapped = InsightsException.unknown("Error opening importer", e);
            if (!importStarted) {
                Resource.closeQuietly(importer, "importer", LOG);
                Resource.exceptionallyCleanup(uploadedFile, wrapped);
            }
            throw wrapped;
        }
    }

    private void handleAuthenticationError(boolean responseJson, RequestException.AuthenticationError e)
            throws IOException {
        // On non-JSON routes, the error's code becomes the HTTP status passed to sendError.
        if (responseJson) {
            sendResponse(new HttpErrorResponse(e.getError().getCode(), e.getError().getMessage()));
        } else {
            response.sendError(e.getError().getCode(), e.getError().getMessage());
        }
    }

    protected abstract void handleExecuteSync();

    /**
     * Overridable; by default it asks the portal for the item by id.
     */
    protected WorkspaceItem getWorkspaceItem(RequestService requestService, String itemId) {
        return PortalServices.getWorkspaceItem(requestService, itemId);
    }

    private void handleInsightsException(boolean responseJson, InsightsException e) throws IOException {
        LOG.error(e.getMessage(), e);
        if (responseJson) {
            // The body carries 500 as the code and the error's own code as subcode, with its
            // message and params.
            sendResponse(new HttpErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getError()));
        } else {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getError().getMessage());
        }
    }

    private void handleIOException(IOException e) throws IOException {
        // a broken pipe means the client disconnected, so it is only logged as info
        if (e.getMessage() != null && e.getMessage().matches("(?i:.*broken pipe.*)")) {
            LOG.info(e.getMessage());
        } else {
            LOG.error(e.getMessage(), e);
        }
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    protected void sendResponse(Object jsonSerializableObject) throws IOException {
        // A null object gives an empty body that still has the JSON content type. The status is
        // left as is, so any error code reaches the client only inside the body. The stream is
        // closed at the end, so nothing can be written after this call.
        String json = jsonSerializableObject != null ? JsonUtils.toJson(jsonSerializableObject) : null;
        response.setContentType("application/json;charset=utf-8");
        ServletOutputStream outputStream = response.getOutputStream();
        if (json != null) {
            outputStream.write(json.getBytes(StandardCharsets.UTF_8));
        }
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Get the output stream for the response, gzip-ed if the client accepts it.
     *
     * @return GZIPOutputStream that wraps ServletOutputStream if the 'Accept-Encoding' header contains 'gzip',
     * otherwise the ServletOutputStream
     * @throws IOException failed to obtain OutputStream
     */
    protected OutputStream getGZIPOutputStreamIfAccepted() throws IOException {
        // With no Accept-Encoding header, the plain servlet stream is returned.
        String encodings = request.getHeader("Accept-Encoding");
        OutputStream out;
        if (encodings != null && encodings.contains("gzip")) {
            // The header must be set before any body bytes are written, because headers cannot
            // change once the response is committed.
            response.setHeader("Content-Encoding", "gzip");
            out = new GZIPOutputStream(response.getOutputStream());
        } else {
            out = response.getOutputStream();
        }
        return out;
    }

    private void handleSelf() {
        if (self == null) {
            // The first call builds the JSON; every later call reuses it, sent with the no-store
            // cache directive.
            self = RestApi.toJson(getSelf());
        }
        HttpServletResponseUtils.sendResponseJson(request, response, self, "no-store", null);
    }

    /**
     * Also supplies the default connector for the placeholder and error results written during
     * package import.
     */
    protected abstract Self getSelf();

    protected abstract RequestService createRequestService();

    protected abstract ConnectorStore getConnectorStore(RequestService requestService);

    protected abstract void handleCanQuery();

    protected abstract void handleQuery();

    /**
     * Register relational datastore type. Request path relationalDatastoreType/register
     */
    protected void handleRegisterRelationalDatastoreType() {
        // The default throws, which handle reports as a 500 JSON error; subclasses override it to
        // support the route.
        throw new UnsupportedOperationException("unsupported operation");
    }

    /**
     * Unregister relational datastore type. Request path relationalDatastoreType/unregister
     */
    protected void handleUnregisterRelationalDatastoreType() {
        throw new UnsupportedOperationException("unsupported operation");
    }

    /**
     * Handle request to list supported relational datastore types. Request path relationalDatastoreType
     */
    protected void handleListRelationalDatastoreTypes() {
        throw new UnsupportedOperationException("unsupported operation");
    }

    protected abstract ImportInsightsPackage<? extends Field, ? extends Dataset<?>, ?
            extends QuerySpec, ? extends Source, ? extends Table> getInsightsPackageImporter(UploadedFile uploadedFile);

    protected abstract Workspace getWorkspace(WorkspaceItem workspaceItem);

    protected abstract void handleDownload();

    protected abstract void handleUpload();

    /**
     * Closes each extracted data file, then the upload itself; a null list skips straight to the
     * upload, and closeQuietly logs each one under its label.
     */
    protected void cleanUpAfterUpload(UploadedFile file, List<FeatureServicePublisherForFile.DataFile> dataFiles) {
        if (dataFiles != null) {
            dataFiles.forEach(f -> Resource.closeQuietly(f, "uploaded table", LOG));
        }
        Resource.closeQuietly(file, "uploaded file", LOG);
    }

    protected abstract void handleDataset();

    protected abstract void handleRunTask();

    private void handleRDT(Deque<String> pathParts) {
        // Bare relationalDatastoreType lists the types; "register" or "unregister" pick those
        // actions, any segments after that are ignored, and any other segment throws
        // UnsupportedOperationException, which handle turns into a 500.
        if (pathParts.isEmpty()) {
            handleListRelationalDatastoreTypes();
        } else {
            String path = pathParts.pop();
            switch (path) {
                case "register":
                    handleRegisterRelationalDatastoreType();
                    break;
                case "unregister":
                    handleUnregisterRelationalDatastoreType();
                    break;
                default:
                    throw new UnsupportedOperationException("unknown RDT operation");
            }
        }
    }

    /**
     * Serializes as {"error": {...}} under the RestApi.Visible view; the constructors differ only
     * in whether a subcode and params are filled in.
     */
    static class HttpErrorResponse {
        private final HttpError error;

        HttpErrorResponse(int code, String message) {
            this.error = new HttpError(code, null, message, null);
        }

        HttpErrorResponse(int code, Integer subcode, String message) {
            this.error = new HttpError(code, subcode, message, null);
        }

        HttpErrorResponse(int code, com.esri.insights.api.Error error) {
            // The application error's code becomes the subcode beneath the given HTTP code.
            this.error = new HttpError(code, error.getCode(), error.getMessage(), error.getParams());
        }

        @JsonView(RestApi.Visible.class)
        @JsonProperty("error")
        public HttpError getError() {
            return error;
        }
    }
}
