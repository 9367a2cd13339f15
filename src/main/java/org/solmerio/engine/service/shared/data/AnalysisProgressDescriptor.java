package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Descriptor for a progress entry associated with a specific repository and
 * revision.
 */
@ExportToJavaScript
public class AnalysisProgressDescriptor {

	/** The amount of work already done. */
	@JsonProperty("workDone")
	public final int workDone;

	/** The amount of work which remains. */
	@JsonProperty("workOpen")
	public final int workOpen;

	/** The name of the repository. */
	@JsonProperty("repositoryIdentifier")
	public final String repositoryIdentifier;

	/** The latest revision which has been successfully analyzed. */
	@JsonProperty("revision")
	public final String revision;

	/** The name of the branch. */
	@JsonProperty("branchName")
	public final String branchName;

	/** The timestamp of the latest commit. */
	@JsonProperty("timestamp")
	public final long timestamp;

	/** Constructor */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress singleProgress, RepositoryLogEntry logEntry) {
		// Work counters, branch and timestamp come from the progress and its commit, while
		// repository and revision come from the log entry. Nothing checks that the two describe
		// the same commit, so the caller must pass a matching pair.
		workDone = singleProgress.getWorkDone();
		workOpen = singleProgress.getWorkOpen();
		repositoryIdentifier = logEntry.getRepositoryIdentifier();
		revision = logEntry.getRevision();
		branchName = singleProgress.getCommit().getBranchName();
		timestamp = singleProgress.getCommit().getTimestamp();
	}
}
