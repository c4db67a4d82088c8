/*
 * Guards a resource's open and closed state, making open and close idempotent under a lock while
 * subclasses supply doOpen and doClose. isOpen reads an atomic flag without the lock, so
 * ensureOpen can check state from any thread.
 */
package com.esri.insights.api.resources;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StatefulResource implements Resource {

    private final AtomicBoolean isOpen = new AtomicBoolean(false);

    @Override
    public boolean isOpen() {
        return isOpen.get();
    }

    public void ensureOpen() {
        if (!isOpen()) {
            throw new IllegalStateException("Resource is closed.");
        }
    }

    @Override
    public final synchronized void open() throws Exception {
        if (!isOpen()) {
            doOpen();
            // The flag is set only after doOpen succeeds, so if doOpen throws, the resource stays
            // closed and a later open retries.
            isOpen.set(true);
        }
    }

    protected abstract void doOpen() throws Exception;

    @Override
    public final synchronized void close() throws Exception {
        if (isOpen()) {
            // The flag is cleared before doClose, so if doClose throws, the resource still counts
            // as closed and another close will not call doClose again.
            isOpen.set(false);
            doClose();
        }
    }

    protected abstract void doClose() throws Exception;

}
