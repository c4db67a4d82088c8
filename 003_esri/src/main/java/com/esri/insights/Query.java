/*
 * Runs feature queries and renderer generation against a dataset for one request context. Every
 * query first passes the request parameters and any caller tools to QueryToolChainBuilder. If that
 * yields a chain, the chain runs synchronously and its last tool's output becomes the dataset to
 * query; otherwise the input dataset is queried directly. A QueryService from the chosen dataset's
 * connector then produces either streamed MessagePack rows, a protobuf feature collection written
 * to a stream, or a FeatureServiceResponse. generateRenderer appends a renderer tool to the
 * caller's chain and requires a Renderer back.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.Result;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.FeatureServiceResponse;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.FeatureSetPBF;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.featurelayer.QueryParameters;
import com.esri.insights.api.featurelayer.QueryResult;
import com.esri.insights.api.featurelayer.QueryToolChainBuilder;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.metrics.ServerTiming;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.msgpack.MessagePackWriter;
import com.esri.insights.tools.QueryToolChain;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;

public class Query {
  private final ConnectorStore connectorStore;
  private final RequestContext requestContext;

  public Query(ConnectorStore connectorStore, RequestContext requestContext) {
    this.connectorStore = connectorStore;
    this.requestContext = requestContext;
  }

  /**
   * Registers the input dataset under datasetId so tools that name that id can read it. It then
   * runs the whole chain and fetches the output named by the last tool. Order matters: the final
   * tool must produce the wanted result. The cancellation lambda ignores the run id and hands the
   * same service to every run.
   */
  private Result executeQueryTools(
      ConnectorStore connectorStore,
      String datasetId,
      final Dataset dataset,
      List<ToolParameters> queryToolChain,
      CancellationService cancellationService) {
    final Result result;
    if (!queryToolChain.isEmpty()) {
      final QueryToolChain resultProvider = new QueryToolChain(queryToolChain);
      resultProvider.update(datasetId, dataset);
      final ToolChainExecutor toolChainExecutor = new ToolChainExecutor(connectorStore, null, requestContext);
      toolChainExecutor.executeSync(resultProvider, (runId) -> cancellationService);
      final String outDatasetId = queryToolChain.get(queryToolChain.size() - 1).getOutDataset();
      result = resultProvider.get(outDatasetId);
    } else {
      result = dataset;
    }
    return result;
  }

  /**
   * Copies a fixed set of twenty query parameters. An absent parameter is stored as a null value,
   * so the map always holds all twenty keys, and any other request parameter is ignored.
   */
  public static Map<String, String> getQueryParameters(ServletRequest request) {
    final Map<String, String> params = new HashMap<>();
    params.put("where", request.getParameter("where"));
    params.put("geometry", request.getParameter("geometry"));
    params.put("geometryType", request.getParameter("geometryType"));
    params.put("returnGeometry", request.getParameter("returnGeometry"));
    params.put("outFields", request.getParameter("outFields"));
    params.put("spatialRel", request.getParameter("spatialRel"));
    params.put("maxAllowableOffset", request.getParameter("maxAllowableOffset"));
    params.put("geometryPrecision", request.getParameter("geometryPrecision"));
    params.put("outSR", request.getParameter("outSR"));
    params.put("inSR", request.getParameter("inSR"));
    params.put("returnDistinctValues", request.getParameter("returnDistinctValues"));
    params.put("returnIdsOnly", request.getParameter("returnIdsOnly"));
    params.put("returnCountOnly", request.getParameter("returnCountOnly"));
    params.put("returnExtentOnly", request.getParameter("returnExtentOnly"));
    params.put("orderByFields", request.getParameter("orderByFields"));
    params.put("groupByFieldsForStatistics", request.getParameter("groupByFieldsForStatistics"));
    params.put("outStatistics", request.getParameter("outStatistics"));
    params.put("resultOffset", request.getParameter("resultOffset"));
    params.put("resultRecordCount", request.getParameter("resultRecordCount"));
    params.put("boxSize", request.getParameter("boxSize"));
    return params;
  }

  /**
   * Streams rows as MessagePack with geometry in WKB. This path passes no spatial reference,
   * offset or precision to queryStream, so requests for them are refused rather than silently
   * ignored.
   */
  public void queryMsgPack(
      String datasetId,
      Dataset dataset,
      Map<String, String> parameters,
      List<ToolParameters> inputToolParameters,
      List<String> allFields,
      OutputStream outputStream,
      CancellationService cancellationService) {
    final QueryInput queryInput = createQueryInput(datasetId, dataset, parameters, inputToolParameters, allFields, cancellationService);

    // These checks run after createQueryInput, so any tool chain has already executed before a
    // request is rejected.
    if (queryInput.queryParameters.getOutSR() != null) {
      throw new IllegalArgumentException("outSR unsupported");
    }

    if (queryInput.queryParameters.getMaxAllowableOffset() != null) {
      throw new IllegalArgumentException("maxAllowableOffset unsupported");
    }

    if (queryInput.queryParameters.getPrecision() != null) {
      throw new IllegalArgumentException("precision unsupported");
    }

    final Connector connector = connectorStore.create(queryInput.dataset.getConnectorId());
    final QueryService queryService = connector.getQueryService();
    final MessagePackWriter writer = new MessagePackWriter(outputStream, queryInput.dataset, queryInput.outFields);
    // Query errors are not thrown to the caller. They are handed to writer.close, which runs on
    // both success and failure.
    Exception failure = null;
    try {
      final Consumer<Object[]> rowWriter = writer::write;
      // A limit is built only when a record count is given. Example: resultRecordCount=100 and
      // resultOffset=200 give Limit(100, 200), while an offset with no count gives null and the
      // whole result is streamed.
      QueryService.Limit limit = queryInput.queryParameters.getResultRecordCount() != null
          ? new QueryService.Limit(queryInput.queryParameters.getResultRecordCount(), queryInput.queryParameters.getResultOffset())
          : null;

      queryService.queryStream(queryInput.dataset, queryInput.outFields, null, null, rowWriter, QueryService.GeometryFormat.WKB, null, limit, cancellationService);

    } catch (Exception e) {
      failure = e;
    }
    writer.close(failure);
  }

  /**
   * Unlike queryMsgPack, no parameters are rejected here: ordering, offset and count are all
   * passed to queryPBF. Only IOException from writing the buffer is wrapped; other exceptions pass
   * through unchanged.
   */
  public void queryPBFFeatureSet(
      String datasetId,
      final Dataset<?> dataset,
      Map<String, String> parameters,
      List<ToolParameters> inputToolParameters,
      List<String> allFields,
      OutputStream outputStream,
      CancellationService cancellationService) {
    try {
      final QueryInput queryInput = createQueryInput(datasetId, dataset, parameters, inputToolParameters, allFields, cancellationService);
      final Connector connector = connectorStore.create(queryInput.dataset.getConnectorId());
      final QueryService queryService = connector.getQueryService();
      FeatureSetPBF featureCollectionPBuffer = queryService.queryPBF(queryInput.dataset, queryInput.outFields, queryInput.orderByFields, queryInput.queryParameters.getResultOffset(), queryInput.queryParameters.getResultRecordCount(), cancellationService);

      featureCollectionPBuffer.getFeatureCollectionPBuffer().writeTo(outputStream);

    } catch (IOException ex) {
      throw InsightsException.propagate(ex);
    }
  }

  public FeatureServiceResponse queryFeatureSet(
      String datasetId,
      Dataset dataset,
      Map<String, String> parameters,
      List<ToolParameters> inputToolParameters,
      List<String> allFields,
      CancellationService cancellationService) {
    final QueryInput queryInput = createQueryInput(datasetId, dataset, parameters, inputToolParameters, allFields, cancellationService);
    final Connector connector = connectorStore.create(queryInput.dataset.getConnectorId());
    final QueryService queryService = connector.getQueryService();
    final ServerTiming serverTiming = requestContext.getServerTiming();
    // The fetch and the conversion are timed separately, under "query_fs" and "transform_fs", in
    // the request's ServerTiming.
    final FeatureSet featureSet = serverTiming.time("query_fs", () -> queryService.query(queryInput.dataset, queryInput.outFields, queryInput.orderByFields, queryInput.queryParameters.getResultOffset(), queryInput.queryParameters.getResultRecordCount(), cancellationService));
    final QueryResult queryResult = new QueryResult(queryInput.queryParameters);
    // generate applies the original query parameters to the fetched FeatureSet to build the
    // response.
    return serverTiming.time("transform_fs", () -> queryResult.generate(featureSet));
  }

  /**
   * Shared first step of every query. It resolves the field list, builds and possibly runs the
   * tool chain, and returns the dataset to query along with its out fields and ordering.
   */
  private QueryInput createQueryInput(
      String datasetId,
      Dataset dataset,
      Map<String, String> parameters,
      List<ToolParameters> inputToolParameters,
      List<String> allFields,
      CancellationService cancellationService) {
    // With no field list supplied, every field name of the dataset is used, in dataset order.
    // Example: fields (a, b, geom) give [a, b, geom].
    if (ListUtils.isEmpty(allFields)) {
      final List<?> fields = dataset.getFields();
      allFields = fields.stream().map(f -> ((Field) f).getName()).collect(Collectors.toList());
    }
    final QueryParameters queryParameters = new QueryParameters(dataset, parameters, allFields);
    final QueryToolChainBuilder queryToolChainBuilder = new QueryToolChainBuilder(dataset, datasetId, queryParameters, inputToolParameters);
    final List<ToolParameters> queryToolChain = queryToolChainBuilder.build();

    final Result result;
    final List<String> outFields;
    final List<OrderBy> orderByFields;
    // When a chain exists, out fields and ordering come from the builder rather than from the
    // parameters.
    if (!queryToolChain.isEmpty()) {
      result = executeQueryTools(connectorStore, datasetId, dataset, queryToolChain, cancellationService);
      outFields = queryToolChainBuilder.getOutFields();
      orderByFields = queryToolChainBuilder.getOrderByFields();
    } else {
      result = dataset;
      outFields = queryParameters.getOutFields();
      orderByFields = queryParameters.getOrderByFields();
    }

    // A Dataset result is queried. An ErrorResult becomes an InsightsException carrying its error,
    // and any other result type, such as a Renderer, is rejected.
    if (result instanceof Dataset) {
      return new QueryInput((Dataset) result, outFields, orderByFields, queryParameters);
    }
    if (result instanceof ErrorResult) {
      throw new InsightsException(((ErrorResult) result).getError());
    }

    throw new UnsupportedOperationException("Invalid input result type to Query");
  }

  /**
   * Builds a chain from the caller's tools and appends one more renderer tool. That extra tool's
   * input is the last caller tool's output, or datasetId when there are no caller tools. From the
   * given parameters it keeps only the classification definition, and it is given a fresh random
   * UUID. Example: tools [A producing ds2] give a renderer tool that reads ds2.
   */
  public Renderer generateRenderer(
      String datasetId,
      Dataset dataset,
      GenerateRendererParameters generateRendererParameters,
      List<ToolParameters> inputToolParameters,
      CancellationService cancellationService) {

    // Copied so that appending the renderer tool leaves the caller's list unchanged.
    final List<ToolParameters> toolParameters = ListUtils.newList(inputToolParameters);
    final String inDatasetId;
    if (ListUtils.isEmpty(toolParameters)) {
      inDatasetId = datasetId;
    } else {
      inDatasetId = Iterables.getLast(toolParameters).getOutDataset();
    }
    toolParameters.add(new GenerateRendererParameters(
        UUID.randomUUID().toString(),
        new GenerateRendererParameters.Params(inDatasetId, generateRendererParameters.getParams().getClassificationDef())));
    // The renderer tool is last, so the result comes from its output, and anything other than a
    // Renderer is treated as an error.
    Result result = executeQueryTools(connectorStore, datasetId, dataset, toolParameters, cancellationService);

    if (result instanceof Renderer) {
      return (Renderer) result;
    } else {
      throw InsightsException.unknown("GenerateRenderer Tool did not return a Renderer");
    }
  }

  /**
   * Bundles the dataset to query, its out fields and ordering, and the original parameters. Both
   * lists are copied on construction.
   */
  private static final class QueryInput {
    private final Dataset<? extends Field> dataset;
    private final List<String> outFields;
    private final List<OrderBy> orderByFields;
    private final QueryParameters queryParameters;

    private QueryInput(
        Dataset<? extends Field> dataset,
        List<String> outFields,
        List<OrderBy> orderByFields,
        QueryParameters queryParameters) {
      this.dataset = dataset;
      this.outFields = ListUtils.newList(outFields);
      this.orderByFields = ListUtils.newList(orderByFields);
      this.queryParameters = queryParameters;
    }
  }
}
