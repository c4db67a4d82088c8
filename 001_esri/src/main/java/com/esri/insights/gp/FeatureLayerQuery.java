/*
 * Pages through a feature layer's query endpoint on a background thread and hands the features to
 * the caller through a blocking iterator. The producer thread requests pages, advancing
 * resultOffset by the page size while the server reports exceededTransferLimit. It pushes each
 * feature into a bounded queue and then pushes a sentinel marking the end. The reader's hasNext
 * blocks on that queue, so fetching and reading overlap, and an error recorded by the producer is
 * rethrown on the reader's side.
 */
package com.esri.insights.gp;

import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.Request;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Throwables;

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

    /**
     * Shared Jackson reader that turns each query response into a FeatureSetReader.
     */
    private static final JsonUtils.JsonReader FS_READER = JsonUtils.readerFor(FeatureSetReader.class);

    private FeatureLayerQuery() {
    }

    public static Iterator<Feature> queryWithPaging(final RequestService requestService, final String layerUrl, final Map<String, Object> parameters, final int resultRecordCount) {

        // The same request object is reused for every page; only resultOffset changes between
        // sends.
        Request request = requestService.service().get(layerUrl + "/query");
        request.params(parameters);
        // Queue capacity equals the page size, so the producer blocks once about one page is
        // buffered ahead of the reader. A count of zero or less makes the LinkedBlockingQueue
        // constructor throw.
        FeatureIterator featureIterator = new FeatureIterator(resultRecordCount);

        featureIterator.producer = new Thread(() -> {
            try {
                int resultOffet = 0;
                request.param("resultOffset", resultOffet);
                request.param("resultRecordCount", resultRecordCount);

                FeatureSetReader featureSet = (FeatureSetReader) request.send(FS_READER);
                featureIterator.addAll(featureSet.getFeatures());

                // Example with page size 1000: offsets 0, 1000 and 2000 are requested until a
                // response no longer reports exceededTransferLimit.
                while (featureSet.isExceededTransferLimit()) {
                    resultOffet = resultOffet + resultRecordCount;
                    request.param("resultOffset", resultOffet);
                    featureSet = (FeatureSetReader) request.send(FS_READER);
                    featureIterator.addAll(featureSet.getFeatures());
                }
            } catch (Exception e) {
                // The error is recorded before done() runs in finally, so when the reader reaches
                // the sentinel, hasNext rethrows the error instead of ending quietly. The rethrow
                // here only ends the producer thread.
                featureIterator.error(e);
                throw Throwables.propagate(e);
            } finally {
                // Runs after both a normal finish and a failed request, so the reader gets an end
                // marker in either case.
                featureIterator.done();
            }
        });
        featureIterator.producer.start();

        return featureIterator;
    }

    public static class FeatureSetReader {
        private boolean exceededTransferLimit;
        private List<Feature> features;

        @JsonCreator
        FeatureSetReader(
                @JsonProperty("exceededTransferLimit") boolean exceededTransferLimit,
                @JsonProperty("features") List<Feature> features
        ) {
            this.exceededTransferLimit = exceededTransferLimit;
            this.features = ListUtils.newList(features);
        }

        @JsonProperty
        boolean isExceededTransferLimit() {
            return exceededTransferLimit;
        }

        @JsonProperty
        List<Feature> getFeatures() {
            // Returns a new list on each call, so callers cannot change the stored one.
            return new ArrayList<>(features);
        }
    }

    static class FeatureIterator implements Iterator<Feature> {

        /**
         * The sentinel is compared by identity (==), so a real feature with the same empty content
         * does not end iteration.
         */
        private static final Feature POISON = new Feature(new HashMap<>());

        private BlockingQueue<Feature> queue;
        private Exception error;
        /**
         * Feature taken from the queue but not yet handed out by next; null means nothing is
         * buffered.
         */
        private Feature next;
        private Thread producer;

        FeatureIterator(final int resultRecordCount) {
            queue = new LinkedBlockingQueue<>(resultRecordCount);
        }

        @Override
        public boolean hasNext() {
            // A recorded error is thrown first, even when a buffered feature is waiting.
            if (error != null) throw Throwables.propagate(error);
            if (next == POISON) return false;
            else if (next != null) return true;
            else try {
                next = queue.take();
                // Checked again after take because the error may have been set while this call was
                // blocked.
                if (next == POISON && error != null) throw Throwables.propagate(error);
                return next != POISON;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw Throwables.propagate(e);
            }
        }

        @Override
        public Feature next() {
            if (hasNext()) {
                Feature nextElement = next;
                // Cleared so the following hasNext takes a fresh element from the queue.
                next = null;
                return (nextElement);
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
                    queue.put(feature);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw Throwables.propagate(e);
                }
            }
        }

        void done() {
            // Like any other put, this blocks while the queue is full, until the reader makes
            // room.
            addAll(Collections.singleton(POISON));
        }

        public void error(final Exception e) {
            this.error = e;
        }

        /**
         * Stops the paging thread, which would otherwise wait forever to queue features that a
         * reader who stopped early never takes.
         */
        void close() {
            producer.interrupt();
        }
    }
}
