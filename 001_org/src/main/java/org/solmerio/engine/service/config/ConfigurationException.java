package org.solmerio.engine.service.config;

/** Exception class for errors during {@link ServerConfiguration} processing. */
public class ConfigurationException extends Exception {

	/** Serial version id. */
	private static final long serialVersionUID = 1;

	/** Constructor */
	public ConfigurationException(String message) {
		// Only a message is carried. No cause is attached, so the detail of any underlying
		// exception must go into the text.
		super(message);
	}
}
