package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A Stateflow chart with its top-level nodes and transitions. A chart is either a chart of the
 * machine, shown by a {@link StateflowBlock}, or the sub viewer of a subchart state, which shows
 * the contents of that state.
 */
public class StateflowChart {

	/** The machine, or <code>null</code> for a sub viewer. */
	private final StateflowMachine machine;

	/** The name of the chart. */
	private final String name;

	/** The subchart state this chart shows, or <code>null</code>. */
	private final StateflowState subChartState;

	/** The top-level nodes (for charts of the machine). */
	private final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** The top-level transitions (for charts of the machine). */
	private final List<StateflowTransition> transitions = new ArrayList<>();

	/** The block of the chart, or <code>null</code>. */
	private StateflowBlock block;

	/** Creates a chart of the machine. */
	public StateflowChart(StateflowMachine machine, String name) {
		this.machine = machine;
		this.name = name;
		this.subChartState = null;
	}

	/** Creates the sub viewer of a subchart state. */
	/* package */ StateflowChart(StateflowState subChartState) {
		this.machine = null;
		this.name = subChartState.getName();
		this.subChartState = subChartState;
	}

	/** Returns the name of the chart. */
	public String getName() {
		return name;
	}

	/** Sets the block. */
	/* package */ void setBlock(StateflowBlock block) {
		this.block = block;
	}

	/**
	 * Returns the id of the chart as a model element: the full name of its block; for a sub
	 * viewer, the resolved id of the enclosing chart, '/' and the subchart's name. A chart without
	 * block gets the model name, '/' and its own name.
	 */
	public String getResolvedId() {
		if (subChartState != null) {
			return subChartState.getChart().getResolvedId() + "/" + subChartState.getName();
		}
		if (block != null) {
			return block.getId();
		}
		return machine.getModel().getName() + "/" + name;
	}

	/** Returns the top-level nodes of the chart. */
	public Collection<StateflowNodeBase> getNodes() {
		if (subChartState != null) {
			return subChartState.getNodes();
		}
		return Collections.unmodifiableList(nodes);
	}

	/** Returns the top-level transitions of the chart. */
	public List<StateflowTransition> getTransitions() {
		if (subChartState != null) {
			return subChartState.getTransitions();
		}
		return Collections.unmodifiableList(transitions);
	}

	/** Adds a top-level node. */
	public void addNode(StateflowNodeBase node) {
		nodes.add(node);
	}

	/** Adds a top-level transition. */
	public void addTransition(StateflowTransition transition) {
		transitions.add(transition);
	}

	/**
	 * Returns the state with the given name shown in this chart, or <code>null</code>. States
	 * nested in other states are searched too, but not the contents of subcharts, which have
	 * charts of their own.
	 */
	public StateflowState getStateByLabel(String label) {
		return findState(getNodes(), label);
	}

	/** Searches the given nodes and the states below them for a state with the given name. */
	private static StateflowState findState(Collection<StateflowNodeBase> nodes, String label) {
		for (StateflowNodeBase node : nodes) {
			if (!(node instanceof StateflowState)) {
				continue;
			}
			StateflowState state = (StateflowState) node;
			if (label.equals(state.getName())) {
				return state;
			}
			if (!state.isSubChart()) {
				StateflowState nested = findState(state.getNodes(), label);
				if (nested != null) {
					return nested;
				}
			}
		}
		return null;
	}
}
