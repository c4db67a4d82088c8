/*
 * Turns analysis requests into tools that run against a single SQL Server connector. createTool is
 * the only entry point: it picks a factory method from the runtime type of the parameters, and for
 * some requests it first calls requires(WORKSPACE) on the given execution type. Each factory
 * method looks up its input datasets through the ResultProvider by id. It then wires in services
 * taken from the connector, such as the SQL runner, dataset importer and index, extent and
 * projection services. Many tools are built only when the connector has write permission;
 * otherwise the factory method returns null, which createTool turns into an empty Optional.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.common.renderer.RendererUtil;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AddFeatureSetParameters;
import com.esri.insights.api.analysis.AggregateParameters;
import com.esri.insights.api.analysis.AppendGeometryParameters;
import com.esri.insights.api.analysis.AppendParameters;
import com.esri.insights.api.analysis.BoxPlotParameters;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.CalcFieldParameters;
import com.esri.insights.api.analysis.CheckGeometricPropertiesSupportParameters;
import com.esri.insights.api.analysis.CopyParameters;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.HistogramParameters;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.MeanCenterParameters;
import com.esri.insights.api.analysis.MovingAverageParameters;
import com.esri.insights.api.analysis.OLSParameters;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.analysis.SpatialAggregateParameters;
import com.esri.insights.api.analysis.TimeSeriesParameters;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.SqlServerConnector;
import com.esri.insights.sqlserver.SqlServerServiceBundle;
import com.esri.insights.sqlserver.TimeIntervalService;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.tools.featurelayer.GenerateRendererTool;
import com.esri.insights.sqlserver.tools.toolutils.FeatureSetImporter;
import com.esri.insights.tools.AppendTool;

import java.util.Optional;

/**
 * Creates tools that run against a SQL Server connector.
 */
public abstract class SqlServerToolFactory implements ToolFactory {
  /**
   * Shared with subclasses. Every factory method reads permissions, the connector id and services
   * from this connector at the moment a tool is created, not at construction.
   */
  protected final SqlServerConnector connector;
  /**
   * Captured once in the constructor from the connector and used only to supply the request
   * service to the density tool.
   */
  private final SqlServerServiceBundle services;

  public SqlServerToolFactory(SqlServerConnector connector) {
    this.connector = connector;
    this.services = connector.getServices();
  }

  /**
   * Resolves an earlier result by its id, requesting it as a Dataset. This lets any upstream
   * result, whatever its concrete dataset type, be used as a tool input.
   */
  protected static Dataset<? extends Field> getDataset(ResultProvider resultProvider, String dataset) {
    return resultProvider.get(dataset, Dataset.class);
  }

  /**
   * Dispatch runs in the order of the if-chain, so the first matching instanceof wins. Two cases
   * both produce an empty Optional: parameter types that are not handled, and handled types whose
   * factory refused (returned null). Callers therefore cannot tell the two cases apart from the
   * return value.
   */
  @Override
  public Optional<Tool> createTool(ToolParameters toolParameters,
                                   ResultProvider resultProvider,
                                   ExecutionType executionType) {
    // Starts as null and stays null when a factory method declines. The locate branch also passes
    // this null in as its fallback value.
    Tool tool = null;
    if (toolParameters instanceof CalcFieldParameters) {
      tool = createCalculateFieldTool(resultProvider, (CalcFieldParameters)toolParameters);
    } else if (toolParameters instanceof FilterParameters) {
      // The dataset importer is passed in from here. createFilter can then run with an importer
      // other than the connector's when a subclass calls it directly.
      tool = createFilter((FilterParameters)toolParameters, resultProvider, executionType, connector.getDatasetImporter());
    } else if (toolParameters instanceof AggregateParameters) {
      tool = createAggregate((AggregateParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof JoinParameters) {
      // Spatial joins require WORKSPACE
      boolean spatialDatasetJoin = ((JoinParameters)toolParameters).getParams().hasSpatialJoin();
      // Only spatial joins tighten the execution type. Attribute joins keep whatever execution
      // type the caller asked for.
      if (spatialDatasetJoin) {
        executionType.requires(ExecutionType.WORKSPACE);
      }

      // Materialization is always off for tools built through this dispatch.
      tool = createJoinTool((JoinParameters)toolParameters, resultProvider, false);
    } else if (toolParameters instanceof GenerateRendererParameters) {
      tool = createGenerateRenderer((GenerateRendererParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof HistogramParameters) {
      tool = createHistogram((HistogramParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof AddFeatureSetParameters) {
      // The execution type is tightened before the tool is built. This happens in every branch
      // that calls requires, even when the factory method then returns null for lack of write
      // permission.
      executionType.requires(ExecutionType.WORKSPACE);
      tool = createAddFeatureSet((AddFeatureSetParameters)toolParameters);
    } else if (toolParameters instanceof LocateParameters && ((LocateParameters<?>) toolParameters).getParams() instanceof LocateParameters.LocateCoordinateParameters) {
      // Only coordinate-based locate requests reach here. Other LocateParameters fail this
      // condition and fall through to the later branches.
      executionType.requires(ExecutionType.WORKSPACE);
      tool = createLocateTool((LocateParameters)toolParameters, resultProvider, tool);
    } else if (toolParameters instanceof BoxPlotParameters) {
      tool = createBoxPlotTool((BoxPlotParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof OLSParameters) {
      tool = createOLSTool((OLSParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof TrendLineParameters) {
      tool = createTrendlineTool((TrendLineParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof BufferParameters) {
      executionType.requires(ExecutionType.WORKSPACE);
      tool = createBufferTool((BufferParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof TimeSeriesParameters) {
      tool = createTimeseries((TimeSeriesParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof STLParameters) {
      tool = createSTLTool((STLParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof ForecastParameters) {
      tool = createForecastTool((ForecastParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof SnapshotParameters) {
      executionType.requires(ExecutionType.WORKSPACE);
      tool = createSnapshotTool((SnapshotParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof SpatialAggregateParameters) {
      executionType.requires(ExecutionType.WORKSPACE);
      tool = createSpatialAggregateTool((SpatialAggregateParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof CalcDensityParameters) {
      executionType.requires(ExecutionType.WORKSPACE);
      tool = createCalcDensityTool((CalcDensityParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof CreateTableParameters) {
      executionType.requires(ExecutionType.WORKSPACE);
      tool = createTableTool((CreateTableParameters)toolParameters);
    } else if (toolParameters instanceof AppendParameters) {
      tool = createAppendTool((AppendParameters)toolParameters, resultProvider);
    } else if (toolParameters instanceof CopyParameters) {
      tool = createCopyTool((CopyParameters)toolParameters, resultProvider, connector.getDatasetImporter());
    } else if (toolParameters instanceof AppendGeometryParameters) {
      tool = createAppendGeometryTool((AppendGeometryParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof GeometricPropertiesParameters) {
      tool = createGeometricPropertiesTool((GeometricPropertiesParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof CheckGeometricPropertiesSupportParameters) {
      tool = createCheckGeometricProperties((CheckGeometricPropertiesSupportParameters) toolParameters, resultProvider);
    } else if (toolParameters instanceof MeanCenterParameters) {
      tool = createMeanCenterTool((MeanCenterParameters) toolParameters, resultProvider, connector.getDatasetImporter());
    }else if(toolParameters instanceof MovingAverageParameters)
    {
      tool = createMovingAverageTool(resultProvider, (MovingAverageParameters) toolParameters);
    }
    else {
      // unsupported parameters
      return Optional.empty();
    }

    // ofNullable is needed because several factory methods return null when the connector lacks
    // write permission or the inputs belong to another connector.
    return Optional.ofNullable(tool);
  }

  /**
   * Returns the fallback tool passed in, which is null from createTool, when the connector cannot
   * write. Otherwise it builds a coordinate locate tool backed by the SQL runner, importer and
   * index service.
   */
  private Tool createLocateTool(LocateParameters toolParameters, ResultProvider resultProvider, Tool tool) {
    // The cast relies on createTool having already checked that the inner params are
    // LocateCoordinateParameters.
    final LocateParameters.LocateCoordinateParameters parameters = (LocateParameters.LocateCoordinateParameters) toolParameters.getParams();
    if (connector.hasWritePermission()) {
      tool = new LocateCoordinatesToolMSSQL(resultProvider.get(parameters.getDataset(), Dataset.class),
              parameters,
              connector.getSqlRunner(),
              connector.getDatasetImporter(),
              connector.getIndexService());
    }
    return tool;
  }

  /**
   * Gated on write permission like the geometric properties tool itself. The check tool receives
   * only the dataset and params, with no connector services.
   */
  protected Tool createCheckGeometricProperties(CheckGeometricPropertiesSupportParameters geometricPropertiesParameters, ResultProvider resultProvider) {

    if (connector.hasWritePermission()) {
      final Dataset<? extends Field> dataset = getDataset(resultProvider, geometricPropertiesParameters.getParams().getDataset());
      CheckGeometricPropertiesSupportParameters.Params params = geometricPropertiesParameters.getParams();
      return new CheckGeometricPropertiesTool(dataset, params);
    }
    else
      return null;
  }

  /**
   * Needs the SQL runner and importer, so it is refused with null when the connector cannot write.
   */
  protected Tool createGeometricPropertiesTool(GeometricPropertiesParameters geometricPropertiesParameters, ResultProvider resultProvider) {
    if (connector.hasWritePermission()) {
      final Dataset<? extends Field> dataset = getDataset(resultProvider, geometricPropertiesParameters.getParams().getDataset());
      return new GeometricPropertiesTool(dataset, geometricPropertiesParameters.getParams(), connector.getDatasetImporter(), connector.getSqlRunner());
    } else
      return null;
  }

  /**
   * The connector id handed to the table tool matters later: createAppendTool compares a
   * CreateTableResult's connector id with this same connector's id.
   */
  protected Tool createTableTool(CreateTableParameters createTableParameters) {
    if (!connector.hasWritePermission()) {
      return null;
    }
    return new CreateTableTool(connector.getSqlRunner(), createTableParameters, connector.getId());
  }

  /**
   * Appends only into tables whose CreateTableResult names this connector. For example, a table
   * created on connector A and appended through connector B's factory yields null, so no tool is
   * built. The dataset id is looked up as a CreateTableResult, not as a Dataset.
   */
  protected Tool createAppendTool(AppendParameters appendParameters,
                                  ResultProvider resultProvider) {
    String datasetId = appendParameters.getParams().getDataset();
    CreateTableResult table = resultProvider.get(datasetId, CreateTableResult.class);
    if (connector.getId().equals(table.getConnectorId())) {
      return new AppendTool<>(connector.getInsertService(),
                              datasetId, table, appendParameters);
    }
    return null;
  }

  /**
   * No permission check. Aggregation only needs the source dataset and the importer.
   */
  protected Tool createAggregate(AggregateParameters toolParameters, ResultProvider resultProvider) {
    final Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new AggregateTool(dataset, toolParameters, connector.getDatasetImporter());
  }

  /**
   * Declared to return HistogramTool rather than Tool. Like aggregate, it is created regardless of
   * write permission.
   */
  private HistogramTool createHistogram(HistogramParameters toolParameters, ResultProvider resultProvider){
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new HistogramTool(dataset, toolParameters, connector.getDatasetImporter());
  }

  /**
   * Needs both a point dataset and a polygon dataset from the provider. Both are resolved only
   * after the write-permission check passes.
   */
  private Tool createSpatialAggregateTool(SpatialAggregateParameters toolParameters, ResultProvider resultProvider) {
    if (!connector.hasWritePermission()) {
      return null;
    }

    SpatialAggregateParameters.Params params = toolParameters.getParams();
    Dataset<? extends Field> dataset = getDataset(resultProvider, params.getDataset());
    Dataset<? extends Field> polygonDataset = getDataset(resultProvider, params.getPolygonDataset());
    return new SpatialAggregateTool(params, dataset, polygonDataset, connector.getSqlRunner(), connector.getDatasetImporter(),
                                    connector.getProjectService(), connector.getExtentService(), connector.getIndexService());

  }

  /**
   * A fresh TimeIntervalService is built over the connector's SQL runner for each time-series
   * tool, so no interval service is shared between tools.
   */
  private Tool createTimeseries(TimeSeriesParameters toolParameters, ResultProvider resultProvider){
    return new TimeseriesTool(getDataset(resultProvider, toolParameters.params.getDataset()),
                              toolParameters,
                              new TimeIntervalService(connector.getSqlRunner()),
                              connector.getIndexService(),
                              connector.getDatasetImporter());
  }

  /**
   * STL and forecast tools both receive the connector id along with the SQL runner.
   */
  private Tool createSTLTool(STLParameters toolParameters, ResultProvider resultProvider) {
    return new STLTool(getDataset(resultProvider, toolParameters.params.getDataset()),
                       toolParameters,
                       connector.getSqlRunner(),
                       connector.getId());
  }

  private Tool createForecastTool(ForecastParameters toolParameters, ResultProvider resultProvider) {
    return new ForecastTool(getDataset(resultProvider, toolParameters.params.getDataset()),
                            toolParameters,
                            connector.getSqlRunner(),
                            connector.getId());
  }

  /**
   * No write-permission check here. createTool has already required a WORKSPACE execution type for
   * this request. The importer writes the incoming feature set through the connector's data source
   * under the connector's id.
   */
  protected Tool createAddFeatureSet(AddFeatureSetParameters toolParameters) {
    return new AddFeatureSetTool(new FeatureSetImporter(toolParameters.getParams().getFeatureSet(),
                                                        connector.getDataSource(),
                                                        connector.getId()));
  }

  /**
   * The dataset is requested as SqlServerDataset rather than the generic Dataset. The renderer
   * tool therefore depends on the provider holding that concrete type under the given id.
   */
  private Tool createGenerateRenderer(GenerateRendererParameters toolParameters, ResultProvider resultProvider){
    SqlServerDataset dataset = resultProvider.get(toolParameters.getParams().getDataset(), SqlServerDataset.class);
    return new GenerateRendererTool(connector.getSqlRunner(), toolParameters, dataset, new RendererUtil());
  }

  /**
   * Only the calculation list from the params is passed on, together with the SQL runner and the
   * importer.
   */
  private Tool createCalculateFieldTool(ResultProvider resultProvider, CalcFieldParameters toolParameters) {
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new CalcFieldTool(dataset, toolParameters.getParams().getCalculations(), connector.getSqlRunner(), connector.getDatasetImporter());
  }
  private Tool  createMovingAverageTool(ResultProvider resultProvider, MovingAverageParameters toolParameters) {
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new MovingAverageTool(dataset, toolParameters, connector.getDatasetImporter());
  }
  /**
   * The importer is supplied by the caller. createTool passes the connector's own importer.
   */
  private Tool createCopyTool(CopyParameters parameters, ResultProvider resultProvider, DatasetImporterSqlServer datasetImporter) {
    if (!connector.hasWritePermission()) {
      return null;
    }

    Dataset<? extends Field> ds = getDataset(resultProvider, parameters.getParams().getDataset());
    return new CopyTool(ds, datasetImporter);
  }

  /**
   * Two conditions must both hold for a filter that references another spatial dataset: the
   * execution type must be exactly WORKSPACE, and the connector must be able to write. A spatial
   * filter under any other execution type returns null. Non-spatial filters are built in every
   * case.
   */
  protected FilterTool createFilter(FilterParameters parameters,
                                    ResultProvider provider,
                                    ExecutionType executionType, DatasetImporterSqlServer datasetImporter) {
    if (parameters.getParams().hasSpatialDatasetFilter()) {
      if (executionType != ExecutionType.WORKSPACE || !connector.hasWritePermission()) {
        return null;
      }
    }
    return new FilterTool(parameters,
                          provider,
                          connector.getIndexService(),
                          connector.getExtentService(),
                          connector.getProjectService(),
                          connector.getSqlRunner(),
                          executionType, datasetImporter);
  }

  /**
   * Only the first entry of the join list is used, both to find the right dataset and to build the
   * tool. An empty join list makes get(0) throw before any permission check.
   */
  protected JoinTool createJoinTool(JoinParameters toolParameters, ResultProvider resultProvider, boolean useMaterialization) {
    JoinParameters.Params params = toolParameters.getParams();

    // Both sides are resolved before the permission check because their connector ids are needed
    // to decide it.
    Dataset<? extends Field> left = getDataset(resultProvider, toolParameters.getParams().getLeftDataset());
    Dataset<? extends Field> right = getDataset(
        resultProvider, toolParameters.getParams().getJoin().get(0).getRightDataset());

    // Without write permission, only non-spatial joins between datasets of this connector are supported.
    if (!connector.hasWritePermission() && (toolParameters.getParams().hasSpatialJoin() ||
                                            !connector.getId().equals(left.getConnectorId()) ||
                                            !connector.getId().equals(right.getConnectorId()))) {
      return null;
    }

    return new JoinTool(left,
                        params.getJoin().get(0),
                        resultProvider,
                        connector.getIndexService(),
                        connector.getExtentService(),
                        connector.getCardinalityService(),
                        connector.getProjectService(),
                        connector.getSqlRunner(),
                        connector.getDatasetImporter(),
                        useMaterialization);
  }

  /**
   * Box plots need no write permission. Only the inner params, not the wrapper, are given to the
   * tool.
   */
  private Tool createBoxPlotTool(BoxPlotParameters toolParameters, ResultProvider resultProvider) {
    BoxPlotParameters.Params boxPlotParameters = toolParameters.getParams();

    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new BoxPlotTool(dataset, boxPlotParameters, connector.getDatasetImporter());
  }

  /**
   * Regression is built regardless of write permission and gets both the SQL runner and the
   * importer.
   */
  private Tool createOLSTool(OLSParameters toolParameters, ResultProvider resultProvider) {
    final Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new OLSTool(dataset, toolParameters, connector.getSqlRunner(), connector.getDatasetImporter());
  }

  /**
   * Chooses the polynomial tool only when the type is not exponential and the order is non-null
   * and not 1. For example, type LINEAR with order 2 gives the polynomial tool, while order null
   * or 1 gives the linear tool. EXPONENTIAL with order 3 also gives the linear tool. Checking for
   * null before comparing with 1 keeps the unboxing from throwing.
   */
  private Tool createTrendlineTool(TrendLineParameters toolParameters, ResultProvider resultProvider) {
    final Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    if ((toolParameters.getParams().getType() != TrendLineParameters.TrendLineType.EXPONENTIAL) && (toolParameters.getParams().getOrder() != null) && toolParameters.getParams().getOrder() != 1) {
      return new TrendlineToolPolynomial(dataset, toolParameters, connector.getSqlRunner(), connector.getDatasetImporter());
    }
    else {
      return new TrendlineToolLinear(dataset, toolParameters, connector.getSqlRunner(), connector.getDatasetImporter());
    }
  }

  /**
   * Buffering also needs the extent and projection services, and it is refused with null when the
   * connector cannot write.
   */
  protected Tool createBufferTool(BufferParameters toolParameters, ResultProvider resultProvider) {
    if (connector.hasWritePermission()) {
      return new BufferTool(
          getDataset(resultProvider, toolParameters.getParams().getDataset()),
          toolParameters.getParams(), connector.getDatasetImporter(), connector.getSqlRunner(),
          connector.getExtentService(), connector.getProjectService());
    } else
      return null;
  }

  /**
   * The only factory that uses the service bundle captured in the constructor; it takes its
   * request service from there.
   */
  protected Tool createCalcDensityTool(CalcDensityParameters toolParameters, ResultProvider resultProvider) {
    if (!connector.hasWritePermission()) {
      return null;
    }

    return new CalcDensityToolSqlServer(services.requestService(),
                                        getDataset(resultProvider, toolParameters.getParams().getDataset()),
                                        toolParameters,
                                        connector.getDatasetImporter(),
                                        connector.getSqlRunner());
  }

  /**
   * The input dataset id comes from getInDataset on the parameters themselves, not from an inner
   * params object.
   */
  private Tool createSnapshotTool(SnapshotParameters toolParameters, ResultProvider resultProvider) {
    if (!connector.hasWritePermission()) {
      return null;
    }
    return new SnapshotToolSqlServer(toolParameters, getDataset(resultProvider, toolParameters.getInDataset()),
                                     connector.getSqlRunner(), connector.getDatasetImporter());
  }

  /**
   * Resolves two datasets: the one receiving geometry and the one supplying it. Both lookups
   * happen only after the write-permission check.
   */
  private Tool createAppendGeometryTool(AppendGeometryParameters toolParameters, ResultProvider resultProvider) {
    if (!connector.hasWritePermission()) {
      return null;
    }

    AppendGeometryParameters.Params params = toolParameters.getParams();
    Dataset<? extends Field> dataset = getDataset(resultProvider, params.getDataset());
    Dataset<? extends Field> appendDataset = getDataset(resultProvider, params.getGeometryDataset());

    return new AppendGeometryTool(dataset,
                                  appendDataset,
                                  toolParameters,
                                  connector.getSqlRunner(),
                                  connector.getDatasetImporter());
  }
  /**
   * Static because it touches no connector state. The importer it uses is the one createTool
   * passes in.
   */
  private static MeanCenterTool createMeanCenterTool(MeanCenterParameters toolParameters, ResultProvider resultProvider,
      DatasetImporterSqlServer datasetImporter) {
    Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
    return new MeanCenterTool(dataset, toolParameters, datasetImporter);
  }

}
