/*
 * Runs a geoprocessing job that writes into a freshly created feature service and returns the
 * service item that holds the job's output. execute first creates the target service through the
 * portal and puts its name and item into the job parameters. It then submits the job and polls its
 * status once per second until the job ends, checking before each poll that the workspace dataset
 * still exists. On success it fetches the result parameter named by the subclass; on any failure
 * it deletes the service item it created and rethrows. Subclasses supply the base output name and
 * the result parameter key.
 */
package com.esri.insights.client;

import com.esri.insights.FeatureServiceService;
import com.esri.insights.ServiceItem;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Request;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Workspace;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public abstract class GPService extends Client {

    /**
     * Milliseconds slept between status polls while the job is still queued or running.
     */
    private static final long POLL_INTERVAL = 1000L;

    private static ScheduledExecutorService jobStatusExecutor =
            Utils.newScheduledThreadPool(1, "job-status-check");

    private final FeatureServiceService featureServiceService;
    protected final Workspace workspace;
    private final Portal portal;

    protected GPService(ServiceEndPoint url, Portal portal, Workspace workspace,
                        FeatureServiceService featureServiceService) {
        super(url);
        this.portal = portal;
        this.workspace = workspace;
        this.featureServiceService = featureServiceService;
    }

    public ServiceItem execute(final String outDataset, Map<String, Object> parameters) {

        // Example: a base name of Buffer and an outDataset of ds1 give Buffer_ds1; the service is
        // created with that name, while the job receives it upper-cased as BUFFER_DS1.
        final String outputName = getBaseOutputName() + "_" + outDataset;
        final ServiceItem newServiceItem = portal.createFeatureService(createServiceParameters(outputName));
        // The caller's map is changed in place, so the outputName entry stays in it after the call
        // and replaces any value it already held.
        parameters.put("outputName", new OutputName(outputName.toUpperCase(), newServiceItem));

        // Everything after service creation sits inside the try, so a failed submit, poll or
        // result read removes the service created just above.
        try {
            final Job job = submitJob(outDataset, parameters);
            // The subclass key picks which job result holds the output, and that entry's paramUrl
            // is appended under the job: job j1 with paramUrl out gives /jobs/j1/out.
            final String paramUrl = job.results.get(getResultParamKey()).paramUrl;
            final String path = String.format("/jobs/%s/%s", job.jobId, paramUrl);
            final Result result = get(path, Result.class);

            if (result == null || result.value == null || result.value.url == null)
                throw new InsightsException(LogCode.UNEXPECTED_RESPONSE_FROM_GP_SERVICE);

            ServiceItem serviceItem = new ServiceItem();
            final String featureLayerUrl = result.value.url;
            serviceItem.url = featureLayerUrl;
            // When the result carries no item id, the id is looked up from the feature layer url
            // instead.
            serviceItem.itemId = Strings.isNullOrEmpty(result.value.itemId) ? featureServiceService
                    .getServiceItemId(featureLayerUrl) : result.value.itemId;
            return serviceItem;

        } catch (Exception e) {
            // Removes the service created before the try; a failure inside createFeatureService
            // happens outside the try and does not reach this.
            featureServiceService.deleteFeatureServiceItems(Collections.singletonList(newServiceItem.itemId));
            // Guava rethrows runtime exceptions unchanged and wraps checked ones in a
            // RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Subclasses may override this to add creation settings; the base version sets only the
     * service name.
     */
    protected Map<String, Object> createServiceParameters(String outputName) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("name", outputName);
        return parameters;
    }

    protected abstract String getResultParamKey();

    protected abstract String getBaseOutputName();

    /**
     * Submits the job, then blocks the calling thread until the job reaches an end state; only a
     * succeeded job is returned.
     */
    private Job submitJob(String outDataset, Map<String, Object> parameters) {
        final Job job = post("/submitJob", parameters, Job.class);
        return checkJobStatus(job.jobId, outDataset);
    }

    // Polls the job until it finishes; cancels it if the output dataset was removed meanwhile.
    private Job checkJobStatus(final String jobId, final String outDataset) {
        final String jobStatusUrl = String.format("/jobs/%s", jobId);
        // The loop ends only by returning a succeeded job or by throwing.
        while (true) {
            // This check runs before every status request, so removing the output dataset while
            // the job runs stops the wait at the next poll, and the cancel reply is attached to
            // the thrown error.
            boolean exists = workspace.datasetExists(outDataset);
            if (!exists) {
                final Job cancelled = get(String.format("/jobs/%s/cancel", jobId), Job.class);
                throw new InsightsException(LogCode.GP_JOB_FAILED, new RuntimeException(Utils.toJson(cancelled)));
            }

            final Job job = get(jobStatusUrl, Job.class);

            // Queued or running states wait one interval and then poll again.
            if (job.jobStatus == Job.Status.esriJobNew ||
                job.jobStatus == Job.Status.esriJobExecuting ||
                job.jobStatus == Job.Status.esriJobWaiting ||
                job.jobStatus == Job.Status.esriJobSubmitted) {
                try {
                    Thread.sleep(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop goes on to the next poll.
                    Thread.currentThread().interrupt();
                }
            } else if (job.jobStatus == Job.Status.esriJobSucceeded) {
                return job;
            } else {
                throw new InsightsException(LogCode.GP_JOB_FAILED, new RuntimeException(Utils.toJson(job)));
            }
        }
    }

    /**
     * Subset of a job status reply: the job id, its state, result entries keyed by parameter name,
     * and server messages.
     */
    static class Job extends Request.BaseResponse {
        // including subset of fields we need
        public String jobId;
        public Status jobStatus;
        public Map<String, ResultUrl> results;
        public List<Message> messages;

        enum Status {
            esriJobNew,
            esriJobSubmitted,
            esriJobWaiting,
            esriJobExecuting,
            esriJobSucceeded,
            esriJobFailed,
            esriJobTimedOut,
            esriJobCancelling,
            esriJobCancelled,
            esriJobDeleting,
            esriJobDeleted
        }

        static class ResultUrl {
            public String paramUrl;
        }

        static class Message {
            public String type;
            public String description;
        }
    }

    /**
     * Reply of the result parameter request; execute needs value and its url to be present.
     */
    static class Result extends Request.BaseResponse {
        public Value value;

        static class Value {
            public String url;
            public String itemId;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class GPFeatureRecordSetLayer {
        public String url;
        public String filter;

        public GPFeatureRecordSetLayer(String url, String filter) {
            this.url = url;
            this.filter = filter;
        }
    }

    /**
     * Value of the outputName job parameter: the upper-cased service name, plus the service url
     * and item id when a service item is given.
     */
    protected static class OutputName {
        public final ServiceProperty serviceProperties;
        public ItemProperties itemProperties;

        public OutputName(final String name, final ServiceItem serviceItem) {
            if (serviceItem != null) {
                this.serviceProperties = new ServiceProperty(name, serviceItem.url);
                this.itemProperties = new ItemProperties(serviceItem.itemId);
            } else {
                this.serviceProperties = new ServiceProperty(name);
            }
        }

        static class ItemProperties {
            public final String itemId;

            public ItemProperties(final String itemId) {
                this.itemId = itemId;
            }
        }

        static class ServiceProperty {
            public final String name;
            public final String serviceUrl;

            ServiceProperty(String name) {
                this(name, null);
            }

            ServiceProperty(String name, String serviceUrl) {
                this.name = name;
                this.serviceUrl = serviceUrl;
            }
        }
    }
}
