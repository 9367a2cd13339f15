package org.solmerio.engine.index.core.trigger;

import java.util.Set;

/** An interface for index processor triggers. */
public interface ITrigger {

	/** The concurrency mode of this trigger. */
	ETriggerConcurrency getConcurrency();

	/** The order of execution. */
	int getExecutionOrderIndex();

	/**
	 * Returns the expected cost of this compared to other triggers.
	 */
	ETriggerCost getExpectedCost();

	/** Returns the expected intrinsic cost of this trigger and its predecessors. */
	int getExpectedOverallCost();

	/** True if this trigger should run to exhaustion. */
	boolean isRunToExhaustion();

	/** True iff this trigger is configured to merge its input deltas. */
	boolean isMergeInputDeltas();

	/** True if this is a periodically executed trigger. */
	boolean isPeriodic();

	/** Returns the set of names of stores or raw stores this trigger depends on. */
	Set<String> getReadStores();

	/** Returns list of read-only previous indexes. */
	Set<String> getReadOnlyPreviousStores();

	/**
	 * Returns list of stores which are both read and written by this trigger.
	 */
	Set<String> getWriteStores();

	/**
	 * Returns list of stores for which this trigger is a transitive writer.
	 */
	Set<String> getTransitiveWriteStores();

	/**
	 * Returns list of stores for which this trigger is a transitive write-blocking reader.
	 */
	Set<String> getTransitiveWriteBlockingReadStores();

	/**
	 * Returns list of stores with which this trigger can block writes across commits.
	 */
	Set<String> getCrossCommitBlockingWriteStores();

	/**
	 * True if the trigger should be re-scheduled, if it fails.
	 */
	boolean isRescheduleOnError();

	/** The number of seconds to wait before re-scheduling this trigger. */
	int getRescheduleDelaySeconds();

	/** The number of seconds to wait before re-scheduling this trigger. */
	void setRescheduleDelaySeconds(int seconds);

	/** Returns an action to be performed after trigger execution. */
	EPostTriggerSchedulerAction getPostTriggerSchedulerAction();

	/**
	 * Returns <code>true</code> if this trigger should be preserved in case of a rollback. Defaults to
	 * <code>false</code>.
	 */
	default boolean preserveInCaseOfRollback() {
		// Only implementations that override this are kept during a rollback.
		return false;
	}
}
