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
import java.util.stream.Collectors;

/**
 * The class is used to order the inputs of the tools.
 * Used modified DFS algorithm to make a topological sort.
 */
public final class ToolGraph {

    /**
     * Keyed by output dataset id, so a later tool with the same output id replaces the earlier one
     * here, but both still go into groups.
     */
    private final Map<String, ToolParameters> nodes = new HashMap<>();
    /**
     * A tool that is visited but not yet added is on the current DFS path; meeting it again
     * through an input means a cycle.
     */
    private final Map<ToolParameters, Boolean> visited = new HashMap<>();
    private final Map<ToolParameters, Boolean> added = new HashMap<>();
    private final Set<Set<ToolParameters>> groups = new HashSet<>();

    private ToolGraph(final Collection<ToolParameters> parameters) {
        parameters.forEach(this::add);
    }

    /**
     * Two tools are linked if either one consumes the other's output dataset.
     */
    private static boolean isConnected(final Set<ToolParameters> subGroup, final ToolParameters parameters) {
        return subGroup.stream().anyMatch(
                existing -> existing.getInputIds().contains(parameters.getOutDataset()) ||
                        parameters.getInputIds().contains(existing.getOutDataset())
        );
    }

    /**
     * Processes given tool parameters and returns them in topological order.
     *
     * @param parameters tool parameters
     * @return list of parameters in topological order
     */
    public static List<ToolParameters> topologicalOrder(final Collection<ToolParameters> parameters) {
        final ToolGraph graph = new ToolGraph(parameters);
        return graph.order();
    }

    /**
     * Processes given tool parameters and returns them in independent sets topological order.
     *
     * @param parameters tool parameters
     * @return sets of lists of parameters
     */
    public static Set<List<ToolParameters>> createOrderedGroups(final Collection<ToolParameters> parameters) {
        final ToolGraph graph = new ToolGraph(parameters);
        return graph.orderIndependent();
    }

    /**
     * Append parameter to the node map and puts it in a subgraph.
     *
     * @param parameter parameters
     */
    private void add(final ToolParameters parameter) {
        final String outId = parameter.getOutDataset();
        nodes.put(outId, parameter);

        putInSubGraph(parameter);
    }

    /**
     * Put parameters in a correct subgraph(group).
     *
     * @param parameters tool parameters
     */
    private void putInSubGraph(final ToolParameters parameters) {

        final Set<ToolParameters> merged = Sets.newHashSet(parameters);
        final Iterator<Set<ToolParameters>> iterator = groups.iterator();
        while (iterator.hasNext()) {
            final Set<ToolParameters> subGraph = iterator.next();
            if (isConnected(subGraph, parameters)) {
                merged.addAll(subGraph);
                iterator.remove();
            }
        }

        groups.add(merged);
    }

    private List<ToolParameters> order() {
        visited.clear();
        final List<ToolParameters> chain = new ArrayList<>();
        // Independent tools come out in map iteration order; only "inputs before consumers" is
        // guaranteed.
        for (final ToolParameters parameters : nodes.values()) {
            if (isNotVisited(parameters)) {
                chain.addAll(dfsPostOrder(parameters));
            }
        }
        return chain;
    }

    private Set<List<ToolParameters>> orderIndependent() {
        // Visits are shared across groups, so a tool reached from an earlier group is not emitted
        // again in a later one.
        visited.clear();
        final Set<List<ToolParameters>> chains = new HashSet<>();
        for (final Set<ToolParameters> group : groups) {

            final List<ToolParameters> chain = new ArrayList<>();
            for (final ToolParameters parameters : group) {
                if (isNotVisited(parameters)) {
                    chain.addAll(dfsPostOrder(parameters));
                }
            }
            chains.add(chain);
        }

        return chains;
    }

    /**
     * Post-order: every producing input is emitted before the tool itself. For example, A outputs
     * "a" and B has inputs ["a"], so B yields [A, B].
     */
    private List<ToolParameters> dfsPostOrder(final ToolParameters parameters) {
        // Mark visited
        visited.put(parameters, true);

        final List<ToolParameters> list = new ArrayList<>();
        visited.put(parameters, true);
        for (String inputId : parameters.getInputIds()) {
            final ToolParameters adjacent = nodes.get(inputId);
            // An input with no producing tool is a leaf and adds no edge.
            if (adjacent == null) {
                // Input does not come from previous tools parameters, probably exists in the Workspace
                continue;
            }
            if (isNotVisited(adjacent)) {
                list.addAll(dfsPostOrder(adjacent));
            } else {
                // Visited but not added means the tool is still on the recursion stack.
                if (!isMarkedAdded(adjacent)) {
                    // Detected cycle
                    throw InsightsException.toolChainCycle();
                }
            }
        }
        list.add(parameters);
        // Marked only after all inputs are emitted, which is what separates finished tools from
        // ones on the current path.
        added.put(parameters, true);
        return list;
    }

    private boolean isNotVisited(final ToolParameters parameters) {
        return !visited.getOrDefault(parameters, false);
    }

    private boolean isMarkedAdded(final ToolParameters parameters) {
        return added.getOrDefault(parameters, false);
    }

    /**
     * Returns the input ids no tool produces, in first-seen order without duplicates. Throws on a
     * cycle. For example, A(out "a", in ["x"]) and B(out "b", in ["a","x"]) give ["x"].
     */
    public static List<String> getInputIds(Collection<ToolParameters> toolParameters) {
        List<String> outputs = topologicalOrder(toolParameters).stream().map(ToolParameters::getOutDataset).collect(Collectors.toList());
        return toolParameters.stream().map(ToolParameters::getInputIds).flatMap(Collection::stream)
                .filter(id -> outputs.stream().noneMatch(s -> s.equals(id))).distinct().collect(Collectors.toList());
    }
}
