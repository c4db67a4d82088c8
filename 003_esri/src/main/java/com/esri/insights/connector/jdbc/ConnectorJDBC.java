/*
 * Implements a JDBC-backed connector. Each instance holds a DataSource, a SQLRunnerJDBC over it,
 * the dialect and the connection details, and builds its query, catalog, extent and cardinality
 * services once in the constructor. Those services are shared with the tools it creates. The
 * connector also serves as its own tool factory and reference cleaner. createTool maps each
 * parameter type to a tool through a chain of instanceof checks, resolves input datasets through
 * the ResultProvider, and returns an empty Optional for any type it does not recognise. Datasets
 * read back from a workspace get a capability map that is computed once per dialect and
 * write-permission pair and kept in a static cache for sixty minutes.
 */
package com.esri.insights.connector.jdbc;

import com.esri.insights.api.Connector;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AddDataParameters;
import com.esri.insights.api.analysis.AddFeatureSetParameters;
import com.esri.insights.api.analysis.AggregateParameters;
import com.esri.insights.api.analysis.AppendGeometryParameters;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.CalcFieldParameters;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.HistogramParameters;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.api.analysis.OLSParameters;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.analysis.SpatialAggregateParameters;
import com.esri.insights.api.analysis.TimeSeriesParameters;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.metadata.CatalogServiceProvider;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.dataset.ConnectorCapability;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dialect.Capabilities;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.services.CardinalityServiceJDBC;
import com.esri.insights.connector.jdbc.services.CatalogServiceJDBC;
import com.esri.insights.connector.jdbc.services.ExtentServiceJDBC;
import com.esri.insights.connector.jdbc.services.FeatureSetImporter;
import com.esri.insights.connector.jdbc.services.HistogramService;
import com.esri.insights.connector.jdbc.services.IndexServiceJDBC;
import com.esri.insights.connector.jdbc.services.InsertServiceJDBC;
import com.esri.insights.connector.jdbc.services.QueryServiceJDBC;
import com.esri.insights.connector.jdbc.services.ReferenceCleanerService;
import com.esri.insights.connector.jdbc.services.TimeIntervalService;
import com.esri.insights.connector.jdbc.tools.AddDataTool;
import com.esri.insights.connector.jdbc.tools.AddFeatureSetTool;
import com.esri.insights.connector.jdbc.tools.AggregateTool;
import com.esri.insights.connector.jdbc.tools.AppendGeometryTool;
import com.esri.insights.connector.jdbc.tools.BufferTool;
import com.esri.insights.connector.jdbc.tools.CalcFieldTool;
import com.esri.insights.connector.jdbc.tools.CreateTableTool;
import com.esri.insights.connector.jdbc.tools.FilterTool;
import com.esri.insights.connector.jdbc.tools.FindNearestTool;
import com.esri.insights.connector.jdbc.tools.ForecastTool;
import com.esri.insights.connector.jdbc.tools.GenerateRendererTool;
import com.esri.insights.connector.jdbc.tools.GeometricPropertiesTool;
import com.esri.insights.connector.jdbc.tools.HistogramTool;
import com.esri.insights.connector.jdbc.tools.JoinTool;
import com.esri.insights.connector.jdbc.tools.LocateCoordinateTool;
import com.esri.insights.connector.jdbc.tools.MovingAverageTool;
import com.esri.insights.connector.jdbc.tools.OLSTool;
import com.esri.insights.connector.jdbc.tools.STLTool;
import com.esri.insights.connector.jdbc.tools.SpatialAggregateTool;
import com.esri.insights.connector.jdbc.tools.TimeSeriesTool;
import com.esri.insights.connector.jdbc.tools.TrendlineToolLinear;
import com.esri.insights.connector.jdbc.tools.TrendlineToolPolynomial;
import com.esri.insights.connector.jdbc.tools.boxplot.BoxPlotJavaTool;
import com.esri.insights.connector.jdbc.tools.boxplot.BoxPlotSQLTool;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.tools.AppendTool;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;

public class ConnectorJDBC implements Connector<DatasetJDBC>,
   CatalogServiceProvider,
   ToolFactory,
   ReferenceCleaner {

  /**
   * Shared by every connector instance. The key pairs the dialect with whether the connection
   * details allow writing, so two connectors with an equal dialect and the same permission reuse
   * one map.
   */
  private static final Cache<Pair<SQLDialect, Boolean>, Map<ConnectorCapability, Boolean>> CAPABILITIES = 
      CacheBuilder.newBuilder().expireAfterWrite(60, TimeUnit.MINUTES).build();

  private final String id;
  private final DataSource datasource;
  private final SQLRunnerJDBC sqlRunner;
  private final SQLDialect sqlDialect;
  private final ConnectionDetails connectionDetails;

  private final CatalogServiceJDBC catalogService;

  private final QueryServiceJDBC queryService;
  
  private final ExtentServiceJDBC extentService;

  private final CardinalityServiceJDBC cardinalityService;

  public ConnectorJDBC(String id, DataSource datasource, ConnectionProperties properties,
                       SQLDialect sqlDialect, ConnectionDetails connectionDetails) {
    this.id = id;
    this.datasource = datasource;
    this.sqlRunner = new SQLRunnerJDBC(datasource, sqlDialect);
    this.sqlDialect = sqlDialect;
    this.connectionDetails = connectionDetails;
    // getSqlRunner() returns the field assigned a few lines above, so that assignment must stay
    // before this one or the query service would receive null.
    this.queryService = new QueryServiceJDBC(this, getSqlRunner(), this.sqlDialect);
    // Reads the catalog straight from the DataSource rather than through sqlRunner, and skips the
    // schemas that the connection properties exclude.
    this.catalogService = new CatalogServiceJDBC(datasource, true, this.sqlDialect, properties.getExcludedSchemas());
    this.extentService = new ExtentServiceJDBC(
        this.sqlDialect, sqlRunner);
    this.cardinalityService = new CardinalityServiceJDBC(sqlRunner, sqlDialect);
   }

  /**
   * Produces a map with an entry for every ConnectorCapability, so later lookups never miss. For
   * example, if the provider returns only A and the enum holds A, B and C, the result is {A:true,
   * B:false, C:false}.
   */
  private static Map<ConnectorCapability, Boolean> buildCapabilities(
      SQLDialect dialect, ConnectionDetails details) {
    try {
      Pair<SQLDialect, Boolean> key = Pair.of(dialect, details.hasWritePermission());
      // The loader runs only on a cache miss. Anything it throws is wrapped in ExecutionException,
      // which the catch below rethrows as an InsightsException.
      return CAPABILITIES.get(key, () -> {
        Map<ConnectorCapability, Boolean> capabilities = new EnumMap<>(ConnectorCapability.class);
        ConnectorCapabilityProvider.getSupportedCapabilities(key.getLeft(), key.getRight()).forEach(c -> capabilities.put(c, true));

        // Fills in false for every capability the provider did not list, which gives the full
        // coverage described above.
        Arrays.stream(ConnectorCapability.values()).forEach(c -> {
          if (!capabilities.containsKey(c)) {
            capabilities.put(c, false);
          }
        });
        return capabilities;
      });
    } catch (ExecutionException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Removes both cached maps for the dialect, so the next buildCapabilities call recomputes it
   * whatever the write permission.
   */
  public static void invalidateCapability(SQLDialect dialect) {
    // cache keys pair the dialect with the write permission flag
    CAPABILITIES.invalidate(Pair.of(dialect, Boolean.TRUE));
    CAPABILITIES.invalidate(Pair.of(dialect, Boolean.FALSE));
  }

  public SQLRunnerJDBC getSqlRunner() {
    return sqlRunner;
  }

  public DataSource getDataSource() {
    return datasource;
  }

  public SQLDialect getSQLDialect() {
    return sqlDialect;
  }

  public ConnectionDetails getConnectionDetails() {
    return connectionDetails;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public ToolFactory getToolFactory() {
    return this;
  }

  @Override
  public ReferenceCleaner getReferenceCleaner() {
    return this;
  }

  @Override
  public QueryService<DatasetJDBC> getQueryService() {
    return queryService;
  }
  
  public ExtentServiceJDBC getExtentService(){
    return this.extentService;
  }

  @Override
  public InsertService<DatasetJDBC> getInsertService() {
    // Unlike the other services, a new InsertServiceJDBC is built on every call.
    return new InsertServiceJDBC(sqlDialect, this, sqlRunner);
  }

  @Override
  public @Nullable CatalogServiceJDBC getCatalogService() {
    return catalogService;
  }

  @Override
  public void deleteReferences(List<Reference> references) {
    // A new cleaner is built per call. It receives the connection details along with the dialect
    // and runner.
    new ReferenceCleanerService(sqlDialect, sqlRunner, connectionDetails).deleteReferences(references);
  }

  /**
   * The checks run in a fixed order and the first matching parameter type wins. Several branches
   * call sqlDialect.assertCapabilities before building their tool, and types that no branch
   * matches fall through to an empty Optional.
   */
  @Override
  public Optional<Tool> createTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {
    // The input data comes directly from the parameters, not from the ResultProvider.
    if(toolParameters instanceof AddDataParameters){
          final AddDataTool addDataTool = new AddDataTool(((AddDataParameters) toolParameters).getParams().getData(),
                  sqlDialect, catalogService, extentService);
          return Optional.of(addDataTool);
    }

    if(toolParameters instanceof AddFeatureSetParameters) {
      return Optional.of(createAddFeatureSet((AddFeatureSetParameters) toolParameters));
    }
    if (toolParameters instanceof HistogramParameters) {
      final DatasetJDBC dataset =
              getDataset(resultProvider, ((HistogramParameters) toolParameters).getParams().getDataset());
      return Optional.of(new HistogramTool(dataset, (HistogramParameters) toolParameters,
              sqlDialect, new HistogramService(sqlRunner, sqlDialect)));
    }

    if (toolParameters instanceof FilterParameters) {
      // The filter tool receives the ResultProvider itself and resolves its own input. The same
      // holds for the aggregate tool below.
      FilterTool filterTool = new FilterTool((FilterParameters) toolParameters, sqlDialect, sqlRunner, connectionDetails, extentService, resultProvider, this.id);
      return Optional.of(filterTool);
    }

    if (toolParameters instanceof AggregateParameters) {
      return Optional.of(new AggregateTool((AggregateParameters) toolParameters, resultProvider, sqlDialect));
    }

    if (toolParameters instanceof AppendParameters) {
      return createAppendTool((AppendParameters) toolParameters, resultProvider);
    }

    if (toolParameters instanceof AppendGeometryParameters) {
      AppendGeometryParameters.Params params = ((AppendGeometryParameters) toolParameters).getParams();
      // Both inputs are resolved from earlier results. Unlike the join, spatial aggregate and find
      // nearest branches, no same-connector check is made here.
      Dataset<? extends Field> dataset = getDataset(resultProvider, params.getDataset());
      Dataset<? extends Field> appendDataset = getDataset(resultProvider, params.getGeometryDataset());

      return Optional.of(new AppendGeometryTool(
              dataset,
              appendDataset,
              (AppendGeometryParameters) toolParameters,
              sqlRunner,
              sqlDialect,
              connectionDetails.getDefaultSchema(),
              new IndexServiceJDBC(sqlDialect, sqlRunner, this.id)));
    }

    if (toolParameters instanceof BoxPlotParameters) {
      return createBoxPlotTool(resultProvider, (BoxPlotParameters) toolParameters);
    }

    if (toolParameters instanceof CalcFieldParameters) {
      CalcFieldParameters calcFieldParameters = (CalcFieldParameters) toolParameters;
      // The calculations are passed alongside the resolved dataset, and the tool runs its SQL
      // through the shared runner.
      return Optional.of(
              new CalcFieldTool(getDataset(resultProvider, calcFieldParameters.getParams().getDataset()),
                      calcFieldParameters.getParams().getCalculations(),
                      sqlDialect, sqlRunner));
    }

    if (toolParameters instanceof JoinParameters) {
      return createJoinTool(toolParameters, resultProvider, sqlDialect);
    }

    if (toolParameters instanceof TimeSeriesParameters) {
      TimeSeriesParameters parameters = (TimeSeriesParameters) toolParameters;
      return Optional.of(
          new TimeSeriesTool(
              getDataset(resultProvider, parameters.getParams().getDataset()),
              sqlDialect,
              parameters,
              new TimeIntervalService(sqlRunner, sqlDialect))
      );
    }

    if (toolParameters instanceof TrendLineParameters) {
      return Optional.of(createTrendlineTool(
          toolParameters, resultProvider, sqlRunner, sqlDialect));
    }

    if (toolParameters instanceof OLSParameters) {
      // OLS is built only after the dialect is asserted to support window functions. Moving
      // average below makes the same assertion.
      sqlDialect.assertCapabilities(List.of(Capabilities.WINDOW_FUNCTIONS));
      OLSParameters olsParameters = (OLSParameters) toolParameters;
      return Optional.of(
          new OLSTool(
              getDataset(resultProvider, olsParameters.getParams().getDataset()),
              olsParameters.getParams(),
              sqlRunner,
              sqlDialect)
              );
    }

    if (toolParameters instanceof MovingAverageParameters) {
      sqlDialect.assertCapabilities(List.of(Capabilities.WINDOW_FUNCTIONS));
      MovingAverageParameters parameters = (MovingAverageParameters) toolParameters;
      return Optional.of(
          new MovingAverageTool(
              getDataset(resultProvider, parameters.getParams().getDataset()),
              parameters, sqlDialect)
              );
    }
    
    if(toolParameters instanceof STLParameters) {
      STLParameters params = (STLParameters) toolParameters;
      return Optional.of(new STLTool(getDataset(resultProvider, params.getParams().getDataset()), params, sqlDialect)) ;
    }

    if(toolParameters instanceof ForecastParameters) {
      ForecastParameters params = (ForecastParameters) toolParameters;
      return Optional.of(new ForecastTool(getDataset(resultProvider, params.getParams().getDataset()), params, sqlDialect)) ;
      
    }

    if (toolParameters instanceof SpatialAggregateParameters) {
       // Spatial support is asserted before either dataset is resolved.
       sqlDialect.assertCapabilities(List.of(Capabilities.SPATIAL_SUPPORT) );
       
       SpatialAggregateParameters.Params params = ((SpatialAggregateParameters) toolParameters).getParams();
       
       DatasetJDBC pointDataset = getDataset(resultProvider, params.getDataset());
       DatasetJDBC polygonDataset = getDataset(resultProvider, params.getPolygonDataset());

       // Both the point and the polygon datasets must come from the same connector.
       checkSameConnector(pointDataset, polygonDataset);

       return Optional.of(new SpatialAggregateTool(params, pointDataset, polygonDataset,
              sqlDialect, sqlRunner, connectionDetails, extentService, this.id));
    }

    if (toolParameters instanceof LocateParameters) {
      LocateParameters params = (LocateParameters) toolParameters;
      // The params are cast to the coordinate form of locate parameters before the tool is built.
      return Optional.of(new LocateCoordinateTool(getDataset(resultProvider, params.getParams().getDataset()), (LocateParameters.LocateCoordinateParameters) params.getParams(), sqlDialect, sqlRunner, this.id,
          connectionDetails));
    }

    if (toolParameters instanceof FindNearestParameters) {
      FindNearestParameters.Params params = ((FindNearestParameters) toolParameters).getParams();

       DatasetJDBC dataset = getDataset(resultProvider, params.getDataset());
       DatasetJDBC nearDataset = getDataset(resultProvider, params.getNearDataset());

       // The input and near datasets must share a connector id, as in the spatial aggregate
       // branch.
       checkSameConnector(dataset, nearDataset);

       return Optional.of(new FindNearestTool(sqlDialect, sqlRunner, dataset,
              nearDataset, ((FindNearestParameters) toolParameters).getParams(),
              connectionDetails, extentService, cardinalityService, this.id));
    }

    if (toolParameters instanceof GenerateRendererParameters) {
      GenerateRendererParameters.Params params = ((GenerateRendererParameters) toolParameters).getParams();
      DatasetJDBC dataset = getDataset(resultProvider, params.getDataset());

      // Only the dataset and its classification definition are handed on. Connection details and
      // the connector id are not needed here.
      return Optional.of(new GenerateRendererTool(sqlDialect, dataset, sqlRunner, params.getClassificationDef()));
    }
    
    if( toolParameters instanceof GeometricPropertiesParameters) {
      GeometricPropertiesParameters geometricPropertiesParameters = (GeometricPropertiesParameters) toolParameters;
      DatasetJDBC dataset = getDataset(resultProvider, geometricPropertiesParameters.getParams().getDataset());
      return Optional.of(new GeometricPropertiesTool(dataset, geometricPropertiesParameters.getParams(), sqlDialect, sqlRunner, connectionDetails, this.id));
    }
    
    if(toolParameters instanceof BufferParameters){
      BufferParameters.Params params = ((BufferParameters) toolParameters).getParams();
      DatasetJDBC dataset = getDataset(resultProvider, params.getDataset());
      // The buffer tool shares the extent service and is tagged with this connector's id.
      return Optional.of(new BufferTool(sqlDialect, sqlRunner, connectionDetails, extentService, dataset, params, this.id));
    }

    if(toolParameters instanceof CreateTableParameters) {
      CreateTableParameters parameters = (CreateTableParameters) toolParameters;
      // New tables are created in the default schema from the connection details.
      return Optional.of(new CreateTableTool(parameters, this.getId(), sqlRunner, sqlDialect, connectionDetails.getDefaultSchema() ));
    }

    // Reached for any parameter type not matched above.
    return Optional.empty();
  }


  private AddFeatureSetTool createAddFeatureSet(AddFeatureSetParameters addFeatureSet) {
    return new AddFeatureSetTool(new FeatureSetImporter(addFeatureSet.getParams().getFeatureSet(), this));
  }

  /**
   * get(0) throws when the join list is empty. Only the right dataset of that first entry is
   * resolved.
   */
  private Optional<Tool> createJoinTool(ToolParameters toolParameters, ResultProvider resultProvider, SQLDialect sqlDialect) {

    final JoinParameters.Params joinParameters = ((JoinParameters) toolParameters).getParams();

    // Only the first join is used
    JoinParameters.JoinInfo join = joinParameters.getJoin().get(0);

    try
    {
      DatasetJDBC left = getDataset(resultProvider, joinParameters.getLeftDataset());
      DatasetJDBC right = getDataset(resultProvider, joinParameters.getJoin().get(0).getRightDataset());

      // Joining datasets from different connectors raises the mixed-datasets error, which is not
      // UNEXPECTED_RESULT and so passes out of the catch below.
      checkSameConnector(left, right);

      return Optional.of(new JoinTool(sqlDialect, sqlRunner, left, right, join,
          joinParameters.isIgnoreCasingAndWhitespace(), connectionDetails, cardinalityService, extentService, this.id));
    }
    catch (InsightsException e)
    {
      // Only the UNEXPECTED_RESULT code is turned into an empty Optional. Every other
      // InsightsException from resolving datasets or building the tool is rethrown.
      if (e.getError().getCode() == Errors.UNEXPECTED_RESULT.getCode())
      {
        return Optional.empty();
      }

      throw InsightsException.propagate(e);
    }
  }

  /**
   * For example, a non-exponential type with order 2 takes the polynomial path, which first
   * asserts window-function support. An exponential type, or an order of null or 1, builds the
   * linear tool and makes no capability check.
   */
  private static Tool createTrendlineTool(
      ToolParameters toolParameters, ResultProvider resultProvider,
      SQLRunner sqlRunner, SQLDialect sqlDialect) {
    TrendLineParameters trendLineParameters = (TrendLineParameters) toolParameters;
    if (trendLineParameters.getParams().getType() != TrendLineParameters.TrendLineType.EXPONENTIAL &&
        trendLineParameters.getParams().getOrder() != null && trendLineParameters.getParams().getOrder() != 1)
        {
          sqlDialect.assertCapabilities(List.of(Capabilities.WINDOW_FUNCTIONS));
          return new TrendlineToolPolynomial(
              getDataset(resultProvider, trendLineParameters.getParams().getDataset()),
              trendLineParameters, sqlRunner,  sqlDialect);
      }
    return new TrendlineToolLinear(
        getDataset(resultProvider, trendLineParameters.getParams().getDataset()),trendLineParameters.getParams(), sqlRunner, sqlDialect);
  }

  /**
   * The target must be a CreateTableResult made by this connector. For example, a table whose
   * connector id differs from this id gives an empty Optional instead of a tool.
   */
  private Optional<Tool> createAppendTool(AppendParameters appendParameters, ResultProvider resultProvider) {
    String datasetId = appendParameters.getParams().getDataset();
    com.esri.insights.api.CreateTableResult table = resultProvider.get(datasetId, CreateTableResult.class);
    if (getId().equals(table.getConnectorId())) {
      // getInsertService() creates a fresh insert service for this append.
      return Optional.of(new AppendTool<>(getInsertService(), datasetId, table, appendParameters));
    }
    return Optional.empty();
  }

  /**
   * When the dialect supports both common table expressions and window functions, the statistics
   * are computed in SQL. Otherwise the Java tool, which receives the runner, does the work.
   */
  private Optional<Tool> createBoxPlotTool(ResultProvider resultProvider, BoxPlotParameters toolParameters) {
    DatasetJDBC inDataset = resultProvider.get(toolParameters.getParams().getDataset(), DatasetJDBC.class);
    if (sqlDialect.supportCapability(Capabilities.COMMON_TABLE_EXPRESSION) &&
        sqlDialect.supportCapability(Capabilities.WINDOW_FUNCTIONS)) {
      return Optional.of(new BoxPlotSQLTool(inDataset, toolParameters.getParams(), sqlDialect));
    } else {
      return Optional.of(new BoxPlotJavaTool(inDataset, toolParameters.getParams(), sqlRunner, sqlDialect));
    }
  }

  /**
   * Resolves an earlier result by id as a DatasetJDBC. Every dataset lookup in createTool goes
   * through this helper, except in the box plot branch.
   */
  private static DatasetJDBC getDataset(ResultProvider resultProvider, String dataset) {
    return resultProvider.get(dataset, DatasetJDBC.class);
  }

  /**
   * Only DatasetJDBC results are rebuilt, with a copy carrying the cached capability map for this
   * dialect and write permission. Any other result is returned unchanged.
   */
  @Override
  public Result afterGetResultFromWorkspace(Result result, String id) {
    if (result instanceof DatasetJDBC) {
      return new DatasetJDBC.Builder((DatasetJDBC) result)
          .withDatasetCapability(buildCapabilities(this.sqlDialect, this.connectionDetails))
          .build();
    }
    return result;
  }

  /**
   * A null connector id on either side raises IllegalStateException. For example, ids "a" and "b"
   * raise the mixed-datasets error, while "a" and "a" pass.
   */
  private static void checkSameConnector(DatasetJDBC left, DatasetJDBC right) {
    if (left.getConnectorId() == null || right.getConnectorId() == null) {
      throw new IllegalStateException("in- datasets must not be null");
    }

    if (!left.getConnectorId().equals(right.getConnectorId())) {
      throw Errors.INVALID_OPERATIONS_ON_MIXED_DATESETS.exception();
    }
  }
}
