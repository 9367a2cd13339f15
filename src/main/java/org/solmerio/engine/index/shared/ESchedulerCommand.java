package org.solmerio.engine.index.shared;

/** Enumeration for possible scheduler commands. */
public enum ESchedulerCommand {
	/** triggers a reloading of the configuration */
	RELOAD,

	/** stops a currently running analysis and restarts it again later */
	FORCE_RESTART
}
