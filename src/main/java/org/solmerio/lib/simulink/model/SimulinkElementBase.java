package org.solmerio.lib.simulink.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of the elements of a Simulink model (blocks and lines): each holds the parameters
 * the model file gives it, as strings.
 */
public abstract class SimulinkElementBase {

	/** The parameters of this element, in the order of the model file. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/**
	 * Returns the value of the parameter with the given name, or <code>null</code> if the element
	 * does not have it.
	 */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the parameter with the given name. */
	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** Returns the id of this element, unique within its model. */
	public abstract String getId();

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getId();
	}
}
