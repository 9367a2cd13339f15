package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Objects of this class transfer information about the progress of analyzing a single commit. */
public class RevisionAnalysisProgress implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The commit for which this progress was generated. */
	private final CommitDescriptor commit;

	/** Estimate for the already performed work in number of files. */
	private final int workDone;

	/** Estimate for the number of open work in number of files. */
	private final int workOpen;

	/** Constructor. */
	public RevisionAnalysisProgress(CommitDescriptor commit, int workDone, int workOpen) {
		// Only the commit is checked. The work counts are estimates in number of files and are not
		// checked for sign or against each other.
		CCSMAssert.isNotNull(commit);
		this.commit = commit;
		this.workDone = workDone;
		this.workOpen = workOpen;
	}

	/**
	 * Returns the {@link #commit}.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Returns the {@link #workDone}.
	 */
	public int getWorkDone() {
		return workDone;
	}

	/**
	 * Returns the {@link #workOpen}.
	 */
	public int getWorkOpen() {
		return workOpen;
	}

}
