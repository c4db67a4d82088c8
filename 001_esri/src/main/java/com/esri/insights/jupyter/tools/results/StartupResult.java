/*
 * Carries the Kernel produced by the jupyter-startup tool. Only the kernel is exposed in the REST
 * API view, and no connector id is reported.
 */
package com.esri.insights.jupyter.tools.results;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.jupyter.pojos.Kernel;
import com.fasterxml.jackson.annotation.JsonView;

import javax.annotation.Nullable;

@ResultType(name = "jupyter-startup-result")
public class StartupResult implements Result {
    private final Kernel kernel;

    public StartupResult(Kernel kernel) {
        this.kernel = kernel;
    }

    @Override
    @Nullable
    public String getConnectorId() {
        return null;
    }

    @JsonView(RestApi.Visible.class)
    public Kernel getKernel() {
        return kernel;
    }
}
