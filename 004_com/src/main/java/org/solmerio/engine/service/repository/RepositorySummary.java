package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Summary of the repository timestamps: first and most recent commit.
 * Additional information may be added by extending classes.
 */
@ExportToJavaScript
public class RepositorySummary {

	/** Time-stamp of the first commit. */
	@JsonProperty("firstCommit")
	private final long firstCommit;

	/** Time-stamp of the most recent commit. */
	@JsonProperty("mostRecentCommit")
	private final long mostRecentCommit;

	/**
	 * Both values are stored without checking that the first commit precedes the most recent one.
	 */
	public RepositorySummary(long firstCommit, long mostRecentCommit) {
		this.firstCommit = firstCommit;
		this.mostRecentCommit = mostRecentCommit;
	}

	public long getFirstCommit() {
		return firstCommit;
	}

	public long getMostRecentCommit() {
		return mostRecentCommit;
	}
}
