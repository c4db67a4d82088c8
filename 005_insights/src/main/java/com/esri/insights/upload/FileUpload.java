/*
 * Uploads a file on disk, creating one dataset for each table the parser finds. The constructor
 * checks that the file exists. execute has the subclass build a parser, registers each table with
 * the writer, and creates a loading placeholder dataset for it. It then runs parsing and dataset
 * generation on a background task and returns the placeholders' metadata without waiting. Parser
 * callbacks go through handleProgress and handleError, which update those placeholders in the
 * workspace. The results map is shared with the background task. Temporary files are deleted
 * whether parsing succeeds or fails.
 */
package com.esri.insights.upload;

import com.esri.insights.BaseTable;
import com.esri.insights.Context;
import com.esri.insights.FieldType;
import com.esri.insights.Parser;
import com.esri.insights.ThreadContext;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.Tool;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FileUpload<T extends Context, V extends Dataset> {
    protected T context;

    protected Workspace workspace;
    protected Parser parser;
    protected File tmpFile;
    protected FileUploadWriter fileUploadWriter;
    /**
     * Keyed by table id and kept in insertion order, so returned tables follow the parser's table
     * order.
     */
    protected Map<String, ParseResultTable> results;
    private static final Integer MILLISECONDS_IN_SECOND = 1000;
    /**
     * Set at the start of each getParseResultTables call; cancelParser measures elapsed time from
     * here.
     */
    private long start;

    protected static final Logger logger = InsightsLoggerFactory.getLogger(Tool.class);

    public FileUpload(T context, String filePath) {
        this.context = context;

        this.workspace = context.workspace;
        this.tmpFile = new File(filePath);
        fileUploadWriter = new FileUploadWriter();
        results = new LinkedHashMap<>();

        // A missing file fails construction with UPLOAD_FILE_MISSING, before any parsing starts.
        if (!tmpFile.exists())
            throw new InsightsException(LogCode.UPLOAD_FILE_MISSING);

    }

    public JSONObject execute() throws Exception {


        // Returns as soon as the placeholders exist, so the metadata describes datasets that are
        // still loading.
        return getMetadata(getParseResultTables().stream().map(r -> r.dataset).collect(Collectors.toList()));
    }

    abstract public List<Dataset> generateDatasets(List<ParseResultTable> res);

    protected abstract void initializeParser();

    // True once parsing has run longer than the configured timeout (seconds).
    protected boolean cancelParser() {
        // Example: a timeout setting of 30 gives a limit of 30 × 1000 = 30000 ms after start.
        return System.currentTimeMillis() - start > ConfigManager.getSetting(Settings.EXCEL_TIMEOUT) * MILLISECONDS_IN_SECOND;
    }

    protected List<ParseResultTable> getParseResultTables() throws Exception {
        start = System.currentTimeMillis();

        try {
            initializeParser();
            List<BaseTable> expectedTables = parser.getTableDefinitions();
            // A file with no tables fails here, before any temporary file or placeholder is
            // created.
            if (expectedTables.isEmpty())
                throw new InsightsException(LogCode.UPLOAD_TABLE_MISSING);

            expectedTables.forEach(t -> {
                // Must run before the name is built: creating the writer entry turns a null sheet
                // name into an empty string, which the isEmpty check below relies on.
                fileUploadWriter.addNewTable(t);
                // Sheet "Sheet1" with table "T1" gives "Sheet1.T1"; an empty sheet name gives just
                // "T1".
                V dataset = createPlaceholderDatasetForTable(t.sheetName.isEmpty() ? t.tableName : t.sheetName + "." + t.tableName, t);
                dataset.setProgress(Dataset.Progress.LOADING);
                results.put(t.id, new ParseResultTable(t, dataset, fileUploadWriter.getTmpFilePath(t)));
            });

            // Runs with the caller's thread context preserved; the caller does not wait, so
            // failures here show up only as failed placeholders.
            CompletableFuture.runAsync(new ThreadContext.ContextPreservingRunnable(() -> {
                try {
                    parser.execute();
                    generateDatasets(new ArrayList<>(results.values()));

                } catch (Exception e) {
                    logger.error("File uploader failed", e);
                    failPlaceholders();
                } finally {
                    // Deletes every table's temporary CSV and the upload file after success or
                    // failure, so generateDatasets must finish reading them before it returns.
                    cleanup();
                }
            }));
        } catch (InsightsException e) {
            // Cleans up, then rethrows the exception unchanged with its own log code.
            cleanup();
            throw e;
        } catch (Exception e) {
            logger.error("File uploader failed", e);
            LogCode logCode = LogCode.UPLOAD_PARSE_FAILED;
            // A parser message about missing records maps to UPLOAD_FILE_EMPTY; any other failure
            // maps to UPLOAD_PARSE_FAILED.
            if (e.getMessage() != null && e.getMessage().contains("File does not have any record.")) {
                logCode = LogCode.UPLOAD_FILE_EMPTY;
            }
            cleanup();
            failPlaceholders();
            throw new InsightsException(logCode);
        }
        return new ArrayList<>(results.values());
    }

    // Every placeholder still in progress is marked failed and done, so none is left waiting for
    // progress.
    private void failPlaceholders() {
        results.values().stream().filter(r -> r.dataset.getProgress() != null).forEach(r -> {
            r.dataset.failed(new InsightsException(LogCode.UPLOAD_TABLE_PARSE_FAILED, ImmutableMap.of("table", r.table.tableName, "sheet", r.table.sheetName)));
            r.dataset.done();
            // Workspace update errors are only logged, so one bad placeholder does not stop the
            // others from being failed.
            updateDataset(r.dataset);
        });
    }


    private void cleanup() {
        results.values().forEach(r -> fileUploadWriter.cleanup(r.table));
        if (tmpFile != null && !tmpFile.delete())
            logger.warn("Unable to delete temporary upload file: " + tmpFile.getAbsolutePath());
    }


    protected void handleProgress(BaseTable table, Integer progress) {
        Dataset ds = results.get(table.id).dataset;
        // If the dataset was removed from the workspace during parsing, the exception is thrown
        // into the parser's progress callback.
        if (!workspace.datasetExists(ds.getId()))
            throw new InsightsException(LogCode.DATASET_NOT_EXISTS);
        ds.setProgress(progress);
        updateDataset(ds);
    }

    public void handleError(BaseTable table, Exception ex) {
        InsightsException insightsException;
        // Only this exact message produces a table-specific error naming the table and sheet; any
        // other message, including null, becomes the generic UPLOAD_PARSE_FAILED.
        if ("Parsing table in sheet failed.".equals(ex.getMessage())) {
            insightsException = new InsightsException(LogCode.UPLOAD_TABLE_PARSE_FAILED, ImmutableMap.of("table", table.tableName, "sheet", table.sheetName));
        } else
            insightsException = new InsightsException(LogCode.UPLOAD_PARSE_FAILED);

        Dataset ds = results.get(table.id).dataset;
        // Marks this one table finished and failed, then deletes its temporary CSV; the other
        // tables keep going.
        ds.done();
        ds.failed(insightsException);
        updateDataset(ds);
        fileUploadWriter.cleanup(table);
    }

    protected void updateDataset(Dataset ds) {
        try {
            // Errors are logged and swallowed, so a failed progress or failure update never aborts
            // parsing.
            workspace.updateDataset(ds);
        } catch (Exception e) {
            logger.warn(LogCode.UNKNOWN_ERROR, e);
        }
    }

    protected abstract V createPlaceholderDatasetForTable(String datasetName, BaseTable table);

    protected JSONObject getMetadata(List<Dataset> datasets) throws Exception {
        JSONArray out = new JSONArray();
        datasets.forEach(dataset -> {
            try {
                // Each dataset is serialized separately; one that fails is logged and left out, so
                // the array can be shorter than the list.
                JSONObject datasetOut = new JSONObject(workspace.toPublicJson(dataset));
                datasetOut.put("id", dataset.getId());
                datasetOut.put("name", dataset.getName());
                out.put(datasetOut);
            } catch (Exception e) {
                logger.warn(LogCode.UNKNOWN_ERROR, e);
            }
        });

        return new JSONObject().put("datasets", out);

    }

    public static fieldRole getEsriRole(FieldType type) {
        // Only percentage fields get a role (ratio); every other type gets null.
        if (type == FieldType.fieldTypePercentage)
            return fieldRole.ratio;
        return null;
    }

    public static esriFieldType getEsriType(FieldType type) {
        // Big integers, floats and percentages all become double; text and any unlisted type
        // become string.
        switch (type) {
            case fieldTypeBigInt:
                return esriFieldType.esriFieldTypeDouble;
            case fieldTypeInteger:
                return esriFieldType.esriFieldTypeInteger;
            case fieldTypeFloat:
                return esriFieldType.esriFieldTypeDouble;
            case fieldTypeText:
                return esriFieldType.esriFieldTypeString;
            case fieldTypeDate:
                return esriFieldType.esriFieldTypeDate;
            case fieldTypePercentage:
                return esriFieldType.esriFieldTypeDouble;
            case fieldTypeOID:
                return esriFieldType.esriFieldTypeOID;
            default:
                return esriFieldType.esriFieldTypeString;
        }
    }
}
