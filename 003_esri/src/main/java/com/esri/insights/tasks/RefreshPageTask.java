/*
 * Describes a refresh-page task for the task runner. The arguments carry a platform, a page item
 * id and an access token, and the result reports success or an error. The constructor hands the
 * script URL, task id, run id and arguments to the base definition. getResultType tells it to read
 * results as RefreshPageResult.
 */
package com.esri.insights.tasks;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.tasks.runner.BaseTaskDefinition;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.net.URL;

public class RefreshPageTask extends BaseTaskDefinition<RefreshPageTask.RefreshPageArgs, RefreshPageTask.RefreshPageResult> {
  public RefreshPageTask(final URL taskScriptUrl, final String taskId, final String runId, final RefreshPageArgs arguments) {
    super(taskScriptUrl, taskId, runId, arguments);
  }

  @Override
  public Class<? extends RefreshPageResult> getResultType() {
    return RefreshPageResult.class;
  }

  public static class RefreshPageArgs {

    private final String platform;
    private final String pageItemId;
    private final String accessToken;

    /**
     * The JSON key "itemId", not the Java name, binds the page item id, and the getter writes it
     * back under the same key.
     */
    public RefreshPageArgs(@JsonProperty("platform") final String platform,
                        @JsonProperty("itemId") final String pageItemId,
                        @JsonProperty("accessToken") final String accessToken) {
      this.platform = platform;
      this.pageItemId = pageItemId;
      this.accessToken = accessToken;
    }

    @JsonProperty("platform")
    public String getPlatform() {
      return platform;
    }

    @JsonProperty("itemId")
    public String getPageItemId() {
      return pageItemId;
    }

    @JsonProperty("accessToken")
    public String getAccessToken() {
      return accessToken;
    }

  }

  /**
   * Reading JSON as this abstract type always yields Success, so Error instances come only from
   * code. The private constructor limits subclasses to the nested ones.
   */
  @JsonDeserialize(as = RefreshPageTask.RefreshPageResult.Success.class)
  public static abstract class RefreshPageResult {
    private RefreshPageResult() { }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("success")
    public abstract boolean wasSuccessful();

    public static class Success extends RefreshPageResult {
      private final boolean wasSuccessful;

      public Success(@JsonProperty("success") final boolean success) {
        this.wasSuccessful = success;
      }

      @Override
      public boolean wasSuccessful() {
        return wasSuccessful;
      }
    }

    /**
     * Always reports false. The wrapped error is written under "error" in the same visible view as
     * the success flag.
     */
    public static class Error extends RefreshPageResult {
      private final com.esri.insights.api.Error insightsError;

      public Error(@JsonProperty("error") final com.esri.insights.api.Error insightsError) {
        this.insightsError = insightsError;
      }

      @Override
      public boolean wasSuccessful() {
        return false;
      }

      @JsonView(RestApi.Visible.class)
      @JsonProperty("error")
      public com.esri.insights.api.Error getInsightsError(){
        return insightsError;

      }
    }
  }
}
