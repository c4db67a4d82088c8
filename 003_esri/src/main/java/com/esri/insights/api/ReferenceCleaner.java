/*
 * Contract for deleting a batch of references passed as a list.
 */
package com.esri.insights.api;

import java.util.List;

public interface ReferenceCleaner {
    void deleteReferences(List<Reference> references);
}
