package eu.galriro.check.framework.core;

/** Exception thrown when a check cannot be loaded, initialized or executed. */
public class CheckException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public CheckException(String message) {
		super(message);
	}

	/** Constructor. */
	public CheckException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public CheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
