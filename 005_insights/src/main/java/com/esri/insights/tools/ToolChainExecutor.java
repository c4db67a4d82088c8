/*
 * Runs a JSON-described chain of analysis tools, either at once on the calling thread with
 * in-memory results or as queued background tasks that write persisted workspace datasets. execute
 * parses each entry, builds its parameters, rewrites references to earlier entries' output names
 * into workspace ids through the shared outDatasets map, then either runs the tool or queues it;
 * queued tasks are submitted only after every entry has parsed. The factory reads the same map,
 * and its getDataset polling lets a queued tool wait for an earlier one's output. Tool failures in
 * queued tasks are recorded on the output dataset, after an optional copy-inputs-and-retry step.
 */
package com.esri.insights.tools;

import com.esri.insights.Context;
import com.esri.insights.ExtractOptions;
import com.esri.insights.FeatureLayer;
import com.esri.insights.ThreadContext;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.boxplot.BoxPlotParameters;
import com.esri.insights.tools.buffer.BufferParameters;
import com.esri.insights.tools.calcdensity.CalcDensityParameters;
import com.esri.insights.tools.calculatefield.CalculateFieldParameters;
import com.esri.insights.tools.copy.CopyParameters;
import com.esri.insights.tools.copytodatastore.CopyToDatastoreParameters;
import com.esri.insights.tools.enrichlayer.EnrichLayerParameters;
import com.esri.insights.tools.filter.FilterParameters;
import com.esri.insights.tools.findnearest.FindNearestParameters;
import com.esri.insights.tools.histogram.HistogramParameters;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.locate.LocateParameters;
import com.esri.insights.tools.spatialaggregate.SpatialAggregateParameters;
import com.esri.insights.tools.timeseries.TimeseriesParameters;
import com.esri.insights.tools.trendline.TrendLineParameters;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.TransferingQueue;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;

@SuppressWarnings({"unchecked"})
public class ToolChainExecutor {
/*----------------------------------------------------------------- Begin Static Block --------------------------------------------------------------*/
    private static final HashSet<String> persistTools = new HashSet<String>() {{
        // These five names are the only tools execute accepts when persist is false; with persist
        // true any name is accepted, so persist=false with "filter" throws the "can not have
        // persist as false" error.
        add("histogram");
        add("trendline");
        add("ols");
        add("aggregate");
        add("spatial-aggregate");
    }};

    private static final Logger LOG = InsightsLoggerFactory.getLogger(ToolChainExecutor.class);
/*----------------------------------------------------------------- End Static Block ----------------------------------------------------------------*/


/*---------------------------------------------------------- Begin Member Declarations --------------------------------------------------------------*/
    private final ConcurrentHashMap<String, Object> outDatasets;
    private final ToolFactory toolFactory;
    private final Workspace workspace;
    private final Context context;
    private final ToolParameterBuilder toolParameterBuilder;
    // Runnables built by enqueue, kept in entry order and submitted together by run only after
    // every entry has parsed.
    private final List<Runnable> tasks = new ArrayList<>();
/*----------------------------------------------------------- End Member Declarations ---------------------------------------------------------------*/


/*------------------------------------------------------------- Begin Constructor(s) ----------------------------------------------------------------*/
    public ToolChainExecutor(Context context, ToolFactory toolFactory, ToolParameterBuilder toolParameterBuilder) {
        workspace = context.workspace;
        this.context = context;
        // Keys are chain output names; values are a reserved workspace id String for queued tools,
        // or a JSONObject of public dataset JSON for tools run synchronously. It is concurrent
        // because queued tasks read it on executor threads through the factory.
        outDatasets = new ConcurrentHashMap<>();
        this.toolFactory = toolFactory;
        // The factory gets this very map, so its getDataset resolves chain output names the same
        // way getDatasetId does here.
        this.toolFactory.init(outDatasets);
        this.toolParameterBuilder = toolParameterBuilder;
    }
/*------------------------------------------------------------- End Constructor(s) ------------------------------------------------------------------*/


/*---------------------------------------------------------- Begin Public Method(s) -----------------------------------------------------------------*/
    public String execute(boolean persist, String outDatasetsJson, String toolsJson) {
        // outDatasetsJson lists the output names to report back, and toolsJson is an array of
        // name, outDataset and params entries. With persist true the call returns once tasks are
        // submitted, not when they finish, so the returned ids can name datasets still in
        // progress.
        try {
            if ((outDatasetsJson == null) || (toolsJson == null)) {
                throw new IllegalArgumentException("invalid execute request");
            }

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            List<String> outDatasets = mapper.readValue(outDatasetsJson, new TypeReference<List<String>>() {});

            JsonNode toolsNode = mapper.readTree(toolsJson);
            if (!toolsNode.isArray()) {
                throw new IllegalArgumentException("invalid execute request");
            }
            // Entries are handled strictly in order, so a tool can only refer to outputs of
            // entries before it; the name of a later entry is not yet in the map and passes
            // through unchanged as a literal id. An exception from any entry aborts the loop,
            // leaving earlier synchronous tools already run and no queued task submitted.
            toolsNode.forEach(toolNode -> {
                String toolName = toolNode.at("/name").asText(null);
                String outDataset = toolNode.at("/outDataset").asText(null);
                JsonNode params = toolNode.at("/params");
                // An entry needs a name and an outDataset, and its params must be present and not JSON null.
                if ((toolName == null) || (outDataset == null) || (params.isMissingNode()) || (params.isNull())) {
                    throw new IllegalArgumentException("invalid tool");
                }

                // persist=true queues any tool; persist=false runs only persistTools names,
                // immediately on the calling thread.
                if (persist || persistTools.contains(toolName)) {
                    ToolParameters toolParameters = toolParameterBuilder.create(toolName, params);
                    // Rewriting at parse time works for queued chains because enqueue has already
                    // stored each earlier output's reserved id; an earlier synchronous output
                    // holds a JSONObject and makes getDatasetId throw.
                    replacePlaceholderIDs(toolParameters);
                    if (!persist) {
                        executeSync(toolParameters, outDataset);
                    } else {
                        enqueue(toolParameters, outDataset);
                    }
                } else {
                    throw new IllegalArgumentException(String.format("Executed tool %s can not have persist as %b", toolName, persist));
                }
            });

            run();
            return getOutdatasets(outDatasets).toString();
        } catch (IOException e) {
            // Jackson parse failures leave as unchecked exceptions.
            throw Throwables.propagate(e);
        }
    }
/*----------------------------------------------------------- End Public Method(s) ------------------------------------------------------------------*/


/*---------------------------------------------------------- Begin Private Method(s) ----------------------------------------------------------------*/
    private void replacePlaceholderIDs(ToolParameters toolParameters) {
        // Each input id naming an earlier chain output is swapped for its workspace id; any other
        // id is replaced by itself.
        List<String> datasetIds = toolParameters.getInputDatasetIds();
        for (String dsId : datasetIds) {
            toolParameters.replaceInputDatasetIds(dsId, getDatasetId(dsId));
        }
    }

    private void enqueue(ToolParameters toolParameters, String outDataset) {
        // A second entry with the same outDataset name is rejected before any id is reserved.
        if (outDatasets.containsKey(outDataset)) {
            throw new RuntimeException("outDatasets should be unique");
        }
        // The id is reserved now, before the task runs, so later entries and the returned JSON can
        // refer to it while the tool is still pending.
        String datasetId = workspace.insertDataset();
        outDatasets.put(outDataset, datasetId);
        // Runs on an executor thread; on success the result lives under datasetId, and on failure
        // failedDataset writes a failed placeholder under that same id.
        Runnable task = () -> {
            try {
                Optional<Tool<? extends ToolParameters>> toolOption = getTool(toolParameters, true);
                if (toolOption.isPresent()) {
                    Tool tool = toolOption.get();
                    Dataset ds = tool.execute(datasetId);
                    // Feature set results are persisted by copying their non-geometry fields into
                    // the same id; other results are finished through the tool itself.
                    if (ds instanceof FeatureSetDataset) {
                        copyResultDataset((FeatureSetDataset) ds, toolParameters);
                    } else {
                        tool.done(ds, /*persist*/true);
                    }
                } else {
                    // No tool from the factory means the inputs are copied and the tool retried on
                    // the copies; a null outcome means that retry also produced nothing.
                    Dataset ds = tryCopying(toolParameters, datasetId, /*persist*/true);
                    if (ds == null) {
                        throw new Exception("Error creating tool");
                    }
                }
            } catch (InsightsException e) {
                // Only exceptions flagged for copying take the copy-and-retry path; if the retry
                // returns false the original exception is recorded, and if it throws, the copy
                // exception is recorded instead.
                if (e.tryCopying()) {
                    try {
                        if (tryCopyingWrapper(toolParameters, datasetId)) return;
                    } catch (Exception copyException) {
                        failedDataset(datasetId, toolParameters, copyException);
                        throw Throwables.propagate(copyException);
                    }
                }
                failedDataset(datasetId, toolParameters, e);
                throw Throwables.propagate(e);
            } catch (Exception e) {
                failedDataset(datasetId, toolParameters, e);
                throw Throwables.propagate(e);
            }
        };
        tasks.add(task);
    }

    // Gives true when tryCopying produced a dataset and false for null, wrapping any exception in
    // a RuntimeException.
    private boolean tryCopyingWrapper(ToolParameters toolParameters, String datasetId) {
        try {
            Dataset ds = tryCopying(toolParameters, datasetId, /*persist*/true);
            if (ds == null) {
                return false;
            }
        } catch (Exception copyException) {
            throw new RuntimeException(copyException);
        }
        return true;
    }

    // Copies each non-hosted input into a freshly inserted dataset, runs the copies, points the
    // parameters at them and executes the tool. It returns null when a copy tool cannot be
    // created, any copy ends with an error, or the tool itself cannot be created. For inputs A
    // (hosted) and B, only B is copied to a new B2, the parameters are rewritten from B to B2, and
    // the tool runs on A and B2.
    private Dataset tryCopying(ToolParameters toolParameters, String outDataset, boolean persist) {
        try {
            Map<String, String> datasetIdMap = new HashMap<>();
            List<Dataset> copiedDatasets = new ArrayList<>();
            Map<Tool, String> copyTools = new HashMap<>();

            for (String inDatasetId : toolParameters.getInputDatasetIds()) {
                String datasetId = getDatasetId(inDatasetId);
                Dataset<? extends Dataset.Field> toCopy = workspace.getDataset(datasetId);
                //Hosted datasets are not copied.
                if (workspace.isHosted(toCopy)) {
                    continue;
                }
                List<String> fields = toCopy.getFields().stream().map(Dataset.Field::getName).collect(Collectors.toList());
                CopyParameters copyParams = new CopyParameters(toCopy, fields, ExtractType.ToolExtract, generateCopyPrefix("Fs", toolParameters));
                String newDatasetId = workspace.insertDataset();
                datasetIdMap.put(datasetId, newDatasetId);
                Optional<Tool<? extends ToolParameters>> toolOption = getTool(copyParams, true);
                if (toolOption.isPresent()) {
                    Tool copyTool = toolOption.get();
                    copyTools.put(copyTool, newDatasetId);
                } else {
                    return null;
                }
            }
            // Copies run one after another on this thread, in HashMap order, and only after every
            // copy tool was created, so no copy runs if any creation fails.
            copyTools.forEach((tool, id) -> {
                Dataset ds = tool.run(id);
                copiedDatasets.add(ds);
            });
            for (Dataset copiedDataset : copiedDatasets) {
                if (copiedDataset.getError() != null) {
                    return null;
                }
            }
            // Parameters are rewritten only after all copies succeeded, so an early null return
            // leaves them pointing at the originals.
            datasetIdMap.forEach(toolParameters::replaceInputDatasetIds);

            return executeCopiedTool(toolParameters, outDataset, persist);
        } catch (InsightsException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Same execute-and-finish steps as a queued task, returning the result, or null when no tool
    // can be created.
    private Dataset executeCopiedTool(ToolParameters toolParameters, String outDataset, boolean persist) {
        Optional<Tool<? extends ToolParameters>> toolOption = getTool(toolParameters, persist);
        if (toolOption.isPresent()) {
            Tool tool = toolOption.get();
            Dataset out = tool.execute(outDataset);
            if (out instanceof FeatureSetDataset) {
                copyResultDataset((FeatureSetDataset) out, toolParameters);
            } else {
                tool.done(out, persist);
            }
            return out;
        } else {
            return null;
        }
    }

    // First matching instanceof wins; "Fs" with JoinParameters gives "FsJoin", "Cp" with
    // LocateParameters gives "CpLoc", and a type not listed gets "Unkn".
    private Prefix generateCopyPrefix(String prefix2Char, ToolParameters parameters) {
        String suffix4Char;
        if (parameters instanceof JoinParameters) {
            suffix4Char = "Join";
        } else if (parameters instanceof AddDataParameters) {
            suffix4Char = "Add";
        } else if (parameters instanceof AggregateParameters) {
            suffix4Char = "Aggr";
        } else if (parameters instanceof FilterParameters) {
            suffix4Char = "Filt";
        } else if (parameters instanceof BufferParameters) {
            suffix4Char = "Buff";
        } else if (parameters instanceof CalculateFieldParameters) {
            suffix4Char = "Calc";
        } else if (parameters instanceof LocateParameters) {
            suffix4Char = "Loc";
        } else if (parameters instanceof TimeseriesParameters) {
            suffix4Char = "Time";
        } else if (parameters instanceof HistogramParameters) {
            suffix4Char = "Hist";
        } else if (parameters instanceof TrendLineParameters) {
            suffix4Char = "Trnd";
        } else if (parameters instanceof CalcDensityParameters) {
            suffix4Char = "Dens";
        } else if (parameters instanceof FindNearestParameters) {
            suffix4Char = "Find";
        } else if (parameters instanceof EnrichLayerParameters) {
            suffix4Char = "Enri";
        } else if (parameters instanceof SpatialAggregateParameters) {
            suffix4Char = "SpAg";
        } else if (parameters instanceof CopyToDatastoreParameters) {
            suffix4Char = "C2DS";
        } else if (parameters instanceof BoxPlotParameters) {
            suffix4Char = "BoxP";
        } else if (parameters instanceof CopyParameters) {
            suffix4Char = "Copy";
        } else {
            suffix4Char = "Unkn";
        }
        return new Prefix(prefix2Char + suffix4Char);
    }

    // A name produced synchronously holds a JSONObject and is refused; any string not in the map
    // is taken to already be a workspace id.
    private String getDatasetId(String inDatasetId) {
        if (outDatasets.containsKey(inDatasetId)) {
            Object o = outDatasets.get(inDatasetId);
            if (o instanceof String) {
                return (String) o;
            } else {
                throw new RuntimeException("cannot use non-persisted datasets in tool chains");
            }
        } else {
            return inDatasetId;
        }
    }

    // Copies every field except geometry-typed ones into the result's own id, running the copy
    // tool on the current thread; here a missing copy tool is an error rather than a null.
    private void copyResultDataset(FeatureSetDataset featureSetDataset, ToolParameters toolParameters) {
        List<String> fields = featureSetDataset.getFields()
                .stream()
                .filter(f -> !f.getType().equals(esriFieldType.esriFieldTypeGeometry))
                .map(Dataset.Field::getName)
                .collect(Collectors.toList());
        CopyParameters copyParameters = new CopyParameters(featureSetDataset, fields, ExtractType.ToolExtract, generateCopyPrefix("Cp", toolParameters));
        Optional<Tool<? extends ToolParameters>> toolOption = getTool(copyParameters, true);
        if (toolOption.isPresent()) {
            Tool copyTool = toolOption.get();
            copyTool.run(featureSetDataset.getId());
        } else {
            throw new RuntimeException("Error creating copy tool");
        }
    }

    // The generated id is not inserted into the workspace, and the public JSON stored under the
    // output name makes that name unusable as input to later entries.
    private void executeSync(ToolParameters toolParameters, String outDataset) {
        Optional<Tool<? extends ToolParameters>> toolOption = getTool(toolParameters, /*persist*/false);
        String datasetId = Utils.generateId();
        Dataset ds;
        if (toolOption.isPresent()) {
            Tool tool = toolOption.get();
            ds = tool.run(datasetId, /*persist*/false);
        } else {
            ds = tryCopying(toolParameters, outDataset, /*persist*/false);
        }
        // Non-feature-set results are materialised into an in-memory feature set so the public
        // JSON comes from a FeatureSetDataset; a null result skips this.
        if ((!(ds instanceof FeatureSetDataset)) && (ds != null)) {
            ds = extractDataset(outDataset, ds);
        }
        FeatureSetDataset featureDataset = (FeatureSetDataset) ds;
        outDatasets.put(outDataset, new JSONObject(workspace.toPublicJson(featureDataset)));
    }

    // Drains every feature into a list, builds a feature set under the output name with the same
    // dataset name and field definitions, and marks it done.
    private Dataset<? extends Dataset.Field> extractDataset(String outDataset, Dataset<? extends Dataset.Field> ds) {
        TransferingQueue<FeatureLayer.Feature> featureProducer = ds.extract(new ExtractOptions(ExtractType.PersistFalse, ds.getFieldNames()));
        FeatureSetDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, ds.getName(), featureProducer.toList(), workspace);
        ds.getFields().forEach(field -> featureSetDataset.addField(field.getName(), field.getAlias(), field.getType()));
        featureSetDataset.done();
        return featureSetDataset;
    }

    private void run() {
        // Submits without waiting; a queued tool waits for an earlier output through
        // ToolFactory.getDataset polling, not through submission order.
        tasks.forEach(t -> ThreadContext.contextPreservingSubmit(t, toolFactory.getExecutorService()));
    }

    // A null from the factory becomes an empty Optional, which callers answer by copying,
    // returning null or throwing.
    private Optional<Tool<? extends ToolParameters>> getTool(ToolParameters toolParameters, boolean persist) {
        Tool<? extends ToolParameters> tool = toolFactory.createTool(toolParameters, persist);
        if (tool == null) {
            return Optional.empty();
        } else {
            return Optional.of(tool);
        }
    }

    // The placeholder is marked done and then failed, with the InsightsException
    // Utils.findInsightsException returns for e, or if none a generic unknown-reason one naming
    // the tool, and is written back under the reserved id, where ToolFactory.getDataset checks
    // getError.
    private void failedDataset(String outDataset, ToolParameters toolParameters, Throwable e) {
        Dataset dataset = DatasetFactory.createPlaceholderDataset(outDataset);
        dataset.done();
        InsightsException ie = Utils.findInsightsException(e);
        if (ie == null) {
            ie = new InsightsException(LogCode.TOOL_EXECUTION_FAILED_UNKNOWN_REASON, ImmutableMap.of("name", toolParameters.getName()), e);
        }
        dataset.failed(ie);
        LOG.error(ie.getLogCode(), ie.getArgs(), e);
        LOG.error(ExceptionUtils.getStackTrace(e));
        workspace.updateDataset(dataset);
    }

    // Only requested names that some entry produced are included, e.g. requesting "a" and "x" when
    // only "a" was produced yields an object with just "a"; values are id strings for queued tools
    // and JSON objects for synchronous ones.
    private JSONObject getOutdatasets(List<String> outDatasets) {
        JSONObject json = new JSONObject();
        for (String outDataset : outDatasets) {
            Object idOrDataset = this.outDatasets.getOrDefault(outDataset, null);
            if (idOrDataset != null) {
                json.put(outDataset, idOrDataset);
            }
        }
        return json;
    }
/*----------------------------------------------------------- End Private Method(s) -----------------------------------------------------------------*/
}
