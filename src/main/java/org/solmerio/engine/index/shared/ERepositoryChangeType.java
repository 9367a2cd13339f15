package org.solmerio.engine.index.shared;

/**
 * The possible types of changes that can happen to an element in the SCM
 * history.
 */
public enum ERepositoryChangeType {
	/**
	 * ORIGIN_CHANGE entries are created only by the origin constructor of ElementHistoryEntry,
	 * which requires an origin path.
	 */
	ADD, EDIT, DELETE, ORIGIN_CHANGE
}
