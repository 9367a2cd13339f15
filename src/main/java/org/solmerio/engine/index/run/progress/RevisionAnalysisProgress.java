package org.solmerio.engine.index.run.progress;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents a tuple of a revision that is subject to a history analysis and the
 * amount of work done and still open for the applied analysis. This allows to
 * parallelize the analysis while providing some information of the total progress.
 */
public class RevisionAnalysisProgress implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** The analyzed revision. */
	private final CommitDescriptor commit;

	/** The amount of work that was already done. */
	private final int workDone;

	/** The amount of work that is still open. */
	private final int workOpen;

	/** Constructor. */
	public RevisionAnalysisProgress(CommitDescriptor commit, int workDone, int workOpen) {
		// A null commit is rejected at construction because the etag computation in
		// AnalysisProgressIndex calls getCommit().toString() on every entry.
		CCSMAssert.isNotNull(commit);
		this.commit = commit;
		// Neither work count is checked here, so negative values or a done count larger than the
		// total are stored as given.
		this.workDone = workDone;
		this.workOpen = workOpen;
	}

	/** Returns the commit descriptor. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns work that was already done. */
	public int getWorkDone() {
		return workDone;
	}

	/** Returns work that is still open. */
	public int getWorkOpen() {
		return workOpen;
	}

}
