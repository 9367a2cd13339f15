package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Utility methods for Simulink models. */
public class SimulinkUtils {

	/** Separator of the names in a Simulink id. */
	private static final char SEPARATOR = '/';

	private SimulinkUtils() {
		// utility class
	}

	/**
	 * Returns the given block and all blocks below it in depth-first order (each block before its
	 * sub blocks).
	 */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock block) {
		List<SimulinkBlock> result = new ArrayList<>();
		addBlocksDepthFirst(block, result);
		return result;
	}

	/** Adds the block and the blocks below it to the result. */
	private static void addBlocksDepthFirst(SimulinkBlock block, List<SimulinkBlock> result) {
		result.add(block);
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			addBlocksDepthFirst(subBlock, result);
		}
	}

	/** Returns the number of states in all charts of the machine, nested states included. */
	public static int countStates(StateflowMachine machine) {
		int count = 0;
		for (StateflowChart chart : machine.getCharts()) {
			count += countStates(chart.getNodes());
		}
		return count;
	}

	/** Returns the number of states among the nodes and below them. */
	private static int countStates(Collection<StateflowNodeBase> nodes) {
		int count = 0;
		for (StateflowNodeBase node : nodes) {
			if (node instanceof StateflowState) {
				count += 1 + countStates(((StateflowState) node).getNodes());
			}
		}
		return count;
	}

	/**
	 * Returns all transitions of the chart: its top-level transitions and those of all states
	 * below it, including the contents of subcharts.
	 */
	public static List<StateflowTransition> getAllTransitions(StateflowChart chart) {
		List<StateflowTransition> result = new ArrayList<>(chart.getTransitions());
		addTransitions(chart.getNodes(), result);
		return result;
	}

	/** Adds the transitions of the states among the nodes and below them. */
	private static void addTransitions(Collection<StateflowNodeBase> nodes, List<StateflowTransition> result) {
		for (StateflowNodeBase node : nodes) {
			if (node instanceof StateflowState) {
				StateflowState state = (StateflowState) node;
				result.addAll(state.getTransitions());
				addTransitions(state.getNodes(), result);
			}
		}
	}

	/**
	 * Splits a Simulink id (full block name) into its names. The names are separated by '/'; a
	 * doubled '/' stands for a '/' within a name. For example, "model/a//b/c" gives "model",
	 * "a/b" and "c". Empty names are dropped.
	 */
	public static List<String> splitSimulinkId(String id) {
		List<String> names = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (c != SEPARATOR) {
				current.append(c);
			} else if (i + 1 < id.length() && id.charAt(i + 1) == SEPARATOR) {
				current.append(SEPARATOR);
				i++;
			} else {
				addIfNotEmpty(current, names);
			}
		}
		addIfNotEmpty(current, names);
		return names;
	}

	/** Adds the name to the list if it is not empty, and clears it. */
	private static void addIfNotEmpty(StringBuilder name, List<String> names) {
		if (name.length() > 0) {
			names.add(name.toString());
			name.setLength(0);
		}
	}
}
