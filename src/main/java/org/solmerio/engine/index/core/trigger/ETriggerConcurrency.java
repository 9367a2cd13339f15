package org.solmerio.engine.index.core.trigger;

/** Describes the concurrency level of a particular trigger. */
public enum ETriggerConcurrency {
	/** Priority trigger, which should run isolated on all stores (read and written). */
	PRIORITY_FULLY_ISOLATED,

	/** Rollback triggers, which can run concurrently to priority triggers. */
	ROLLBACK_ISOLATED,

	/** Trigger which should run isolated on the written stores. */
	ISOLATED,

	/** Trigger which should run isolated on written deltas and stores. */
	OUTPUT_ISOLATED,

	/** Trigger which can run concurrently with any other trigger. */
	PARALLEL,

	/** Maintenance trigger. */
	MAINTENANCE;
}
