package org.solmerio.engine.index.configuration.model;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * This exception indicates a validation problem within a connector, e.g. thrown
 * by {@link ConnectorDescriptorBase#validate()}. It may also be created based on
 * another exception.
 */
public class ConnectorValidationException extends ProjectConfigurationException {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConnectorValidationException(Exception e) {
		// Only the message is kept; the cause and its stack trace are not passed on.
		super(e.getMessage());
	}

	/** Constructor. */
	public ConnectorValidationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}

}
