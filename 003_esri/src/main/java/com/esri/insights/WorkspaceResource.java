/*
 * Routes HTTP requests under a workspace to handlers and writes their results to the servlet
 * response. handle pops the first path segment and dispatches on it, and the dataset subtree is
 * parsed further by handleDataset. Handlers read request parameters, call WorkspaceService, Query
 * or Insert, and write JSON, PBF or MessagePack, mostly through the cancellable wrappers in
 * HttpServletResponseUtils. Write-type routes first call verifyRequestMadeByOwner, which requires
 * a named user whose name equals the owner of the workspace item. Each instance is bound to one
 * request and response pair through final fields; only the settings JSON is static and shared.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.CancellationServiceFactory;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.Empty;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.RequestFormat;
import com.esri.insights.api.Result;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.BaseField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.FileUploadDetails;
import com.esri.insights.api.analysis.PublishedDatasetDetails;
import com.esri.insights.api.featurelayer.FeatureServiceResponse;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.metrics.Histogram;
import com.esri.insights.api.metrics.Metrics;
import com.esri.insights.responses.PortalItem;
import com.esri.insights.tools.ToolGraph;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang3.NotImplementedException;

public class WorkspaceResource {

    /**
     * Buffer size in bytes given to GZIPInputStream when an insert body is declared gzip-encoded
     * through its Content-Encoding header.
     */
    protected static final int GZIP_BUFFER_SIZE = 8192;
    private static final Logger LOG = LoggerFactory.getLogger(WorkspaceResource.class);
    /**
     * Times every /query call in all three output formats, because handleQuery wraps the whole
     * format dispatch in QUERY_HISTOGRAM.time.
     */
    private final static Histogram QUERY_HISTOGRAM = Metrics.histogram("insights_workspace_query",
            "Workspace query request latency in seconds");
    /**
     * JSON text of all settings with lower-cased keys. It is built on the first /settings call and
     * then reused by every later instance because the field is static; nothing in this class
     * rebuilds it.
     */
    private static String settings;
    protected final WorkspaceService workspaceService;
    protected final Query query;
    protected final Insert insert;
    protected final HttpServletRequest request;
    protected final HttpServletResponse response;
    /**
     * Passed unchanged to workspaceService.upload; only the /upload route reads it.
     */
    private final UploadedFile uploadedFile;
    /**
     * Used only to look up the owner of the workspace item in verifyRequestMadeByOwner.
     */
    private final RequestService requestService;
    /**
     * Supplies the calling user for the access checks and Cache-Control choice, and the server
     * timing passed to the JSON query response.
     */
    protected final RequestContext requestContext;

    /**
     * Only stores its arguments and checks none of them, so a null collaborator fails only when a
     * handler that uses it runs.
     */
    public WorkspaceResource(WorkspaceService workspaceService,
                             Query query,
                             Insert insert,
                             HttpServletRequest request,
                             HttpServletResponse response,
                             UploadedFile uploadedFile,
                             RequestService requestService,
                             RequestContext requestContext) {
        this.workspaceService = workspaceService;
        this.query = query;
        this.insert = insert;
        this.response = response;
        this.request = request;
        this.uploadedFile = uploadedFile;
        this.requestService = requestService;
        this.requestContext = requestContext;
    }

    /**
     * Rejects trailing segments after a leaf route; for example, leftover segments ["a","b"]
     * produce the message "Invalid path: /a/b".
     */
    private static void throwIfNonEmptyRemainingPath(Deque<String> path) {
        if (!path.isEmpty()) {
            throw new IllegalAccessError("Invalid path: /" + path.stream().collect(Collectors.joining("/")));
        }
    }

    private static void handleValidate(String dataset) {
        throw new NotImplementedException("handleValidate: " + dataset);
    }

    /**
     * Copies the path into a deque so segments can be popped left to right without changing the
     * caller's list. An empty path returns workspace info. Every route except "dataset" must be
     * the last segment: ["query"] reaches handleQuery, but ["query","x"] throws before it runs.
     */
    public void handle(List<String> path) {
        Deque<String> pathParts = new LinkedList<>(path);

        if (pathParts.isEmpty()) {
            handleGetWorkspaceInfo();
        } else {
            // pop removes the first segment, so the deque now holds only what follows it; this is
            // what throwIfNonEmptyRemainingPath checks.
            String pathPart = pathParts.pop();

            switch (pathPart) {
                case "upload":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleUpload();
                    break;

                case "execute":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleExecute();
                    break;

                case "executeSync":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleExecuteSync();
                    break;

                case "deleteDatasets":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleDeleteDatasets();
                    break;

                // The only route with a subpath; the rest of the deque is handed on without being
                // checked here.
                case "dataset":
                    handleDataset(pathParts);
                    break;

                case "createPage":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleCreatePage();
                    break;

                case "updatePage":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleUpdatePage();
                    break;

                case "createCopy":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleCreateCopy();
                    break;

                case "settings":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleSettings();
                    break;

                case "query":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleQuery();
                    break;

                case "insert":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleInsert();
                    break;

                case "createPackage":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handlePackageItem();
                    break;

                case "sanitizeDatasetsForPackage":
                    throwIfNonEmptyRemainingPath(pathParts);
                    handleSanitizeDatasetsForPackage();
                    break;

                default:
                    // Thrown before any handler runs, so nothing has been written to the response
                    // yet.
                    throw new UnsupportedOperationException("Unknown URL: " + pathPart);
            }
        }
    }

    /**
     * Expects /dataset/{id} or /dataset/{id}/{operation}. For example, the path
     * ["dataset","abc","download"] arrives here as ["abc","download"]: "abc" is popped as the id
     * and "download" selects the operation. A bare id with no operation returns the result's info.
     */
    private void handleDataset(Deque<String> remainingPath) {
        if (remainingPath.isEmpty()) {
            throw new UnsupportedOperationException("/dataset");
        }

        String datasetId = remainingPath.pop();

        try {
            if (remainingPath.isEmpty()) {
                handleGetResultInfo(datasetId);
            } else {

                String next = remainingPath.pop();

                switch (next) {
                    case "publish":
                        throwIfNonEmptyRemainingPath(remainingPath);
                        handlePublish(datasetId);
                        break;

                    case "validate":
                        throwIfNonEmptyRemainingPath(remainingPath);
                        handleValidate(datasetId);
                        break;

                    case "download":
                        throwIfNonEmptyRemainingPath(remainingPath);
                        handleDownload(datasetId);
                        break;

                    default:
                        throw new UnsupportedOperationException("Unknown dataset operation");
                }
            }
        } catch (RequestException.AuthenticationError | CancellationService.OperationCancelledException e) {
            // This clause comes before the InsightsException clause, so these two exception types
            // are rethrown as they are and never become the 500 reply below.
            throw e;
        } catch (InsightsException e) {
            LOG.error("failed to handle dataset", e);
            HttpServletResponseUtils.sendResponseJson(request, response, new InsightsService.HttpErrorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getError()));
        }
    }

    /**
     * Owner-only. The result is fetched and type-checked before the response is opened, so a
     * non-dataset id fails with an InsightsException, which handleDataset turns into a 500 JSON
     * reply.
     */
    private void handlePublish(String datasetId) {
        verifyRequestMadeByOwner();

        Result result = workspaceService.get(datasetId);
        if (!(result instanceof Dataset)) {
            throw InsightsException.unknown("Can only publish datasets.");
        }

        // Inside the cancellable response, publishing uses the "name" parameter and the optional
        // "fieldOverrides" JSON list. Its cancellation is keyed by the dataset id, and the
        // returned details are written as JSON.
        HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationService) -> {
            PublishedDatasetDetails details = workspaceService.getFeatureServicePublisher()
                    .publishFeatureService(
                            request.getParameter("name"),
                            datasetId,
                            (Dataset) result,
                            null,
                            JsonUtils.listFromJson(request.getParameter("fieldOverrides"), FeatureServicePublisher.FieldOverride.class),
                            cancellationService.build(datasetId));
            RestApi.toJsonSilent(details, outputStream);
        });
    }

    private void handleGetWorkspaceInfo() {
        HttpServletResponseUtils.sendResponseJson(request, response, workspaceService.workspaceInfo());
    }

    /**
     * Owner-only. Only resp.getResult() is written back to the client, not the whole upload
     * details object.
     */
    private void handleUpload() {
        verifyRequestMadeByOwner();
        HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationService) -> {
            FileUploadDetails resp = workspaceService.upload(uploadedFile, cancellationService);
            RestApi.toJsonSilent(resp.getResult(), outputStream);
        });
    }

    /**
     * Streams an export of a stored dataset as a ZIP file download. Exporting uses a no-op
     * cancellation service, so it runs to completion once started.
     */
    private void handleDownload(String datasetId) {
        try {
            // A missing "name" makes requireNonNull throw NullPointerException before any header
            // is set.
            String filename = Objects.requireNonNull(request.getParameter("name"));
            // Download headers are set before the result is looked up, so a later failure happens
            // after these headers are already on the response.
            HttpResponseHeader.setResponseFileDownload(response, filename, DownloadFileFormat.ZIP);

            Result result = workspaceService.get(datasetId);
            Collection<FeatureServicePublisher.FieldOverride> fieldOverrides = JsonUtils.listFromJson(
                    request.getParameter("fieldOverrides"), FeatureServicePublisher.FieldOverride.class);
            ExportFormat exportFormat = ExportFormat.fromString(request.getParameter("exportFormat"));
            String errorMessage = request.getParameter("errorMessage");

            if (result instanceof Dataset) {
                CancellationService cancellationService = CancellationService.noop();
                // exportDataset is given the servlet response itself and writes the file body
                // directly to it.
                workspaceService.exportDataset(filename, (Dataset) result, fieldOverrides, exportFormat, errorMessage, response, cancellationService);
            } else {
                throw new UnsupportedOperationException("Unexpected result in download: " + JsonUtils.toJson(result));
            }
        } catch (IOException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Parses the "tools" JSON list and rejects an empty one as an invalid "tools" parameter. The
     * tools are then run synchronously and the result is written as JSON. Unlike getResult, this
     * method does not sort the tools with ToolGraph.topologicalOrder.
     */
    private void handleExecuteSync() {
        String json = request.getParameter("tools");
        List<ToolParameters> tools = JsonUtils.listFromJson(json, ToolParameters.class);

        if (tools.isEmpty()) {
            throw InsightsException.invalidParameters("tools");
        }

        HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationService) ->
                RestApi.toJsonSilent(workspaceService.executeSync(tools, cancellationService), outputStream));
    }

    /**
     * Owner-only. Starts asynchronous execution of the tools and returns, as JSON, whatever
     * executeAsync reports, without waiting for the tools to finish.
     */
    private void handleExecute() {
        verifyRequestMadeByOwner();
        String json = request.getParameter("tools");
        List<ToolParameters> tools = JsonUtils.listFromJson(json, ToolParameters.class);

        if (tools.isEmpty()) {
            throw InsightsException.invalidParameters("tools");
        }

        // JSON list of the dataset ids the asynchronous run should produce; it is packed with the
        // tools into an ExecuteRequest.
        String outDatasets = request.getParameter("outDatasets");
        List<String> outDatasetIds = JsonUtils.listFromJson(outDatasets, String.class);

        HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationServiceFactory) ->
                RestApi.toJsonSilent(workspaceService.executeAsync(new ExecuteRequest(tools, outDatasetIds)), outputStream));
    }

    /**
     * Resolves the dataset a query reads, in one of two ways. If the "tools" list is non-empty,
     * the tools are sorted topologically and executed synchronously. Otherwise the "dataset"
     * parameter is looked up as a stored result. A Dataset is returned together with its id. An
     * ErrorResult is rethrown as an InsightsException, and any other result raises
     * UnsupportedOperationException with the result's JSON.
     */
    protected QueryResult getResult(CancellationServiceFactory cancellationServiceFactory) {
        Result result;
        String datasetId;

        String toolsJson = request.getParameter("tools");
        List<ToolParameters> tools = JsonUtils.listFromJson(toolsJson, ToolParameters.class);

        if (!tools.isEmpty()) {
            List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(tools);
            result = workspaceService.executeSync(orderedToolParameters, cancellationServiceFactory);
            // The last tool in topological order is taken as the final output. For example, with
            // tool B consuming tool A's output, the order is A then B, and the query reads B's
            // outDataset.
            datasetId = Iterables.getLast(orderedToolParameters).getOutDataset();
        } else {
            datasetId = request.getParameter("dataset");
            result = workspaceService.get(datasetId);
        }

        if (result instanceof Dataset) {
            return new QueryResult((Dataset) result, datasetId);
        }

        if (result instanceof ErrorResult) {
            throw InsightsException.fromError(((ErrorResult) result).getError());
        }

        throw new UnsupportedOperationException("Unexpected result in query operation: " + JsonUtils.toJson(result));
    }

    /**
     * Copies the single-valued parameters once, and "f" picks the encoder. MessagePack and PBF
     * each have their own path, and any other format goes to JSON.
     */
    private void handleQuery() {
        Map<String, String> requestParameters = getRequestParameters();
        RequestFormat format = RequestFormat.fromString(requestParameters.get("f"));

        QUERY_HISTOGRAM.time(() -> {
            if (format == RequestFormat.MESSAGE_PACK) {
                handleQueryMessagePack(requestParameters);
            } else if (format == RequestFormat.PBF) {
                handleQueryPBF(requestParameters);
            } else {
                handleQueryJSON(requestParameters);
            }
        });
    }

    /**
     * The dataset is resolved inside the cancellable response, so tool execution in getResult uses
     * the wrapper's cancellation factory. The query's own cancellation is keyed by the resolved
     * dataset id.
     */
    private void handleQueryPBF(Map<String, String> requestParameters) {
        HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.PBF, (out, cancellationServiceFactory) -> {
            Stopwatch stopwatch = Stopwatch.createStarted();
            QueryResult result = getResult(cancellationServiceFactory);

            query.queryPBFFeatureSet(
                    result.datasetId,
                    result.dataset,
                    requestParameters,
                    null,
                    null,
                    out,
                    cancellationServiceFactory.build(result.datasetId));

            LOG.trace("/Query[PBF] took " + stopwatch.toString());
        });
    }

    /**
     * Passes the server timing from requestContext to the response wrapper. The query work is in
     * doQueryJSON, which returns the feature set instead of writing it, and this method then
     * serializes it to the output.
     */
    protected void handleQueryJSON(Map<String, String> requestParameters) {
        HttpServletResponseUtils.cancellableResponse(request, response, requestContext.getServerTiming(), RequestFormat.JSON, (out, cancellationServiceFactory) -> {
            FeatureServiceResponse featureSet = doQueryJSON(requestParameters, cancellationServiceFactory);
            RestApi.toJsonSilent(featureSet, out);
        });
    }

    /**
     * Resolves the dataset, runs the feature-set query with cancellation keyed by that dataset's
     * id, and logs the elapsed time at trace level.
     */
    protected FeatureServiceResponse doQueryJSON(Map<String, String> requestParameters, CancellationServiceFactory cancellationServiceFactory) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        QueryResult result = getResult(cancellationServiceFactory);

        FeatureServiceResponse fs = query.queryFeatureSet(
                result.datasetId,
                result.dataset,
                requestParameters,
                null,
                null,
                cancellationServiceFactory.build(result.datasetId));

        LOG.trace("/Query[json] took " + stopwatch.toString());
        return fs;
    }

    /**
     * Resolves the dataset before the response is started, using a factory that yields a no-op
     * service for every id. As a result, tool execution here cannot be cancelled, and an error in
     * getResult is thrown before any bytes are written. The trace timing covers both resolution
     * and encoding.
     */
    private void handleQueryMessagePack(Map<String, String> requestParameters) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        QueryResult result = getResult(id -> CancellationService.noop());
        HttpServletResponseUtils.nonCancellableResponse(request, response, RequestFormat.MESSAGE_PACK, out ->
                query.queryMsgPack(result.datasetId, result.dataset, requestParameters, null, null, out, CancellationService.noop()));
        LOG.trace("/Query[msgpack] took " + stopwatch.toString());
    }

    /**
     * Handles one chunk of a chunked insert into a table result. Each chunk's rows are inserted,
     * and only the last chunk finishes the insert and returns the resulting Dataset. Earlier
     * chunks return Empty(-1).
     */
    private void handleInsert() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        String tableResultId = request.getParameter("dataset");
        // A missing "moreChunks" or any value other than "true" (case-insensitive) marks the last
        // chunk. For example, moreChunks=true means more chunks follow, while moreChunks=yes
        // parses as false and is treated as the last chunk.
        boolean isLastChunk = request.getParameter("moreChunks") == null || !Boolean.parseBoolean(request.getParameter("moreChunks"));
        // A missing value keeps dates unchanged. Any other value must be the exact name of an enum
        // constant, or valueOf throws IllegalArgumentException before the lookup.
        InsertService.DateFields dateFieldHandling = request.getParameter("dateFieldHandling") == null ? InsertService.DateFields.RETAIN_UNCHANGED : InsertService.DateFields.valueOf(request.getParameter("dateFieldHandling"));

        Result inputResult = workspaceService.get(tableResultId);
        // The monitor is closed by try-with-resources both after the reply is sent and when an
        // exception leaves the block.
        try (CancellationServiceManager.ConnectionMonitor connectionMonitor = CancellationServiceManager.INSTANCE
                .monitorToPollResult(tableResultId, workspaceService)) {
            // check if workspace result
            if (inputResult instanceof CreateTableResult) {
                CreateTableResult tableResult = (CreateTableResult) inputResult;

                // The size check rejects both zero entity types and more than one; only exactly
                // one entity can receive rows.
                if (tableResult.getEntityTypes().size()!=1)
                    throw InsightsException.invalidParameters("dataset", "Cannot insert into dataset with multiple entities");
                String resultName = tableResult.getName();
                String schema = tableResult.getSchema();
                String tableId = tableResult.getTable();
                EntityType<? extends BaseField> entityType = tableResult.getEntityTypes().get(0);
                String connectorId = tableResult.getConnectorId();

                // Rows from this chunk are always written first, so the last chunk's own rows are
                // included before finishInsert builds the dataset.
                doTableInsert(schema, tableId, entityType, connectorId, connectionMonitor);
                if (isLastChunk) {
                    Dataset dataset = insert.finishInsert(resultName, schema, tableId, entityType, connectorId, tableResultId, dateFieldHandling, connectionMonitor);
                    HttpServletResponseUtils.sendResponseJson(request, response, dataset);
                } else {
                    // return an empty answer to the client
                    HttpServletResponseUtils.sendResponseJson(request, response, new Empty(-1));
                }
                stopwatch.stop();
                LOG.trace(String.format("/insert %s%s took %s", tableResultId, isLastChunk ? "-last" : "", stopwatch.toString()));
            } else {
                if (inputResult instanceof ErrorResult) {
                    throw InsightsException.fromError(((ErrorResult) inputResult).getError());
                } else {
                    throw new UnsupportedOperationException("Unexpected result in insert: " + JsonUtils.toJson(inputResult));
                }
            }
        }
    }

    /**
     * Chooses where the insert body comes from. For multipart/form-data, a "data" part is
     * required, and its stream and headers are used. Otherwise the raw request body and the
     * request headers are used. The cleanup in the finally block runs whether the insert succeeds
     * or fails.
     */
    private void doTableInsert(String tableSchema, String tableId, EntityType<? extends BaseField> entityType, String connectorId, CancellationServiceManager.ConnectionMonitor connectionMonitor) {
        String contentType = request.getContentType();

        Callable<InputStream> payload;
        UnaryOperator<String> getHeader;
        Runnable cleanup;
        // A null content type takes the raw-body branch.
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            try {
                Part body = request.getPart("data");
                if (body == null) {
                    throw new IllegalArgumentException(
                            "Insert body must contain a 'data' part containing the body when the content type is form-data.");
                }
                // The method references defer opening the stream until doInsertMsgPack calls
                // payload.call().
                payload = body::getInputStream;
                getHeader = body::getHeader;
                // Deletes the part's temporary storage. A failure is only logged as a warning and
                // does not fail the insert.
                cleanup = () -> {
                    try {
                        body.delete();
                    } catch (IOException e) {
                        LOG.warn("Could not delete temporary uploaded file.", e);
                    }
                };
            } catch (IOException | ServletException e) {
                throw InsightsException.propagate(e);
            }
        } else {
            payload = request::getInputStream;
            getHeader = request::getHeader;
            cleanup = () -> {
            };
        }

        try {
            doInsertMsgPack(tableSchema, tableId, entityType, connectorId, payload, getHeader, connectionMonitor);
        } finally {
            cleanup.run();
        }
    }

    /**
     * Opens the body, decompresses it if needed, and hands it to insert.insertMsgPack. Any
     * exception from reading, decompressing or inserting is passed through
     * InsightsException.propagate.
     */
    private void doInsertMsgPack(String tableSchema, String tableId, EntityType<? extends BaseField> entityType, String connectorId, Callable<InputStream> payload, UnaryOperator<String> getHeader, CancellationServiceManager.ConnectionMonitor connectionMonitor) {
        try {
            // Read from the same source as the body, either the part header or the request header,
            // so a multipart upload declares its encoding on the "data" part.
            String encodings = getHeader.apply("Content-Encoding");
            InputStream body = payload.call();
            // A substring test, so "gzip" and also a list such as "gzip, identity" trigger
            // decompression. GZIPInputStream reads the gzip header in its constructor, so a body
            // that is not really gzip fails here.
            if (encodings != null && encodings.contains("gzip")) {
                body = new GZIPInputStream(body, GZIP_BUFFER_SIZE);
            }
            insert.insertMsgPack(tableSchema, tableId, entityType, connectorId, body, connectionMonitor);
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Owner-only. The package is created by workspaceService.createPackage, which writes its
     * output to the servlet response itself.
     */
    private void handlePackageItem() {
        verifyRequestMadeByOwner();
        String itemJson = request.getParameter("item");
        String datasetsJson = request.getParameter("datasets");
        String typeParam = request.getParameter("type");
        String connectionsJson = request.getParameter("connections");
        String updateConnections = request.getParameter("updateConnections");
        String updateDatasetIds = request.getParameter("updateDatasetIds");
        String useLiveData = request.getParameter("useLiveData");
        String includeConnectionData = request.getParameter("includeConnectionData");

        // "item", "datasets" and "type" are required, and a null or empty value for any of them
        // fails with reason "Invalid parameters". The other five parameters are passed on as raw
        // strings and may be null.
        if (Strings.isNullOrEmpty(itemJson) || Strings.isNullOrEmpty(datasetsJson) || Strings.isNullOrEmpty(typeParam))
            throw Errors.PACKAGE_ITEM_FAILED.exception("reason", "Invalid parameters");

        // The value is upper-cased with the English locale so a lower-case name matches its enum
        // constant; an unknown name makes valueOf throw IllegalArgumentException.
        InsightsPackage.PackageType type = InsightsPackage.PackageType.valueOf(typeParam.toUpperCase(Locale.ENGLISH));

        workspaceService.createPackage(type, response, itemJson, connectionsJson, datasetsJson, updateConnections, updateDatasetIds,
                useLiveData, includeConnectionData, CancellationService.todo());
    }

    /**
     * Owner-only. A null or empty "datasets" parameter is rejected. The reply is a JSON map from
     * each original dataset id to its sanitized id.
     */
    private void handleSanitizeDatasetsForPackage() {
        verifyRequestMadeByOwner();
        String datasetsJson = request.getParameter("datasets");

        if (Strings.isNullOrEmpty(datasetsJson)) {
            throw Errors.INVALID_PARAMETER.exception();
        }

        Map<String, String> datasetIdToSanitizedId = workspaceService.sanitizeDatasetsForPackage(datasetsJson);
        HttpServletResponseUtils.sendResponseJson(request, response, datasetIdToSanitizedId);
    }

    /**
     * Owner-only. The reply {"success": true} is sent only if deleteDatasets returns without
     * throwing.
     */
    protected void handleDeleteDatasets() {
        verifyRequestMadeByOwner();
        workspaceService.deleteDatasets(JsonUtils.listFromJson(request.getParameter("datasets"), String.class));
        HttpServletResponseUtils.sendResponseJson(request, response, new ObjectNode(JsonNodeFactory.instance).put("success", true));
    }

    /**
     * Owner-only. The verified named user is passed to createPage along with the target name, the
     * datasets JSON and the live-data flag. The created item is written as JSON inside a
     * cancellable response.
     */
    private void handleCreatePage() {
        RequestContext.NamedUser namedUser = verifyRequestMadeByOwner();
        String targetWorkspaceName = request.getParameter("name");
        String datasetsJson = request.getParameter("datasets");
        String useLiveData = request.getParameter("useLiveData");

        HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationService) -> {
            PortalItem portalItem = workspaceService.createPage(targetWorkspaceName, datasetsJson, useLiveData, cancellationService, namedUser);
            RestApi.toJsonSilent(portalItem, outputStream);
        });
    }

    /**
     * Owner-only. Updates the page identified by "itemId" and replies with an empty JSON object {}
     * once updatePage returns.
     */
    private void handleUpdatePage() {
        RequestContext.NamedUser namedUser = verifyRequestMadeByOwner();
        String datasetsJson = request.getParameter("datasets");
        String useLiveData = request.getParameter("useLiveData");
        String itemId = request.getParameter("itemId");

        HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationService) -> {
            workspaceService.updatePage(datasetsJson, useLiveData, itemId, cancellationService, namedUser);
            RestApi.toJsonSilent(Map.of(), outputStream);
        });
    }

    /**
     * Requires only a named user, not the owner, so any signed-in user reaches createCopy, which
     * receives that user.
     */
    private void handleCreateCopy() {
        RequestContext.NamedUser namedUser = verifyRequestMadeByNamedUser();
        String targetWorkspaceName = request.getParameter("name");
        PortalItem portalItem = workspaceService.createCopy(targetWorkspaceName, namedUser);

        HttpServletResponseUtils.sendResponseJson(request, response, portalItem);
    }

    /**
     * Serves the cached settings JSON with one-hour lifetimes: max-age=3600 for browsers and
     * s-maxage=3600 for shared caches.
     */
    private void handleSettings() {
        if (settings == null) {
            settings = RestApi.toJson(SettingsProvider.INSTANCE.getAllWithLowerCaseKeys());
        }

        HttpServletResponseUtils.sendResponseJson(request, response, settings, "max-age=3600, s-maxage=3600", null);
    }

    /**
     * Sets Cache-Control only for Dataset results; other results are sent without it being set
     * here. A named user gets "private, max-age=3600". Anyone else gets a shared-cache directive
     * plus max-age=3600.
     */
    protected void handleGetResultInfo(String dataset) {
        Result result = workspaceService.get(dataset);

        if (result instanceof Dataset) {
            String cc;

            // if it's public, put it in the CDN cache
            if (requestContext.getUser().isNamedUser())
                cc = "private";
            else
                cc = "s-max-age=3600";

            // Appended in both branches; for a named user the header becomes "private,
            // max-age=3600".
            cc += ", max-age=3600";

            response.setHeader("Cache-Control", cc);
        }

        HttpServletResponseUtils.sendResponseJson(request, response, result);
    }

    protected Map<String, String> getRequestParameters() {
        // Parameter names are unique keys of this map, so toMap below never sees a duplicate key.
        // A parameter given twice, such as f=json&f=pbf, is dropped entirely rather than keeping
        // its first value.
        Map<String, String[]> map = request.getParameterMap();

        // only keep single-valued parameters
        return map.entrySet().stream()
                .filter(e -> e.getValue() != null && e.getValue().length == 1)
                .collect(Collectors.toMap(Map.Entry::getKey, p -> p.getValue()[0]));
    }

    /**
     * Returns the caller when it is a named user. Any other user gets an AuthenticationError with
     * TOKEN_REQUIRED.
     */
    protected RequestContext.NamedUser verifyRequestMadeByNamedUser() {

        RequestContext.User user = requestContext.getUser();
        if (user instanceof RequestContext.NamedUser) {
            return (RequestContext.NamedUser) user;
        }

        throw new RequestException.AuthenticationError(RequestException.TOKEN_REQUIRED, "Token required");
    }

    /**
     * Requires a named user first, then compares their name with the owner of the workspace item
     * fetched through requestService.
     */
    protected RequestContext.NamedUser verifyRequestMadeByOwner() {
        RequestContext.NamedUser namedUser = verifyRequestMadeByNamedUser();

        try {
            String owner = PortalServices.getItemOwner(requestService, workspaceService.getItemId());
            // A null owner never equals the name, so an item whose owner is not found denies
            // access with 403.
            if (!namedUser.getName().equals(owner)) {
                throw new RequestException.AuthenticationError(HttpServletResponse.SC_FORBIDDEN, "Access denied");
            }
        } catch (Exception e) {
            // Every exception from the owner lookup, and the 403 AuthenticationError thrown just
            // above, passes through InsightsException.propagate.
            throw InsightsException.propagate(e);
        }

        return namedUser;
    }

    /**
     * Pairs the resolved Dataset with the id used both for the query and as the cancellation key.
     * The enclosing class reads the private fields directly.
     */
    protected static class QueryResult {
        private final Dataset dataset;
        private final String datasetId;

        public QueryResult(Dataset dataset, String datasetId) {
            this.dataset = dataset;
            this.datasetId = datasetId;
        }
    }
}
