/*
 * Reads every feature of a feature layer by paging its query endpoint on a background thread, and
 * hands the features to the caller through a bounded blocking queue. The producer thread asks for
 * successive pages and moves resultOffset forward by one page size. It stops when the server no
 * longer reports exceededTransferLimit. The returned iterator blocks on the queue. A shared end
 * marker tells it that paging finished, and a recorded error is rethrown to the caller. Readers
 * that stop early must call close so the producer stops waiting on a full queue.
 */
package com.esri.insights.gp;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public final class FeatureLayerQuery {
  private final static JsonUtils.JsonReader FS_READER = JsonUtils.readerFor(FeatureSetReader.class);

  private FeatureLayerQuery() {
  }

  /**
   * Page size is also the queue capacity, so the producer blocks once one page is waiting unread.
   * It must be positive, because LinkedBlockingQueue rejects a capacity below one.
   */
  public static Iterator<Feature> queryWithPaging(RequestService requestService, String layerUrl, Map<String, Object> parameters, int resultRecordCount) {
    final Request request = requestService.service().get(layerUrl + "/query");
    request.params(parameters);
    final FeatureIterator featureIterator = new FeatureIterator(resultRecordCount);
    featureIterator.producer = new Thread(() -> {
      try {
        int resultOffet = 0;
        // One Request object is reused for every page; only resultOffset changes. With a page size
        // of 1000, the offsets requested are 0, 1000, 2000 and so on.
        request.param("resultOffset", resultOffet);
        request.param("resultRecordCount", resultRecordCount);
        FeatureSetReader fs = (FeatureSetReader) request.send(FS_READER);
        featureIterator.addAll(fs.getFeatures());
        while (fs.isExceededTransferLimit()) {
          resultOffet += resultRecordCount;
          request.param("resultOffset", resultOffet);
          fs = (FeatureSetReader) request.send(FS_READER);
          featureIterator.addAll(fs.getFeatures());
        }
      } catch (Exception e) {
        // The error is recorded before the end marker is queued, so the hasNext call that reaches
        // that marker, and any later one, throws it.
        featureIterator.error(e);
        throw InsightsException.propagate(e);
      } finally {
        // The end marker is queued even after a failure, so a consumer blocked in hasNext wakes
        // up.
        featureIterator.done();
      }
    });
    featureIterator.producer.start();
    return featureIterator;
  }

  /**
   * Holds one page of a query response, and builds a new list from the features it reads.
   */
  public static class FeatureSetReader {
    private boolean exceededTransferLimit;
    private List<Feature> features;

    @JsonCreator
    FeatureSetReader(@JsonProperty("exceededTransferLimit") boolean exceededTransferLimit,
                     @JsonProperty("features") List<Feature> features) {
      this.exceededTransferLimit = exceededTransferLimit;
      this.features = ListUtils.newList(features);
    }

    @JsonProperty("exceededTransferLimit")
    boolean isExceededTransferLimit() {
      return exceededTransferLimit;
    }

    @JsonProperty("features")
    List<Feature> getFeatures() {
      // Each call returns a fresh copy, so the caller can change the list without affecting the
      // reader.
      return new ArrayList<>(features);
    }
  }

  static class FeatureIterator implements Iterator<Feature> {
    /**
     * Compared by identity, so a real feature with empty attributes is never taken for the end
     * marker.
     */
    private static final Feature POISON = new Feature(new HashMap<>());
    private BlockingQueue<Feature> queue;
    private Exception error;
    /**
     * Holds a feature already taken from the queue that next() has not returned yet, or the end
     * marker once it is reached.
     */
    private Feature next;
    private Thread producer;

    FeatureIterator(int resultRecordCount) {
      queue = new LinkedBlockingQueue<>(resultRecordCount);
    }

    @Override
    public boolean hasNext() {
      // Once the producer records an error, the next call throws even if earlier features are
      // still queued.
      if (error != null) {
        throw InsightsException.propagate(error);
      }
      // After the end marker is reached, every later call returns false without touching the
      // queue.
      if (next == POISON) {
        return false;
      }
      // Repeated hasNext calls don't take more features from the queue.
      if (next != null) {
        return true;
      }
      try {
        // Blocks until the producer queues either a feature or the end marker.
        next = queue.take();
        if (next == POISON && error != null) {
          throw InsightsException.propagate(error);
        }
        return next != POISON;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw InsightsException.propagate(e);
      }
    }

    @Override
    public Feature next() {
      if (hasNext()) {
        Feature nextElement = next;
        // Clearing the held feature makes the next hasNext call take a new one from the queue.
        next = null;
        return nextElement;
      } else {
        throw new NoSuchElementException();
      }
    }

    @Override
    public void forEachRemaining(Consumer<? super Feature> action) {
      while (hasNext()) {
        action.accept(next());
      }
    }

    void addAll(Collection<Feature> features) {
      for (Feature feature : features) {
        try {
          // put blocks while the queue is full. An interrupt, such as the one sent by close,
          // restores the interrupt flag and ends the producer with an exception.
          queue.put(feature);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw InsightsException.propagate(e);
        }
      }
    }

    void done() {
      // The end marker goes through the same blocking put as real features.
      addAll(Collections.singleton(POISON));
    }

    public void error(Exception e) {
      this.error = e;
    }

    /**
     * Stops the paging thread, which would otherwise wait forever to queue features that a reader
     * who stopped early never takes.
     */
    void close() {
      producer.interrupt();
    }
  }
}
