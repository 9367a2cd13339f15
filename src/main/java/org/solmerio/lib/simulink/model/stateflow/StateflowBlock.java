package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * A Simulink block implemented by a Stateflow chart (a chart, state transition table, truth table
 * or MATLAB function block).
 */
public class StateflowBlock extends SimulinkBlock {

	/** The chart, or <code>null</code> if the model does not contain it (e.g. for linked charts). */
	private StateflowChart chart;

	/** Constructor. */
	public StateflowBlock(String type, String name) {
		super(type, name);
	}

	/** Returns the chart of this block, or <code>null</code> if the model does not contain it. */
	public StateflowChart getChart() {
		return chart;
	}

	/** Sets the chart and makes this block the chart's block. */
	public void setChart(StateflowChart chart) {
		this.chart = chart;
		chart.setBlock(this);
	}
}
