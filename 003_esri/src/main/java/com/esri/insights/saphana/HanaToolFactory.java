/*
 * Turns a tool request into a tool that runs against the HANA connection, or into an empty result
 * when this connector will not handle it. createTool picks a builder by the runtime type of the
 * parameters, in a fixed instanceof order. Each builder resolves its input datasets by name from
 * the ResultProvider and takes its collaborators from the shared ToolFactoryDependencies. Many
 * builders return null when the connection lacks write permission, and createTool turns that null
 * into an empty Optional. Several branches call executionType.requires(WORKSPACE) before building,
 * and spatial filters are first checked by comparing target SRIDs of the spatial references
 * involved.
 */
package com.esri.insights.saphana;

import com.esri.common.renderer.RendererUtil;
import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ServiceBundle;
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
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.CalcFieldParameters;
import com.esri.insights.api.analysis.CheckGeometricPropertiesSupportParameters;
import com.esri.insights.api.analysis.CopyParameters;
import com.esri.insights.api.analysis.CreateTableParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FilterParameters;
import com.esri.insights.api.analysis.FilterParams;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.GeometricPropertiesParameters;
import com.esri.insights.api.analysis.GeometryField;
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
import com.esri.insights.saphana.catalog.HanaCatalogService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.AddDataTool;
import com.esri.insights.saphana.tools.AddFeatureSetTool;
import com.esri.insights.saphana.tools.AggregateTool;
import com.esri.insights.saphana.tools.AppendGeometryTool;
import com.esri.insights.saphana.tools.BoxPlotTool;
import com.esri.insights.saphana.tools.CalcDensityToolHana;
import com.esri.insights.saphana.tools.CalcFieldTool;
import com.esri.insights.saphana.tools.CheckGeometricPropertiesSupport;
import com.esri.insights.saphana.tools.CopyTool;
import com.esri.insights.saphana.tools.CreateTableTool;
import com.esri.insights.saphana.tools.FilterTool;
import com.esri.insights.saphana.tools.FindNearestToolHana;
import com.esri.insights.saphana.tools.ForecastTool;
import com.esri.insights.saphana.tools.GenerateRendererTool;
import com.esri.insights.saphana.tools.GeometricPropertiesTool;
import com.esri.insights.saphana.tools.HanaExtentService;
import com.esri.insights.saphana.tools.HistogramTool;
import com.esri.insights.saphana.tools.JoinTool;
import com.esri.insights.saphana.tools.LocateCoordinatesToolHANA;
import com.esri.insights.saphana.tools.MeanCenterTool;
import com.esri.insights.saphana.tools.MovingAverageTool;
import com.esri.insights.saphana.tools.OLSTool;
import com.esri.insights.saphana.tools.STLTool;
import com.esri.insights.saphana.tools.SnapshotToolHana;
import com.esri.insights.saphana.tools.SpatialAggregateTool;
import com.esri.insights.saphana.tools.TimeseriesTool;
import com.esri.insights.saphana.tools.TrendlineToolLinear;
import com.esri.insights.saphana.tools.TrendlineToolPolynomial;
import com.esri.insights.saphana.tools.toolutils.FeatureSetImporter;
import com.esri.insights.tools.AppendTool;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Implements ToolFactory; its only state is the final dependencies bundle, so one instance can
 * build any number of tools.
 */
public class HanaToolFactory implements ToolFactory {

    /**
     * Source of every collaborator handed to the tools; its connection details decide the
     * write-permission gates used by most builders.
     */
    private final ToolFactoryDependencies dependencies;

    /**
     * Package-private, so instances are only created from within this package.
     */
    HanaToolFactory(ToolFactoryDependencies dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Looks up an earlier result by name and asks the provider for it as a Dataset; every builder
     * uses this to resolve its input datasets.
     */
    private static Dataset<? extends Field> getDataset(ResultProvider resultProvider, String dataset) {
        return resultProvider.get(dataset, Dataset.class);
    }

    /**
     * Returns Optional.empty() for unknown parameter types and for builders that return null;
     * otherwise it returns the built tool.
     */
    @Override
    public Optional<Tool> createTool(ToolParameters toolParameters,
                                     ResultProvider resultProvider,
                                     ExecutionType executionType) {

        // Branches are tested top to bottom and the first matching instanceof wins, so a
        // parameters type that matched two checks would always go to the earlier one.
        Tool tool = null;
        if (toolParameters instanceof AddDataParameters) {
            // AddData is the only branch that returns straight away, with Optional.of, because
            // createAddData always constructs a tool and never returns null.
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createAddData((AddDataParameters) toolParameters);
            return Optional.of(tool);
        } else if (toolParameters instanceof CalcFieldParameters) {
            tool = createCalcFieldTool((CalcFieldParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof AggregateParameters) {
            tool = createAggregateTool((AggregateParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof JoinParameters) {
            tool = createJoinTool((JoinParameters) toolParameters, resultProvider, executionType);
        } else if (toolParameters instanceof TimeSeriesParameters) {
            tool = createTimeseriesTool((TimeSeriesParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof STLParameters) {
            tool = createSTLTool((STLParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof ForecastParameters) {
            tool = createForecastTool((ForecastParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof FilterParameters) {
            tool = createFilterTool((FilterParameters) toolParameters, resultProvider, executionType);
        } else if (toolParameters instanceof HistogramParameters) {
            tool = createHistogramTool((HistogramParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof BoxPlotParameters) {
            tool = createBoxPlotTool((BoxPlotParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof TrendLineParameters) {
            tool = createTrendlineTool((TrendLineParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof BufferParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createBufferTool((BufferParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof SpatialAggregateParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createSpatialAggregateTool((SpatialAggregateParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof LocateParameters && ((LocateParameters<?>) toolParameters).getParams() instanceof LocateParameters.LocateCoordinateParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createLocateTool((LocateParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof OLSParameters) {
            tool = createOLSTool((OLSParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof CalcDensityParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createCalcDensityTool((CalcDensityParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof GenerateRendererParameters) {
            tool = createGenerateRenderer((GenerateRendererParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof FindNearestParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createFindNearestTool((FindNearestParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof AddFeatureSetParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createAddFeatureSet((AddFeatureSetParameters) toolParameters);
        } else if (toolParameters instanceof SnapshotParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createSnapshotTool((SnapshotParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof CreateTableParameters) {
            executionType.requires(ExecutionType.WORKSPACE);
            tool = createTableTool((CreateTableParameters) toolParameters);
        } else if (toolParameters instanceof AppendParameters) {
            // Append, Copy, AppendGeometry, GeometricProperties, MeanCenter,
            // CheckGeometricPropertiesSupport and MovingAverage call no requires(); any permission
            // gate lives in their builders.
            tool = createAppendTool((AppendParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof CopyParameters) {
            // Copy and MeanCenter receive the importer as an argument instead of reading it from
            // dependencies inside the builder.
            tool = createCopyTool((CopyParameters) toolParameters, resultProvider, dependencies.getHanaDatasetImporter());
        } else if (toolParameters instanceof AppendGeometryParameters) {
            tool = createAppendGeometryTool((AppendGeometryParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof GeometricPropertiesParameters) {
            tool = createGeometricPropertyTool((GeometricPropertiesParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof MeanCenterParameters) {
            tool = createMeanCenterTool((MeanCenterParameters) toolParameters, resultProvider, dependencies.getHanaDatasetImporter());
        } else if (toolParameters instanceof CheckGeometricPropertiesSupportParameters) {
            tool = createCheckSupportedGeometricPropertiesTool((CheckGeometricPropertiesSupportParameters) toolParameters, resultProvider);
        } else if (toolParameters instanceof MovingAverageParameters) {
            tool = createMovingAverageTool(resultProvider, (MovingAverageParameters) toolParameters);
        } else {
            return Optional.empty();
        }

        // ofNullable is needed because many builders return null, for example when write
        // permission is missing; null becomes an empty Optional rather than a failure.
        return Optional.ofNullable(tool);
    }


    /**
     * Without write permission this returns null, so createTool reports no tool; otherwise the
     * tool gets the runner, the spatial reference service and this connector's id.
     */
    protected Tool createTableTool(CreateTableParameters createTableParameters) {
        if (!dependencies.getHanaConnectionDetails().hasWritePermission()) {
            return null;
        }
        return new CreateTableTool(dependencies.getRunner(),
                createTableParameters,
                dependencies.getHanaSpatialReferenceService(),
                dependencies.getId());
    }

    /**
     * Needs write permission; without it the request gets an empty result, and with it the named
     * dataset is checked through the runner.
     */
    protected Tool createCheckSupportedGeometricPropertiesTool(CheckGeometricPropertiesSupportParameters toolParameters,
                                                               ResultProvider resultProvider) {
        if (dependencies.getHanaConnectionDetails().hasWritePermission()) {
            Dataset<? extends Field> inDataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
            return new CheckGeometricPropertiesSupport(inDataset, dependencies.getRunner());
        } else {
            return null;
        }
    }

    /**
     * Also gated on write permission; the tool receives the params alongside the dataset, the
     * importer and the runner.
     */
    protected Tool createGeometricPropertyTool(GeometricPropertiesParameters toolParameters,
                                               ResultProvider resultProvider) {
        if (dependencies.getHanaConnectionDetails().hasWritePermission()) {
            Dataset<? extends Field> inDataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
            return new GeometricPropertiesTool(inDataset, toolParameters.getParams(), dependencies.getHanaDatasetImporter(), dependencies.getRunner());
        } else {
            return null;
        }
    }

    /**
     * The named result must be a CreateTableResult, not a Dataset, because append writes into a
     * table created earlier.
     */
    protected Tool createAppendTool(AppendParameters appendParameters, ResultProvider resultProvider) {
        String dataset = appendParameters.getParams().getDataset();

        CreateTableResult table = resultProvider.get(dataset, CreateTableResult.class);
        // Appends only to tables whose connector id equals this connector's id; a table created by
        // another connector falls through to null, so createTool returns empty.
        if (dependencies.getId().equals(table.getConnectorId())) {
            return new AppendTool<>(dependencies.getInsertService(), dataset, table, appendParameters);
        }

        return null;
    }


    /**
     * Not gated on permission: any resolved dataset gets an AggregateTool that uses the HANA
     * importer.
     */
    private Tool createAggregateTool(AggregateParameters toolParameters,
                                     ResultProvider resultProvider) {
        Dataset<? extends Field> inDataset =
                getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new AggregateTool(toolParameters, inDataset, dependencies.getHanaDatasetImporter());
    }

    /**
     * Passes only the list of calculations from the params, together with the importer and the
     * runner.
     */
    private CalcFieldTool createCalcFieldTool(CalcFieldParameters toolParameters,
                                              ResultProvider resultProvider) {
        Dataset<? extends Field> inDataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new CalcFieldTool(inDataset, toolParameters.getParams().getCalculations(), dependencies.getHanaDatasetImporter(), dependencies.getRunner());
    }

    /**
     * Takes its arguments in the reverse order of the other builders: provider first, then
     * parameters.
     */
    private MovingAverageTool createMovingAverageTool(ResultProvider resultProvider, MovingAverageParameters toolParameters) {
        Dataset<? extends Field> dataset =
                getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new MovingAverageTool(dataset, toolParameters, dependencies.getHanaDatasetImporter());
    }

    /**
     * Gated on write permission; uses the importer passed in rather than reading one from
     * dependencies.
     */
    private Tool createCopyTool(CopyParameters parameters,
                                ResultProvider resultProvider,
                                DatasetImporterHana datasetImporter) {
        if (!dependencies.getHanaConnectionDetails().hasWritePermission()) {
            return null;
        }
        Dataset<? extends Field> ds = getDataset(resultProvider, parameters.getParams().getDataset());
        return new CopyTool(ds, datasetImporter);
    }

    /**
     * Resolves its input through getInDataset() rather than getParams().getDataset(), and also
     * hands the connection details to the tool.
     */
    private Tool createSnapshotTool(SnapshotParameters toolParameters,
                                    ResultProvider resultProvider) {
        if (!dependencies.getHanaConnectionDetails().hasWritePermission()) {
            return null;
        }
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getInDataset());
        return new SnapshotToolHana(toolParameters,
                dataset,
                dependencies.getRunner(),
                dependencies.getHanaDatasetImporter(),
                dependencies.getHanaConnectionDetails());
    }

    /**
     * Needs write permission; it resolves two datasets from the same provider, the input and the
     * near dataset, and passes the isFaultyWGS84Plannar flag from the connection details.
     */
    private Tool createFindNearestTool(FindNearestParameters findNearestParameters, ResultProvider resultProvider) {
        if (!dependencies.getHanaConnectionDetails().hasWritePermission()) {
            return null;
        }
        Dataset<? extends Field> dataset = getDataset(resultProvider, findNearestParameters.getParams().getDataset());
        Dataset<? extends Field> nearDataset = getDataset(resultProvider, findNearestParameters.getParams().getNearDataset());

        return new FindNearestToolHana(dataset,
                nearDataset,
                findNearestParameters.getParams(),
                dependencies.getRunner(),
                dependencies.getHanaDatasetImporter(),
                dependencies.getExtentService(),
                dependencies.getHanaConnectionDetails().isFaultyWGS84Plannar());
    }

    /**
     * Gated on write permission; the request service comes from the shared ServiceBundle, beside
     * the spatial reference service and the runner.
     */
    private Tool createCalcDensityTool(CalcDensityParameters calcDensityParameters, ResultProvider resultProvider) {
        if (!dependencies.getHanaConnectionDetails().hasWritePermission()) {
            return null;
        }
        Dataset<? extends Field> dataset = getDataset(resultProvider, calcDensityParameters.getParams().getDataset());
        return new CalcDensityToolHana(dataset,
                calcDensityParameters,
                dependencies.getHanaDatasetImporter(),
                dependencies.getServices().requestService(),
                dependencies.getHanaSpatialReferenceService(),
                dependencies.getRunner());
    }


    /**
     * Because this always returns null, the Buffer branch of createTool calls requires(WORKSPACE)
     * and then always yields an empty Optional.
     */
    private Tool createBufferTool(BufferParameters bufferParameters, ResultProvider resultProvider) {
        // Buffer is not provided by this connector
        return null;
    }


    /**
     * Needs write permission; it resolves the point dataset and the polygon dataset by their names
     * in the params before building the tool.
     */
    private Tool createSpatialAggregateTool(SpatialAggregateParameters spatialAggregateParameters, ResultProvider resultProvider) {
        if (!dependencies.getHanaConnectionDetails().hasWritePermission()) {
            return null;
        }
        SpatialAggregateParameters.Params params = spatialAggregateParameters.getParams();

        Dataset<? extends Field> dataset = getDataset(resultProvider, params.getDataset());
        Dataset<? extends Field> polygonDataset = getDataset(resultProvider, params.getPolygonDataset());

        return new SpatialAggregateTool(spatialAggregateParameters.getParams(),
                dataset,
                polygonDataset,
                dependencies.getRunner(),
                dependencies.getHanaDatasetImporter(),
                dependencies.getExtentService(),
                dependencies.getHanaConnectionDetails().isFaultyWGS84Plannar());
    }

    /**
     * Not gated on permission; builds a BoxPlotTool over the resolved dataset with the HANA
     * importer.
     */
    private Tool createBoxPlotTool(BoxPlotParameters toolParameters, ResultProvider resultProvider) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new BoxPlotTool(dataset,
                toolParameters,
                dependencies.getHanaDatasetImporter());
    }

    /**
     * Decides recursively whether the spatial parts of a filter condition can run here. A Spatial
     * condition fails when canSpatialFilter rejects it. A Compound passes only if every child
     * passes, so a Compound with any rejected child is rejected. Any other condition passes. For
     * example, a Compound of [unsupported Spatial, attribute condition] is rejected because the
     * spatial child is rejected.
     */
    private boolean supportSpatialFilter(FilterParams.Condition spatialCondition, HanaDataset inDataset, ResultProvider resultProvider) {
        // A Spatial condition that passes canSpatialFilter goes on to the Compound check below
        // and, not being a Compound there, reaches the final true.
        if (spatialCondition instanceof FilterParams.Spatial) {
            if (!canSpatialFilter((FilterParams.Spatial) spatialCondition, inDataset, resultProvider)) {
                return false;
            }
        }
        if (spatialCondition instanceof FilterParams.Compound) {
            // Every child is evaluated, because the stream collects all rejected children rather
            // than stopping at the first one. Only whether the list is empty is used.
            List<FilterParams.Condition> list = ((FilterParams.Compound) spatialCondition)
                    .getFilters().stream().filter(f -> !supportSpatialFilter(f, inDataset, resultProvider))
                    .collect(Collectors.toList());
            // An empty list means no child was rejected; a Compound with no children therefore
            // passes.
            return list.isEmpty();
        }
        return true;
    }

    /**
     * Returns true only when both sides of the spatial condition map to a target SRID greater than
     * -1. The left side is the input geometry field's spatial reference. The right side is the
     * literal geometry's, or the target dataset's geometry field's. For example, a left target
     * SRID of -1 gives false at once, without resolving the right side.
     */
    private boolean canSpatialFilter(FilterParams.Spatial spatialCondition, HanaDataset inDataset, ResultProvider resultProvider) {
        boolean result = false;
        String inGeoFieldName = spatialCondition.getField();
        // The named field is cast to GeometryField below, so the condition must name a geometry
        // field of inDataset.
        Field inGeoField = inDataset.getField(inGeoFieldName);

        HanaSpatialReference sprf = dependencies.getHanaSpatialReferenceService().from(((GeometryField) inGeoField).getExtent().getSpatialReference());
        int leftTargetSRID = HanaSpatialReferenceService.getTargetSRID(sprf);
        if (leftTargetSRID > -1) {
            // With no target dataset the condition carries its own geometry, so that geometry's
            // spatial reference is used for the right side.
            if (spatialCondition.getTargetDataset() == null) {
                sprf = dependencies.getHanaSpatialReferenceService().from(spatialCondition.getGeometry().getSpatialReference());
            } else {
                // The target dataset is resolved through the same provider, and its named geometry
                // field's extent gives the right-side spatial reference.
                Dataset<? extends Field> targetDataset = getDataset(resultProvider, spatialCondition.getTargetDataset().getDataset());
                Field targetGeoField = targetDataset.getField(spatialCondition.getTargetDataset().getGeometryField());
                sprf = dependencies.getHanaSpatialReferenceService().from(((GeometryField) targetGeoField).getExtent().getSpatialReference());
            }

            int rightTargetSRID = HanaSpatialReferenceService.getTargetSRID(sprf);

            // The result stays false unless the left SRID check passed, because it is only
            // assigned inside that branch.
            result = rightTargetSRID > -1;
        }
        return result;
    }

    /**
     * A spatial dataset filter without write permission calls requires(WORKSPACE) and returns
     * null. Otherwise, for a HanaDataset input with such a filter, the whole condition tree must
     * pass supportSpatialFilter. Inputs that are not HanaDataset skip that check.
     */
    private Tool createFilterTool(FilterParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {

        if (toolParameters.getParams().hasSpatialDatasetFilter() && !dependencies.getHanaConnectionDetails().hasWritePermission()) {
            executionType.requires(ExecutionType.WORKSPACE);
            return null;
        }

        Dataset<? extends Field> inDataset =
                getDataset(resultProvider, toolParameters.getParams().getInDataset());
        // The cast to HanaDataset inside supportSpatialFilter is only reached when the input
        // really is one, which this instanceof ensures.
        if (inDataset instanceof HanaDataset && toolParameters.getParams().hasSpatialDatasetFilter()) {
            FilterParams.Condition c = toolParameters.getParams().getCondition();
            if (!supportSpatialFilter(c, (HanaDataset) inDataset, resultProvider)) {
                return null;
            }
        }

        // FilterTool receives the provider and the execution type as well, along with the extent
        // service, connection details, importer and runner.
        return new FilterTool(toolParameters,
                resultProvider,
                dependencies.getExtentService(),
                executionType,
                dependencies.getHanaConnectionDetails(),
                dependencies.getHanaDatasetImporter(),
                dependencies.getRunner(),
                inDataset);
    }

    /**
     * Always builds a tool, with the catalog service and runner; createTool calls
     * requires(WORKSPACE) before this.
     */
    private Tool createAddData(AddDataParameters toolParameters) {
        return new AddDataTool(toolParameters, dependencies.getCatalogService(), dependencies.getRunner());
    }

    /**
     * Only the first entry of the join list is used, so the list must contain at least one join.
     * Without write permission, a spatial join, or either dataset from another connector, leads to
     * requires(WORKSPACE) and null. With write permission the tool is built regardless.
     */
    private Tool createJoinTool(JoinParameters toolParameters, ResultProvider resultProvider, ExecutionType executionType) {

        JoinParameters.Params params = toolParameters.getParams();

        // Both datasets are resolved before the permission check because their connector ids
        // decide it.
        Dataset<? extends Field> left = getDataset(resultProvider, toolParameters.getParams().getLeftDataset());
        Dataset<? extends Field> right = getDataset(resultProvider, params.getJoin().get(0).getRightDataset());

        // Example: no write permission, no spatial join, both datasets carrying this connector's
        // id, so the condition is false and a JoinTool is built.
        if (!dependencies.getHanaConnectionDetails().hasWritePermission() &&
                (toolParameters.getParams().hasSpatialJoin() ||
                        !dependencies.getId().equals(left.getConnectorId()) ||
                        !dependencies.getId().equals(right.getConnectorId()))) {
            executionType.requires(ExecutionType.WORKSPACE);
            return null;
        }

        return new JoinTool(left,
                right,
                params.getJoin().get(0),
                dependencies.getRunner(),
                dependencies.getExtentService(),
                dependencies.getCardinalityService(),
                dependencies.getHanaDatasetImporter(),
                dependencies.getHanaConnectionDetails().isFaultyWGS84Plannar());
    }

    /**
     * Builds a TimeseriesTool over the resolved dataset, using the HANA time interval service to
     * handle time intervals.
     */
    private Tool createTimeseriesTool(TimeSeriesParameters toolParameters,
                                      ResultProvider resultProvider) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new TimeseriesTool(dataset,
                toolParameters,
                dependencies.getHanaTimeIntervalService(),
                dependencies.getHanaDatasetImporter());
    }

    /**
     * STL and Forecast take the runner and this connector's id instead of the dataset importer.
     */
    private Tool createSTLTool(STLParameters toolParameters,
                               ResultProvider resultProvider) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new STLTool(dataset,
                toolParameters,
                dependencies.getRunner(),
                dependencies.getId());

    }

    private Tool createForecastTool(ForecastParameters toolParameters,
                                    ResultProvider resultProvider) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new ForecastTool(dataset,
                toolParameters,
                dependencies.getRunner(),
                dependencies.getId());
    }

    private Tool createHistogramTool(HistogramParameters parameters, ResultProvider provider) {
        Dataset<? extends Field> dataset = getDataset(provider, parameters.getParams().getDataset());
        return new HistogramTool(dataset, dependencies.getRunner(), parameters, dependencies.getHanaDatasetImporter());
    }


    /**
     * The polynomial tool is used only when the type is not EXPONENTIAL and the order is non-null
     * and not 1. For example, EXPONENTIAL with order 3 goes to the linear tool; a non-exponential
     * type with order 2 goes to the polynomial tool; order null or 1 goes to the linear tool.
     */
    private Tool createTrendlineTool(TrendLineParameters toolParameters,
                                     ResultProvider resultProvider) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        if (toolParameters.getParams().getType() != TrendLineParameters.TrendLineType.EXPONENTIAL &&
                toolParameters.getParams().getOrder() != null &&
                toolParameters.getParams().getOrder().intValue() != 1) {
            return new TrendlineToolPolynomial(dataset, toolParameters, dependencies.getRunner(), dependencies.getHanaDatasetImporter());
        }
        return new TrendlineToolLinear(dataset, toolParameters, dependencies.getRunner(), dependencies.getHanaDatasetImporter());
    }

    /**
     * Not gated on permission; the OLS tool gets the runner and the importer.
     */
    private Tool createOLSTool(OLSParameters toolParameters, ResultProvider resultProvider) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new OLSTool(dataset, toolParameters, dependencies.getRunner(), dependencies.getHanaDatasetImporter());
    }

    /**
     * Without write permission this returns its initial null. The cast of the params holds because
     * createTool only routes LocateCoordinateParameters here.
     */
    private Tool createLocateTool(LocateParameters toolParameters, ResultProvider resultProvider) {
        Tool tool = null;
        if (dependencies.getHanaConnectionDetails().hasWritePermission()) {
            LocateParameters.LocateCoordinateParameters params = (LocateParameters.LocateCoordinateParameters) toolParameters.getParams();
            Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
            tool = new LocateCoordinatesToolHANA(dataset, params, dependencies.getRunner(), dependencies.getHanaSpatialReferenceService(), dependencies.getHanaDatasetImporter());
        }
        return tool;
    }


    /**
     * A new RendererUtil is created for each renderer tool built.
     */
    private Tool createGenerateRenderer(GenerateRendererParameters toolParameters, ResultProvider resultProvider) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new GenerateRendererTool(dependencies.getRunner(), toolParameters, dataset, new RendererUtil(), dependencies.getHanaDatasetImporter());
    }

    /**
     * Gated on write permission; a new FeatureSetImporter is built for each request from the
     * feature set, the spatial reference service, this connector's id and the runner.
     */
    private AddFeatureSetTool createAddFeatureSet(AddFeatureSetParameters toolParameters) {
        if (!dependencies.getHanaConnectionDetails().hasWritePermission()) {
            return null;
        }
        return new AddFeatureSetTool(new FeatureSetImporter(toolParameters.getParams().getFeatureSet(), dependencies.getHanaSpatialReferenceService(),
                dependencies.getId(), dependencies.getRunner()));
    }

    /**
     * Needs write permission; it resolves the target dataset and the dataset supplying the
     * geometry, both by name from the params.
     */
    private Tool createAppendGeometryTool(AppendGeometryParameters toolParameters, ResultProvider resultProvider) {
        if (!dependencies.getHanaConnectionDetails().hasWritePermission()) {
            return null;
        }
        AppendGeometryParameters.Params params = toolParameters.getParams();

        Dataset<? extends Field> dataset = getDataset(resultProvider, params.getDataset());
        Dataset<? extends Field> appendDataset = getDataset(resultProvider, params.getGeometryDataset());

        return new AppendGeometryTool(dataset, appendDataset, toolParameters, dependencies.getRunner(), dependencies.getHanaDatasetImporter());
    }

    /**
     * Static, so it cannot read dependencies; createTool passes in the importer from dependencies.
     */
    private static MeanCenterTool createMeanCenterTool(MeanCenterParameters toolParameters,
                                                       ResultProvider resultProvider, DatasetImporterHana datasetImporter) {
        Dataset<? extends Field> dataset = getDataset(resultProvider, toolParameters.getParams().getDataset());
        return new MeanCenterTool(dataset, toolParameters, datasetImporter);
    }

    /**
     * Collaborators shared by every tool this factory builds; builders read them on each call.
     */
    interface ToolFactoryDependencies {

        ServiceBundle getServices();

        DataSource getDataSource();

        HanaCatalogService getCatalogService();

        HanaSQLRunner getRunner();

        CardinalityServiceHana getCardinalityService();

        HanaExtentService getExtentService();

        InsertService<HanaDataset> getInsertService();

        /**
         * Provides hasWritePermission, which gates most builders, and the isFaultyWGS84Plannar
         * flag passed to the spatial tools.
         */
        HanaConnectionDetails getHanaConnectionDetails();

        HanaSpatialReferenceService getHanaSpatialReferenceService();

        DatasetImporterHana getHanaDatasetImporter();

        HanaTimeIntervalService getHanaTimeIntervalService();

        /**
         * This connector's id, compared with the connector ids of datasets and created tables in
         * the join and append checks.
         */
        String getId();

    }
}
