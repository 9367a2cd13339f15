package org.solmerio.lib.simulink.ui;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of the data the UI needs to show a part of a Simulink model (a system or a Stateflow
 * chart). Serialized to JSON.
 */
public abstract class SimulinkUiDataBase {

	/** The id of the shown element (full block name or resolved chart id). */
	@JsonProperty("id")
	public final String id;

	/** The name of the shown element. */
	@JsonProperty("name")
	public final String name;

	/** Constructor. */
	protected SimulinkUiDataBase(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
