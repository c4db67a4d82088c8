/*
 * Groups output datasets into ordered tool chains via ToolChainBuilder. Each OutDataset is wrapped
 * in a Candidate that records the ids of other listed datasets it reads, and every dataset is
 * placed after those it depends on. A ToolChain keeps its datasets and their ids in two parallel
 * lists, which the constructors and add update together.
 */
package com.esri.insights.adhoc;

import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class ToolChains {

  public static List<ToolChains.ToolChain> build(List<ToolChains.OutDataset> outDatasets) {
    // forOutDatasets must run before build, because build works only on the candidates it
    // prepares. If any dependency can't be placed, build throws RuntimeException.
    return new ToolChainBuilder().forOutDatasets(outDatasets).build();
  }

  private ToolChains() {
  }

  public static class ToolChain {

    final List<OutDataset> outDatasets = new ArrayList<>();
    /**
     * Holds one entry per dataset, in the same order as outDatasets; the builder checks it to find
     * which chain already holds a dependency.
     */
    final List<String> ids = new ArrayList<>();

    ToolChain(ToolChains.OutDataset outDataset) {
      this(Lists.newArrayList(outDataset));
    }

    ToolChain(List<ToolChains.OutDataset> outDatasets) {
      this.outDatasets.addAll(outDatasets);
      this.ids.addAll(this.outDatasets.stream().map(outDataset -> outDataset.inputId).collect(Collectors.toList()));
    }

    public void add(ToolChains.OutDataset outDataset) {
      this.outDatasets.add(outDataset);
      this.ids.add(outDataset.inputId);
    }

    void traverse(Consumer<ToolChains.OutDataset> action) {
      this.outDatasets.forEach(action);
    }

    @Override
    public String toString() {
      return "ToolChain{" + "outDatasets=" + outDatasets + ", ids=" + ids + '}';
    }
  }

  public static class OutDataset {

    public final String inputId;
    public final ToolParameters parameters;
    public final String workspaceId;

    public OutDataset(String inputId, ToolParameters parameters, String workspaceId) {
      this.inputId = inputId;
      this.parameters = parameters;
      this.workspaceId = workspaceId;
    }

    @Override
    public String toString() {
      return "OutDataset{" + "inputId='" + inputId + '\'' + '}';
    }
  }

  public static class Candidate {

    public final OutDataset outDataset;
    public final ImmutableList<String> dependencies;

    public Candidate(ToolChains.OutDataset outDataset, List<String> requires) {
      this.outDataset = outDataset;
      // Copied into an ImmutableList, so later changes to the caller's list don't reach the
      // candidate; Guava rejects null ids here.
      this.dependencies = ImmutableList.copyOf(requires);
    }

    @Override
    public String toString() {
      return "Candidate{" + "outDataset=" + outDataset.inputId + ", dependencies=" + dependencies + '}';
    }
  }
}
