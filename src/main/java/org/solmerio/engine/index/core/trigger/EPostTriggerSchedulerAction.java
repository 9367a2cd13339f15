package org.solmerio.engine.index.core.trigger;

/**
 * This enum defines the possible post trigger actions that the scheduler is able to perform.
 */
public enum EPostTriggerSchedulerAction {
	
	/** No action. */
	NONE
	,
	
	/** Delete the project. */
	DELETE_PROJECT
	,
	
	/** Reanalyze the project. */
	REANALYZE_PROJECT
	,
	
	/** Discards the pending future jobs in the scheduler for a project */
	DISCARD_PENDING_FUTURE_JOBS;

}
