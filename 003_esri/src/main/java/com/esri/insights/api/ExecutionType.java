package com.esri.insights.api;

public enum ExecutionType {
    WORKSPACE, // execute in "active" workspace
    QUERY; // execute on source, not part of the active workspace

    /**
     * On mismatch the exception names this mode, not the required one.
     */
    public void requires(ExecutionType executionType) {
        if (this != executionType) {
            throw Errors.UNSUPPORTED_EXECUTION_MODE.exception("mode", name());
        }
    }
}
