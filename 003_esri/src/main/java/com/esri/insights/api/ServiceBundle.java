package com.esri.insights.api;

import com.esri.insights.api.http.RequestService;

import javax.annotation.Nullable;

/**
 * Callers must handle a null request service.
 */
public interface ServiceBundle {

    /**
     * The request service, or null if it is not available.
     */
    @Nullable
    RequestService requestService();
}
