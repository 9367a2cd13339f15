package org.solmerio.engine.index.core.trigger;

/**
 * A trigger compilation exception. This is an exception that occurs while
 * creating triggers from the specification defined in the trigger specification
 * file. Such an exception represents an incorrect trigger setup.
 */
public class TriggerCompilationException extends Exception {

	/** Serial version id. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor that takes an error message.
	 */
	public TriggerCompilationException(String message) {
		// Thrown for invalid trigger setup; the message names the trigger and the bad key or
		// value.
		super(message);
	}

	/**
	 * Constructor that takes an error message and a cause.
	 */
	public TriggerCompilationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor that takes a cause.
	 */
	public TriggerCompilationException(Throwable cause) {
		// Used by createTrigger to wrap class loading and instantiation failures.
		super(cause);
	}
}
