/*
 * Reports a fixed error as the tool's result: execute ignores the services and hands the receiver
 * an ErrorResult built from the error given at construction, with a null second argument.
 */
package com.esri.insights.tools;

import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;

/**
 * Tool that returns an {@link ErrorResult} for a given error.
 */

public class PropagateErrorTool implements Tool {

  private final com.esri.insights.api.Error error;

  public PropagateErrorTool(com.esri.insights.api.Error error) {
    this.error = error;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
    resultReceiver.update(new ErrorResult(error, null));
  }
}
