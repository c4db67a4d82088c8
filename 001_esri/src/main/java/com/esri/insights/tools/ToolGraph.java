/*
 * Orders tools so each one follows the tools that produce its inputs, either as one list or as one
 * list per group of tools linked by shared datasets. Construction indexes the tools by output id
 * and merges them into groups. Each static entry point builds a fresh graph and runs one
 * depth-first walk, which emits a tool after its producers and throws on a cycle.
 */
package com.esri.insights.tools;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ToolParameters;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ToolGraph {
  /**
   * Holds one entry per output dataset id; when two tools name the same output, the later one
   * replaces the earlier here, though both stay in their groups.
   */
  private final Map<String, ToolParameters> nodes;
  /**
   * A tool is visited once the walk enters it and added once it has been appended, so visited but
   * not yet added means it is on the current path.
   */
  private final Map<ToolParameters, Boolean> visited;
  private final Map<ToolParameters, Boolean> added;
  private final Set<Set<ToolParameters>> groups;

  private ToolGraph(Collection<ToolParameters> parameters) {
    nodes = new HashMap<>();
    visited = new HashMap<>();
    added = new HashMap<>();
    groups = new HashSet<>();
    parameters.forEach(this::add);
  }

  private static boolean isConnected(Set<ToolParameters> subGroup, ToolParameters parameters) {
    // Two tools are linked when either one's output dataset id appears among the other's input
    // ids.
    return subGroup.stream().anyMatch(existing -> existing.getInputIds().contains(parameters.getOutDataset()) || parameters.getInputIds().contains(existing.getOutDataset()));
  }

  public static List<ToolParameters> topologicalOrder(Collection<ToolParameters> parameters) {
    ToolGraph graph = new ToolGraph(parameters);
    return graph.order();
  }

  public static Set<List<ToolParameters>> createOrderedGroups(Collection<ToolParameters> parameters) {
    ToolGraph graph = new ToolGraph(parameters);
    return graph.orderIndependent();
  }

  private void add(ToolParameters parameter) {
    String outId = parameter.getOutDataset();
    nodes.put(outId, parameter);
    putInSubGraph(parameter);
  }

  /**
   * Merges every group sharing a dataset with it into one group together with it, otherwise
   * starts a new group.
   */
  private void putInSubGraph(ToolParameters parameters) {
    Set<ToolParameters> merged = Sets.newHashSet(parameters);
    Iterator<Set<ToolParameters>> iterator = groups.iterator();
    while (iterator.hasNext()) {
      Set<ToolParameters> subGraph = iterator.next();
      // For example, with groups {A} and {C} both linked to a new tool B, both are removed and B
      // lands in one merged group {A, B, C}.
      if (isConnected(subGraph, parameters)) {
        merged.addAll(subGraph);
        iterator.remove();
      }
    }
    groups.add(merged);
  }

  private List<ToolParameters> order() {
    visited.clear();
    List<ToolParameters> chain = new ArrayList<>();
    for (ToolParameters parameters : nodes.values()) {
      if (isNotVisited(parameters)) {
        chain.addAll(dfsPostOrder(parameters));
      }
    }
    return chain;
  }

  private Set<List<ToolParameters>> orderIndependent() {
    visited.clear();
    Set<List<ToolParameters>> chains = new HashSet<>();
    for (Set<ToolParameters> group : groups) {
      List<ToolParameters> chain = new ArrayList<>();
      for (ToolParameters parameters : group) {
        if (isNotVisited(parameters)) {
          chain.addAll(dfsPostOrder(parameters));
        }
      }
      chains.add(chain);
    }
    return chains;
  }

  private List<ToolParameters> dfsPostOrder(ToolParameters parameters) {
    visited.put(parameters, true);
    List<ToolParameters> list = new ArrayList<>();
    visited.put(parameters, true);
    for (String inputId : parameters.getInputIds()) {
      ToolParameters neighbor = nodes.get(inputId);
      // Input ids that no tool produces are outside data and impose no ordering.
      if (neighbor == null) {
        continue;
      }
      if (isNotVisited(neighbor)) {
        list.addAll(dfsPostOrder(neighbor));
      } else {
        // A visited neighbour that is already added was finished on an earlier branch; one not yet
        // added is still on the path, as when A reads B's output and B reads A's.
        if (isMarkedAdded(neighbor)) {
          continue;
        }
        throw InsightsException.toolChainCycle();
      }
    }
    list.add(parameters);
    added.put(parameters, true);
    return list;
  }

  private boolean isNotVisited(ToolParameters parameters) {
    return !visited.getOrDefault(parameters, false);
  }

  private boolean isMarkedAdded(ToolParameters parameters) {
    return added.getOrDefault(parameters, false);
  }
}
