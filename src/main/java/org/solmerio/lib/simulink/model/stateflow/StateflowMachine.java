package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.simulink.model.SimulinkModel;

/** The Stateflow machine of a model: holds the model's charts. */
public class StateflowMachine {

	/** The model. */
	private final SimulinkModel model;

	/** The charts. */
	private final List<StateflowChart> charts = new ArrayList<>();

	/** Constructor. */
	public StateflowMachine(SimulinkModel model) {
		this.model = model;
	}

	/** Returns the model. */
	public SimulinkModel getModel() {
		return model;
	}

	/** Returns the charts. */
	public List<StateflowChart> getCharts() {
		return Collections.unmodifiableList(charts);
	}

	/** Adds a chart. */
	public void addChart(StateflowChart chart) {
		charts.add(chart);
	}
}
