package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The way a method was changed in a commit, as shown in the history of a method. */
@ExportToJavaScript
public enum EMethodChangeType {

	/** The method was added. */
	ADDED,

	/** The method was modified. */
	MODIFIED,

	/** The method was not changed. */
	UNCHANGED,

	/** The method was modified on a branch (no predecessor on the same branch). */
	BRANCHED_MODIFIED,

	/** The method was not changed on a branch (no predecessor on the same branch). */
	BRANCHED_UNCHANGED,

	/** The origin of a branched method outside of the branch. */
	BRANCH_ORIGIN,

	/** The method was executed by a test. */
	TESTED
}
