/*
 * Submits an asynchronous geoprocessing job, waits for it and returns the output service it
 * produced. executeGpService adds the output name and posts submitJob. checkJobStatus then polls
 * the job's status URL about once a second for as long as the supplied existence check returns
 * true. When the job succeeds, its named result parameter is fetched and its URL and item id
 * become a ServiceItem. A failed job, a dataset that no longer exists or an incomplete result each
 * end in an exception.
 */
package com.esri.insights.gp;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.gp.dsl.Job;
import com.esri.insights.gp.dsl.OutputName;
import com.esri.insights.gp.dsl.Result;
import com.esri.insights.portal.ServiceItem;
import com.google.common.base.Throwables;

import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

public class GpService {

    /**
     * Pause between status checks, in milliseconds. There is no overall timeout, so waiting lasts
     * as long as the job runs and the dataset exists.
     */
    private static final long POLL_INTERVAL = 1000; //1 second
    private final RequestService requestService;
    private final Supplier<Boolean> datasetExists;

    public GpService(final RequestService requestService, final Supplier<Boolean> datasetExists) {

        this.requestService = requestService;
        this.datasetExists = datasetExists;
    }

    private Job cancelJob(final String serviceEnpointUrl, final String jobId) {

        try {
            return (Job) requestService.service().get(String.format("%s/jobs/%s/cancel", serviceEnpointUrl, jobId))
                    .send(JsonUtils.readerFor(Job.class));
        } catch (RequestException e) {
            throw InsightsException.unknown("GP cancel job request failed.", e);
        }

    }

    private Job pollGPservice(final String jobStatusUrl) {

        Job job = null;

        try {
            job = (Job) requestService.service().get(jobStatusUrl).send(JsonUtils.readerFor(Job.class));
        } catch (RequestException e) {
            throw InsightsException.unknown("GP request failed.", e);
        }

        // Unfinished states sleep and then return null, which tells checkJobStatus to poll again.
        if (job.getJobStatus() == Job.Status.JOBNEW
                || job.getJobStatus() == Job.Status.JOBEXECUTING
                || job.getJobStatus() == Job.Status.JOBWAITING
                || job.getJobStatus() == Job.Status.JOBSUBMITTED) {

            try {
                Thread.sleep(POLL_INTERVAL);
                return null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored, and polling stops.
                throw Throwables.propagate(e);
            }
        } else if (job.getJobStatus() == Job.Status.JOBSUCCEEDED) {
            return job;
        } else {
            // Every status not listed above and not succeeded is reported as a failure, with the
            // job serialized as JSON.
            throw Errors.GP_JOB_FAILED.exception("job", JsonUtils.toJson(job));
        }
    }

    public ServiceItem executeGpService(final String outputName, final Map<String, Object> parameters, final ServiceItem outputServiceItem, final String serviceEnpointUrl, final String resultParamKey) {

        // The output name is upper-cased with the root locale and paired with the output item
        // created beforehand.
        parameters.put("outputName", new OutputName(outputName.toUpperCase(Locale.ROOT), outputServiceItem));

        Result result;
        try {
            Job job = (Job) requestService.service()
                    .post(serviceEnpointUrl + "/" + "submitJob")
                    .params(parameters).send(JsonUtils.readerFor(Job.class));

            // Blocks until the job succeeds or an exception ends the wait.
            job = checkJobStatus(job.getJobId(), serviceEnpointUrl);

            // The cast assumes the entry for resultParamKey is a ResultUrl; a missing key gives
            // null, which fails on the next line.
            Job.ResultUrl resultUrlObj = (Job.ResultUrl) job.getResults().get(resultParamKey);
            String paramUrl = resultUrlObj.getParamUrl();

            // The result parameter is read from the endpoint's jobs path, then the job id, then
            // paramUrl.
            result = (Result) requestService.service()
                    .post(String.format("%s/jobs/%s/%s", serviceEnpointUrl, job.getJobId(), paramUrl))
                    .send(JsonUtils.readerFor(Result.class));

            // A missing result, value or URL is reported as an unexpected response; the item id is
            // not checked.
            if (result == null
                    || result.getValue() == null
                    || result.getValue().getUrl() == null
            ) {
                throw Errors.UNEXPECTED_RESPONSE_FROM_GP_SERVICE.exception();
            }

            return new ServiceItem(result.getValue().getUrl(), result.getValue().getItemId());

        } catch (Exception e) {
            // Every failure, including the InsightsExceptions thrown inside the try, goes through
            // Guava's Throwables.propagate. That call rethrows unchecked exceptions as they are
            // and wraps checked ones.
            throw Throwables.propagate(e);
        }

    }

    private Job checkJobStatus(final String jobId, final String serviceEnpointUrl) {

        String jobStatusUrl = String.format("%s/jobs/%s", serviceEnpointUrl, jobId);

        Job job;

        // The existence check runs before each poll, so a dataset gone before the first check
        // leads straight to cancellation.
        while (checkIfDatasetExists()) {
            job = pollGPservice(jobStatusUrl);
            if (job != null) {
                return job;
            }

        }

        // Reached only once the dataset no longer exists. The job is cancelled and reported as
        // failed, so its missing results are never read.
        Job cancelledJob = cancelJob(serviceEnpointUrl, jobId);
        throw Errors.GP_JOB_FAILED.exception("job", JsonUtils.toJson(cancelledJob));
    }

    private boolean checkIfDatasetExists() {

        return datasetExists.get();
    }
}
