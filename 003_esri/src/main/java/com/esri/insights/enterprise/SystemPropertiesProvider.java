/*
 * Reads HTTP and HTTPS proxy settings and the list of hosts that bypass the proxy from the site's
 * system properties. The constructor loads the properties through the SiteManager's config store.
 * Each proxy getter packs host, port, user, password and an encrypted flag into a ProxyProperties
 * object. The stored password stays as it is and is decrypted only when getPassword is called,
 * using the shared Cryptographer.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SystemPropertiesProvider {
    private static final Logger LOG = LoggerFactory.getLogger(SystemPropertiesProvider.class);

    /**
     * One instance shared by every ProxyProperties object for password decryption.
     */
    private static final Cryptographer CRYPTOGRAPHER = new Cryptographer();

    private final SystemProperties properties;

    public static final class ProxyProperties {
        private final String host;
        private final String port;
        private final String username;
        private final String password;
        /**
         * When true, password holds the encrypted form and getPassword decrypts it on every call.
         */
        private final boolean passwordIsEncrypted;

        public ProxyProperties(final String host, @Nullable final String port, @Nullable final String username, @Nullable final String password, final boolean passwordIsEncrypted) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            this.passwordIsEncrypted = passwordIsEncrypted;
        }

        public String getHost() {
            return host;
        }

        @Nullable
        public String getPort() {
            return port;
        }

        @Nullable
        public String getUsername() {
            return username;
        }

        /**
         * A plaintext password is returned unchanged. If decryption fails with
         * UnsupportedEncodingException, a warning is logged and null is returned, which callers
         * cannot tell apart from having no password.
         */
        @Nullable
        public String getPassword() {
            try {
                return (password != null && passwordIsEncrypted) ? CRYPTOGRAPHER.decrypt(password) : password;
            } catch (final UnsupportedEncodingException e) {
                LOG.warn("Cannot decrypt proxy password.", e);
                return null;
            }
        }
    }

    /**
     * An AdminException is rethrown through InsightsException.propagate, so construction fails
     * instead of producing an instance without properties.
     */
    public SystemPropertiesProvider() {
        try {
            properties = SiteManager.getInstance().getConfigStore().getSystemProperties();
        } catch (final AdminException e) {
            throw InsightsException.propagate(e);
        }
    }

    @Nullable
    public ProxyProperties getHttpProxyProperties() {
        // Only the host's presence decides whether proxy settings exist. Port, user and password
        // may be missing and become null, and the encrypted flag defaults to false.
        if (!properties.has("httpProxyHost")) {
            return null;
        }
        return new ProxyProperties(
                properties.getString("httpProxyHost"),
                properties.optString("httpProxyPort", null),
                properties.optString("httpProxyUser", null),
                properties.optString("httpProxyPassword", null),
                properties.optBoolean("isHttpProxyPasswordEncrypted", false));
    }

    @Nullable
    public ProxyProperties getHttpsProxyProperties() {
        // Same rules as the HTTP variant, with the https-prefixed keys and
        // isHttpsProxyPasswordEncrypted.
        if (!properties.has("httpsProxyHost")) {
            return null;
        }
        return new ProxyProperties(
                properties.getString("httpsProxyHost"),
                properties.optString("httpsProxyPort", null),
                properties.optString("httpsProxyUser", null),
                properties.optString("httpsProxyPassword", null),
                properties.optBoolean("isHttpsProxyPasswordEncrypted", false));
    }

    /**
     * The value is split on a literal "|", which must be quoted because "|" means alternation in a
     * regex. Blank pieces are dropped, so "hostA||hostB| " gives [hostA, hostB].
     */
    public List<String> getNonProxyHosts() {
        return Arrays.stream(properties.optString("nonProxyHosts").split(Pattern.quote("|")))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }
}
