package com.melnevo.service.audit.exceptions_hierarchy;

import java.util.ArrayList;
import java.util.HashSet;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * This class is used to produce an exception hierarchy in the DOT language
 */
public abstract class ExporterExceptionsDot {
	private static final boolean SHOW_QUALIFIED_NAMES = false;
	private static final String NODE_FORMATTING = " [shape = box, width = 4.0]";
	private static final String EDGE_FORMATTING = " [arrowtail = empty, dir = back]";

	/** Provides the corresponding DOT code for {@link CustomExceptionHierarchy}. */
	public String exportExceptionsHierarchy(ArrayList<Pair<String, String>> edges) {
		StringBuilder sb = new StringBuilder();
		sb.append("digraph hierarchy {\n");

		edges.addAll(exportAPIExceptionHierarchy());

		HashSet<String> nodes = new HashSet<>();
		for (Pair<String, String> edge : edges) {
			nodes.add(edge.getFirst());
			nodes.add(edge.getSecond());
		}

		exportNodes(nodes, sb);
		exportEdges(edges, sb);
		sb.append("}");

		return sb.toString();
	}

	/** Add custom formatting to the DOT code. */
	private static void exportNodes(HashSet<String> nodes, StringBuilder sb) {
		for (String node : nodes) {
			sb.append(formatClassName(node) + NODE_FORMATTING + ";\n");
		}
	}

	/** Add custom formatting to the DOT code. */
	private static void exportEdges(ArrayList<Pair<String, String>> edges, StringBuilder sb) {
		for (Pair<String, String> edge : edges) {
			String fromNode = edge.getFirst();
			String toNode = edge.getSecond();

			sb.append(formatClassName(toNode) + " -> " + formatClassName(fromNode) + EDGE_FORMATTING + ";\n");
		}
	}

	/** Returns the API hierarchy for the specific programming language */
	protected abstract ArrayList<Pair<String, String>> exportAPIExceptionHierarchy();

	/**
	 * This function removes the namespace part of an class name and returns the
	 * result. In addition, the final class name starts and terminates with a
	 * quotation mark.
	 */
	protected static String formatClassName(String className) {
		String result;
		int dotPosition = className.lastIndexOf('.');
		if (SHOW_QUALIFIED_NAMES || dotPosition == -1) {
			result = className;
		} else {
			CCSMAssert.isFalse(dotPosition + 1 > className.length(),
					"Class name cannot terminate with a dot: " + className);
			result = className.substring(dotPosition + 1);
		}
		return "\"" + result + "\"";
	}
}
