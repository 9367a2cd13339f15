package org.solmerio.lib.simulink.model.stateflow;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of the elements of a Stateflow chart (states, junctions, transitions). The id of an
 * element is the resolved id of its chart, a colon, and the element's SSID (e.g.
 * <code>model/Chart:5</code>), which is how generated code and reports refer to it.
 */
public abstract class StateflowElementBase {

	/** The chart the element belongs to. */
	private final StateflowChart chart;

	/** The number of the element within its chart (SSID). */
	private final String ssid;

	/** The parameters of the element. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Constructor. */
	protected StateflowElementBase(StateflowChart chart, String ssid) {
		this.chart = chart;
		this.ssid = ssid;
	}

	/** Returns the chart the element belongs to. */
	public StateflowChart getChart() {
		return chart;
	}

	/** Returns the id of the element: the resolved id of its chart, ':' and its SSID. */
	public String getId() {
		return chart.getResolvedId() + ":" + ssid;
	}

	/** Returns the parameter with the given name, or <code>null</code>. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets a parameter. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Returns the label string of the element, or <code>null</code>. */
	public String getLabel() {
		return parameters.get("labelString");
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getId();
	}
}
