package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.simulink.model.stateflow.StateflowElementBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** UI data of a node or transition of a Stateflow chart. */
public class StateflowNodeUiData {

	/** The id of the element within its chart (see {@link #extractId(String)}). */
	@JsonProperty("id")
	public final String id;

	/** The kind: "state", "junction" or "transition". */
	@JsonProperty("kind")
	public final String kind;

	/** The label, or <code>null</code>. */
	@JsonProperty("label")
	public final String label;

	/** The position parameter ("position" of nodes), or <code>null</code>. */
	@JsonProperty("position")
	public final String position;

	/** The id of the enclosing state, or <code>null</code> at the top level of the chart. */
	@JsonProperty("parentId")
	public final String parentId;

	/** Whether the node is a subchart, which is shown as a chart of its own. */
	@JsonProperty("subChart")
	public final boolean subChart;

	/** The id of the source node of a transition, or <code>null</code>. */
	@JsonProperty("srcId")
	public final String srcId;

	/** The id of the destination node of a transition, or <code>null</code>. */
	@JsonProperty("dstId")
	public final String dstId;

	/** Constructor. */
	public StateflowNodeUiData(StateflowElementBase element, StateflowState parent) {
		id = extractId(element.getId());
		label = element.getLabel();
		position = element.getParameter("position");
		parentId = parent == null ? null : extractId(parent.getId());
		subChart = element instanceof StateflowState && ((StateflowState) element).isSubChart();
		if (element instanceof StateflowTransition) {
			kind = "transition";
			StateflowNodeBase src = ((StateflowTransition) element).getSrc();
			StateflowNodeBase dst = ((StateflowTransition) element).getDst();
			srcId = src == null ? null : extractId(src.getId());
			dstId = dst == null ? null : extractId(dst.getId());
		} else {
			kind = element instanceof StateflowState ? "state" : "junction";
			srcId = null;
			dstId = null;
		}
	}

	/**
	 * Returns the id of a Stateflow element within its chart (its SSID) from the element's id,
	 * which is the chart's resolved id, a colon and the SSID. For example,
	 * <code>model/Chart:5</code> gives <code>5</code>.
	 */
	public static String extractId(String elementId) {
		return elementId.substring(elementId.lastIndexOf(':') + 1);
	}
}
