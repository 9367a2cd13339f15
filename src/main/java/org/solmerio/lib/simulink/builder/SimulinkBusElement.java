package org.solmerio.lib.simulink.builder;

import java.io.Serializable;

/**
 * An element of a Simulink bus: a signal name and its data type (a base type such as "uint8", or
 * the name of another bus). The data type may be <code>null</code> if unknown. Elements are equal
 * if their names are equal, so a signal whose type is unknown matches the typed signal of the same
 * name.
 */
public class SimulinkBusElement implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The data type, or <code>null</code>. */
	private final String dataType;

	/** Constructor. */
	public SimulinkBusElement(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the data type, or <code>null</code>. */
	public String getDataType() {
		return dataType;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof SimulinkBusElement)) {
			return false;
		}
		SimulinkBusElement element = (SimulinkBusElement) other;
		return name.equals(element.name);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + "(" + dataType + ")";
	}
}
