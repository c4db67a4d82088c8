/*
 * Runs one task as an external runner process and exposes its outcome through a CompletableFuture.
 * start launches the process with stdout sent to a temp file, and stderr either sent to a second
 * temp file or discarded. It then writes the serialised stdin args to the process and closes that
 * input. When the process exits, or the timeout fires, handleProcessExit parses stdout as a stream
 * of protocol messages and completes the future with the first result or error found. A static
 * queue and a JVM shutdown hook kill any process that close has not yet removed; start and close
 * are synchronized against each other.
 */
package com.esri.insights.tasks.runner.chromium;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.tasks.runner.Task;
import com.esri.insights.tasks.runner.TaskDefinition;
import com.esri.insights.tasks.runner.TaskExecutionException;
import com.esri.insights.tasks.runner.TaskInstantiationException;
import com.esri.insights.tasks.runner.TaskTimeoutException;
import com.esri.insights.tasks.runner.chromium.ChromiumRunnerProtocolMsg.ClientError;
import com.esri.insights.tasks.runner.chromium.ChromiumRunnerProtocolMsg.Completed;
import com.esri.insights.tasks.runner.chromium.ChromiumRunnerProtocolMsg.ErrorCode;
import com.esri.insights.tasks.runner.chromium.ChromiumRunnerProtocolMsg.MsgType;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChromiumTask<A, R> implements Task<A, R> {

    /**
     * Holds processes started by any task and not yet closed; it is a concurrent queue because
     * start, close (often on the exit-handler thread) and the shutdown hook all touch it.
     */
    private static final Queue<Process> runningInstances = new ConcurrentLinkedQueue<>();

    static {
        // Make sure that Chromium processes are terminated along with the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread("ChromiumTask-reaper") {
            @Override
            public void run() {
                Process p;
                // poll removes each process as it is handled, so the hook kills each queued
                // process once, even while close is removing entries at the same time.
                while ((p = runningInstances.poll()) != null) {
                    p.destroyForcibly();
                }
            }
        });
    }

    private static final Logger LOG = LoggerFactory.getLogger(ChromiumTask.class);

    private final TaskDefinition<A, R> definition;

    /**
     * When non-empty and the process exits with a non-zero code, the result reports an unsupported
     * system instead of reading the process output.
     */
    private final List<String> missingLibs;

    private final ChromiumStdinArgs<A> stdinArgs;

    private final ProcessBuilder chromiumProcessDefinition;

    /**
     * Result of this task.
     */
    private final CompletableFuture<R> result = new CompletableFuture<>();

    /**
     * Stays null until the process starts successfully; start uses it to reject a second launch,
     * and close uses it to skip killing when nothing was launched.
     */
    private Process chromiumInstance;

    /**
     * Started in start and stopped in handleProcessExit, so the logged duration covers the whole
     * run, including any timeout wait.
     */
    private final Stopwatch taskDuration = Stopwatch.createUnstarted();

    /**
     * @param definition               The task definition
     * @param missingLibs              Missing system dependencies required to execute this task.
     * @param stdinArgs                Stdin args to send to the Chromium runner process.
     * @param chromiumProcessDefinition Definition of the Chromium runner process to use.
     */
    protected ChromiumTask(TaskDefinition<A, R> definition, List<String> missingLibs, ChromiumStdinArgs<A> stdinArgs,
                           ProcessBuilder chromiumProcessDefinition) {
        this.definition = definition;
        this.missingLibs = List.copyOf(missingLibs);
        this.stdinArgs = stdinArgs;
        this.chromiumProcessDefinition = chromiumProcessDefinition;
    }

    @Override
    public TaskDefinition<A, R> getDefinition() {
        return definition;
    }

    /**
     * Initiates execution of this task in the ChromiumRunner runtime.
     * <p>
     * Clients can {@link #result() subscribe} to be notified when this task completes or errors.
     * <p>
     * Clients should call {@link #close()} when they no longer require access to the task, to free any underlying resources.
     *
     * @throws IllegalStateException If this task has already been started.
     */
    protected synchronized void start(long timeout, @Nonnull TimeUnit unit) {

        // chromiumInstance is set only after the process has launched, so this guard fires only
        // after a successful start, not after a failed temp-file or process creation.
        if (chromiumInstance != null) {
            throw new IllegalStateException("Task already started");
        }

        LOG.info("Starting {} at {}", getNameForLogging(), definition.getTaskScriptUrl().toExternalForm());

        taskDuration.start();

        final File taskStdout;
        final File taskStderr;

        // Capture stdout to a temp file; stderr is only captured when trace logging is enabled.
        try {
            // A null working directory on the process builder makes createTempFile fall back to
            // the default temp directory.
            taskStdout = File
                    .createTempFile("chromium-task-output", ".stdout.txt", chromiumProcessDefinition.directory());
            if (LOG.isTraceEnabled()) {
                taskStderr = File
                        .createTempFile("chromium-task-output", ".stderr.txt", chromiumProcessDefinition.directory());
            } else {
                // Discard stderr messages.
                taskStderr = null;
            }
        } catch (IOException e) {
            LOG.error(String.format("Failed to create temp file for capturing task outputs from %s.", getNameForLogging()),
                    e);
            result.completeExceptionally(new TaskInstantiationException(e));
            return;
        }

        chromiumProcessDefinition.redirectOutput(Redirect.to(taskStdout));
        if (taskStderr != null) {
            chromiumProcessDefinition.redirectError(Redirect.to(taskStderr));
        } else {
            chromiumProcessDefinition.redirectError(Redirect.DISCARD);
        }

        try {
            // The process is queued right after launch so the shutdown hook can reach it if the
            // JVM exits before close runs.
            chromiumInstance = chromiumProcessDefinition.start();
            runningInstances.offer(chromiumInstance);
        } catch (IOException e) {
            LOG.error(String.format("Failed to start process for %s.", getNameForLogging()), e);
            result.completeExceptionally(new TaskInstantiationException(e));
            return;
        }

        // Handle the process exit, or a timeout if the process runs too long.
        chromiumInstance.onExit().orTimeout(timeout, unit).whenComplete(
                (process, error) -> handleProcessExit(process, taskStdout, taskStderr, error, timeout, unit));

        // The exit handler is registered before stdin is written, so the future is still completed
        // even if the process dies during the write.
        try {
            String jsonArgs = JsonUtils.toJson(stdinArgs);
            try (OutputStream processIn = chromiumInstance.getOutputStream()) {
                // The stream is closed after writing, which ends the process input.
                processIn.write(jsonArgs.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The future is failed before close kills the process; the exit handler that fires
            // afterwards cannot overwrite it, because a CompletableFuture completes only once.
            result.completeExceptionally(new TaskInstantiationException(e));
            close();
        }
    }

    /**
     * Uses the timeout from the TASK_TIMEOUT_SECS setting, read in seconds.
     */
    protected void start() {
        long timeout = SettingsProvider.get(SettingsProvider.Setting.TASK_TIMEOUT_SECS).longValue();
        start(timeout, TimeUnit.SECONDS);
    }

    /**
     * A non-null process means it exited normally; a null process means error holds the cause,
     * which is a TimeoutException when orTimeout fired first.
     */
    private void handleProcessExit(@Nullable Process process, File stdout, @Nullable File stderr,
                                   @Nullable Throwable error,
                                   long timeout, TimeUnit timeoutUnit) {
        try {
            taskDuration.stop();

            LOG.info("{} process exited {} in {}", getNameForLogging(), process != null ? "normally" : "exceptionally",
                    taskDuration);

            if (process != null) {
                completeBecauseProcessExited(process.exitValue(), stdout, stderr);
            } else if (error instanceof TimeoutException) {
                // On timeout the process is still running; the close call in finally kills it.
                result.completeExceptionally(new TaskTimeoutException(error.getMessage(), timeout, timeoutUnit));
            } else {
                // Dump any captured stderr output to the logs.
                if (stderr != null) {
                    LOG.trace("{} stderr: {}{}", getNameForLogging(), System.lineSeparator(),
                            Files.readString(stderr.toPath()));
                }
                result.completeExceptionally(error);
            }
        } catch (Exception e) {
            // Errors from reading stdout or stderr or from parsing messages end up here, so the
            // future is always completed, at worst with that exception.
            result.completeExceptionally(e);
        } finally {
            // Runs on every path, removing the process from the shared queue; on a process that
            // has already exited, destroyForcibly does no harm.
            close();
        }
    }

    private void completeBecauseProcessExited(int exitValue, File stdout, @Nullable File stderr) throws IOException {
        // A non-zero exit with missing libraries skips parsing entirely; a zero exit still parses
        // the output even when libraries are missing.
        if (exitValue != 0 && !missingLibs.isEmpty()) {
            result.completeExceptionally(InsightsException
                    .unknown("Runner quit unexpectedly before completion, likely running on an unsupported system. Check "
                            + "ChromiumRunner logs for more details."));
            return;
        }

        // Every message the runner wrote is read before any is inspected, so a bad message
        // anywhere fails the whole task through handleProcessExit's catch.
        List<ChromiumRunnerProtocolMsg> msgs = parseSentMessages(stdout);

        // Grab the result if the runner sent one.
        Optional<R> taskResult = msgs.stream()
                .filter(msg -> msg.getMsgType() == MsgType.COMPLETED)
                .findFirst()
                .map(msg -> JsonUtils.fromJson(((Completed) msg).result, definition.getResultType()));

        // The first COMPLETED message wins, even if an ERROR message was written before it.
        if (taskResult.isPresent()) {
            result.complete(taskResult.get());
            return;
        }

        // Grab the error the runner sent, if any.
        Optional<ClientError> error = msgs.stream()
                .filter(msg -> msg.getMsgType() == MsgType.ERROR)
                .findFirst()
                .map(ClientError.class::cast);

        // Decode the error code (if one exists).
        ErrorCode errorCode = error.map(clientError -> ErrorCode
                .fromCode(clientError.code, ErrorCode.UNKNOWN)).orElse(ErrorCode.UNKNOWN);

        // UNKNOWN covers both an unrecognised error code and no error message at all; stderr
        // exists only when trace logging was on when the task started.
        if (errorCode == ErrorCode.UNKNOWN && stderr != null) {
            // Best effort attempt to log the stderr output from the ChromiumRunner process, if any.
            try {
                LOG.trace("{} stderr: {}", getNameForLogging(), Files.readString(stderr.toPath()));
            } catch (IOException e) {
                LOG.trace(String.format("%s error fetching stderr.", getNameForLogging()), e);
            }
        }

        // For example, a runner that exits 0 but writes no messages lands in the first branch; an
        // ERROR message gives "Error <code>: <errorMsg>".
        if (error.isEmpty()) {
            result.completeExceptionally(InsightsException.unknown("Runner quit unexpectedly before completion."));
        } else {
            result.completeExceptionally(new TaskExecutionException("Error " + errorCode + ": " + error.get().errorMsg));
        }
    }

    /**
     * Reads the file as back-to-back JSON values, not a JSON array: nextToken moves to the start
     * of each value, then readValue consumes the whole value. An empty file gives an empty list.
     */
    private static List<ChromiumRunnerProtocolMsg> parseSentMessages(File stdout) throws IOException {

        ObjectMapper mapper = JsonUtils.newObjectMapper();
        ObjectReader jsonReader = mapper.readerFor(ChromiumRunnerProtocolMsg.class);

        try (JsonParser parser = mapper.getFactory().createParser(stdout)) {
            List<ChromiumRunnerProtocolMsg> messages = new ArrayList<>();
            while (parser.nextToken() != null) {
                ChromiumRunnerProtocolMsg msg = jsonReader.readValue(parser);
                messages.add(msg);
            }
            return messages;
        }
    }

    /**
     * Can be called more than once; killing a running process fires onExit, and the exit handler
     * then completes the future from whatever stdout holds.
     */
    @Override
    public synchronized void close() {
        // Synchronized to avoid races with start.
        if (chromiumInstance != null) {
            chromiumInstance.destroyForcibly();
            runningInstances.remove(chromiumInstance);
        }
    }

    /**
     * Always returns the same future, which completes once: with the task result, or with an
     * instantiation, timeout, execution or unknown error.
     */
    @Override
    public @Nonnull CompletableFuture<R> result() {
        return result;
    }
}
