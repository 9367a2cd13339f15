package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A state of a Stateflow chart (also graphical, truth table and MATLAB functions and boxes). A
 * state may hold nodes and transitions; a subchart is shown as a chart of its own, its
 * {@link #getSubViewer() sub viewer}.
 */
public class StateflowState extends StateflowNodeBase {

	/** The child nodes. */
	private final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** The transitions whose parent is this state. */
	private final List<StateflowTransition> transitions = new ArrayList<>();

	/** The chart showing the contents of this subchart, or <code>null</code> if it is no subchart. */
	private StateflowChart subViewer;

	/** Constructor. */
	public StateflowState(StateflowChart chart, String ssid) {
		super(chart, ssid);
	}

	/** Returns the child nodes. */
	public Collection<StateflowNodeBase> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/** Adds a child node. */
	public void addNode(StateflowNodeBase node) {
		nodes.add(node);
	}

	/** Returns the transitions whose parent is this state. */
	public List<StateflowTransition> getTransitions() {
		return Collections.unmodifiableList(transitions);
	}

	/** Adds a transition. */
	public void addTransition(StateflowTransition transition) {
		transitions.add(transition);
	}

	/**
	 * Returns the name of the state: the first line of its label up to a '/', trimmed. For
	 * example, the label "On/\nentry: x = 1;" gives "On".
	 */
	public String getName() {
		String label = getLabel();
		if (label == null) {
			return "";
		}
		String name = label.split("\\R", 2)[0];
		int slash = name.indexOf('/');
		if (slash >= 0) {
			name = name.substring(0, slash);
		}
		return name.trim();
	}

	/** Returns whether this state is a subchart ("superState" SUBCHART). */
	public boolean isSubChart() {
		return "SUBCHART".equals(getParameter("superState"));
	}

	/**
	 * Returns the chart showing the contents of this subchart, or <code>null</code> if this is no
	 * subchart.
	 */
	public StateflowChart getSubViewer() {
		if (subViewer == null && isSubChart()) {
			subViewer = new StateflowChart(this);
		}
		return subViewer;
	}
}
