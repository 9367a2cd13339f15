package org.solmerio.engine.index.configuration;

/**
 * Thrown when a project configuration (connectors, analysis profile, options,
 * triggers, ...) is invalid or cannot be turned into a project.
 */
public class ProjectConfigurationException extends Exception {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates an exception with the given message. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/** Creates an exception caused by the given throwable. */
	public ProjectConfigurationException(Throwable cause) {
		super(cause);
	}

	/** Creates an exception with the given message and cause. */
	public ProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
