package com.esri.insights.adhoc;

import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Groups out datasets into ordered tool chains so that each dataset comes after the other datasets
 * in the same batch whose outputs it reads.
 */
@SuppressWarnings("ALL")
public final class ToolChainBuilder {

  private List<ToolChains.ToolChain> toolChains = new LinkedList<>();
  private Map<String, ToolChains.Candidate> candidateMap = new LinkedHashMap<>();
  private List<ToolChains.Candidate> candidates = new LinkedList<>();

  //should be all outDataset ids that will be included in the toolchain(s)
  //this should be used to inform which candidate dependencies should be reviewed
  private final List<String> allOutDatasetIds = new ArrayList<>();

  // order candidates by number of dependencies, fewest first
  private final Comparator<ToolChains.Candidate> byReferences = Comparator.comparingInt((ToolChains.Candidate c) -> c.dependencies.size()).thenComparing(c -> c.dependencies.size());

  public ToolChainBuilder() {
  }

  public ToolChainBuilder forOutDatasets(List<ToolChains.OutDataset> outDatasets) {

    allOutDatasetIds.clear();
    allOutDatasetIds.addAll(outDatasets.stream().map(c -> c.inputId).collect(Collectors.toList()));

    candidates.clear();
    List<String> references;
    for (ToolChains.OutDataset outDataset : outDatasets) {
      references = Lists.newArrayList(outDataset.parameters.getInputDatasetIds());
      // Only inputs produced inside this batch count as dependencies; the rest are external. For
      // example, inputs [a, x] with batch ids [a, b] give dependencies [a].
      references.retainAll(allOutDatasetIds);
      candidates.add(new ToolChains.Candidate(outDataset, references));
    }
    //sort
    candidates.sort(byReferences);
    candidateMap.clear();

    candidates.forEach((candidate) -> {
      ToolChains.Candidate candidate1 = this.candidateMap.put(candidate.outDataset.inputId, candidate);
    });
    return this;
  }

  /**
   * Returns this builder's own list, which a later build call clears and refills. Empty input
   * returns an empty list without error.
   */
  public List<ToolChains.ToolChain> build() {
    /**
     * iterate ordered candidates in a FIFO stack (eg. popping) if
     * candidate.dependencies are not met, then push candidate to FIFO stack
     * for sorting
     */
    toolChains.clear();
    // pop takes from the head and add appends to the tail, so a candidate whose dependencies are
    // not placed yet is retried after all the others.
    Deque<ToolChains.Candidate> stack = new ArrayDeque<>(candidates);

    boolean isFirst = true;
    int numFailed = 0;
    // Caps retries so a dependency cycle ends the loop instead of spinning forever. For example, 4
    // candidates allow 16 requeues.
    int maxFailures = candidates.size() * candidates.size();
    int numPlaced = 0;
    while (!stack.isEmpty() && numFailed < maxFailures) {
      ToolChains.Candidate candidate = stack.pop();

      Optional<List<ToolChains.ToolChain>> foundChains = getChainsOfDependencies(candidate);

      // After sorting, a first candidate with dependencies means every candidate has some, so none
      // could ever start a chain.
      if (isFirst && !candidate.dependencies.isEmpty()) {
        // can't build with dependencies when it's the first
        // this should not be possible because any dependent candidate would be
        // further down list by comparator
        throw new RuntimeException("Invalid ToolChain");
      }

      if (foundChains.isPresent()) {
        // combine with other toolchains
        merge(foundChains.get(), candidate);
        numPlaced++;
      } else {
        // no dependencies
        if (candidate.dependencies.isEmpty()) {
          toolChains.add(new ToolChains.ToolChain(candidate.outDataset));
          numPlaced++;
        } else {
          // maybe it's a dependent toolchain and will be included later
          stack.add(candidate);
          numFailed++;
        }
      }

      isFirst = false;
    }

    // A candidate that was never placed means a cycle or a dependency that could not be resolved
    // within the retry limit.
    if (numPlaced < candidates.size()) {
      throw new RuntimeException("Invalid ToolChain");
    }

    return toolChains;
  }

  /**
   * Only the first dependent chain's old index is reused. For example, merging chains 0 and 2 of
   * [A, B, C] gives [A+C+candidate, B].
   */
  private void merge(List<ToolChains.ToolChain> dependentChains, ToolChains.Candidate candidate) {

    if (dependentChains.size() == 1) {
      // A single chain is extended in place. The candidate goes last, after everything it depends
      // on.
      dependentChains.get(0).add(candidate.outDataset);
    } else {
      List<ToolChains.OutDataset> combined = new ArrayList<>();
      dependentChains.forEach((toolChain) -> combined.addAll(toolChain.outDatasets));

      //the referencing step needs to be last, i.e. after its references
      combined.add(candidate.outDataset);

      //calculate insertion index that fits all merged toolchains
      int insertIndex = toolChains.size() - 1;
      //noinspection SuspiciousMethodCalls
      for (ToolChains.ToolChain toRemove : dependentChains) {
        // Chains come in toolChains order, so the first one has the lowest index. Later removals
        // shift indices but cannot lower the minimum.
        insertIndex = Math.min(insertIndex, toolChains.indexOf(toRemove));
        toolChains.remove(toRemove);
      }
      toolChains.add(insertIndex, new ToolChains.ToolChain(combined));
    }
  }

  // finds the toolchains that together contain all of the candidate's dependencies
  private Optional<List<ToolChains.ToolChain>> getChainsOfDependencies(ToolChains.Candidate candidate) {

    if (candidate.dependencies.isEmpty()) {
      return Optional.empty();
    }

    Deque<String> dependencies = new ArrayDeque<>(candidate.dependencies);
    // The filter mutates dependencies, which relies on this stream being sequential and in list
    // order.
    final List<ToolChains.ToolChain> referencedToolChains = toolChains.stream().filter((toolChain) -> {
      List<String> intersection = new ArrayList<>(dependencies);
      intersection.retainAll(toolChain.ids);
      dependencies.removeAll(intersection);
      return !intersection.isEmpty();
    }).collect(Collectors.toList());

    if (!dependencies.isEmpty()) {
      // missing some dependencies eg the are not in a toolchain yet
      return Optional.empty();
    }

    return Optional.of(referencedToolChains);
  }

}
