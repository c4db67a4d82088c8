/*
 * Runs a producer on a pooled thread and hands its elements one at a time to a consumer calling
 * take. It is a direct hand-off, so the producer blocks until each element is received. The end of
 * the stream is marked by a sentinel, which take turns into null. A producer exception is stored
 * and rethrown on the consumer's side. Queues can be chained through transform, checkEmpty and
 * concat, each of which runs its own producer that drains the earlier queue. Closing a queue also
 * closes the one it reads from. Callers must take until null, or call close, so that the producer
 * is not left waiting until the ten-minute timeout.
 */
package com.esri.insights.utils;

import com.esri.insights.ThreadContext;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Queue implementation that allows a producer and a consumer
 * to execute asynchronously. It handles:
 * - setting the consumer to wait while the producer executes,
 * - automatically handling exceptions on both sides
 *
 * @param <T> The type of the objects transferred across the queue.
 */
public final class TransferingQueue<T> {
    private static final Logger LOG = LoggerFactory.getLogger(TransferingQueue.class);
    /**
     * Shared by all instances. A cached pool starts a new thread when none is idle, so each live
     * producer runs on its own thread.
     */
    private static final ExecutorService executorService = Utils.newCachedThreadPool("insights-transfer-queue");
    /**
     * The end-of-stream marker is compared by identity, so it can never clash with a real element.
     */
    private static final Object POISON = new Object();
    /**
     * The same limit applies to a producer waiting for a consumer and to a consumer waiting for a
     * producer.
     */
    private static final int TIMEOUT = 10; // minutes

    /**
     * Typed as Object because it carries both T elements and the POISON sentinel.
     */
    private final TransferQueue<Object> queue = new LinkedTransferQueue<>();
    private Future future = null;
    private final String label;
    /**
     * Set on the producer thread when the task throws, and rethrown to the consumer by checkError.
     */
    private Throwable throwable;
    /**
     * The queue this one reads from in a chain.
     */
    private TransferingQueue upstream; //closed together with this queue
    private volatile boolean closed;
    private final AtomicInteger reads = new AtomicInteger(0);

    public TransferingQueue(String label, Producer<T> task) {
        this.label = label;
        // The producer starts as soon as the queue is built, but it blocks at its first add until
        // someone calls take.
        future = ThreadContext.contextPreservingSubmit(() -> {
            try {
                task.run(this::add);
            } catch (Exception ex) {
                // Set before finish runs in the finally block. A consumer that wakes on the POISON
                // then hits checkError and gets this exception instead of a normal end of stream.
                throwable = ex;
                throw Throwables.propagate(ex);
            } finally {
                finish();
            }
        }, executorService);
    }

    /**
     * Runs on the producer thread.
     */
    private void add(T e) {
        checkError();
        try {
            // Waits until a consumer actually receives the element. The second checkError stops
            // the producer if the queue was closed or failed during that wait.
            if (queue.tryTransfer(e, TIMEOUT, TimeUnit.MINUTES))
                checkError();
            else {
                String message = "TransferQueue [" + label + "] didn't consume element within " + TIMEOUT + " minutes";
                LOG.error(message);
                // This exception escapes the task, so it is stored as throwable. The finally block
                // then still tries to send POISON, which can wait another full timeout.
                throw new RuntimeException(message);
            }
        } catch (InterruptedException ex) {
            // Cancelling with true interrupts the producer's thread, and restoring the interrupt
            // flag keeps the interruption visible to callers.
            future.cancel(true); //interrupt (no-op if finished by executor)
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
    }

    /**
     * @return The next element or NULL if the stream has ended.
     */
    public T take() {
        // The second checkError also covers a POISON sent after a failure or after close, so the
        // consumer sees an exception rather than null.
        checkError();
        try {
            final Object e = queue.poll(TIMEOUT, TimeUnit.MINUTES);
            // poll returns null only on timeout, since null is never put in the queue.
            if (e == null) {
                String message = "TransferQueue [" + label + "] didn't produce an element within  " + TIMEOUT + " minutes";
                LOG.error(message);
                throw new RuntimeException(message);
            }
            checkError();
            // Only one null is returned per stream. A later take finds nothing and fails after the
            // timeout.
            if (e == POISON)
                return null;
            // Counts delivered data elements only, never the end marker.
            reads.incrementAndGet();
            return (T) e;
        } catch (InterruptedException ex) {
            future.cancel(true); //interrupt (no-op if finished by executor)
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
    }

    public int getNumberOfObjectsRead() {
        return reads.get();
    }

    private void finish() {
        // After close there is no consumer left, so no end marker is sent.
        if (closed)
            throw new RuntimeException("Queue is finished");
        try {
            if (queue.tryTransfer(POISON, TIMEOUT, TimeUnit.MINUTES))
                return;
            else {
                String message = "TransferQueue [" + label + "] didn't consume POISON message within " + TIMEOUT + " minutes";
                LOG.error(message);
                throw new RuntimeException(message);
            }
        } catch (InterruptedException ex) {
            future.cancel(true); //interrupt (no-op if finished by executor)
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks are ordered: cancellation first, then the stored producer error, then close.
     */
    private void checkError() {
        if (future != null && future.isCancelled())
            throw new RuntimeException("interrupted");
        if (throwable != null) {
            throw Throwables.propagate(throwable);
        }
        if (closed)
            throw new RuntimeException("Queue is finished");
    }

    public <S> TransferingQueue<S> transform(String label, Function<T, S> transformer) {
        return transform(label, transformer, null);
    }

    /**
     * The new queue's producer drains this queue on its own thread and drops null results. The
     * finalizer runs only after this queue has ended, and its non-null result becomes the last
     * element.
     */
    public <S> TransferingQueue<S> transform(String label, Function<T, S> transformer, Supplier<S> finalizer) {
        TransferingQueue<T> source = this;
        TransferingQueue<S> t = new TransferingQueue<>(label, queue -> {
            T sourceElement;
            while ((sourceElement = source.take()) != null) {
                S transformed = transformer.apply(sourceElement);
                if (transformed != null)
                    queue.add(transformed);
            }
            if (finalizer != null) {
                S finalElement = finalizer.get();
                if (finalElement != null)
                    queue.add(finalElement);
            }
        });
        // Linking upstream makes closing the derived queue also close this one.
        t.upstream = this;
        return t;
    }

    /**
     * Lets each input emit zero or more outputs through the output callback, each of which is
     * handed off as it is emitted.
     */
    public <S> TransferingQueue<S> transform(String label, Transformer<T, S> transformer) {
        TransferingQueue<T> source = this;
        TransferingQueue<S> t = new TransferingQueue<>(label, queue -> {
            T sourceElement;
            while ((sourceElement = source.take()) != null)
                transformer.transform(sourceElement, transformed -> {
                    if (transformed != null)
                        queue.add(transformed);
                });
        });
        t.upstream = this;
        return t;
    }

    /**
     * Passes elements through unchanged while counting them. If the source ends with a count of 0,
     * the supplied exception is thrown in the finalizer, stored as the new queue's error and
     * raised by its consumer's take.
     */
    public TransferingQueue<T> checkEmpty(Supplier<? extends Throwable> exceptionSupplier) {
        AtomicInteger count = new AtomicInteger();
        TransferingQueue<T> t = transform("check empty [" + label + "]", el -> {
                    count.incrementAndGet();
                    return el;
                },
                () -> {
                    if (count.get() == 0)
                        throw Throwables.propagate(exceptionSupplier.get());
                    return null;
                });
        t.upstream = this;
        return t;
    }

    /**
     * The iterator is consumed on the producer thread. The resulting queue has no upstream.
     */
    public static <T> TransferingQueue<T> fromIterator(String label, Iterator<T> iterator) {
        return new TransferingQueue<>(label, queue -> iterator.forEachRemaining(queue::add));
    }

    /**
     * Blocks until the producer ends, so every element is held in memory at once.
     */
    public List<T> toList() {
        List<T> list = new ArrayList<>();
        T element;
        while ((element = take()) != null)
            list.add(element);
        return list;
    }

    /**
     * Each hasNext call takes and holds a new element, and next does not advance. Callers must
     * call hasNext exactly once before each next, as a for-each loop does.
     */
    public Iterator<T> iterator() {
        TransferingQueue<T> source = this;
        return new Iterator<T>() {
            private T head;

            @Override
            public boolean hasNext() {
                head = source.take();
                return head != null;
            }

            @Override
            public T next() {
                if (head == null)
                    throw new NoSuchElementException();
                return head;
            }
        };
    }

    /**
     * Drains the queues one after another in list order. The finally block closes every input,
     * including when a take fails or the aggregate is closed partway through.
     */
    public static <T> TransferingQueue<T> concat(String label, List<TransferingQueue<T>> queues) {
        return new TransferingQueue<>(label, aggregatedQueue -> {
            try {
                for (TransferingQueue<T> queue : queues) {
                    T element;
                    while ((element = queue.take()) != null)
                        aggregatedQueue.add(element);
                }
            } finally {
                for (TransferingQueue<T> queue : queues)
                    queue.close();
            }
        });
    }

    /**
     * Sets closed first, so the producer stops at its next check. Then it closes the chain toward
     * its source.
     */
    public void close() {
        closed = true;
        if(upstream != null)
            upstream.close();
        // The non-waiting tryTransfer hands POISON only to a consumer already blocked in take.
        // That consumer then fails on the closed check rather than waiting out the timeout.
        queue.tryTransfer(POISON);
        queue.clear();
        while (queue.poll() != null); //drain also elements not yet taken by consumer
    }

    @FunctionalInterface
    public interface Producer<V> {
        /**
         * Receives the callback that hands elements to the consumer. Within this class, Queue
         * means the nested interface below, not java.util.Queue.
         */
        void run(Queue<V> queue);
    }

    @FunctionalInterface
    public interface Queue<V> {
        void add(V element);
    }

    @FunctionalInterface
    public interface Transformer<T, S> {
        void transform(T element, Queue<S> output);
    }
}
