package org.solmerio.engine.core.driver.error;

/** An error while loading, declaring or running processors. */
public class DriverException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The kind of error. */
	private final EDriverExceptionType type;

	/** Constructor. */
	public DriverException(EDriverExceptionType type, String message, ErrorLocation location) {
		super(message + " [" + type + " at " + location + "]");
		this.type = type;
	}

	/** Constructor with cause. */
	public DriverException(EDriverExceptionType type, String message, ErrorLocation location, Throwable cause) {
		super(message + " [" + type + " at " + location + "]", cause);
		this.type = type;
	}

	/** Returns the kind of error. */
	public EDriverExceptionType getType() {
		return type;
	}
}
