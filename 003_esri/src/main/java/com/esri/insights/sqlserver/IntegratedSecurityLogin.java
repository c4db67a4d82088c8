/*
 * Opens SQL Server JDBC connections with integrated security, either through the driver's native
 * Windows authentication or by Kerberos impersonation of the portal user. For impersonation,
 * getConnection derives a user@REALM name and the server host. impersonate then fetches a service
 * Subject for that host, logged in from a keytab and held in a shared static cache. Inside that
 * Subject it creates a GSS credential for the user, which is handed to the driver. Cached Subjects
 * expire one hour after loading, and a GSS failure forces one reload and one retry.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.net.InternetDomainName;
import com.sun.security.jgss.ExtendedGSSCredential;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

public final class IntegratedSecurityLogin {
  private static final Logger LOG = LoggerFactory.getLogger(IntegratedSecurityLogin.class);
  /**
   * Service Subjects keyed by server host name, shared by all callers and loaded on demand by
   * SubjectCacheLoader.
   */
  private static final LoadingCache<String, Subject> cacheSubject;

  static {
    // Expiring an hour after write means each host's Subject is logged in again at most an hour
    // after its last load.
    cacheSubject = CacheBuilder
      .newBuilder()
      .expireAfterWrite(1L, TimeUnit.HOURS)
      .build(new SubjectCacheLoader());
  }

  /**
   * Performs a Kerberos keytab login as HTTP/<host> and returns the authenticated Subject; a
   * LoginException is logged and rethrown through InsightsException.propagate, so nothing is
   * cached for that host.
   */
  private static class SubjectCacheLoader extends CacheLoader<String, Subject> {

    @Override
    public Subject load(final String domainName) {
      try {
        final String servicePrincipleName = "HTTP/" + domainName;
        // The empty configuration name does not matter because the inline Configuration returns
        // the same entry for any name, and no callback handler is needed because doNotPrompt
        // forbids prompting.
        LoginContext context = new LoginContext("", new Subject(), null,
          new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
              Map<String, String> options = new HashMap<>();
              // With useKeyTab and no keyTab option, Krb5LoginModule reads its default keytab;
              // storeKey keeps the service key in the Subject and isInitiator lets the login
              // obtain a ticket-granting ticket.
              options.put("useKeyTab", "true");
              options.put("storeKey", "true");
              options.put("doNotPrompt", "true");
              options.put("isInitiator", "true");
              options.put("principal", servicePrincipleName);

              return new AppConfigurationEntry[] {
                new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)
              };
            }
          }
        );

        context.login();
        return context.getSubject();
      } catch (LoginException ex) {
        LOG.error("Subject authentication failed: ", ex);
        throw InsightsException.propagate(ex);
      }
    }
  }

  /**
   * Throws even when invoked reflectively, so no instance can exist.
   */
  private IntegratedSecurityLogin() {
    //utility
    throw new IllegalAccessError("utility");
  }

  /**
   * Attempts to establish a connection to the database given the url, integratedSecurity, instance, and portalUser
   *
   * @param settings Property map with DB settings
   * @return a connection object
   */
  public static Connection getConnection(Map<String, String> settings) {
    // portNumber and instanceName may be absent; serverName and databaseName are concatenated as
    // they are, so a missing one becomes the text null in the URL.
    final String serverName = settings.get("serverName");
    final String port = settings.get("portNumber");
    final String instanceName = settings.get("instanceName");
    final String databaseName = settings.get("databaseName");

    //configure the connection url
    String connectionString = (port != null) ? ("jdbc:sqlserver://" + serverName + ":" + port + ";databaseName=" + databaseName) :
                              ("jdbc:sqlserver://" + serverName + ";databaseName=" + databaseName);

    try {
      Properties driverProperties = new Properties();

      //if there is an instance given, use it as well
      if (instanceName != null) {
        driverProperties.setProperty("instanceName", instanceName);
      }

      // integratedSecurity is always on; only the presence of the useWindowsNativeAuth key, not
      // its value, decides whether the Kerberos credential below is skipped.
      driverProperties.setProperty("integratedSecurity", "true");

      if (!settings.containsKey("useWindowsNativeAuth")) {
        //extract the domain username from the portal user
        String domainAccount = settings.get("portalUser");
        // Everything before the first @ is kept, so name@domain becomes name and a value without @
        // is kept whole; a missing portalUser throws NullPointerException here.
        String domainUsername = domainAccount.split("@")[0];
        //get the realm from the top private domain of the server URL
        String serverUrl = settings.get("serverUrl");
        URI uri = new URI(serverUrl);
        String domainName = uri.getHost();
        // The realm is the registrable domain just under the public suffix, upper-cased: for host
        // a.b.c with public suffix c the realm is B.C; topPrivateDomain throws
        // IllegalStateException when the host is not under a public suffix.
        InternetDomainName topPrivateDomain = InternetDomainName.from(domainName).topPrivateDomain();
        String realm = topPrivateDomain.toString().toUpperCase(Locale.ENGLISH);
        String domainUsernameWithRealm = domainUsername + "@" + realm;

        //impersonate, and set the credential and authentication scheme
        GSSCredential gssCredential = impersonate(domainUsernameWithRealm, domainName);
        // put is used because setProperty accepts only strings; JavaKerberos makes the driver
        // authenticate with this credential.
        driverProperties.put("gsscredential", gssCredential);
        driverProperties.setProperty("authenticationScheme", "JavaKerberos");
      }

      return DriverManager.getConnection(connectionString, driverProperties);
    } catch (SQLException ex) {
      // SQL errors go through the runner's translation, while a malformed serverUrl is logged and
      // wrapped.
      throw SQLServerSQLRunner.toInsightsException(ex);
    } catch (URISyntaxException ex) {
      LOG.error("Creation of database connection failed: ", ex);
      throw InsightsException.propagate(ex);
    }
  }

  /**
   * Entry point that permits one retry after a GSS failure.
   */
  private static GSSCredential impersonate(final String domainUsernameWithRealm, final String domainName) {
    return impersonate(domainUsernameWithRealm, domainName, true);
  }

  private static GSSCredential impersonate(final String domainUsernameWithRealm, final String domainName,
      final boolean retryOnGssFailure) {
    try {
      //get the subject to impersonate as
      final Subject subject = cacheSubject.get(domainName);
      //create the impersonated credentials
      return Subject.doAs(subject, new PrivilegedExceptionAction<GSSCredential>() {
        @Override
        public GSSCredential run() throws Exception {
          GSSManager manager = GSSManager.getInstance();
          // Inside doAs the service credential is built from the Subject's Kerberos tickets, and
          // impersonate obtains a credential for the named user through the Kerberos
          // protocol-transition extension.
          GSSCredential serviceCredentials = manager.createCredential(GSSCredential.INITIATE_ONLY);
          GSSName gssName = manager.createName(domainUsernameWithRealm, GSSName.NT_USER_NAME);
          return ((ExtendedGSSCredential) serviceCredentials).impersonate(gssName);
        }
      });
    } catch (Exception ex) {
      // doAs wraps checked exceptions in PrivilegedActionException, so a GSS failure appears as
      // the cause; the Subject is then reloaded and the call repeated once with retry off, and a
      // second failure is logged and propagated.
      if (retryOnGssFailure && ex.getCause() instanceof GSSException) {
        //on credential failure, refresh the subject and redo the impersonation request once
        cacheSubject.refresh(domainName);
        return impersonate(domainUsernameWithRealm, domainName, false);
      } else {
        LOG.error("Creation of a impersonated credentials failed: ", ex);
        throw InsightsException.propagate(ex);
      }
    }
  }
}
