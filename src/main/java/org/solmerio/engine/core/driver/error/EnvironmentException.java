package org.solmerio.engine.core.driver.error;

/** An error caused by the environment of an execution, e.g. an unusable temporary directory. */
public class EnvironmentException extends DriverException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public EnvironmentException(String message, ErrorLocation location, Throwable cause) {
		super(EDriverExceptionType.ENVIRONMENT_ERROR, message, location, cause);
	}
}
