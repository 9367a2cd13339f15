package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The control flow graph of an executable (method, function, lambda or initializer code): the
 * graph of {@link ControlFlowNode}s reachable from its root, with one exit node that every
 * terminating path reaches.
 */
public class ControlFlowGraph {

	/** The entry node. */
	private final ControlFlowNode root;

	/** The exit node. */
	private final ControlFlowNode exitNode;

	/** The name of the executable. */
	private final String methodName;

	/** The shallow entities the graph was created from. */
	private final List<ShallowEntity> entities;

	/** Whether this is initializer code, which runs before the other executables of its file. */
	private final boolean initializerCode;

	/** Constructor. */
	public ControlFlowGraph(ControlFlowNode root, ControlFlowNode exitNode, String methodName,
			List<ShallowEntity> entities, boolean initializerCode) {
		this.root = root;
		this.exitNode = exitNode;
		this.methodName = methodName;
		this.entities = new ArrayList<>(entities);
		this.initializerCode = initializerCode;
	}

	/** Returns the entry node. */
	public ControlFlowNode getRoot() {
		return root;
	}

	/** Returns the exit node. */
	public ControlFlowNode getExitNode() {
		return exitNode;
	}

	/** Returns the name of the executable. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the shallow entities the graph was created from. */
	public UnmodifiableList<ShallowEntity> getEntities() {
		return CollectionUtils.asUnmodifiable(entities);
	}

	/** Returns whether this is initializer code, which runs before the other executables of its file. */
	public boolean isInitializerCode() {
		return initializerCode;
	}

	/**
	 * Returns the variables that this graph makes known to the other executables of its file: the
	 * declarations made by initializer code (none for other code).
	 */
	public UnmodifiableSet<VariableWrite> getDefinedGlobalVariables() {
		Set<VariableWrite> globals = new LinkedHashSet<>();
		if (initializerCode) {
			for (ControlFlowNode node : listDepthFirst()) {
				globals.addAll(node.getReadWriteInfo().getDefinitions());
			}
		}
		return CollectionUtils.asUnmodifiable(globals);
	}

	/**
	 * Returns the nodes reachable from the root (depth first, each node once, the root first). Nodes
	 * of attached lambda graphs are not included.
	 */
	public List<ControlFlowNode> listDepthFirst() {
		List<ControlFlowNode> result = new ArrayList<>();
		Set<ControlFlowNode> seen = new HashSet<>();
		Deque<ControlFlowNode> stack = new ArrayDeque<>();
		stack.push(root);
		while (!stack.isEmpty()) {
			ControlFlowNode node = stack.pop();
			if (!seen.add(node)) {
				continue;
			}
			result.add(node);
			List<ControlFlowNode> successors = node.getSuccessors();
			for (int i = successors.size() - 1; i >= 0; i--) {
				stack.push(successors.get(i));
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "CFG of " + methodName;
	}
}
