/*
 * Compares the dataset IDs of a request with the result IDs already in a target workspace. reused
 * keeps the input IDs that are also present there, in input order, and orphans keeps the
 * preexisting IDs that are absent from the input. For example, input [a, b] and preexisting [b, c]
 * give reused [b] and orphans [c].
 */
package com.esri.insights;

import com.esri.insights.api.utils.ListUtils;

import java.util.List;

public class DatasetDiff {

  private final List<String> input;
  private final List<String> preexisting;
  private final List<String> orphans;
  private final List<String> reused;

  public DatasetDiff(Workspace targetWorkspace, List<String> inputDatasetIds) {
    input = ListUtils.newList(inputDatasetIds);
    preexisting = ListUtils.newList(targetWorkspace.getResultIds());
    reused = ListUtils.newList(inputDatasetIds);
    reused.retainAll(preexisting);
    orphans = ListUtils.newList(preexisting);
    orphans.removeAll(inputDatasetIds);
  }

  public List<String> getInput() {
    return ListUtils.newList(input);
  }

  public List<String> getPreexisting() {
    return ListUtils.newList(preexisting);
  }

  public List<String> getOrphans() {
    return ListUtils.newList(orphans);
  }

  public List<String> getReused() {
    return ListUtils.newList(reused);
  }
}
