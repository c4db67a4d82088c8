/*
 * Starts an embedded Jetty HTTP server for the desktop application and configures Logback from the
 * stored settings. main first registers the logger factory and a settings supplier that reads
 * config.json from the user-data directory, then tunes logging, prepares the local stores, and
 * builds one servlet context. That context holds the license servlet, a Jersey container, a
 * multipart-capable servlet under /server/desktop, and static file servlets for basemaps and help.
 * The context is wrapped in a rewrite handler that redirects item basemap URLs to the basemaps
 * servlet. applySettingsToLoggers reads settings, so it must follow SettingsProvider.init, and it
 * calls cleanUpVeryOldLogs to delete dated archives that fall outside the history window.
 */
package com.esri.insights.desktop;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.esri.insights.SettingsService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.desktop.connector.DesktopHostName;
import com.esri.insights.desktop.itemstore.itemstore.ItemStoreDataSource;
import com.esri.insights.desktop.itemstore.rest.Rest;
import com.esri.insights.desktop.itemstore.services.Basemaps;
import com.esri.insights.desktop.rest.BasemapsServlet;
import com.esri.insights.desktop.rest.InsightsServlet;
import com.esri.insights.desktop.rest.LicenseServlet;
import com.esri.insights.desktop.rest.Root;
import com.esri.insights.desktop.rest.SessionFilter;
import com.esri.insights.desktop.services.HostedDataStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;

import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.rewrite.handler.RedirectRegexRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.LoggerFactory;

public class JettyServer {

    /**
     * 256 * 1024 * 1024 = 268,435,456 bytes (256 MiB). This is the multipart fileSizeThreshold:
     * uploaded parts up to this size are held in memory, and larger parts are written to the temp
     * directory.
     */
    private static final int FILE_SIZE_THRESHOLD = 256 * 1024 * 1024;
    /**
     * Printed to standard output only after server.start() returns, so anything reading this
     * process's output can tell when requests will be accepted.
     */
    private static final String READY_MESSAGE = "INSIGHTS_READY";
    private static final String BASEMAPS_ENDPOINT = "basemaps";
    private static final String HELP_ENDPOINT = "help";
    /**
     * Resolved once, when the class loads, from the USERDATA environment variable. config.json is
     * read from this directory.
     */
    private static final String SETTINGS_PATH = String.format("%s", EnvVariables.USERDATA.get());

    public static void main(String[] args) {

        // Initialize logger
        com.esri.insights.api.LoggerFactory.INSTANCE.init(clazz -> new SLF4JLogger(LoggerFactory.getLogger(clazz)));

        // Initialize settings
        final File file = new File(String.format("%s/config.json", SETTINGS_PATH));
        // Registers a supplier that reads the settings file. This must happen before
        // applySettingsToLoggers, which reads the log level and history length through
        // SettingsProvider.get.
        SettingsProvider.init(() -> SettingsService.readSettings(file));
        applySettingsToLoggers();

        ItemStoreDataSource.init();
        // Creates the encrypted key file on first run, so that later SecretKeyStore.encrypt and
        // decrypt calls find a key to read.
        SecretKeyStore.create();
        HostedDataStore.INSTANCE.create();

        SpatialReference.initialize();

        // create the application context
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // A negative value removes Jetty's limit on form content size, so large form posts are not
        // rejected by the context.
        context.setMaxFormContentSize(-1);

        // create the server
        Server server = new Server();
        // This handler is replaced further down by the rewrite handler, which wraps the context.
        // The final chain is server, then rewrite handler, then context.
        server.setHandler(context);

        // create the connector
        HttpConfiguration httpConfig = new HttpConfiguration();
        // LEGACY compliance relaxes Jetty's URI checks, so request paths that the default mode
        // would reject still reach the servlets.
        httpConfig.setUriCompliance(UriCompliance.LEGACY);
        ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        http.setPort(DesktopPortal.PORT);
        server.addConnector(http);

        // licensing servlet will handle activations requests
        context.addServlet(LicenseServlet.class, "/activate");

        // set up the Jersey servlet
        final ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
        // Init order 0 makes Jetty load and initialise the Jersey servlet when the server starts
        // rather than on its first request.
        jerseyServlet.setInitOrder(0);
        // Jersey registers only the classes named here, joined with ";". For two classes the value
        // has the form "pkg.Rest;pkg.Root", built from canonical names.
        jerseyServlet.setInitParameter(
                "jersey.config.server.provider.classnames",
                Arrays.asList(Rest.class, Root.class).stream()
                        .map(Class::getCanonicalName)
                        .collect(Collectors.joining(";")));

        // insights servlet handles /server/desktop requests
        ServletHolder insightsHolder = context.addServlet(InsightsServlet.class,
                String.format("/server/desktop/*"));
        // The dynamic registration is the only place a multipart config can be attached. Without
        // it, the servlet could not read uploaded parts.
        final ServletRegistration.Dynamic registration = insightsHolder.getRegistration();
        // Passing -1 for maxFileSize and maxRequestSize leaves both unlimited. Parts larger than
        // FILE_SIZE_THRESHOLD are spooled to java.io.tmpdir.
        registration.setMultipartConfig(new MultipartConfigElement(
                System.getProperty("java.io.tmpdir"), -1, -1, FILE_SIZE_THRESHOLD));

        // basemap servlet
        String basemapsRoot = EnvVariables.BASEMAPS.get();
        ServletHolder basemapsHolder = new ServletHolder("basemaps-home", BasemapsServlet.class);
        basemapsHolder.setInitParameter(
                "resourceBase", basemapsRoot);
        basemapsHolder.setInitParameter("pathInfoOnly", "true");
        context.addServlet(basemapsHolder, "/" + BASEMAPS_ENDPOINT + "/*");

        // serve help content
        String helpContentDir = EnvVariables.HELP.get();
        ServletHolder holderHome = new ServletHolder("help-home", DefaultServlet.class);
        holderHome.setInitParameter("resourceBase", helpContentDir);
        // With pathInfoOnly set, DefaultServlet resolves files from the part after /help. For
        // example, /help/a/index.html is served from helpContentDir/a/index.html.
        holderHome.setInitParameter("pathInfoOnly", "true");
        context.addServlet(holderHome, "/" + HELP_ENDPOINT + "/*");

        // add a session filter
        context.addFilter(SessionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

        // store embedded basemaps
        Basemaps.store(DesktopPortal.HOST_AND_PORT);

        // initialize desktop hostname
        DesktopHostName.INSTANCE.init(DesktopPortal.HOST_AND_PORT);

        RewriteHandler rewriteHandler = new RewriteHandler();
        // Only the request URI is rewritten, not the path info. The URI as first received is kept
        // in the "requestedPath" request attribute.
        rewriteHandler.setRewriteRequestURI(true);
        rewriteHandler.setRewritePathInfo(false);
        rewriteHandler.setOriginalPathAttribute("requestedPath");

        // add rule to redirect requests for item basemaps to basemaps servlet
        RedirectRegexRule regexRule = new RedirectRegexRule();
        // Example: /sharing/rest/content/items/abc/info/basemaps/tiles/1.png gives group 3 =
        // "tiles/1.png". The client is redirected to /basemaps/tiles/1.png.
        regexRule.setRegex("(.*)/content/items/(.*)/info/basemaps/(.*)$");
        regexRule.setLocation("/" + BASEMAPS_ENDPOINT + "/$3");
        rewriteHandler.addRule(regexRule);

        rewriteHandler.setHandler(context);

        // The rewrite handler becomes the top-level handler, so its rule runs before any servlet
        // or filter in the context sees the request.
        server.setHandler(rewriteHandler);

        // The hosted data store init runs only when SERVICE_EXTERNAL is exactly "1". A null value
        // or any other value skips it.
        if ("1".equals(EnvVariables.SERVICE_EXTERNAL.get())) {
            HostedDataStore.INSTANCE.init(false);
        }
        try {
            server.start();
            // post ready signal
            System.out.println(READY_MESSAGE);
            // join blocks the main thread until the server stops, which keeps the process alive.
            server.join();
        } catch (Exception e) {
            // A failure in start or join is rethrown as an unchecked exception. If start fails,
            // the ready message is never printed.
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Reads the log level and history length from the environment and settings, then applies them
     * to the Logback root logger and its ROLLING appender.
     */
    private static void applySettingsToLoggers() {
        final org.slf4j.Logger slf4jRoot = LoggerFactory.getLogger("ROOT");
        // Levels and appenders can only be changed on a Logback logger. Any other SLF4J binding
        // gets a warning, and logging is left as configured.
        if (!(slf4jRoot instanceof ch.qos.logback.classic.Logger)) {
            com.esri.insights.api.LoggerFactory.getLogger(JettyServer.class).warn(
                    "Expected logback logger but instead root logger is {}. Cannot apply insights logger settings to such a logger.",
                    slf4jRoot == null ? null : slf4jRoot.getClass());
            return;
        }
        final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) slf4jRoot;

        // apply log level setting
        String logLevel = MoreObjects.firstNonNull(EnvVariables.LOG_LEVEL.get(),
                SettingsProvider.get(SettingsProvider.Setting.DESKTOP_LOG_LEVEL));
        // LOG_LEVEL from the environment wins over the stored setting; Guava's firstNonNull throws
        // if both are null. toLevel returns null for a name it does not recognise, which leads to
        // the error branch below.
        Level level = Level.toLevel(logLevel, null);
        if (level == null) {
            com.esri.insights.api.LoggerFactory.getLogger(JettyServer.class).error("Unknown log level: {}", logLevel);
        } else if (level.toInt() < Level.INFO.toInt()) {
            // Only log messages from com.esri.insights
            final ch.qos.logback.classic.Logger insights =
                    root.getLoggerContext().getLogger("com.esri.insights");
            // A level finer than INFO, such as DEBUG, is applied only to the application's own
            // package logger. The root stays at INFO, so library loggers do not become verbose as
            // well.
            insights.setLevel(level);
            root.setLevel(Level.INFO);
        } else {
            // INFO or coarser levels (WARN, ERROR, OFF) are applied to the root logger directly.
            root.setLevel(level);
        }

        // apply log history length setting
        final Appender<ILoggingEvent> rolling = root.getAppender("ROLLING");
        // The history settings apply only when ROLLING is a RollingFileAppender whose policy is
        // time-based. Any other appender, or none, falls through to the warning.
        if (rolling instanceof RollingFileAppender
                && ((RollingFileAppender<ILoggingEvent>) rolling).getRollingPolicy() instanceof TimeBasedRollingPolicy) {
            final TimeBasedRollingPolicy<ILoggingEvent> policy =
                    (TimeBasedRollingPolicy<ILoggingEvent>) ((RollingFileAppender<ILoggingEvent>) rolling).getRollingPolicy();
            // maxHistory counts rollover periods to keep. This sets it to the configured number of
            // days.
            policy.setMaxHistory(SettingsProvider.get(SettingsProvider.Setting.DESKTOP_LOG_HISTORY_LENGTH_DAYS));

            // With this flag, Logback prunes archives beyond maxHistory when the policy is
            // restarted below.
            policy.setCleanHistoryOnStart(true);

            // also delete archived logs older than the history length ourselves
            final String logs = EnvVariables.LOGS.get();
            // The extra cleanup runs only when the LOGS environment variable is set.
            if (logs != null) {
                cleanUpVeryOldLogs(
                        new Date(),
                        Path.of(logs),
                        SettingsProvider.get(SettingsProvider.Setting.DESKTOP_LOG_HISTORY_LENGTH_DAYS));
            }

            // Restart the appender and its policy to pick up the setting.
            policy.stop();
            // Logback reads these options when a component starts, so both components are stopped
            // and restarted. The policy is started before the appender that uses it.
            rolling.stop();
            policy.start();
            rolling.start();
        } else {
            // Logs the type of the appender found, or null if there is none, and leaves history
            // handling unchanged.
            com.esri.insights.api.LoggerFactory.getLogger(JettyServer.class).warn(
                    "Expected logback time based appender but ROLLING appender is {}. Cannot apply {} setting to such an appender.",
                    rolling == null ? null : rolling.getClass(), SettingsProvider.Setting.DESKTOP_LOG_HISTORY_LENGTH_DAYS);
        }
    }

    /**
     * Deletes archive files in logRoot whose name date falls before midnight of now minus
     * historyLengthDays. now is a parameter so that callers can fix the reference time.
     */
    @VisibleForTesting
    static void cleanUpVeryOldLogs(
            Date now,
            Path logRoot,
            int historyLengthDays) {

        final SimpleDateFormat archiveDatePattern =
                new SimpleDateFormat("yyyy-MM-dd");
        final Pattern archivedLogFilePattern =
                Pattern.compile("insights-(?<date>[^.]*).\\d+.log");
        final Calendar historyCutoff = Calendar.getInstance();
        historyCutoff.setTime(now);
        historyCutoff.set(Calendar.HOUR_OF_DAY, 0);
        historyCutoff.set(Calendar.MINUTE, 0);
        historyCutoff.set(Calendar.SECOND, 0);
        historyCutoff.set(Calendar.MILLISECOND, 0);
        // Example with historyLengthDays = 7: now is truncated to midnight and moved back 7 days.
        // An archive dated on that cutoff day parses to exactly the cutoff and is kept, while one
        // dated a day earlier is deleted.
        historyCutoff.add(Calendar.DATE, -historyLengthDays);
        final Date deleteBefore = Date.from(historyCutoff.toInstant());

        // Files.list is not recursive, so only files directly in logRoot are checked. The
        // try-with-resources closes the directory stream.
        try (Stream<Path> children = Files.list(logRoot)) {
            children
                    .map(child -> archivedLogFilePattern.matcher(child.getFileName().toString()))
                    .filter(Matcher::matches)
                    .filter(m -> {
                        try {
                            final Date archiveDate =
                                    archiveDatePattern.parse(m.group("date"));
                            return archiveDate.before(deleteBefore);
                        } catch (ParseException e) {
                            com.esri.insights.api.LoggerFactory.getLogger(JettyServer.class).error("Bad log file name.", e);
                            // A name that matches the pattern but has an unparseable date is
                            // logged, and that file is kept.
                            return false;
                        }
                    })
                    .forEach(m -> {
                        try {
                            // m.group() is the whole file name, resolved against logRoot.
                            // deleteIfExists tolerates a file that has already disappeared. A
                            // failure is logged and the remaining files are still processed.
                            Files.deleteIfExists(logRoot.resolve(m.group()));
                        } catch (IOException e) {
                            com.esri.insights.api.LoggerFactory.getLogger(JettyServer.class).error(
                                    "Error cleaning up old log file.", e);
                        }
                    });
        } catch (IOException e) {
            // Reached when logRoot cannot be listed, for example when it does not exist. Nothing
            // is deleted in that case.
            com.esri.insights.api.LoggerFactory.getLogger(JettyServer.class).error("Error cleaning up old log files.", e);
        }
    }
}
