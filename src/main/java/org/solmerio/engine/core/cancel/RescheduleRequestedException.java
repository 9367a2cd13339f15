package org.solmerio.engine.core.cancel;

import java.time.Instant;

/**
 * Thrown when rescheduling of the task was requested by a processor. The scheduler should execute the task again after
 * this exception.
 *
 * <p>
 * Do not catch or ignore this exception directly, instead just add <code>throws Exception</code>.
 */
public class RescheduleRequestedException extends Exception {

    private static final String MESSAGE = "Reschedule was requested";

    private static final long serialVersionUID = 1L;

    /** Earliest schedule timestamp in ms based on {@link Instant} */
    public final long earliestNextScheduleTimestamp;

    /** Constructor. */
    public RescheduleRequestedException(Instant earliestNextScheduleInstant) {
        // The Instant must be non-null, because toEpochMilli() is called on it directly in every
        // constructor.
        super(MESSAGE);
        // Stored as epoch milliseconds, so any sub-millisecond precision is truncated, for example
        // 1.0009 s becomes 1000.
        this.earliestNextScheduleTimestamp = earliestNextScheduleInstant.toEpochMilli();
    }

    /** Constructor. */
    public RescheduleRequestedException(Throwable e, Instant earliestNextScheduleInstant) {
        super(MESSAGE, e);
        this.earliestNextScheduleTimestamp = earliestNextScheduleInstant.toEpochMilli();
    }

    /** Constructor. */
    public RescheduleRequestedException(String s, Instant earliestNextScheduleInstant) {
        // The detail text is appended after the fixed prefix, as in "Reschedule was requested:
        // detail".
        super(MESSAGE + ": " + s);
        this.earliestNextScheduleTimestamp = earliestNextScheduleInstant.toEpochMilli();
    }

}
