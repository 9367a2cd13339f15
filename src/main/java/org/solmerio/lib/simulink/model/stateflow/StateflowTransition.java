package org.solmerio.lib.simulink.model.stateflow;

/**
 * A transition of a Stateflow chart between two nodes. Default transitions have no source node.
 */
public class StateflowTransition extends StateflowElementBase {

	/** The source node, or <code>null</code>. */
	private StateflowNodeBase src;

	/** The destination node, or <code>null</code>. */
	private StateflowNodeBase dst;

	/** Constructor. */
	public StateflowTransition(StateflowChart chart, String ssid) {
		super(chart, ssid);
	}

	/** Returns the source node, or <code>null</code> for a default transition. */
	public StateflowNodeBase getSrc() {
		return src;
	}

	/** Returns the destination node, or <code>null</code> if unresolved. */
	public StateflowNodeBase getDst() {
		return dst;
	}

	/** Sets the source and destination nodes. */
	public void setNodes(StateflowNodeBase src, StateflowNodeBase dst) {
		this.src = src;
		this.dst = dst;
	}
}
