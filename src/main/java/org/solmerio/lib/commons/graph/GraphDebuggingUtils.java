package org.solmerio.lib.commons.graph;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods to look at graphs while debugging. */
public final class GraphDebuggingUtils {

	/** Not instantiable. */
	private GraphDebuggingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a graph in the DOT format of Graphviz: the nodes reachable from the root by successor
	 * edges and sub-graph edges. Sub-graph edges (e.g. to the graphs of lambdas) are dashed. Nodes are
	 * labeled with their string form and identified by the id function.
	 */
	public static <T> String getDotString(T root, Function<? super T, ?> idFunction,
			Function<? super T, ? extends Collection<? extends T>> subGraphRoots,
			Function<? super T, ? extends Collection<? extends T>> successors) {
		StringBuilder dot = new StringBuilder("digraph G {\n");
		Set<T> seen = new LinkedHashSet<>();
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			if (!seen.add(node)) {
				continue;
			}
			String id = quote(String.valueOf(idFunction.apply(node)));
			dot.append("  ").append(id).append(" [label=").append(quote(String.valueOf(node))).append("];\n");
			for (T successor : successors.apply(node)) {
				dot.append("  ").append(id).append(" -> ").append(quote(String.valueOf(idFunction.apply(successor))))
						.append(";\n");
				stack.push(successor);
			}
			for (T subGraphRoot : subGraphRoots.apply(node)) {
				dot.append("  ").append(id).append(" -> ")
						.append(quote(String.valueOf(idFunction.apply(subGraphRoot)))).append(" [style=dashed];\n");
				stack.push(subGraphRoot);
			}
		}
		return dot.append("}\n").toString();
	}

	/** Returns the text as a quoted DOT string. */
	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
