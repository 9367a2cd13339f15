package org.solmerio.engine.core.configuration;

/** Exception class for errors during configuration processing (e.g. of the ServerConfiguration). */
public class ConfigurationException extends Exception {

	/** Serial version id. */
	private static final long serialVersionUID = 1;

	/** Constructor */
	public ConfigurationException(String message) {
		// Only a message is carried. No cause is attached, so the detail of any underlying
		// exception must go into the text.
		super(message);
	}

	/** Constructor with the underlying cause. */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
