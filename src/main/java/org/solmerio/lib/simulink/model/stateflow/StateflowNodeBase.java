package org.solmerio.lib.simulink.model.stateflow;

/** Base class of the nodes of a Stateflow chart: states and junctions. */
public abstract class StateflowNodeBase extends StateflowElementBase {

	/** Constructor. */
	protected StateflowNodeBase(StateflowChart chart, String ssid) {
		super(chart, ssid);
	}
}
