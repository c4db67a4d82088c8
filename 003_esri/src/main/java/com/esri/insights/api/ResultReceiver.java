/*
 * Receives a result's updates and reference changes; by default, updating a differently named
 * result is refused.
 */
package com.esri.insights.api;

public interface ResultReceiver {

    void update(Result result);

    default void update(String resultName, Result result) {
        throw new IllegalStateException("Cannot update other result");
    }

    void addReference(Reference reference);

    void removeReference(Reference reference);

    boolean exists();
}
