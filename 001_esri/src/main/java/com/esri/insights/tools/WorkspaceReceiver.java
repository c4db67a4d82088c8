/*
 * Binds one result id to a workspace and forwards each receiver call to that workspace under that
 * id.
 */
package com.esri.insights.tools;

import com.esri.insights.Workspace;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;

import java.util.Collections;

public class WorkspaceReceiver implements ResultReceiver, FailedResultCleaner {
  private final String resultId;
  private final Workspace targetWorkspace;

  public WorkspaceReceiver(String resultId, Workspace workspace) {
    this.resultId = resultId;
    targetWorkspace = workspace;
  }

  public String getResultId() {
    return resultId;
  }

  @Override
  public void update(Result result) {
    targetWorkspace.updateResult(resultId, result);
  }

  @Override
  public void addReference(Reference reference) {
    targetWorkspace.addReference(resultId, reference);
  }

  public void removeReference(Reference reference) {
    targetWorkspace.removeReference(resultId, reference);
  }

  @Override
  public boolean exists() {
    // Any exception from the lookup, not just a missing result, is reported as false.
    try {
      targetWorkspace.getResult(resultId);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void cleanup() {
    // Removes the references recorded for this one result id only.
    targetWorkspace.deleteReferencesFor(Collections.singletonList(resultId));
  }
}
