/*
 * Infers column types and maximum string lengths for every row after the first on a dedicated
 * worker thread, while the calling thread reads and filters rows. The static analyze method starts
 * the worker and pushes each non-blank row into a shared lock-free queue, tracked by a separate
 * counter. It then enqueues a sentinel and joins the thread. The worker folds each row into
 * per-column type and length arrays. If it fails, it stores the exception in an atomic reference
 * and clears the shared running flag, which stops the producer, and the exception is rethrown on
 * the calling thread.
 */
package com.esri.insights.csvparser.upload;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.csvparser.utils.FieldTypeAnalyzer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Asynchronously analyzes column {@link FieldType}s and maximum string lengths on a separate thread
 * during CSV file analysis.
 */
public final class AsyncFieldTypeAnalyzer extends Thread {
    /**
     * The producer waits while more than this many rows are queued, which bounds memory when
     * parsing outruns analysis.
     */
    private static final int ANALYSIS_QUEUE_BOUND = 8 * 1024;

    public static class Result {
        private final List<CsvField> fields;
        private final int numRows;

        public Result(List<CsvField> fields,
                      int numRows) {
            this.fields = new ArrayList<>(fields);
            this.numRows = numRows;
        }

        public List<CsvField> getFields() {
            return new ArrayList<>(fields);
        }

        public int getNumRows() {
            return numRows;
        }
    }

    /**
     * The worker loop compares against this sentinel by identity (==), and only done() pushes it.
     */
    private static final String[] DONE = new String[0];

    private final CsvAnalyzer analyzer;
    private final List<CsvField> originalFields;
    private final FieldType[] fieldTypes;
    private final int[] maxLengths;

    /**
     * Counts queued entries alongside the queue. It is incremented after each offer and
     * decremented after each poll, so the worker polls only when an entry is present.
     */
    private final AtomicInteger size = new AtomicInteger(0);
    private final Queue<String[]> analysisQueue = new ConcurrentLinkedQueue<>();
    private final AtomicReference<Exception> exception = new AtomicReference<>();
    /**
     * Cleared by the worker on failure and by shutdown. Both wait loops and the producer's read
     * loop stop once it is false.
     */
    private volatile boolean running = true;

    private AsyncFieldTypeAnalyzer(CsvAnalyzer analyzer,
                                   List<CsvField> fields) {
        super(analyzer.getDatasetName() + "::csv-analyzer");
        this.analyzer = analyzer;
        this.originalFields = new ArrayList<>(fields);
        // The worker owns these arrays while it runs. done reads them only after join, which makes
        // the worker's writes visible to the calling thread.
        this.fieldTypes = fields.stream().map(CsvField::getFieldType).toArray(FieldType[]::new);
        this.maxLengths = fields.stream().mapToInt(CsvField::getMaxLength).toArray();
    }

    /**
     * Returns the inferred fields and the number of non-blank rows consumed from rowProducer. Rows
     * read before the call, such as the first row, are not counted.
     */
    public static Result analyze(CsvAnalyzer analyzer, List<CsvField> fields, Iterator<String[]> rowProducer) {
        AsyncFieldTypeAnalyzer worker = new AsyncFieldTypeAnalyzer(analyzer, fields);
        worker.start();
        try {
            int numRows = 0;
            // Checking running lets a worker failure stop the reading of the rest of the file
            // early.
            while (worker.running && rowProducer.hasNext()) {
                String[] row = rowProducer.next();
                if (!CsvAnalyzer.isBlankRow(row)) {
                    ++ numRows;
                    worker.push(row);
                }
            }
            List<CsvField> inferredFields = null;
            try {
                inferredFields = worker.done();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw InsightsException.unknown("Interrupted while waiting for analysis to finish.");
            }
            // Checked after join, so any failure the worker recorded is visible here. An
            // InsightsException passes through unchanged and anything else is wrapped.
            Exception asyncEx = worker.exception.get();
            if (asyncEx instanceof InsightsException) {
                throw (InsightsException)asyncEx;
            }
            if (asyncEx != null) {
                throw InsightsException.unknown(asyncEx);
            }
            return new Result(inferredFields, numRows);
        } finally {
            // Clears running so the worker leaves its wait loop if reading or joining failed
            // before the sentinel was queued.
            worker.shutdown();
        }
    }

    private void push(String[] row) {
        assert Thread.currentThread() != this;
        // Spins with 1 ns parks until the worker drains the queue below the bound, and stops
        // waiting if the worker has died.
        while (running && size.get() > ANALYSIS_QUEUE_BOUND) {
            LockSupport.parkNanos(1L);
        }
        // The offer comes before the increment, so the counter never advertises a row that is not
        // yet in the queue.
        analysisQueue.offer(row);
        size.getAndIncrement();
    }

    private List<CsvField> done() throws InterruptedException {
        assert Thread.currentThread() != this;
        analysisQueue.offer(DONE);
        size.getAndIncrement();
        join();
        // Builds copies of the original fields that carry the inferred type and length, leaving
        // the input fields untouched.
        return IntStream.range(0, originalFields.size())
            .mapToObj(i -> {
                CsvField newField = new CsvField(originalFields.get(i));
                newField.setFieldType(fieldTypes[i]);
                newField.setMaxStrLength(maxLengths[i]);
                return newField;
            })
            .collect(Collectors.toList());
    }

    public void shutdown() {
        this.running = false;
    }

    /**
     * Columns missing from a short row keep their current type and length, and a null cell counts
     * as length 0. For example, a column at max 5 that meets the cell "abcdefgh" moves to 8.
     */
    private void analyzeRow(String[] row) {
        for (int i = 0; i < row.length; i++) {
            String cell = row[i];
            fieldTypes[i] = FieldTypeAnalyzer.analyzeType(fieldTypes[i], cell);
            maxLengths[i] = Math.max(cell != null ? cell.length() : 0, maxLengths[i]);
        }
    }

    private void analyzeUntilDoneOrStopped() {
        while (running) {
            while (running && size.get() == 0) {
                LockSupport.parkNanos(1L);
            }
            // Drains without checking running, so queued rows are processed until the queue is
            // empty or the sentinel makes the method return.
            while (size.get() > 0) {
                String[] row = analysisQueue.poll();
                size.getAndDecrement();
                if (row == DONE) {
                    return;
                }
                // A row wider than the first row raises a parse error, which is also reported
                // through the analyzer's error sink.
                if (row.length > fieldTypes.length) {
                    throw analyzer.insightsException(Errors.UPLOAD_TABLE_PARSE_FAILED.exception("More columns than fields in " + analyzer.getDatasetName()));
                }
                analyzeRow(row);
            }
        }
    }

    @Override
    public void run() {
        try {
            analyzeUntilDoneOrStopped();
        } catch (Exception t) {
            exception.set(t);
            running = false;
        }
    }
}
