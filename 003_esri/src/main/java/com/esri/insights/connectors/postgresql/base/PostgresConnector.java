/*
 * Turns analysis requests into tools that run against a PostgreSQL database, wiring each one to
 * this connector's data source, spatial type and helper services. createTool is the entry point.
 * It builds one DatasetImporterPostgres per call and tests the parameter object's runtime type in
 * a fixed order. For some requests it raises the required execution type to WORKSPACE, then hands
 * off to a factory method that resolves the named input datasets through the ResultProvider. Most
 * factories call createSQLRunner afresh, so tools get separate runners over the same DataSource,
 * while the ExtentService built once in the constructor is shared by every tool that receives it.
 * Subclasses supply the filter, buffer, snapshot, density and index-service pieces and may
 * override the protected factories.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.Connector;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolFactory;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AddFeatureSetParameters;
import com.esri.insights.api.analysis.AggregateParameters;
import com.esri.insights.api.analysis.AnalyzeFileParameters;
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
import com.esri.insights.api.analysis.EnrichParameters;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.HistogramParameters;
import com.esri.insights.api.analysis.ImportFileParameters;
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
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.postgresql.PostgresInsertService;
import com.esri.insights.connectors.postgresql.PostgresQueryServiceFacade;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.AddFeatureSetTool;
import com.esri.insights.connectors.postgresql.base.tools.AggregateTool;
import com.esri.insights.connectors.postgresql.base.tools.AppendGeometryTool;
import com.esri.insights.connectors.postgresql.base.tools.BoxPlotTool;
import com.esri.insights.connectors.postgresql.base.tools.CalcFieldTool;
import com.esri.insights.connectors.postgresql.base.tools.CheckGeometricPropertiesSupportTool;
import com.esri.insights.connectors.postgresql.base.tools.CopyTool;
import com.esri.insights.connectors.postgresql.base.tools.CreateTableTool;
import com.esri.insights.connectors.postgresql.base.tools.EnrichTool;
import com.esri.insights.connectors.postgresql.base.tools.FindNearestTool;
import com.esri.insights.connectors.postgresql.base.tools.ForecastTool;
import com.esri.insights.connectors.postgresql.base.tools.GenerateRendererTool;
import com.esri.insights.connectors.postgresql.base.tools.GeometricPropertiesTool;
import com.esri.insights.connectors.postgresql.base.tools.HistogramTool;
import com.esri.insights.connectors.postgresql.base.tools.JoinTool;
import com.esri.insights.connectors.postgresql.base.tools.LocateAddressesTool;
import com.esri.insights.connectors.postgresql.base.tools.LocateCoordinatesToolPostgres;
import com.esri.insights.connectors.postgresql.base.tools.MeanCenterTool;
import com.esri.insights.connectors.postgresql.base.tools.MovingAverageTool;
import com.esri.insights.connectors.postgresql.base.tools.OLSTool;
import com.esri.insights.connectors.postgresql.base.tools.STLTool;
import com.esri.insights.connectors.postgresql.base.tools.SpatialAggregateTool;
import com.esri.insights.connectors.postgresql.base.tools.TimeseriesTool;
import com.esri.insights.connectors.postgresql.base.tools.TrendlineToolLinear;
import com.esri.insights.connectors.postgresql.base.tools.TrendlineToolPolynomial;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.FeatureSetImporter;
import com.esri.insights.connectors.postgresql.base.tools.upload.AnalyzeFileTool;
import com.esri.insights.connectors.postgresql.base.tools.upload.ImportFileTool;
import com.esri.insights.geocoding.GeocodeServiceFactory;
import com.esri.insights.geoenrichment.EnrichServiceFactory;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.tools.AppendTool;

import java.util.Optional;

import javax.sql.DataSource;

/**
 * Base for PostgreSQL connectors; getId() tags created tools, tables and datasets with this
 * connector's identity and is also what owns, createAppendTool and
 * createCheckGeometricPropertiesSupportTool compare against to decide whether a dataset or table
 * belongs here.
 */
public abstract class PostgresConnector implements Connector<PostgresDataset>, ToolFactory, ReferenceCleaner {

    /**
     * May be null; the constructor tolerates that by leaving requestService null as well.
     */
    protected final ServiceBundle services;
    /**
     * Taken from services once at construction and handed to the geocoding and enrichment service
     * factories, so it is null whenever the connector was built without a ServiceBundle.
     */
    protected final RequestService requestService;
    protected final DataSource postgresDatasource;
    protected final SpatialType spatialType;
    /**
     * Built once per connector and passed to the join, spatial aggregate, find nearest and locate
     * addresses tools, so all of them share a single instance and its single SQL runner.
     */
    protected final ExtentService extentService;
    /**
     * Used in this class only by the find nearest tool.
     */
    protected final STGeometryRelease stGeometryRelease;

    /**
     * postgresDatasource must be assigned before extentService is built, because createSQLRunner
     * reads that field; reordering would hand the ExtentService a runner over a null data source.
     */
    public PostgresConnector(DataSource datasource, ServiceBundle services, SpatialType spatialType, STGeometryRelease stGeometryRelease) {
        this.postgresDatasource = datasource;
        this.services = services;
        // Guards against a null bundle so the connector can still be constructed; tools that use
        // requestService will then receive null.
        requestService = services != null ? services.requestService() : null;
        this.spatialType = spatialType;
        // createSQLRunner is public and overridable, and an override called here runs before any
        // subclass constructor body, so it cannot depend on subclass fields.
        this.extentService = new ExtentService(createSQLRunner());
        this.stGeometryRelease = stGeometryRelease;
    }

    /**
     * Looks up an earlier result by its id and casts it to a dataset of any field type; every tool
     * factory below resolves its input datasets through this helper.
     */
    private static Dataset<? extends Field> getDataset(ResultProvider resultProvider, String dataset) {
        return ((Dataset<? extends Field>) resultProvider.get(dataset, Dataset.class));
    }

    /**
     * Wraps the resolved dataset and the box plot settings; the importer is passed along so the
     * tool can bring in datasets as it needs.
     */
    private static Tool createBoxPlotTool(BoxPlotParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        BoxPlotParameters.Params boxPlotParameters = toolParameters.getParams();
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new BoxPlotTool(dataset, boxPlotParameters, datasetImporter);
    }

    /**
     * The calculation list is taken from the parameters, and the runner passed in is a new one
     * created by createTool for this call.
     */
    private static Tool createCalculateFieldTool(ResultProvider resultProvider, CalcFieldParameters toolParameters, DatasetImporterPostgres datasetImporter, PostgreSQLRunner sqlRunner) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new CalcFieldTool(dataset, toolParameters.getParams().getCalculations(), datasetImporter, sqlRunner);
    }

    /**
     * Unlike most factories, the whole parameter object rather than its inner params is handed to
     * the tool.
     */
    private static Tool createMovingAverageTool(ResultProvider resultProvider, MovingAverageParameters toolParameters, DatasetImporterPostgres datasetImporter) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new MovingAverageTool(dataset, toolParameters, datasetImporter);
    }

    /**
     * Only the field name and bin count are taken from the parameters; the dataset id is resolved
     * separately.
     */
    private static HistogramTool createHistogramTool(HistogramParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        final HistogramParameters.Params histogramParams = toolParameters.getParams();
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new HistogramTool(dataset, histogramParams.getField(), histogramParams.getBins(), datasetImporter);
    }

    /**
     * Receives an SQLRunner already created by createTool rather than making its own.
     */
    private static OLSTool createOLSTool(OLSParameters toolParameters, ResultProvider resultProvider, SQLRunner runner, DatasetImporterPostgres datasetImporter) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new OLSTool(dataset, toolParameters, runner, datasetImporter);
    }

    /**
     * Statistics, group-by fields and output fields are unpacked here so the tool receives them as
     * separate arguments.
     */
    private static Tool createAggregateTool(AggregateParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        AggregateParameters.Params agggregateParams = toolParameters.getParams();
        Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new AggregateTool(ds, agggregateParams.getStatistics(), agggregateParams.getGroupBy(), agggregateParams.getOutFields(), datasetImporter);
    }

    /**
     * Gets only the parameters and the connector id; no data source or runner is provided by this
     * factory.
     */
    protected AnalyzeFileTool createAnalyzeFileTool(AnalyzeFileParameters toolParameters) {
        return new AnalyzeFileTool(toolParameters, getId());
    }

    /**
     * getInsertService builds a fresh insert service with its own runner, spatial reference
     * service and an index service created with ignoreCasingAndWhitespace true, so the import tool
     * does not share these objects with other tools.
     */
    protected ImportFileTool createImportFileTool(ImportFileParameters toolParameters) {
        return new ImportFileTool(toolParameters, postgresDatasource, getId(), createSpatialReferenceService(spatialType), spatialType, getInsertService());
    }

    /**
     * Builds its own SQL runner instead of taking one from createTool.
     */
    protected MeanCenterTool createMeanCenterTool(MeanCenterParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new MeanCenterTool(dataset, toolParameters, datasetImporter, createSQLRunner());
    }

    /**
     * Called once at the start of every createTool call, so each tool built in that call shares
     * this importer, which itself gets a new runner and a spatial reference service matching
     * spatialType.
     */
    private DatasetImporterPostgres createDatasetImporter(SpatialType spatialType) {
        return new DatasetImporterPostgres(this, false, createSQLRunner(), spatialType, createSpatialReferenceService(spatialType));
    }

    /**
     * Only SpatialType.SDE selects the SDE service; every other value, including null, falls to
     * the PostGIS service, both bound to the same data source.
     */
    protected SpatialReferenceService createSpatialReferenceService(SpatialType spatialType) {
        if (spatialType == SpatialType.SDE) {
            return new SdeSpatialReferenceService(postgresDatasource);
        } else {
            return new PostGISSpatialReferenceService(postgresDatasource);
        }
    }

    /**
     * Returns true only for a PostgresDataset whose connector id equals this connector's id; any
     * other dataset class returns false even if its id matches, and a null argument fails the
     * instanceof test and also returns false.
     */
    public boolean owns(Dataset<? extends Field> dataset) {
        if (dataset instanceof PostgresDataset) {
            final PostgresDataset postgresDataset = (PostgresDataset) dataset;
            return getId().equals(postgresDataset.getConnectorId());
        }

        return false;
    }

    /**
     * Dispatches on the parameter type with the first matching branch winning; returns an empty
     * Optional for unsupported parameters so other factories can handle them, and may raise the
     * execution requirement before the tool is built.
     */
    @Override
    public Optional<Tool> createTool(ToolParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {

        // Created before dispatch, so it is built even for branches that never use it and even
        // when the result is empty.
        DatasetImporterPostgres datasetImporter = createDatasetImporter(spatialType);

        Tool tool;

        if (toolParameters instanceof AggregateParameters) {
            tool = createAggregateTool((AggregateParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof CalcFieldParameters) {
            tool = createCalculateFieldTool(resultProvider, (CalcFieldParameters) toolParameters, datasetImporter, createSQLRunner());
        } else if (toolParameters instanceof FilterParameters) {
            // A filter needs workspace execution only when it filters by another spatial dataset;
            // plain attribute filters keep the caller's execution type.
            boolean spatialDatasetFilter = ((FilterParameters) toolParameters).getParams().hasSpatialDatasetFilter();

            if (spatialDatasetFilter) {
                executionType.requires(ExecutionType.WORKSPACE);
            }

            tool = createFilterTool((FilterParameters) toolParameters, resultProvider, executionType, datasetImporter);
        } else if (toolParameters instanceof BoxPlotParameters) {
            tool = createBoxPlotTool((BoxPlotParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof OLSParameters) {
            tool = createOLSTool((OLSParameters) toolParameters, resultProvider, createSQLRunner(), datasetImporter);
        } else if (toolParameters instanceof HistogramParameters) {
            tool = createHistogramTool((HistogramParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof TimeSeriesParameters) {
            tool = createTimeseriesTool((TimeSeriesParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof STLParameters) {
            tool = createSTLTool((STLParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof ForecastParameters) {
            tool = createForecastTool((ForecastParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof FindNearestParameters) {
            // Nearest-neighbour search always demands workspace execution, and the requirement is
            // raised before the tool is constructed.
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createFindNearestTool((FindNearestParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof BufferParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createBufferTool((BufferParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof SpatialAggregateParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createSpatialAggregateTool((SpatialAggregateParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof LocateParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createLocateTool((LocateParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof EnrichParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createEnrichTool((EnrichParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof JoinParameters) {
            // As with filters, only a spatial join forces workspace execution; attribute joins
            // keep the current execution type.
            boolean spatialDatasetJoin = ((JoinParameters) toolParameters).getParams().hasSpatialJoin();
            if (spatialDatasetJoin) {
                executionType.requires(ExecutionType.WORKSPACE);
            }
            tool = createJoinTool((JoinParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof TrendLineParameters) {
            tool = createTrendlineTool((TrendLineParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof CalcDensityParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createCalcDensityTool((CalcDensityParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof SnapshotParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createSnapshotTool((SnapshotParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof CreateTableParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createTableTool((CreateTableParameters) toolParameters);
        } else if (toolParameters instanceof AppendParameters) {
            // May yield null when the target table belongs to another connector; the
            // Optional.ofNullable at the end turns that into empty.
            tool = createAppendTool((AppendParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof AddFeatureSetParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createAddFeatureSet((AddFeatureSetParameters) toolParameters);
        } else if (toolParameters instanceof AnalyzeFileParameters) {
            tool = createAnalyzeFileTool((AnalyzeFileParameters) toolParameters);
        } else if (toolParameters instanceof ImportFileParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createImportFileTool((ImportFileParameters) toolParameters);
        } else if (toolParameters instanceof GenerateRendererParameters && executionType == ExecutionType.QUERY) {
            tool = createGenerateRendererTool((GenerateRendererParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof CopyParameters) {
            tool = createCopyTool((CopyParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof AppendGeometryParameters) {
            tool = createAppendGeometryTool((AppendGeometryParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof GeometricPropertiesParameters) {
            tool = createGeometricPropertiesTool((GeometricPropertiesParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof CheckGeometricPropertiesSupportParameters) {
            tool = createCheckGeometricPropertiesSupportTool((CheckGeometricPropertiesSupportParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof MeanCenterParameters) {
            tool = createMeanCenterTool((MeanCenterParameters) toolParameters, resultProvider, datasetImporter);
        } else if (toolParameters instanceof MovingAverageParameters) {
            tool = createMovingAverageTool(resultProvider, (MovingAverageParameters) toolParameters, datasetImporter);
        } else {
            // Unrecognized parameter types return empty here instead of null so the caller can try
            // other tool factories.
            return Optional.empty();
        }

        // ofNullable is needed because createAppendTool returns null for foreign tables, and
        // subclass factories may also return null.
        return Optional.ofNullable(tool);
    }

    /**
     * The ownership flag compares connector ids only, unlike owns, which also requires a
     * PostgresDataset.
     */
    protected Tool createCheckGeometricPropertiesSupportTool(CheckGeometricPropertiesSupportParameters toolParameters, ResultProvider resultProvider) {
        Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        // The flag is computed from ds.getConnectorId(), so the dataset must resolve to a non-null
        // result before this comparison.
        return new CheckGeometricPropertiesSupportTool(ds, toolParameters.getParams(), createSQLRunner(), getId().equals(ds.getConnectorId()), spatialType);
    }

    protected Tool createGeometricPropertiesTool(GeometricPropertiesParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new GeometricPropertiesTool(ds, toolParameters.getParams(), datasetImporter, createSQLRunner());
    }

    /**
     * Decomposition gets no importer; it receives the connector id together with a dedicated
     * runner.
     */
    private STLTool createSTLTool(STLParameters toolParameters, ResultProvider resultProvider) {
        Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new STLTool(ds, toolParameters, createSQLRunner(), getId());
    }

    /**
     * Built the same way as the STL tool: a dedicated runner and the connector id, with no
     * importer.
     */
    private ForecastTool createForecastTool(ForecastParameters toolParameters, ResultProvider resultProvider) {
        Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new ForecastTool(ds, toolParameters, createSQLRunner(), getId());
    }

    /**
     * The time interval service and the tool each get their own runner, and the index service is
     * created with ignoreCasingAndWhitespace false.
     */
    private TimeseriesTool createTimeseriesTool(TimeSeriesParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new TimeseriesTool(ds, toolParameters, new TimeIntervalService(createSQLRunner()), datasetImporter, createIndexService(false));
    }

    /**
     * Polynomial is chosen only when the type is not EXPONENTIAL and the order is present and not
     * 1; for example order 2 gives polynomial, while order 1, a null order or an EXPONENTIAL type
     * with order 3 all give the linear tool.
     */
    private Tool createTrendlineTool(TrendLineParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        if (toolParameters.getParams().getType() != TrendLineParameters.TrendLineType.EXPONENTIAL && (toolParameters.getParams().getOrder() != null && toolParameters.getParams().getOrder() != 1)) {
            return new TrendlineToolPolynomial(ds, toolParameters, createSQLRunner(), datasetImporter);
        } else {
            return new TrendlineToolLinear(ds, toolParameters, createSQLRunner(), datasetImporter);
        }
    }

    /**
     * Each call yields a new service over a new runner.
     */
    protected TableManagementService createTableManagementService() {
        return new TableManagementService(createSQLRunner());
    }

    /**
     * Creates a new runner on every call, all sharing one DataSource, so callers never share
     * runner state unless they pass one instance around.
     */
    public PostgreSQLRunner createSQLRunner() {
        return new PostgreSQLRunner(postgresDatasource);
    }

    /**
     * Works directly on the data source and tags the created table with this connector's id.
     */
    protected Tool createTableTool(CreateTableParameters createTableParameters) {
        return new CreateTableTool(postgresDatasource, spatialType, createTableParameters, getId());
    }

    /**
     * The dataset id names a CreateTableResult produced earlier; appending is allowed only into a
     * table whose connector id matches this one, otherwise null is returned and createTool reports
     * empty.
     */
    protected Tool createAppendTool(final AppendParameters appendParameters, final ResultProvider resultProvider) {
        String datasetId = appendParameters.getParams().getDataset();
        CreateTableResult table = resultProvider.get(datasetId, CreateTableResult.class);
        if (getId().equals(table.getConnectorId())) {
            return new AppendTool<>(getInsertService(), datasetId, table, appendParameters);
        } else {
            return null;
        }
    }

    /**
     * The importer gets an index service with ignoreCasingAndWhitespace true plus a spatial
     * reference service matching spatialType, and writes straight through the data source.
     */
    protected AddFeatureSetTool createAddFeatureSet(AddFeatureSetParameters addFeatureSet) {
        return new AddFeatureSetTool(new FeatureSetImporter(addFeatureSet.getParams().getFeatureSet(), postgresDatasource, createIndexService(true), createSpatialReferenceService(spatialType), getId(), spatialType));
    }

    /**
     * Supplied by each subclass; createTool always raises the requirement to WORKSPACE before
     * calling it.
     */
    protected abstract Tool createBufferTool(BufferParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter);

    /**
     * Supplied by each subclass; called only after the execution type has been raised to
     * WORKSPACE.
     */
    protected abstract Tool createSnapshotTool(SnapshotParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter);

    /**
     * Only the first entry of the join list is passed to the tool; the right-hand dataset is left
     * for the tool to resolve through the ResultProvider.
     */
    protected JoinTool createJoinTool(JoinParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        final JoinParameters.Params params = toolParameters.getParams();
        Dataset<? extends Field> left = getDataset(resultProvider, toolParameters.getParams().getLeftDataset());

        // The index service honours the request's ignore-casing-and-whitespace setting, and
        // PGUtils supplies identifier generation for the tables and columns the join creates.
        return new JoinTool(left, params.getJoin().get(0), resultProvider, extentService, createIndexService(params.isIgnoreCasingAndWhitespace()), createCardinalityService(), createSQLRunner(), PGUtils::generatePostgresIdentifier, datasetImporter);
    }

    /**
     * Both the point dataset and the polygon dataset are resolved before the tool is built, and
     * the connector itself is passed so the tool can use it.
     */
    protected SpatialAggregateTool createSpatialAggregateTool(SpatialAggregateParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        SpatialAggregateParameters.Params params = toolParameters.getParams();
        Dataset<? extends Field> ds = getDataset(resultProvider, params.getDataset());
        Dataset<? extends Field> polygonDataset = getDataset(resultProvider, params.getPolygonDataset());

        return new SpatialAggregateTool(this, ds, params.getGeometry(),
            polygonDataset, params.getPolygonGeometry(),
            params.getStatistics(), createSQLRunner(), extentService, datasetImporter);
    }

    /**
     * Resolves the input dataset and the near dataset, then passes the shared extent service and
     * the ST_Geometry release along with the search parameters.
     */
    protected Tool createFindNearestTool(FindNearestParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {

        final FindNearestParameters.Params params = toolParameters.getParams();
        Dataset<? extends Field> ds = getDataset(resultProvider, params.getDataset());
        Dataset<? extends Field> near = getDataset(resultProvider, params.getNearDataset());

        return new FindNearestTool(ds, near, params, createSQLRunner(), PGUtils::generatePostgresIdentifier, datasetImporter, extentService, stGeometryRelease);
    }

    /**
     * Requires a PostgresDataset owned by this connector; any other dataset leads to an exception
     * instead of an empty result.
     */
    private Tool createGenerateRendererTool(final GenerateRendererParameters toolParameters, ResultProvider resultProvider) {
        final GenerateRendererParameters.Params params = toolParameters.getParams();
        Dataset<? extends Field> ds = getDataset(resultProvider, params.getDataset());

        if (owns(ds)) {
            return new GenerateRendererTool((PostgresDataset) ds, params.getClassificationDef(), createSQLRunner());
        }

        // Unlike the empty Optional for unsupported parameters, this throws, because a renderer
        // request cannot be served for a dataset this connector does not own.
        throw InsightsException.unknown("This connector cannot generate a renderer for this dataset");
    }

    /**
     * Copying needs only the source dataset and the importer.
     */
    protected Tool createCopyTool(CopyParameters parameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        Dataset<? extends Field> ds = getDataset(resultProvider, parameters.getParams().getDataset());
        return new CopyTool(ds, datasetImporter);
    }

    /**
     * Each call yields a new service over a new runner.
     */
    protected CardinalityServicePostgres createCardinalityService() {
        return new CardinalityServicePostgres(createSQLRunner());
    }

    /**
     * Supplied by each subclass; the execution type is passed on because a filter may or may not
     * have been raised to WORKSPACE.
     */
    protected abstract Tool createFilterTool(FilterParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType, DatasetImporterPostgres datasetImporter);

    /**
     * One runner is shared by whichever locate tool is built; address parameters select the
     * geocoding tool, and every other parameter object is cast to coordinate parameters.
     */
    protected Tool createLocateTool(LocateParameters<?> toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {

        final SQLRunner sqlRunner = createSQLRunner();
        final Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        if (toolParameters.getParams() instanceof LocateParameters.LocateAddressesParameters) {
            // The address tool receives a geocode service factory built from requestService, so it
            // gets null when the connector had no ServiceBundle.
            return new LocateAddressesTool(ds, (LocateParameters.LocateAddressesParameters) toolParameters.getParams(), extentService, sqlRunner,
                PGUtils::generatePostgresIdentifier, datasetImporter, createSpatialReferenceService(spatialType),
                new GeocodeServiceFactory(requestService), spatialType);
        }
        // A params object that is neither address nor coordinate parameters would fail this cast
        // with a ClassCastException.
        final LocateParameters.LocateCoordinateParameters params = (LocateParameters.LocateCoordinateParameters) toolParameters.getParams();

        // Only the coordinate tool receives the unlogged-table flag and an index service created
        // with ignoreCasingAndWhitespace false.
        return new LocateCoordinatesToolPostgres(ds, params, sqlRunner, datasetImporter, createSpatialReferenceService(spatialType),
            spatialType, createIndexService(false), canCreateUnloggedTables());
    }

    /**
     * The enrichment service factory is built from requestService, which is null when no
     * ServiceBundle was given.
     */
    protected Tool createEnrichTool(EnrichParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        Dataset<? extends Field> ds = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new EnrichTool(toolParameters.getParams(), new EnrichServiceFactory(requestService), ds, createSQLRunner(), datasetImporter);
    }

    /**
     * Defaults to false; subclasses can override it, and in this class it affects only the locate
     * coordinates tool.
     */
    protected boolean canCreateUnloggedTables() {
        return false;
    }

    /**
     * Subclasses supply the index implementation; true is used for inserts, feature set imports
     * and getIndexSerivce, false for time series and coordinate location.
     */
    protected abstract PostgresIndexService createIndexService(boolean ignoreCasingAndWhitespace);

    /**
     * Returns a new facade with its own runner on each call; the connector is passed in for the
     * facade's own use.
     */
    @Override
    public QueryService<PostgresDataset> getQueryService() {
        return new PostgresQueryServiceFacade(createSQLRunner(), this);
    }

    /**
     * Every call assembles a new insert service with its own runner, spatial reference service and
     * index service, so nothing is shared between calls.
     */
    @Override
    public InsertService<PostgresDataset> getInsertService() {
        return new PostgresInsertService(createSQLRunner(), postgresDatasource, this, spatialType, createSpatialReferenceService(spatialType), createIndexService(true));
    }

    /**
     * Returns a new index service on each call, configured with ignoreCasingAndWhitespace true,
     * the same setting the insert service uses.
     */
    public PostgresIndexService getIndexSerivce() {
        return createIndexService(true);
    }

    protected abstract Tool createCalcDensityTool(CalcDensityParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter);

    /**
     * Resolves both the target dataset and the dataset that supplies the geometry, then passes the
     * spatial type so the tool can handle either spatial backend.
     */
    private Tool createAppendGeometryTool(AppendGeometryParameters toolParameters, ResultProvider resultProvider, DatasetImporterPostgres datasetImporter) {
        final AppendGeometryParameters.Params params = toolParameters.getParams();
        Dataset<? extends Field> dataset = getDataset(resultProvider, params.getDataset());
        Dataset<? extends Field> appendDataset = getDataset(resultProvider, params.getGeometryDataset());
        return new AppendGeometryTool(dataset, appendDataset, toolParameters, createSQLRunner(), datasetImporter, spatialType);
    }
}
