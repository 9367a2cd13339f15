package org.solmerio.engine.controlflowgraph.heuristics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Connects jumps (<code>goto</code>) with the labels they target, per function. A jump may come
 * before or after its label: the edge is added as soon as both nodes are known.
 */
public class CodeLabelManager {

	/** The labels and jumps of one function. */
	private static class FunctionLabels {

		/** The known label names. */
		private final Set<String> labelNames = new LinkedHashSet<>();

		/** The nodes of the labels seen so far. */
		private final Map<String, ControlFlowNode> labelNodes = new LinkedHashMap<>();

		/** The jump nodes waiting for their label, by label. */
		private final ListMap<String, ControlFlowNode> pendingJumps = new ListMap<>();
	}

	/** The functions being created, innermost first. */
	private final Deque<FunctionLabels> functions = new ArrayDeque<>();

	/** Starts the labels of a new (possibly nested) function. */
	public void openFunction() {
		functions.push(new FunctionLabels());
	}

	/** Ends the labels of the innermost function; jumps to labels never seen get no edge. */
	public void closeFunction() {
		functions.pop();
	}

	/** Makes a label name known in the current function before its node is created. */
	public void registerLabel(String labelName) {
		current().labelNames.add(labelName);
	}

	/** Sets the node of a label and links the jumps to it seen so far. */
	public void setLabelNode(String labelName, ControlFlowNode labelNode) {
		FunctionLabels labels = current();
		labels.labelNames.add(labelName);
		labels.labelNodes.put(labelName, labelNode);
		List<ControlFlowNode> jumps = labels.pendingJumps.getCollection(labelName);
		if (jumps != null) {
			for (ControlFlowNode jump : jumps) {
				ControlFlowNode.link(jump, labelNode);
			}
			labels.pendingJumps.removeCollection(labelName);
		}
	}

	/** Adds a jump to a label; links it at once if the label node is known. */
	public void addJumpNode(ControlFlowNode jumpNode, String labelName) {
		FunctionLabels labels = current();
		ControlFlowNode labelNode = labels.labelNodes.get(labelName);
		if (labelNode != null) {
			ControlFlowNode.link(jumpNode, labelNode);
		} else {
			labels.pendingJumps.add(labelName, jumpNode);
		}
	}

	/** Returns the names of all labels known in the current function. */
	public List<String> getAllLabelsInCurrentFunction() {
		return new ArrayList<>(current().labelNames);
	}

	/** Returns the labels of the innermost function, opening one if none is open. */
	private FunctionLabels current() {
		if (functions.isEmpty()) {
			openFunction();
		}
		return functions.peek();
	}
}
