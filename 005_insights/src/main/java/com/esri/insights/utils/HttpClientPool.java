/*
 * Keeps two shared HTTP clients, each on its own pooled connection manager: one validates TLS
 * certificates and host names normally, and the other accepts any certificate and host name. Both
 * are built lazily in an enum singleton on the first getClient or shutdown call. A daemon thread
 * built with them prunes expired and idle connections from both pools every few seconds. shutdown
 * stops that thread through a handshake and then closes both clients.
 */
package com.esri.insights.utils;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * A pool of closeable CloseableHttpClients that can be reused by multiple threads.
 */
public final class HttpClientPool {
    /**
     * Socket (read) timeout of 180 s; connect and connection-request waits use the 60 s
     * TIMEOUT_MS.
     */
    private static final int SOCKET_TIMEOUT_MS = 180000;
    private static final int TIMEOUT_MS = 60000;

    /**
     * A per-route cap of 100 out of 500 pooled connections lets up to five hosts use their full
     * share at once.
     */
    private static final int MAX_CONNECTIONS_PER_ROUTE = 100;
    private static final int MAX_CONNECTIONS = 500;

    /**
     * The monitor closes connections that have been idle longer than this many seconds.
     */
    public static final int IDLE_CONNECTION_TIMEOUT = 60; //seconds

    /**
     * Enum singleton: the JVM initializes INSTANCE once, thread-safely, on first access.
     */
    private enum Singleton {
        INSTANCE;

        private final CloseableHttpClient sslIgnoringHttpClient;
        private final CloseableHttpClient sslClient;
        private final IdleConnectionMonitorThread monitor;

        /**
         * The monitor is marked daemon before start, so it never keeps the JVM alive.
         */
        Singleton() {
            PoolingHttpClientConnectionManager sslIgnoringConnectionPool = getPoolingHttpClientConnectionManager(true);
            HttpClientBuilder sslIgnoringHttpClientBuilder = createClient(sslIgnoringConnectionPool);
            sslIgnoringHttpClientBuilder.setHostnameVerifier(new AllowAllHostnameVerifier());
            sslIgnoringHttpClient = sslIgnoringHttpClientBuilder.build();

            PoolingHttpClientConnectionManager sslConnectionPool = getPoolingHttpClientConnectionManager(false);
            HttpClientBuilder sslClientBuilder = createClient(sslConnectionPool);
            sslClient = sslClientBuilder.build();

            monitor = new IdleConnectionMonitorThread(sslIgnoringConnectionPool, sslConnectionPool);
            monitor.setDaemon(true);
            monitor.start();
        }

        /**
         * useSystemProperties lets standard JVM networking system properties, such as proxy
         * settings, apply to both clients.
         */
        private static HttpClientBuilder createClient(PoolingHttpClientConnectionManager connectionPool) {
            RequestConfig requestConfig = RequestConfig.
                    custom().
                    setConnectTimeout(TIMEOUT_MS).
                    setConnectionRequestTimeout(TIMEOUT_MS).
                    setSocketTimeout(SOCKET_TIMEOUT_MS).
                    build();
            return HttpClients.custom().
                    setDefaultRequestConfig(requestConfig).
                    useSystemProperties().
                    setConnectionManager(connectionPool);
        }

        /**
         * The ignoring variant registers a socket factory whose trust strategy accepts every
         * certificate chain and whose hostname verifier accepts any host, while plain http keeps
         * the default factory. Both pools get the same size limits, and checked security
         * exceptions are rethrown unchecked.
         */
        private static PoolingHttpClientConnectionManager getPoolingHttpClientConnectionManager(boolean ignoreSSL) {
            try {
                PoolingHttpClientConnectionManager cm;

                if (ignoreSSL) {
                    SSLContextBuilder builder = SSLContexts.custom();
                    builder.loadTrustMaterial(null, (X509Certificate[] chain, String authType) -> true);
                    SSLContext sslContext = builder.build();

                    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

                    Registry<ConnectionSocketFactory> socketFactoryRegistry =
                            RegistryBuilder.<ConnectionSocketFactory>create()
                                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                    .register("https", sslsf)
                                    .build();

                    cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
                } else {
                    cm = new PoolingHttpClientConnectionManager();
                }

                cm.setMaxTotal(MAX_CONNECTIONS);
                cm.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
                return cm;
            } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw Throwables.propagate(e);
            }
        }
    }

    /**
     * @param ignoreSSL will disregard SSL certs
     * @return the CloseableHttpClient
     */
    public static CloseableHttpClient getClient(boolean ignoreSSL) {
        // Returns the shared instance; shutdown closes both clients, so callers share them rather
        // than own them.
        return ignoreSSL ? Singleton.INSTANCE.sslIgnoringHttpClient : Singleton.INSTANCE.sslClient;
    }

    /**
     * Blocks until the monitor thread has stopped; if no client was requested before, this call
     * also builds the singleton.
     */
    public static void shutdown() {
        Singleton.INSTANCE.monitor.shutdown();
    }

    private static class IdleConnectionMonitorThread extends Thread {
        public static final int POLL_INTERVAL = 5; //seconds
        private final PoolingHttpClientConnectionManager[] connectionManagers;
        /**
         * Capacity one: holds a single stop request for the run loop to pick up.
         */
        private final BlockingQueue<Stop> stopSignal = new ArrayBlockingQueue<>(1);

        /**
         * One-shot handshake: shutdown waits on stops until run confirms that it has left its
         * loop.
         */
        private static class Stop {
            private final BlockingQueue<Stop> stops = new ArrayBlockingQueue<>(1);

            private void stopped() {
                stops.add(this);
            }

            void waitForStopped() throws InterruptedException {
                stops.take();
            }
        }

        IdleConnectionMonitorThread(PoolingHttpClientConnectionManager... connectionManagers) {
            super("insights-idle-http-connection-monitor");
            // Copies the array, so later changes to the caller's array do not change which pools
            // are pruned.
            this.connectionManagers = Arrays.copyOf(connectionManagers, connectionManagers.length);
        }

        @Override
        public void run() {
            try {
                Stop stopRequest;
                // poll also serves as the sleep: it waits up to POLL_INTERVAL seconds and returns
                // null on timeout, so pruning repeats until a Stop arrives.
                while ((stopRequest = stopSignal.poll(POLL_INTERVAL, TimeUnit.SECONDS)) == null) {
                    for (PoolingHttpClientConnectionManager connectionManager : connectionManagers) {
                        // Close expired connections
                        connectionManager.closeExpiredConnections();
                        // Close connections
                        // that have been idle longer than IDLE_CONNECTION_TIMEOUT secs
                        connectionManager.closeIdleConnections(IDLE_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
                    }
                }
                // Reached only with a non-null Stop; confirms the stop to the waiting shutdown
                // caller.
                stopRequest.stopped();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag; the thread then ends without confirming any stop.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Clients are closed only after the monitor confirms it has stopped, so it is not pruning
         * pools while they close; a final prune then runs on each manager.
         */
        private void shutdown() {
            Stop stop = new Stop();
            stopSignal.add(stop);
            try {
                stop.waitForStopped();
                HttpClientPool.getClient(true).close();
                HttpClientPool.getClient(false).close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                throw Throwables.propagate(e);
            }

            for (PoolingHttpClientConnectionManager connectionManager : connectionManagers) {
                // Close expired connections
                connectionManager.closeExpiredConnections();
                // Close connections
                // that have been idle longer than IDLE_CONNECTION_TIMEOUT secs
                connectionManager.closeIdleConnections(IDLE_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
            }
        }
    }

}
