package org.solmerio.lib.simulink.builder;

/** Thrown when a Simulink model (or data dictionary) cannot be read. */
public class SimulinkModelBuildingException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkModelBuildingException(String message) {
		super(message);
	}

	/** Constructor. */
	public SimulinkModelBuildingException(String message, Throwable cause) {
		super(message, cause);
	}
}
