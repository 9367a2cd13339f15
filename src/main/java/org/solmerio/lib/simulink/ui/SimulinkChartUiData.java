package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/**
 * UI data of a Stateflow chart: its nodes and transitions, including those nested in states, but
 * not the contents of subcharts, which are shown as charts of their own.
 */
public class SimulinkChartUiData extends SimulinkUiDataBase {

	/** The nodes and transitions. */
	@JsonProperty("elements")
	public final List<StateflowNodeUiData> elements = new ArrayList<>();

	/** Constructor. */
	public SimulinkChartUiData(StateflowChart chart) {
		super(chart.getResolvedId(), chart.getName());
		for (StateflowTransition transition : chart.getTransitions()) {
			elements.add(new StateflowNodeUiData(transition, null));
		}
		addNodes(chart.getNodes(), null);
	}

	/** Adds the nodes and the elements nested in them (not entering subcharts). */
	private void addNodes(Collection<StateflowNodeBase> nodes, StateflowState parent) {
		for (StateflowNodeBase node : nodes) {
			elements.add(new StateflowNodeUiData(node, parent));
			if (node instanceof StateflowState && !((StateflowState) node).isSubChart()) {
				StateflowState state = (StateflowState) node;
				for (StateflowTransition transition : state.getTransitions()) {
					elements.add(new StateflowNodeUiData(transition, state));
				}
				addNodes(state.getNodes(), state);
			}
		}
	}
}
