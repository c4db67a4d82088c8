/*
 * Launches each task as a separate Chromium runner process. Construction checks once, on Linux
 * through ldd, which shared libraries the executable cannot find, and passes that list to every
 * task it creates. start makes a temporary working directory, lets the Configuration adjust the
 * default browser flags and stdin arguments, builds the command line and environment, and hands
 * them with the definition to a ChromiumTask, which it starts. Setup failures come back as failed
 * tasks, and the working directory is deleted after a configuration failure or once the task's
 * result completes either way.
 */
package com.esri.insights.tasks.runner.chromium;

import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.tasks.runner.FailedTask;
import com.esri.insights.tasks.runner.Task;
import com.esri.insights.tasks.runner.TaskDefinition;
import com.esri.insights.tasks.runner.TaskInstantiationException;
import com.esri.insights.tasks.runner.TaskRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class ChromiumRunner<C> implements TaskRunner<C> {

  private final static Logger LOG = LoggerFactory.getLogger(ChromiumRunner.class);

  /**
   * Headless, automation-oriented flags that every task starts from; a Configuration may replace
   * them through withChromiumArgs, but the flags start appends afterwards are still added.
   */
  protected final static List<String> DEFAULT_CHROMIUM_ARGS;

  static {
    DEFAULT_CHROMIUM_ARGS = List.of(
      "--disable-background-networking",
      "--disable-background-timer-throttling",
      "--disable-backgrounding-occluded-windows",
      "--disable-breakpad",
      "--disable-client-side-phishing-detection",
      "--disable-cloud-import",
      "--disable-component-extensions-with-background-pages",
      "--disable-default-apps",
      "--disable-dev-shm-usage",
      "--disable-extensions",
      "--disable-features=TranslateUI",
      "--disable-gesture-typing",
      "--disable-gpu",
      "--disable-hang-monitor",
      "--disable-infobars",
      "--disable-ipc-flooding-protection",
      "--disable-notifications",
      "--disable-offer-store-unmasked-wallet-cards",
      "--disable-offer-upload-credit-cards",
      "--disable-plugins",
      "--disable-popup-blocking",
      "--disable-prompt-on-repost",
      "--disable-renderer-backgrounding",
      "--disable-speech-api",
      "--disable-sync",
      "--disable-translate",
      "--disable-voice-input",
      "--disable-wake-on-wifi",
      "--enable-automation",
      "--enable-features=NetworkService,NetworkServiceInProcess",
      "--force-color-profile=srgb",
      "--headless",
      "--hide-scrollbars",
      "--metrics-recording-only",
      "--mute-audio",
      "--no-default-browser-check",
      "--no-first-run",
      "--no-pings",
      "--password-store=basic",
      "--use-gl=angle",
      "--use-angle=swiftshader",
      "--use-mock-keychain"
    );
  }

  /**
   * Matches ldd lines of the form name => not found and captures the name, so a line "  libnss3.so
   * => not found" yields libnss3.so; lines for resolved libraries show a path instead and are
   * skipped.
   */
  private static final Pattern MISSING_DEPENDENCY_REPORT = Pattern.compile("^\\s*(?<lib>.*?)\\s*=>\\s*not found\\s*$");

  private final Path chromiumRunnerExecutable;

  /**
   * Extra environment variables applied both to the ldd check and to every runner process.
   */
  private final Map<String, String> envOverrides;

  private final ChromiumRunnerArgs.Configuration<C> configureTaskArgs;

  /**
   * Computed once in the constructor; empty off Linux or when the check itself fails.
   */
  private final List<String> missingLibs;

  public ChromiumRunner(Path chromiumRunnerExecutable,
                        ChromiumRunnerArgs.Configuration<C> configureTaskArgs) {
    // No environment overrides.
    this(chromiumRunnerExecutable, Map.of(), configureTaskArgs);
  }

  public ChromiumRunner(Path chromiumRunnerExecutable,
                        Map<String, String> envOverrides,
                        ChromiumRunnerArgs.Configuration<C> configureTaskArgs) {
    this.chromiumRunnerExecutable = chromiumRunnerExecutable;
    this.envOverrides = envOverrides;
    this.configureTaskArgs = configureTaskArgs;
    // Must follow the field assignments above, since the check reads the executable path and the
    // overrides.
    missingLibs = checkSystemDependencies();
    if (!missingLibs.isEmpty()) {
      // Formats the overrides as KEY=VALUE pairs so the warning reads like the command line that
      // was checked.
      final String env = this.envOverrides.entrySet().stream()
        .map(e -> e.getKey() + "=" + e.getValue())
        .collect(Collectors.joining(" "));
      LOG.warn("{} {} is missing required system dependencies {} and will not run.",
        env, this.chromiumRunnerExecutable.toAbsolutePath(), missingLibs);
    }
  }

  // Runs ldd on the executable and collects the libraries it reports as not found (Linux only).
  private List<String> checkSystemDependencies() {
    if (!SystemUtils.IS_OS_LINUX) {
      return List.of();
    }
    // The overrides are applied so ldd sees the same environment the runner process will get.
    ProcessBuilder lddChecker = new ProcessBuilder().command("ldd", "-v",
      chromiumRunnerExecutable.toAbsolutePath().toString());
    lddChecker.environment().putAll(envOverrides);
    Process p = null;
    try {
      p = lddChecker.start();
      final InputStream lddOutput = p.getInputStream();
      // Output is parsed on a pool thread so the wait below can be bounded; reading on the current
      // thread could block without limit.
      Future<List<String>> parseResult = ForkJoinPool.commonPool().submit(() -> {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(lddOutput, StandardCharsets.US_ASCII))) {
          return reader.lines().map(MISSING_DEPENDENCY_REPORT::matcher)
            .filter(Matcher::matches)
            .map(m -> m.group("lib"))
            .collect(Collectors.toList());
        }
      });
      // Waits at most 10 seconds; on timeout or failure control falls through to the empty list at
      // the end.
      return parseResult.get(10, TimeUnit.SECONDS);
    } catch (IOException | ExecutionException | TimeoutException e) {
      LOG.warn("Could not check system dependencies.", e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
      LOG.warn("Could not check system dependencies.", e);
    } finally {
      if (p != null) {
        // Kills ldd whenever it was started, so a hung check leaves no process behind.
        p.destroyForcibly();
      }
    }
    // A check that could not complete reports no missing libraries.
    return List.of();
  }

  protected List<String> getMissingLibs() {
    // Returns an unmodifiable copy so subclasses cannot change the list shared with tasks.
    return List.copyOf(missingLibs);
  }

  /**
   * Protected so subclasses can choose where working directories go; each call makes a new
   * directory.
   */
  protected Path createWorkingDirectory() throws IOException {
    return Files.createTempDirectory("insights_chromium");
  }

  @Override
  public <A, R> Task<A, R> start(C context, TaskDefinition<A, R> def) {
    final Path workingDir;
    try {
      // Made absolute so the user-data-dir flag and the process directory do not depend on the
      // JVM's current directory.
      workingDir = createWorkingDirectory().toAbsolutePath();
    } catch (IOException e) {
      // Nothing has been created yet, so the failure is returned with no cleanup.
      return new FailedTask<>(def, new TaskInstantiationException(e));
    }
    final Path runnerUserDataDir = workingDir.resolve("user_data");
    String taskScriptUrl = def.getTaskScriptUrl().toExternalForm();
    // The task script URL is the only allowlist entry, passed in two positions of the stdin
    // arguments.
    List<String> urlAllowlist = List.of(taskScriptUrl);
    final ChromiumRunnerArgs<A> args;
    try {
      // The Configuration may throw; any exception becomes a failed task.
      args = configureTaskArgs.configure(context, new ChromiumRunnerArgs<>(DEFAULT_CHROMIUM_ARGS,
        new ChromiumStdinArgs<>(def.getArgs(),
          null,
          urlAllowlist,
          null, urlAllowlist, null))
      );
    } catch (Exception e) {
      // The directory was created above, so it is removed before returning.
      FileUtils.deleteQuietly(workingDir.toFile());
      return new FailedTask<>(def, new TaskInstantiationException(e));
    }
    // Copied into a mutable list because the configured list is immutable.
    final LinkedList<String> chromiumArgs = new LinkedList<>(args.getChromiumArgs());
    // The executable goes first as the command; the runner-controlled flags go last, after the
    // configured ones.
    chromiumArgs.addFirst(chromiumRunnerExecutable.toAbsolutePath().toString());
    chromiumArgs.addLast("--user-data-dir=" + runnerUserDataDir.toAbsolutePath().toString());
    chromiumArgs.addLast("--task-script-url=" + taskScriptUrl);
    // This flag is added only when the setting allows tasks without sandboxing.
    if (SettingsProvider.getBoolean(SettingsProvider.Setting.ALLOW_RUNNING_TASKS_WITHOUT_SANDBOXING)) {
      chromiumArgs.addLast("--allow-no-sandbox-if-necessary");
    }
    // The process runs in the working directory, so relative paths it uses resolve there.
    final ProcessBuilder chromiumBuilder = new ProcessBuilder()
      .command(chromiumArgs)
      .directory(workingDir.toFile());
    chromiumBuilder.environment().putAll(envOverrides);

    ChromiumTask<A, R> task = new ChromiumTask<>(def, missingLibs, args.getStdinArgs(), chromiumBuilder);
    task.start();
    // Cleanup is tied to completion, success or failure; if the result is already complete the
    // callback runs at once.
    task.result().whenComplete((r, t) -> FileUtils.deleteQuietly(workingDir.toFile()));

    return task;
  }

}
