package org.solmerio.engine.core.cancel;

/**
 * Thrown when the executing thread has been cancelled. Do not catch or ignore
 * this exception directly, instead just add <code>throws Exception</code>.
 */
public class ExecutionCanceledException extends Exception {

    private static final String MESSAGE = "Execution was canceled";

    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public ExecutionCanceledException() {
        // Every instance carries the same fixed message, so the message text says nothing about
        // where the cancellation happened.
        super(MESSAGE);
    }

    /** Constructor. */
    public ExecutionCanceledException(Throwable e) {
        // The cause is kept for the stack trace, while the message stays the fixed text.
        super(MESSAGE, e);
    }

}
