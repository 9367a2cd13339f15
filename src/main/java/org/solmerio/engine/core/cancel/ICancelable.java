package org.solmerio.engine.core.cancel;

/**
 * An interface for objects that can be cancelled.
 */
public interface ICancelable {

    /**
     * Cancels the executing task.
     * 
     * This should never throw a {@link ExecutionCanceledException} directly.
     * Instead, some logic for gracefully stopping tasks that are in progress
     * must be implemented.
     * 
     * @param interrupt
     *            Flag passed on to the implementation of the cancellation.
     */
    void cancel(boolean interrupt);

    /**
     * Checks whether the executing thread has been cancelled, and if so throws
     * an {@link ExecutionCanceledException}.
     * <p>
     * Task execution code should call this from time to time to ensure that
     * the process can be cancelled if this becomes necessary.
     * <p>
     * Also do not catch and ignore the exception explicitly.
     */
    default void verifyNotCanceled() throws ExecutionCanceledException {
        // The default only reads isCanceled(), so an implementation that overrides isCanceled()
        // also controls when this throws.
        if (isCanceled()) {
            throw new ExecutionCanceledException();
        }
    }

    /** Returns true if the execution is cancelled. */
    boolean isCanceled();

    /** An instance for context where this class is not needed. */
    static ICancelable neverCanceled() {
        // A new instance is returned on each call, and it never reports cancellation.
        return new ICancelable() {

            @Override
            public void cancel(boolean interrupt) {
                // Cancelling an instance that can never be canceled is rejected rather than
                // silently ignored, so callers see the misuse.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            // This is overridden to skip even the isCanceled() call on hot paths.
            @Override
            public void verifyNotCanceled() {
                // never canceled
            }

        };
    }

}
