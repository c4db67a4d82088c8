/*
 * Base for hosted feature service URLs parsed by a regular expression: a subclass passes a matcher
 * whose named groups Rest, Host and Name fill the shared fields, and supplies the service path
 * used to rebuild the public or admin FeatureServer URL.
 */
package com.esri.insights.api.featurelayer;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HostedFeatureServiceURL {

    protected final String rest;
    protected final String hostname;
    protected final String serviceName;

    protected HostedFeatureServiceURL(Matcher matcher) {
        rest = matcher.group("Rest");
        hostname = matcher.group("Host");
        serviceName = matcher.group("Name");
    }

    protected static Optional<Matcher> getMatcher(String url, Pattern pattern) {
        final Matcher matcher = pattern.matcher(url);
        // matches() requires the whole URL to fit the pattern, not just a prefix, and leaves the
        // groups ready for the constructor.
        return matcher.matches() ? Optional.of(matcher) : Optional.empty();
    }

    protected StringBuilder getFeatureServiceUrl(boolean admin) {
        final StringBuilder sb = new StringBuilder(rest);
        // With rest R and path P this gives R/services/P/FeatureServer, or
        // R/admin/services/P/FeatureServer in the admin case.
        if (admin) sb.append("/admin");
        sb.append("/services")
                .append("/").append(getFullServicePath())
                .append("/FeatureServer");
        return sb;
    }

    public String getFeatureServiceUrl() {
        return getFeatureServiceUrl(false).toString();
    }

    public String getAdminFeatureServiceUrl() {
        return getFeatureServiceUrl(true).toString();
    }

    protected abstract String getFullServicePath();

    public String getServiceName() {
        return serviceName;
    }

    public String getHostname() {
        return hostname;
    }
}
