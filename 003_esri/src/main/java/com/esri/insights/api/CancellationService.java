package com.esri.insights.api;

/**
 * Cancellation service for an operation identified by a task id.
 */
public interface CancellationService {

    /**
     * Returns a service which does nothing and never signals cancellation.
     */

    static CancellationService noop() {
        // Subscribed operations are never stored or run, and throwIfCancelled never throws.
        return new CancellationService() {
            @Override
            public void subscribe(CancelOperation cancelOperation) {
            }

            @Override
            public void throwIfCancelled() {
            }

            @Override
            public void cancelTask() {
            }

            @Override
            public void stopCancellationService() {
            }
        };
    }

    /**
     * TODO: cancellation service
     */
    static CancellationService todo() {
        // Returns the noop service, so nothing obtained here is ever cancelled.
        return noop();
    }

    /**
     * Subscribe to cancel operation.
     *
     * @param cancelOperation operation to run on cancellation
     */
    void subscribe(CancelOperation cancelOperation);

    /**
     * @throws CancellationService.OperationCancelledException if operation was cancelled.
     */
    void throwIfCancelled();

    /**
     * Cancels the task.
     */
    void cancelTask();

    /**
     * Stops its cancellation service
     */
    void stopCancellationService();

    /**
     * This exception signalling that the operation was cancelled
     */
    class OperationCancelledException extends InsightsException {

        /**
         * Always built from the OPERATION_CANCELLED error.
         */
        public OperationCancelledException() {
            super(Errors.OPERATION_CANCELLED.buildError());
        }
    }
}
