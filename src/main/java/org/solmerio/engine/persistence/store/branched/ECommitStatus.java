package org.solmerio.engine.persistence.store.branched;

/**
 * Enumeration that describes the status a branch commit can have.
 */
public enum ECommitStatus {

	/**
	 * A commit (or sub-commit) that has not been finished yet; its state may
	 * still change.
	 */
	WRITEABLE,

	/**
	 * A commit (or sub-commit) whose state is no longer written to.
	 */
	SEALED;
}
