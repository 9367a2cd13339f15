package org.solmerio.lib.commons.visitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Traverses structures of nodes (trees and graphs) given by a root and a walker, a function that
 * returns the children (or successors) of a node.
 */
public final class VisitorUtils {

	/** Not instantiable. */
	private VisitorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns all nodes reachable from the root (including it) in depth-first pre-order; children are
	 * visited in the order the walker returns them. Each node is listed once, so graphs with cycles
	 * are fine.
	 */
	public static <T> List<T> listAllDepthFirst(T root, Function<? super T, ? extends Collection<? extends T>> walker) {
		List<T> result = new ArrayList<>();
		Set<T> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			if (!visited.add(node)) {
				continue;
			}
			result.add(node);
			List<T> children = new ArrayList<>(walker.apply(node));
			for (int i = children.size() - 1; i >= 0; i--) {
				if (!visited.contains(children.get(i))) {
					stack.push(children.get(i));
				}
			}
		}
		return result;
	}

	/**
	 * Calls the visitor for each leaf (node without children) of the tree below the root, depth
	 * first; the root itself is a leaf if it has no children. The children the walker returns must be
	 * nodes the walker accepts.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void visitLeaves(T root, Function<? super T, ? extends Collection<?>> walker,
			Consumer<? super T> visitor) {
		Deque<T> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			T node = stack.pop();
			List<?> children = new ArrayList<>(walker.apply(node));
			if (children.isEmpty()) {
				visitor.accept(node);
				continue;
			}
			for (int i = children.size() - 1; i >= 0; i--) {
				stack.push((T) children.get(i));
			}
		}
	}
}
