/*
 * A background thread that closes expired connections, and connections idle for over 60 seconds,
 * in both pools every five seconds until shutdown hands it a Stop token. shutdown waits for the
 * thread to acknowledge that token before closing the two clients, so pruning never overlaps with
 * closing.
 */
package com.esri.insights.http;

import com.esri.insights.api.InsightsException;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

class IdleConnectionMonitorThread extends Thread {

   private static final int IDLE_CONNECTION_TIMEOUT = 60;
   private static final int POLL_INTERVAL = 5;

   // Setup a notification queue
   private final BlockingQueue<Stop> stopSignal = new ArrayBlockingQueue<>(1);

   private final CloseableHttpClient sslIgnoringHttpClient;
   private final PoolingHttpClientConnectionManager sslIgnoringConnectionPool;
   private final CloseableHttpClient sslHttpClient;
   private final PoolingHttpClientConnectionManager sslConnectionPool;

   IdleConnectionMonitorThread(CloseableHttpClient sslIgnoringHttpClient, PoolingHttpClientConnectionManager sslIgnoringConnectionPool,
         CloseableHttpClient sslHttpClient, PoolingHttpClientConnectionManager sslConnectionPool) {
      this.sslIgnoringHttpClient = sslIgnoringHttpClient;
      this.sslIgnoringConnectionPool = sslIgnoringConnectionPool;
      this.sslHttpClient = sslHttpClient;
      this.sslConnectionPool = sslConnectionPool;
   }

   @Override
   public void run() {
      try {
         Stop stopRequest;
         // Each poll waits up to POLL_INTERVAL seconds. A null result means no stop was requested,
         // so both pools are pruned and the loop waits again.
         while ((stopRequest = stopSignal.poll(POLL_INTERVAL, TimeUnit.SECONDS)) == null) {
            closeConnections(sslIgnoringConnectionPool);
            closeConnections(sslConnectionPool);
         }
         // Acknowledges the stop so the waiting shutdown caller can continue.
         stopRequest.stopped();
      } catch (InterruptedException ex) {
         // An interrupt ends the thread without acknowledging any pending Stop.
         Thread.currentThread().interrupt();
      }
   }

   public void closeConnections(HttpClientConnectionManager connectionManager) {
      connectionManager.closeExpiredConnections();
      connectionManager.closeIdleConnections(IDLE_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
   }

   @SuppressWarnings("NullAway")
   void shutdown() {
      Stop stop = new Stop();
      // The queue holds one token, and add throws if a token is already waiting.
      stopSignal.add(stop);
      try {
         // On interrupt the clients stay open, but the pools are still pruned below.
         stop.waitForStopped();
         sslHttpClient.close();
         sslIgnoringHttpClient.close();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } catch (IOException e) {
         throw InsightsException.propagate(e);
      }
      closeConnections(sslIgnoringConnectionPool);
      closeConnections(sslConnectionPool);
   }

   /**
    * Its own one-slot queue works as a handoff: stopped puts the token in, and waitForStopped
    * blocks until it can take it.
    */
   private static class Stop {
      // Used to notify on stop
      private final BlockingQueue<Stop> stops = new ArrayBlockingQueue<>(1);

      private void stopped() {
         stops.add(this);
      }

      void waitForStopped() throws InterruptedException {
         stops.take();
      }
   }

}
