/*
 * Holds the state of an asynchronous geoprocessing job as read from JSON. That state is its id,
 * its status, its messages and a map from result parameter name to the URL holding that result. A
 * response that is only an error uses the single-argument constructor, which leaves all job fields
 * null. The nested Status enum maps the service's status strings to constants.
 */
package com.esri.insights.gp.dsl;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Job extends BaseResponse {
    private final String jobId;
    private final Status jobStatus;
    private final List<Message> messages;
    private final Map<String, ResultUrl> results;

    /**
     * For error-only responses; every job accessor then returns null.
     */
    public Job(Error error) {
        super(error);
        this.jobId = null;
        this.jobStatus = null;
        this.messages = null;
        this.results = null;
    }

    /**
     * This constructor carries the JSON property names. It calls the no-argument superclass
     * constructor, so getError stays empty for these objects.
     */
    public Job(@JsonProperty("jobId") String jobId,
               @JsonProperty("jobStatus") Status jobStatus,
               @JsonProperty("messages") List<Message> messages,
               @JsonProperty("results") Map<String, ResultUrl> results) {
        this.jobId = jobId;
        this.jobStatus = jobStatus;
        // A copy of the incoming list is kept, and a null list stays null.
        this.messages = messages != null ? new ArrayList<>(messages) : null;
        this.results = results;
    }

    public String getJobId() {
        return jobId;
    }

    public Status getJobStatus() {
        return jobStatus;
    }

    public List<Message> getMessages() {
        // Each call returns a new copy, so callers cannot change the job's messages. Results, by
        // contrast, are returned as stored.
        return messages != null ? new ArrayList<>(messages) : null;
    }

    public Map<String, ResultUrl> getResults() {
        return results;
    }

    public enum Status {
        @JsonProperty("esriJobNew")
        JOBNEW,
        @JsonProperty("esriJobSubmitted")
        JOBSUBMITTED,
        @JsonProperty("esriJobWaiting")
        JOBWAITING,
        @JsonProperty("esriJobExecuting")
        JOBEXECUTING,
        @JsonProperty("esriJobSucceeded")
        JOBSUCCEEDED,
        @JsonProperty("esriJobFailed")
        JOBFAILED,
        @JsonProperty("esriJobTimedOut")
        JOBTIMEDOUT,
        @JsonProperty("esriJobCancelling")
        JOBCANCELLING,
        @JsonProperty("esriJobCancelled")
        JOBCANCELLED,
        @JsonProperty("esriJobDeleting")
        JOBDELETING,
        @JsonProperty("esriJobDeleted")
        JOBDELETED
    }

    public static class Message {
        private final String type;
        private final String description;

        public Message(@JsonProperty("type") String type,
                       @JsonProperty("description") String description) {
            this.type = type;
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Wraps the URL from which one named result can be fetched.
     */
    public static class ResultUrl {
        private final String paramUrl;

        public ResultUrl(@JsonProperty("paramUrl") String paramUrl) {
            this.paramUrl = paramUrl;
        }

        public String getParamUrl() {
            return paramUrl;
        }
    }
}
