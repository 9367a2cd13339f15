/*
 * Builds a tree of ExceptionsGraph nodes from (exception, parent) name pairs and returns the nodes
 * that have no parent. Each pair goes through processChild and then processParent, which share one
 * map from simple class name to node, so a name seen on several edges always resolves to the same
 * node. The string "null" in a node's parent id marks a node that is not yet known to have a
 * parent, and getRoot collects exactly those nodes.
 */
package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * This class is used to produce an exception hierarchy as a graph of
 * {@link ExceptionsGraph} nodes
 */
public abstract class ExporterExceptionsGraph {

    /** Provides the root nodes of the exception hierarchy graph. */
    public List<ExceptionsGraph> exportExceptionsHierarchy(ArrayList<Pair<String, String>> edges) {
        // The language's built-in edges are appended to the caller's list, so that list is
        // modified and grows on every call.
        edges.addAll(exportAPIExceptionHierarchy());

        // Keys are simple names, so "a.X" and "b.X" collapse into one node.
        Map<String, ExceptionsGraph> exceptionsGraphMap = new HashMap<>();

        for (Pair<String, String> edge : edges) {
            ExceptionsGraph exceptionsChild = processChild(edge, exceptionsGraphMap);

            ExceptionsGraph exceptionsParent = processParent(edge, exceptionsGraphMap);

            // A child reached by two different edges is added under both parents, but its parent
            // id keeps the first one.
            exceptionsParent.addChildrenItem(exceptionsChild);
        }

        return getRoot(exceptionsGraphMap);
    }

    private static ExceptionsGraph processChild(Pair<String, String> edge, Map<String, ExceptionsGraph> exceptionsGraphMap) {
        ExceptionsGraph exceptionsChild = new ExceptionsGraph();
        if (exceptionsGraphMap.containsKey(formatClassName(edge.getFirst()))) {
            exceptionsChild = exceptionsGraphMap.get(formatClassName(edge.getFirst()));
            // Example: with edges (a.B, a.C) then (a.C, a.D), the first edge creates C as a parent
            // marked "null", and here the second edge sets C's parent to D, leaving D as the only
            // root.
            if (exceptionsChild.getParentId().equals("null"))
                exceptionsChild.setParentId(formatClassName(edge.getSecond()));
        } else {
            exceptionsChild.setName(formatClassName(edge.getFirst()));
            exceptionsChild.setParentId(formatClassName(edge.getSecond()));
            exceptionsGraphMap.put(formatClassName(edge.getFirst()), exceptionsChild);
        }
        return exceptionsChild;
    }

    private static ExceptionsGraph processParent(Pair<String, String> edge, Map<String, ExceptionsGraph> exceptionsGraphMap) {
        if (exceptionsGraphMap.containsKey(formatClassName(edge.getSecond())))
            return exceptionsGraphMap.get(formatClassName(edge.getSecond()));
        ExceptionsGraph exceptionsParent = new ExceptionsGraph();
        exceptionsParent.setName(formatClassName(edge.getSecond()));
        // The literal string, not a null reference, so getRoot can compare it with equals.
        exceptionsParent.setParentId("null");
        exceptionsGraphMap.put(formatClassName(edge.getSecond()), exceptionsParent);
        return exceptionsParent;
    }

    private static List<ExceptionsGraph> getRoot(Map<String, ExceptionsGraph> exceptionsGraphMap) {
        List<ExceptionsGraph> exceptionsGraph = new ArrayList<>();
        for (ExceptionsGraph exceptionsSubgraph : exceptionsGraphMap.values()) {
            if (exceptionsSubgraph.getParentId().equals("null")) {
                exceptionsGraph.add(exceptionsSubgraph);
            }
        }
        return exceptionsGraph;
    }


    /**
     * Returns the API hierarchy for the specific programming language
     */
    protected abstract ArrayList<Pair<String, String>> exportAPIExceptionHierarchy();

    /**
     * This function removes the namespace part of an class name and returns the
     * result.
     */
    protected static String formatClassName(String className) {
        int dotPosition = className.lastIndexOf('.');
        if (dotPosition == -1) {
            return className;
        } else {
            CCSMAssert.isFalse(dotPosition + 1 > className.length(),
                    "Class name cannot terminate with a dot: " + className);
            // A trailing dot yields an empty name here.
            return className.substring(dotPosition + 1);
        }
    }
}
