package org.solmerio.engine.index.run;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * An exception that can be used by triggers to indicate that rescheduling has
 * been requested.
 */
public class RescheduleRequestedException extends SolmeRioException {

	/** Constructor. */
	public RescheduleRequestedException() {
		// A fixed message is used; this exception carries no cause.
		super("Trigger requested to be rescheduled");
	}
}
