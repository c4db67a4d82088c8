/*
 * Adds enterprise-specific settings to the stdin arguments of a Chromium runner. It asks the
 * portal for its servers' admin URLs and merges them with any lists already in the arguments to
 * build both the list of hosts whose certificate errors are ignored and the network allowlist. The
 * allowlist also gets a portal URL, two ArcGIS Online hosts, and any proxy host read from system
 * properties. On Linux, readable files under a local certificate directory are Base64-encoded and
 * passed as extra trusted certificates. The result is the args returned by withStdinArgs with
 * these stdin fields set.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.tasks.runner.chromium.ChromiumRunnerArgs;
import com.esri.insights.tasks.runner.chromium.ChromiumStdinArgs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.SystemUtils;

public class EnterpriseChromiumConfiguration implements ChromiumRunnerArgs.Configuration<RequestService> {

    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseChromiumConfiguration.class);

    private final String privatePortalUrl;
    private final String publicPortalUrl;
    private final Supplier<SystemPropertiesProvider> systemPropertiesProvider;
    private final boolean isLinux;
    private final Path localLinuxCertDirPath;

    /**
     * Reads the portal URLs from PortalPropertiesProvider and the OS from SystemUtils; the
     * certificate directory is set only on Linux and stays null elsewhere, where
     * getExtraTrustedCertsConfiguration returns before using it.
     */
    EnterpriseChromiumConfiguration() {
        PortalPropertiesProvider portalProperties = new PortalPropertiesProvider();

        this.privatePortalUrl = portalProperties.getPrivatePortalUrl();
        this.publicPortalUrl = portalProperties.getPortalUrl();
        // The supplier creates a new SystemPropertiesProvider on every getProxyConfiguration call,
        // so proxy settings are read each time configure runs rather than once at construction.
        this.systemPropertiesProvider = SystemPropertiesProvider::new;
        this.isLinux = SystemUtils.IS_OS_LINUX;
        this.localLinuxCertDirPath = isLinux ? Path.of(SSLManager.localLinuxCertDirPath) : null;
    }

    /**
     * Takes every dependency directly; localLinuxCertDirPath must be non-null whenever isLinux is
     * true, because the certificate walk uses it without a null check.
     */
    EnterpriseChromiumConfiguration(String privatePortalUrl, String publicPortalUrl,
                                    Supplier<SystemPropertiesProvider> systemPropsProvider,
                                    boolean isLinux,
                                    @Nullable Path localLinuxCertDirPath) {
        this.privatePortalUrl = privatePortalUrl;
        this.publicPortalUrl = publicPortalUrl;
        this.systemPropertiesProvider = systemPropsProvider;
        this.isLinux = isLinux;
        this.localLinuxCertDirPath = localLinuxCertDirPath;
    }

    @Override
    public <A> ChromiumRunnerArgs<A> configure(RequestService request, ChromiumRunnerArgs<A> args) throws Exception {
        ChromiumStdinArgs<A> stdinArgs = args.getStdinArgs();

        // Collects every "adminUrl" value found in the portal's servers response; these machines
        // go into both lists below.
        List<String> enterpriseMachines = request.portal().get("/portals/self/servers").send()
                .findValuesAsText("adminUrl");

        // Copies into new lists, so the stdin lists are not changed; the order is enterprise
        // machines, then caller-supplied entries, then the private portal URL if one is set.
        List<String> ignoreCertErrorsFrom = new ArrayList<>(enterpriseMachines);
        if (stdinArgs.getIgnoreCertErrorsFrom() != null) {
            ignoreCertErrorsFrom.addAll(stdinArgs.getIgnoreCertErrorsFrom());
        }
        if (privatePortalUrl != null) {
            ignoreCertErrorsFrom.add(privatePortalUrl);
        }

        List<String> networkAllowlist = new ArrayList<>(enterpriseMachines);
        if (stdinArgs.getNetworkAllowlist() != null) {
            networkAllowlist.addAll(stdinArgs.getNetworkAllowlist());
        }

        // The private portal URL is used when set; the public URL is added only when the private
        // one is null.
        networkAllowlist.add(privatePortalUrl == null ? publicPortalUrl : privatePortalUrl);
        networkAllowlist.add("https://arcgis.com");
        networkAllowlist.add("https://arcgisonline.com");

        // The value is null when neither an HTTP nor an HTTPS proxy is configured; then nothing is
        // added to the allowlist and withProxyConfig receives null.
        ChromiumStdinArgs.ProxyConfig proxyConfig = getProxyConfiguration();

        if (proxyConfig != null) {
            if (proxyConfig.getHttpProxyConfig() != null) {
                addProxyToNetworkAllowlist(networkAllowlist, proxyConfig.getHttpProxyConfig());
            }
            if (proxyConfig.getHttpsProxyConfig() != null) {
                addProxyToNetworkAllowlist(networkAllowlist, proxyConfig.getHttpsProxyConfig());
            }
        }

        List<String> extraTrustedRootOrIntermediateCerts = getExtraTrustedCertsConfiguration();
        return args.withStdinArgs(stdinArgs
                .withIgnoreCertErrorsFrom(ignoreCertErrorsFrom)
                .withNetworkAllowlist(networkAllowlist)
                .withProxyConfig(proxyConfig)
                .withExtraTrustedRootOrIntermediateCerts(extraTrustedRootOrIntermediateCerts));
    }

    private List<String> getExtraTrustedCertsConfiguration() throws IOException {
        if (!isLinux) {
            return List.of();
        }

        // The cast lets `.and` be chained onto the lambda; a path passes only if it is a regular
        // file and readable, so directories returned by the walk are dropped.
        Predicate<Path> checkIsCertFile = ((Predicate<Path>) path -> Files.isRegularFile(path))
                .and(Files::isReadable);

        // Files.walk descends into subdirectories and keeps directory handles open, so the stream
        // is closed by try-with-resources.
        try (Stream<Path> potentialCertPaths = Files.walk(localLinuxCertDirPath)) {
            return potentialCertPaths
                    .filter(checkIsCertFile)
                    .map(certPath -> {
                        try {
                            // The whole file content is Base64-encoded as raw bytes, whatever
                            // certificate format it holds.
                            return Base64.getEncoder().encodeToString(Files.readAllBytes(certPath));
                        } catch (IOException e) {
                            LOG.warn("Cannot read certificate, skipping.", e);
                            // An unreadable file yields null, which the next filter removes, so
                            // one bad file does not abort the whole list.
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (NoSuchFileException e) {
            // A missing certificate directory means no extra certificates; other IOExceptions
            // propagate out of configure.
            return List.of();
        }
    }

    @Nullable
    private ChromiumStdinArgs.ProxyConfig getProxyConfiguration() {
        SystemPropertiesProvider systemProps = systemPropertiesProvider.get();

        SystemPropertiesProvider.ProxyProperties http = systemProps.getHttpProxyProperties();
        SystemPropertiesProvider.ProxyProperties https = systemProps.getHttpsProxyProperties();
        List<String> nonProxyHosts = systemProps.getNonProxyHosts();
        // The non-proxy hosts are returned only when at least one of the two proxies is set.
        if (http == null && https == null) {
            return null;
        }

        return new ChromiumStdinArgs.ProxyConfig(
                convertSysProxyPropsToRunnerProxyProps(http),
                convertSysProxyPropsToRunnerProxyProps(https),
                nonProxyHosts
        );
    }

    private static ChromiumStdinArgs.ProxyProps convertSysProxyPropsToRunnerProxyProps(SystemPropertiesProvider.ProxyProperties proxy) {
        if (proxy == null) {
            return null;
        } else {
            // The port is kept as text in the system properties and parsed here: "8080" becomes
            // 8080 and null stays null, but non-numeric text throws NumberFormatException.
            return new ChromiumStdinArgs.ProxyProps(
                    proxy.getHost(),
                    proxy.getPort() == null ? null :
                            Integer.parseInt(proxy.getPort()),
                    proxy.getUsername(), proxy.getPassword());
        }
    }

    private static void addProxyToNetworkAllowlist(List<String> networkAllowlist, @Nonnull ChromiumStdinArgs.ProxyProps proxy) {
        // Builds "host" or "host:port" with no scheme; for example host "proxy" with port 3128
        // gives "proxy:3128".
        String proxyServerAuthority = proxy.getHost();
        if (proxy.getPort() != null) {
            proxyServerAuthority += ":" + proxy.getPort();
        }

        networkAllowlist.add(proxyServerAuthority);
    }
}
