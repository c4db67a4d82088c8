/*
 * Serves feature-layer style queries over a dataset. Results either stream out row by row as
 * MessagePack or return as a generated feature set, and the class can also generate a renderer.
 * createQueryInput fills in default field names and parses the request parameters into
 * QueryParameters. It then asks QueryToolChainBuilder for a tool chain. When that chain is
 * non-empty it runs through executeQueryTools, and its last output replaces the input dataset. The
 * resolved dataset, fields and ordering are then queried through the QueryService of the connector
 * the dataset names. getQueryParameters builds the parameter map the public methods consume from a
 * servlet request.
 */
package com.esri.insights;

import com.esri.insights.api.Connector;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Result;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.featurelayer.QueryParameters;
import com.esri.insights.api.featurelayer.QueryResult;
import com.esri.insights.api.featurelayer.QueryToolChainBuilder;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.msgpack.MessagePackWriter;
import com.esri.insights.tools.QueryToolChain;
import com.google.common.collect.Iterables;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.servlet.ServletRequest;

public class Query
{

  /**
   * Supplies connectors by id, both for running tool chains and for the final query.
   */
  private final ConnectorStore connectorStore;

  public Query(ConnectorStore connectorStore)
  {
    this.connectorStore = connectorStore;
  }

  /**
   * Runs a tool chain against one dataset and returns whatever the chain holds under the last
   * tool's output dataset id. With an empty chain the input dataset comes back unchanged. The
   * result can be an ErrorResult or a Renderer rather than a Dataset, so callers check its type.
   */
  public static Result executeQueryTools(
      ConnectorStore connectorStore,
      String datasetId,
      Dataset dataset,
      List<ToolParameters> queryToolChain)
  {
    Result result;

    if (!queryToolChain.isEmpty())
    {
      QueryToolChain resultProvider = new QueryToolChain(queryToolChain);
      // Seeds the chain with the input dataset under datasetId before any tool runs.
      resultProvider.update(datasetId, dataset);

      ToolChainExecutor toolChainExecutor =
          new ToolChainExecutor(connectorStore);
      toolChainExecutor.executeSync(resultProvider);

      // Only the last tool's output is read, so earlier outputs are intermediate: for tools
      // writing "a" then "b", the result under "b" is returned.
      String outDatasetId = queryToolChain.get(queryToolChain.size() - 1)
          .getOutDataset();
      result = resultProvider.get(outDatasetId);
    }
    else
    {
      result = dataset;
    }
    return result;
  }

  /**
   * Writes every matching row of the resolved dataset to outputStream as MessagePack, with no
   * paging or ordering.
   */
  public void queryMsgPack(
      String datasetId,
      Dataset dataset,
      Map<String, String> parameters,
      List<ToolParameters> inputToolParameters,
      List<String> allFields,
      OutputStream outputStream)
  {
    QueryInput queryInput =
        createQueryInput(
            datasetId,
            dataset,
            parameters,
            inputToolParameters,
            allFields);

    // queryStream below receives no spatial reference, generalisation, precision, offset or count.
    // A request carrying any of them fails here rather than returning rows that ignore it.
    if (queryInput.queryParameters.getOutSR() != null)
    {
      throw new IllegalArgumentException("outSR unsupported");
    }
    if (queryInput.queryParameters.getMaxAllowableOffset() != null)
    {
      throw new IllegalArgumentException("maxAllowableOffset unsupported");
    }
    if (queryInput.queryParameters.getPrecision() != null)
    {
      throw new IllegalArgumentException("precision unsupported");
    }
    if (queryInput.queryParameters.getResultOffset() != null)
    {
      throw new IllegalArgumentException("resultOffset unsupported");
    }
    if (queryInput.queryParameters.getResultRecordCount() != null)
    {
      throw new IllegalArgumentException("resultRecordCount unsupported");
    }

    Connector connector =
        connectorStore.create(queryInput.dataset.getConnectorId());
    QueryService queryService = connector.getQueryService();

    MessagePackWriter writer =
        new MessagePackWriter(outputStream, queryInput.dataset, queryInput.outFields);

    try
    {
      // Each row the query service produces goes straight to the writer instead of being collected
      // first.
      Consumer<Object[]> rowWriter = writer::write;
      queryService.queryStream(
          queryInput.dataset,
          queryInput.outFields,
          null,
          null,
          rowWriter,
          QueryService.GeometryFormat.WKB,
          null,
          null);
      // close(null) ends a normal run. On failure the exception is handed to close rather than
      // rethrown, so this method reports failures only through what the writer does with it.
      writer.close(null);
    }
    catch (Exception e)
    {
      writer.close(e);
    }
  }

  /**
   * Unlike the stream path, this one honours ordering, resultOffset and resultRecordCount. It
   * shapes the returned feature set into a response through QueryResult, which also receives the
   * parsed parameters.
   */
  public Result queryFeatureSet(
      String datasetId,
      Dataset dataset,
      Map<String, String> parameters,
      List<ToolParameters> inputToolParameters,
      List<String> allFields)
  {
    QueryInput queryInput =
        createQueryInput(
            datasetId,
            dataset,
            parameters,
            inputToolParameters,
            allFields);

    Connector connector =
        connectorStore.create(queryInput.dataset.getConnectorId());
    QueryService queryService = connector.getQueryService();

    FeatureSet featureSet = queryService
        .query(
            queryInput.dataset,
            queryInput.outFields,
            queryInput.orderByFields,
            queryInput.queryParameters.getResultOffset(),
            queryInput.queryParameters.getResultRecordCount());

    return new QueryResult(queryInput.queryParameters).generate(featureSet);
  }

  /**
   * Resolves what to query. It picks the dataset, its fields and its ordering, after running any
   * tools the builder derives from the parameters. It throws InsightsException when the chain
   * yields an ErrorResult, and UnsupportedOperationException for any other non-dataset result.
   */
  private QueryInput createQueryInput(
      String datasetId,
      Dataset<?> dataset,
      Map<String, String> parameters,
      List<ToolParameters> inputToolParameters,
      List<String> allFields)
  {

    // With no field list given, every field name of the dataset is used as the set of available
    // fields.
    if (ListUtils.isEmpty(allFields))
    {

      List<? extends Field> fields = dataset.getFields();
      allFields = fields.stream()
          .map(f -> f.getName())
          .collect(Collectors.toList());
    }

    QueryParameters queryParameters = new QueryParameters(
        dataset,
        parameters,
        allFields);

    QueryToolChainBuilder queryToolChainBuilder =
        new QueryToolChainBuilder(
            dataset,
            datasetId,
            queryParameters,
            inputToolParameters);
    List<ToolParameters> queryToolChain = queryToolChainBuilder.build();

    Result result;
    List<String> outFields;
    List<OrderBy> orderByFields;

    // When tools ran, fields and ordering come from the builder, because the query now targets the
    // chain's output rather than the original dataset.
    if (!queryToolChain.isEmpty())
    {
      result =
          executeQueryTools(
              connectorStore,
              datasetId,
              dataset,
              queryToolChain);

      outFields = queryToolChainBuilder.getOutFields();
      orderByFields = queryToolChainBuilder.getOrderByFields();
    }
    else
    {
      result = dataset;
      outFields = queryParameters.getOutFields();
      orderByFields = queryParameters.getOrderByFields();
    }

    if (result instanceof Dataset)
    {
      return new QueryInput((Dataset<? extends Field>) result,
          outFields,
          orderByFields,
          queryParameters);
    }
    else if (result instanceof ErrorResult)
    {
      throw new InsightsException(((ErrorResult) result).getError());
    }
    else
    {
      throw new UnsupportedOperationException(
          "Invalid input result type to Query");
    }
  }

  /**
   * Appends a GenerateRenderer tool with a fresh random id to the caller's tools and runs the
   * whole chain. Since that tool is last, executeQueryTools returns its output, which must be a
   * Renderer.
   */
  public Renderer generateRenderer(
      String datasetId,
      Dataset dataset,
      GenerateRendererParameters generateRendererParameters,
      List<ToolParameters> inputToolParameters)
  {
    List<ToolParameters> toolParameters = ListUtils.newList(inputToolParameters);
    // The renderer reads the output of the last existing tool: with tools writing "a" then "b" it
    // reads "b", and with no tools it reads datasetId.
    String inDatasetId = ListUtils.isEmpty(toolParameters) ? datasetId
        : Iterables.getLast(toolParameters).getOutDataset();
    toolParameters.add(
        new GenerateRendererParameters(
            UUID.randomUUID().toString(),
            new GenerateRendererParameters.Params(
                inDatasetId,
                generateRendererParameters.getParams().getClassificationDef())));

    Result result =
        executeQueryTools(connectorStore, datasetId, dataset, toolParameters);

    if (result instanceof Renderer)
    {
      return (Renderer) result;
    }
    else
    {
      throw InsightsException
          .unknown("GenerateRenderer Tool did not return a Renderer");
    }
  }

  /**
   * Bundles what createQueryInput resolved, so both query paths use one dataset, field list,
   * ordering and parameter set.
   */
  private static final class QueryInput
  {

    private final Dataset<? extends Field> dataset;
    private final List<String> outFields;
    private final List<OrderBy> orderByFields;
    private final QueryParameters queryParameters;

    private QueryInput(
        Dataset<? extends Field> dataset,
        List<String> outFields,
        List<OrderBy> orderByFields,
        QueryParameters queryParameters)
    {
      this.dataset = dataset;
      this.outFields = ListUtils.newList(outFields);
      this.orderByFields = ListUtils.newList(orderByFields);
      this.queryParameters = queryParameters;
    }
  }

  /**
   * Copies a fixed set of query parameter names from the request. A name absent from the request
   * is still put, with a null value, so every key is always present.
   */
  public static Map<String, String> getQueryParameters(
      ServletRequest request)
  {
    Map<String, String> params = new HashMap();
    params.put("where", request.getParameter("where"));
    params.put("geometry", request.getParameter("geometry"));
    params.put("geometryType", request.getParameter("geometryType"));
    params.put("returnGeometry", request.getParameter("returnGeometry"));
    params.put("outFields", request.getParameter("outFields"));
    params.put("spatialRel", request.getParameter("spatialRel"));
    params.put(
        "maxAllowableOffset",
        request.getParameter("maxAllowableOffset"));
    params.put(
        "geometryPrecision",
        request.getParameter("geometryPrecision"));
    params.put("outSR", request.getParameter("outSR"));
    params.put("inSR", request.getParameter("inSR"));
    params.put(
        "returnDistinctValues",
        request.getParameter("returnDistinctValues"));
    params.put("returnIdsOnly", request.getParameter("returnIdsOnly"));
    params.put("returnCountOnly", request.getParameter("returnCountOnly"));
    params.put("returnExtentOnly", request.getParameter("returnExtentOnly"));
    params.put("orderByFields", request.getParameter("orderByFields"));
    params.put(
        "groupByFieldsForStatistics",
        request.getParameter("groupByFieldsForStatistics"));
    params.put("outStatistics", request.getParameter("outStatistics"));
    params.put("resultOffset", request.getParameter("resultOffset"));
    params.put(
        "resultRecordCount",
        request.getParameter("resultRecordCount"));
    params.put("boxSize", request.getParameter("boxSize"));

    return params;
  }
}
