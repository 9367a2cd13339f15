package org.solmerio.engine.index.configuration.instance;

/**
 * A metric threshold configuration exception, contains a message
 */
public class MetricThresholdConfigurationException extends Exception {
	/** Unique Id */
	private static final long serialVersionUID = 1L;

	/** Creates a new exception with a message. */
	public MetricThresholdConfigurationException(String message) {
		// Carries only a message; it has no constructor taking a cause.
		super(message);
	}
}
