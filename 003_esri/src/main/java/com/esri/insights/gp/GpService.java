/*
 * Submits a geoprocessing job to a service endpoint and polls its status once per second while the
 * supplied dataset check stays true, then fetches the named result parameter and returns the URL
 * it holds. executeGpService drives the flow: it posts to submitJob, then checkJobStatus loops
 * over pollGPservice, and cancelJob runs only when the dataset check turns false. Failures in the
 * request flow of executeGpService, including the service's own error codes, go through
 * InsightsException.propagate.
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

import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

public class GpService {

   /**
    * Milliseconds slept after each status read that shows the job still running.
    */
   private static final long POLL_INTERVAL = 1000L;

   private final RequestService requestService;
   /**
    * Checked before every poll; once it returns false the job is cancelled and the call fails.
    */
   private final Supplier<Boolean> datasetExists;

   public GpService(RequestService requestService, Supplier<Boolean> datasetExists) {
      this.requestService = requestService;
      this.datasetExists = datasetExists;
   }

   private Job cancelJob(String jobStatusUrl, String jobId) {
      try {
         return requestService.service().get(String.format("%s/cancel", jobStatusUrl))
               .send(JsonUtils.readerFor(Job.class));
      } catch (RequestException e) {
         throw InsightsException.unknown("GP cancel job request failed.", e);
      }
   }

   /**
    * Reads the job status once. While the job is new, submitted, waiting or executing it sleeps
    * POLL_INTERVAL and returns null; it returns the job when it succeeded; any other status throws
    * GP_JOB_FAILED with the job as JSON.
    */
   private Job pollGPservice(String jobStatusUrl) {
      Job job = null;
      try {
         job = requestService.service().get(jobStatusUrl).send(JsonUtils.readerFor(Job.class));
      } catch (RequestException e) {
         throw InsightsException.unknown("GP request failed.", e);
      }
      if ((job.getJobStatus() == Job.Status.JOBNEW) || (job.getJobStatus() == Job.Status.JOBEXECUTING) || (job.getJobStatus() == Job.Status.JOBWAITING)
            || (job.getJobStatus() == Job.Status.JOBSUBMITTED)) {
         try {
            Thread.sleep(POLL_INTERVAL);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw InsightsException.propagate(e);
         }
         // Null tells checkJobStatus to re-check the dataset and poll again.
         return null;
      }
      if (job.getJobStatus() == Job.Status.JOBSUCCEEDED) {
         return job;
      }
      throw Errors.GP_JOB_FAILED.exception("job", JsonUtils.toJson(job));
   }

   public String executeGpService(String outputName, Map<String, Object> parameters, GPFeatureService outputServiceItem, String serviceEnpointUrl,
         String resultParamKey) {
      // Writes into the caller's map, so the map must be mutable, and any existing "outputName"
      // entry is replaced. Upper-casing with Locale.ROOT turns "sales" into "SALES" whatever the
      // default locale is.
      parameters.put("outputName", new OutputName(outputName.toUpperCase(Locale.ROOT), outputServiceItem));
      try {
         // Send job request
         Job job = requestService.service().post(serviceEnpointUrl + "/submitJob").params(parameters).send(JsonUtils.readerFor(Job.class));
         // Long running job, poll its status until it completes
         job = checkJobStatus(job.getJobId(), serviceEnpointUrl);
         // resultParamKey must name an entry in the job's results. That entry's param URL becomes
         // the last path segment of the result request, so endpoint E, job J and param P give
         // "E/jobs/J/P".
         String paramUrl = job.getResults().get(resultParamKey).getParamUrl();
         // Request resulting job data using job id and param name of file
         Result result = requestService.service().post(String.format("%s/jobs/%s/%s", serviceEnpointUrl, job.getJobId(), paramUrl))
               .send(JsonUtils.readerFor(Result.class));
         // A missing result, value or URL all count as an unexpected response.
         if (result == null || result.getValue() == null || result.getValue().getUrl() == null) {
            throw Errors.UNEXPECTED_RESPONSE_FROM_GP_SERVICE.exception();
         }
         return result.getValue().getUrl();
         } catch (Exception e) {
            throw InsightsException.propagate(e);
      }
   }

   private Job checkJobStatus(String jobId, String serviceEnpointUrl) {
      String jobStatusUrl = String.format("%s/jobs/%s", serviceEnpointUrl, jobId);
      // The dataset check runs before each poll, so a dataset removed mid-job stops polling within
      // about one interval.
      while (checkIfDatasetExists()) {
         Job job = pollGPservice(jobStatusUrl);
         if (job != null) return job;
      }
      // Reached only when the dataset check returned false; the job is cancelled and its state
      // after the cancel is reported as a failure.
      Job cancelledJob = cancelJob(jobStatusUrl, jobId);
      throw Errors.GP_JOB_FAILED.exception("job", JsonUtils.toJson(cancelledJob));
   }

   private boolean checkIfDatasetExists() {
      return datasetExists.get();
   }

}
