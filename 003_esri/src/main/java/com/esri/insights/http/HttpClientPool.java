/*
 * Builds two pooled Apache HTTP clients that share one connection policy. Connections are refused
 * to ports outside the allowed set, to resolved addresses that are loopback, link-local, wildcard
 * or site-local when those blocks are on, and over plain http when only https is allowed. One
 * client accepts any server certificate and hostname; the other uses the default TLS socket
 * factory. Each client gets its own connection pool, and a daemon monitor thread prunes both pools
 * until shutdown stops it and closes the clients.
 */
package com.esri.insights.http;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;

import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;

public final class HttpClientPool {
   /**
    * Socket read timeout of 180 seconds. Connect and pool-checkout waits use TIMEOUT_MS, which is
    * 60 seconds.
    */
   private static final int SOCKET_TIMEOUT_MS = 180000;
   private static final int TIMEOUT_MS = 60000;
   /**
    * With 500 connections in total and 100 per route, five busy hosts can use up a pool.
    */
   private static final int MAX_CONNECTIONS_PER_ROUTE = 100;
   private static final int MAX_CONNECTIONS = 500;

   /**
    * Empty means every port is allowed.
    */
   private final Set<Integer> allowedPorts;

   private final boolean blockLocalAddresses;

   private final boolean blockPrivateAddresses;

   private final boolean blockNonHttps;

   private final CloseableHttpClient sslIgnoringHttpClient;
   private final CloseableHttpClient sslClient;
   private final IdleConnectionMonitorThread monitor;

   public HttpClientPool(Set<Integer> allowedPorts, boolean blockLocalAddresses, boolean blockPrivateAddresses, boolean blockNonHttps) {
      // Set.copyOf takes an immutable snapshot, so later changes to the caller's set have no
      // effect. It throws on a null set or a null element.
      this.allowedPorts = Set.copyOf(allowedPorts);
      this.blockLocalAddresses = blockLocalAddresses;
      this.blockPrivateAddresses = blockPrivateAddresses;
      this.blockNonHttps = blockNonHttps;
      // The flag chooses which https socket factory the pool registers. Hostname checks for this
      // client are also turned off on the builder.
      PoolingHttpClientConnectionManager sslIgnoringConnectionPool = getPoolingHttpClientConnectionManager(true);
      HttpClientBuilder sslIgnoringHttpClientBuilder = createClient(sslIgnoringConnectionPool);
      sslIgnoringHttpClientBuilder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
      sslIgnoringHttpClient = sslIgnoringHttpClientBuilder.build();
      PoolingHttpClientConnectionManager sslConnectionPool = getPoolingHttpClientConnectionManager(false);
      HttpClientBuilder sslClientBuilder = createClient(sslConnectionPool);
      sslClient = sslClientBuilder.build();
      // The monitor gets both clients and both pools so that shutdown can close all of them.
      monitor = new IdleConnectionMonitorThread(sslIgnoringHttpClient, sslIgnoringConnectionPool, sslClient, sslConnectionPool);
      // Daemon, so this thread alone does not keep the JVM running if shutdown is never called.
      monitor.setDaemon(true);
      monitor.start();
   }

   private HttpClientBuilder createClient(PoolingHttpClientConnectionManager connectionPool) {
      RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setConnectionRequestTimeout(TIMEOUT_MS)
            .setSocketTimeout(SOCKET_TIMEOUT_MS).build();
      return HttpClients.custom().setDefaultRequestConfig(requestConfig).useSystemProperties().setConnectionManager(connectionPool)
            .setRoutePlanner(new SystemDefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE, ProxySelector.getDefault()) {
               @Override
               public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context) throws HttpException {
                  // The superclass fills in the scheme's default port, so a host with no explicit
                  // port is checked as 443 for https or 80 for http. With allowedPorts {443}, a
                  // request to port 8080 throws REQUEST_PORT_BLOCKED before any connection is
                  // made.
                  HttpRoute route = super.determineRoute(host, request, context);
                  HttpHost targetHost = route.getTargetHost();
                  if (!allowedPorts.isEmpty() && !allowedPorts.contains(targetHost.getPort())) throw Errors.REQUEST_PORT_BLOCKED.exception("address", targetHost.toString());
                  return route;
               }
            });
   }

   private PoolingHttpClientConnectionManager getPoolingHttpClientConnectionManager(boolean ignoreSSL) {
      try {
         SystemDefaultDnsResolver dnsResolver = new SystemDefaultDnsResolver() {
            @Override
            public InetAddress[] resolve(String host) throws UnknownHostException {
               InetAddress[] addresses = super.resolve(host);
               for (InetAddress addr : addresses) {
                  if (blockLocalAddresses && (addr.isLoopbackAddress() || addr.isLinkLocalAddress() || addr.isAnyLocalAddress()))
                     throw Errors.REQUEST_BLOCKED.exception("address", addr.toString());
                  if (blockPrivateAddresses && (addr.isSiteLocalAddress())) throw Errors.REQUEST_BLOCKED.exception("address", addr.toString());
               }
               return addresses;
            }
         };
         RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
         if (ignoreSSL) {
            SSLContextBuilder builder = SSLContexts.custom();
            // The trust strategy returns true for every chain, so certificates are not validated
            // for this pool.
            builder.loadTrustMaterial(null, (chain, authType) -> true);
            SSLContext sslContext = builder.build();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
            registryBuilder.register("https", sslsf);
         } else {
            registryBuilder.register("https", SSLConnectionSocketFactory.getSocketFactory());
         }
         // When non-https traffic is blocked, no "http" factory is registered, so the pool has no
         // way to open plain connections.
         if (!blockNonHttps) {
            registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
         }
         PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registryBuilder.build(), dnsResolver);
         cm.setMaxTotal(MAX_CONNECTIONS);
         cm.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
         return cm;
      } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
         throw InsightsException.propagate(e);
      }
   }

   /**
    * Package-private accessors; both clients stay usable until shutdown closes them.
    */
   CloseableHttpClient getClientIgnoreSSL() {
      return sslIgnoringHttpClient;
   }

   CloseableHttpClient getClient() {
      return sslClient;
   }

   /**
    * Blocks until the monitor thread has stopped, then closes both clients.
    */
   public void shutdown() {
      monitor.shutdown();
   }

}
