/*
 * Holds the JSON document that is serialised and written to the runner process's stdin: the
 * generic task arguments plus optional proxy, allowlist, certificate-error and extra-certificate
 * settings. The class-level NON_NULL rule drops every unset optional setting from the output, so a
 * bare instance serialises to just the task-args entry. Instances never change after construction:
 * each list is copied into an unmodifiable list on the way in, and is copied again on the way out.
 * Each with* method builds a new instance instead of changing the current one.
 */
package com.esri.insights.tasks.runner.chromium;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Models the payload written to the stdin of the ChromiumRunner executable by {@link ChromiumTask}.
 * <p>
 * Defines the structure of the JSON document passed via the stdin of the process.
 */
@JsonInclude(Include.NON_NULL)
public class ChromiumStdinArgs<A> {

    /**
     * Kept under "task-args" by the getter's ALWAYS override, so it reaches the JSON even when
     * null, unlike every other field here.
     */
    private final A taskArgs;

    private final ProxyConfig proxyConfig;

    /**
     * This and the three list fields below may be null, which leaves their key out of the JSON;
     * when set they hold an unmodifiable copy made by the constructor.
     */
    private final List<String> navAllowlist;

    private final List<String> ignoreCertErrorsFrom;

    private final List<String> networkAllowlist;

    private final List<String> extraTrustedRootOrIntermediateCerts;

    /**
     * Describes one proxy endpoint; port and the credentials are optional and are omitted from the
     * JSON when null.
     */
    @JsonInclude(Include.NON_NULL)
    public static final class ProxyProps {

        private final String host;

        private final Integer port;

        private final String username;

        private final String password;

        public ProxyProps(@JsonProperty("host") String host, @JsonProperty("port") @Nullable Integer port,
                          @JsonProperty("username") @Nullable String username, @JsonProperty("password") @Nullable String password) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        @JsonProperty("host")
        public String getHost() {
            return host;
        }

        @JsonProperty("port")
        public @Nullable Integer getPort() {
            return port;
        }

        @JsonProperty("username")
        public @Nullable String getUsername() {
            return username;
        }

        @JsonProperty("password")
        public @Nullable String getPassword() {
            return password;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProxyProps that = (ProxyProps) o;
            // host is compared with host.equals rather than Objects.equals, so an instance built
            // with a null host throws NullPointerException here.
            return host.equals(that.host) && Objects.equals(port, that.port)
                    && Objects.equals(username, that.username) && Objects.equals(password, that.password);
        }

        @Override
        public int hashCode() {
            return Objects.hash(host, port, username, password);
        }
    }

    /**
     * Groups separate proxies for http and https with a list of hosts that bypass them; note the
     * snake_case "non_proxy_hosts" key, unlike the hyphenated keys of the outer class.
     */
    @JsonInclude(Include.NON_NULL)
    public static final class ProxyConfig {

        private final ProxyProps http;

        private final ProxyProps https;

        private final List<String> nonProxyHosts;

        public ProxyConfig(@JsonProperty("http") @Nullable ProxyProps http,
                           @JsonProperty("https") @Nullable ProxyProps https, @JsonProperty("non_proxy_hosts") @Nullable List<String> nonProxyHosts) {
            this.http = http;
            this.https = https;
            // List.copyOf throws NullPointerException if the list holds a null element, so bad
            // input fails at construction rather than at serialisation.
            this.nonProxyHosts = nonProxyHosts != null ? List.copyOf(nonProxyHosts) : null;
        }

        @JsonProperty("http")
        public @Nullable ProxyProps getHttpProxyConfig() {
            return http;
        }

        @JsonProperty("https")
        public @Nullable ProxyProps getHttpsProxyConfig() {
            return https;
        }

        @JsonProperty("non_proxy_hosts")
        public @Nullable List<String> getNonProxyHosts() {
            // Returns a fresh unmodifiable copy, so callers cannot alter the stored hosts.
            return nonProxyHosts != null ? List.copyOf(nonProxyHosts) : null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ProxyConfig that = (ProxyConfig) o;
            return Objects.equals(http, that.http) && Objects.equals(https, that.https)
                    && Objects.equals(nonProxyHosts, that.nonProxyHosts);
        }

        @Override
        public int hashCode() {
            return Objects.hash(http, https, nonProxyHosts);
        }
    }

    /**
     * Every nullable list is copied, so later changes to the caller's lists do not reach the
     * payload; a list containing a null element makes List.copyOf throw NullPointerException.
     */
    public ChromiumStdinArgs(A taskArgs, @Nullable ProxyConfig proxyConfig, @Nullable List<String> navAllowlist,
                             @Nullable List<String> ignoreCertErrorsFrom, @Nullable List<String> networkAllowlist,
                             @Nullable List<String> extraTrustedRootOrIntermediateCerts) {
        this.taskArgs = taskArgs;
        this.proxyConfig = proxyConfig;
        this.navAllowlist = navAllowlist != null ? List.copyOf(navAllowlist) : null;
        this.ignoreCertErrorsFrom = ignoreCertErrorsFrom != null ? List.copyOf(ignoreCertErrorsFrom) : null;
        this.networkAllowlist = networkAllowlist != null ? List.copyOf(networkAllowlist) : null;
        this.extraTrustedRootOrIntermediateCerts = extraTrustedRootOrIntermediateCerts != null
                ? List.copyOf(extraTrustedRootOrIntermediateCerts)
                : null;
    }

    /**
     * Leaves every optional setting null, so the JSON carries only "task-args".
     */
    public ChromiumStdinArgs(A taskArgs) {
        this(taskArgs, null, null, null, null, null);
    }

    @JsonInclude(Include.ALWAYS) // Task args are always serialized, even if they are null.
    @JsonProperty("task-args")
    public A getTaskArgs() {
        return taskArgs;
    }

    @JsonProperty("proxy")
    public @Nullable ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    /**
     * Returns a copy with only the proxy replaced and leaves this instance untouched; passing null
     * goes through the main constructor and removes the "proxy" key.
     */
    public ChromiumStdinArgs<A> withProxyConfig(ProxyConfig proxyConfig) {
        return new ChromiumStdinArgs<>(taskArgs, proxyConfig, navAllowlist, ignoreCertErrorsFrom, networkAllowlist,
                extraTrustedRootOrIntermediateCerts);
    }

    @JsonProperty("nav-allowlist")
    public @Nullable List<String> getNavAllowlist() {
        return navAllowlist != null ? List.copyOf(navAllowlist) : null;
    }

    /**
     * Same copy-and-replace pattern as withProxyConfig, here for the navigation allowlist.
     */
    public ChromiumStdinArgs<A> withNavAllowlist(List<String> navAllowlist) {
        return new ChromiumStdinArgs<>(taskArgs, proxyConfig, navAllowlist, ignoreCertErrorsFrom, networkAllowlist,
                extraTrustedRootOrIntermediateCerts);
    }

    @JsonProperty("ignore-certificate-errors-from")
    public @Nullable List<String> getIgnoreCertErrorsFrom() {
        return ignoreCertErrorsFrom != null ? List.copyOf(ignoreCertErrorsFrom) : null;
    }

    public ChromiumStdinArgs<A> withIgnoreCertErrorsFrom(List<String> ignoreCertErrorsFrom) {
        return new ChromiumStdinArgs<>(taskArgs, proxyConfig, navAllowlist, ignoreCertErrorsFrom, networkAllowlist,
                extraTrustedRootOrIntermediateCerts);
    }

    @JsonProperty("network-allowlist")
    public @Nullable List<String> getNetworkAllowlist() {
        return networkAllowlist != null ? List.copyOf(networkAllowlist) : null;
    }

    public ChromiumStdinArgs<A> withNetworkAllowlist(List<String> networkAllowlist) {
        return new ChromiumStdinArgs<>(taskArgs, proxyConfig, navAllowlist, ignoreCertErrorsFrom, networkAllowlist,
                extraTrustedRootOrIntermediateCerts);
    }

    /**
     * The JSON key differs from the field name and carries a "linux-" prefix.
     */
    @JsonProperty(value = "linux-extra-trusted-root-or-intermediate-certificates")
    public @Nullable List<String> getExtraTrustedRootOrIntermediateCerts() {
        return extraTrustedRootOrIntermediateCerts != null ? List.copyOf(extraTrustedRootOrIntermediateCerts) : null;
    }

    public ChromiumStdinArgs<A> withExtraTrustedRootOrIntermediateCerts(List<String> extraTrustedRootOrIntermediateCerts) {
        return new ChromiumStdinArgs<>(taskArgs, proxyConfig, navAllowlist, ignoreCertErrorsFrom, networkAllowlist,
                extraTrustedRootOrIntermediateCerts);
    }
}
