package org.solmerio.engine.index.core.trigger;

/**
 * Enum for parameters used in scheduling. Each parameter has a name that is used in the trigger definitions.
 */
public enum ESchedulingParameter {
	/**
	 * This parameter specifies the maximum size of deltas produced by a trigger.
	 * <p>
	 * Value: positive non-zero integer
	 */
	MAX_DELTA_SIZE("maxDeltaSize"),

	/**
	 * Triggers activated with this parameter are periodic, and run every specified number of seconds.
	 * <p>
	 * Value: positive non-zero integer
	 */
	PERIOD_SECONDS("periodSeconds"),

	/**
	 * The number of warm-up iterations for this trigger. During the warm-up iterations, a periodic trigger runs every
	 * second.
	 * <p>
	 * Value: positive non-zero integer
	 */
	WARM_UP_ITERATIONS("warmup"),

	/**
	 * The concurrency mode of the trigger.
	 * <p>
	 * Value: {@link ETriggerConcurrency}
	 */
	CONCURRENCY("concurrency"),

	/**
	 * Cost (processing time) of the trigger.
	 * <p>
	 * Value: {@link ETriggerCost}
	 */
	COST("cost"),

	/**
	 * Whether the trigger should run to exhaustion.
	 * <p>
	 * Value: boolean
	 */
	RUN_TO_EXHAUSTION("runToExhaustion"),

	/**
	 * Whether the trigger merges its input deltas.
	 * <p>
	 * Value: boolean
	 */
	MERGE_INPUT_DELTAS("mergeInputDeltas"),

	/**
	 * Whether the trigger should be re-scheduled if it fails.
	 * <p>
	 * Value: boolean
	 */
	RESCHEDULE_ON_ERROR("rescheduleOnError"),

	/**
	 * Whether the trigger should be ignored for rollbacks.
	 * <p>
	 * Value: boolean
	 */
	IGNORE_FOR_ROLLBACK("ignoreForRollback"),

	/**
	 * Marks the trigger as low priority, i.e. it is ordered after the other triggers.
	 * <p>
	 * Value: boolean
	 */
	LOW_PRIO("lowPrio");

	/** Name of the parameter as specified for a trigger in the index specification */
	private final String parameterName;

	/** Private constructor */
	private ESchedulingParameter(String parameterName) {
		this.parameterName = parameterName;
	}

	/** Returns the name of the parameter (in the scheduling specification) */
	public String getParameterName() {
		return parameterName;
	}

	/** Returns the SchedulingParameter for the given string or null */
	public static ESchedulingParameter getParameter(String parameterName) {
		for (ESchedulingParameter value : values()) {
			// This is a case-sensitive linear search over the constants; an unknown name returns
			// null, which callers turn into an error.
			if (value.parameterName.equals(parameterName)) {
				return value;
			}
		}
		return null;
	}
}
