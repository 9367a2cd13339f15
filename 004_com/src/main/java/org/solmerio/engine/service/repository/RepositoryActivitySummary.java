package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Summary for the repository activity, and overview of the latest commits for the detected
 * repositories.
 */
@ExportToJavaScript
public class RepositoryActivitySummary extends RepositorySummary {

	/** Number of commits for the last 24 hours. */
	@JsonProperty("commitsLast24Hours")
	private final int commitsLast24Hours;

	/** Number of commits for the last 7 days. */
	@JsonProperty("commitsLast7Days")
	private final int commitsLast7Days;

	/** Number of commits for the last 30 days. */
	@JsonProperty("commitsLast30Days")
	private final int commitsLast30Days;

	/** Number of commits overall. */
	@JsonProperty("commitsOverall")
	private final int commitsOverall;

	/** Revision ranges of the individual repositories. */
	@JsonProperty("repositoriesDetails")
	private final List<RepositoryCommitOverview> repositoriesDetails = new ArrayList<>();

	/**
	 * Counts are stored as given; nothing checks that the 24-hour count is within the 7-day count,
	 * or that count within the 30-day and overall counts.
	 */
	public RepositoryActivitySummary(int commitsLast24Hours, int commitsLast7Days, int commitsLast30Days,
			int commitsOverall, long firstCommit, long mostRecentCommit) {
		super(firstCommit, mostRecentCommit);
		this.commitsLast24Hours = commitsLast24Hours;
		this.commitsLast7Days = commitsLast7Days;
		this.commitsLast30Days = commitsLast30Days;
		this.commitsOverall = commitsOverall;
	}

	public int getCommitsLast24Hours() {
		return commitsLast24Hours;
	}

	public int getCommitsLast7Days() {
		return commitsLast7Days;
	}

	public int getCommitsLast30Days() {
		return commitsLast30Days;
	}

	/**
	 * Adds repository details to repositories details.
	 * @param repository The name of the repository.
	 * @param firstRepositoryLogEntry The revision log-entry from which the range should start.
	 * @param mostRecentRepositoryLogEntry  The revision log-entry at which the range should end.
	 */
	public void addRepositoryRevisionRange(String repository, RepositoryLogEntry firstRepositoryLogEntry,
			RepositoryLogEntry mostRecentRepositoryLogEntry) {
		// Both log entries must be non-null, since revision and timestamp are read from each.
		repositoriesDetails.add(new RepositoryCommitOverview(repository, firstRepositoryLogEntry.getRevision(),
				mostRecentRepositoryLogEntry.getRevision(), firstRepositoryLogEntry.getTimestamp(),
				mostRecentRepositoryLogEntry.getTimestamp()));
	}

	/** Maps the repositories details to a map from repository name to revision range */
	public Map<String, String> extractRepositoryToRangeMap() {
		// If a repository appears more than once in the details, the last added range wins in this
		// map.
		Map<String, String> rangeMap = new HashMap<>();
		for (RepositoryCommitOverview repositoryCommitOverview : repositoriesDetails) {
			// A range is rendered as "first - mostRecent", for example revisions "a1" and "f9"
			// give "a1 - f9".
			rangeMap.put(repositoryCommitOverview.repository,
					repositoryCommitOverview.firstRevision + " - " + repositoryCommitOverview.mostRecentRevision);
		}
		return rangeMap;
	}

	/**
	 * Information about the first and most recent revision for a repository.
	 */
	@ExportToJavaScript
	private static class RepositoryCommitOverview {

		/** Name of the repository. */
		@JsonProperty("repository")
		private final String repository;

		/** The first revision occurred in a repository. */
		@JsonProperty("firstRevision")
		private String firstRevision;

		/** The most recent revision occurred in a repository. */
		@JsonProperty("mostRecentRevision")
		private String mostRecentRevision;

		/** Timestamp of the first revision occurred in a repository. */
		@JsonProperty("firstRevisionTimestamp")
		private Long firstRevisionTimestamp;

		/** Timestamp of the most recent revision occurred in a repository. */
		@JsonProperty("mostRecentRevisionTimestamp")
		private Long mostRecentRevisionTimestamp;

		public RepositoryCommitOverview(String repository, String firstRevision, String mostRecentRevision,
				Long firstRevisionTimestamp, Long mostRecentRevisionTimestamp) {
			this.repository = repository;
			this.firstRevision = firstRevision;
			this.mostRecentRevision = mostRecentRevision;
			this.firstRevisionTimestamp = firstRevisionTimestamp;
			this.mostRecentRevisionTimestamp = mostRecentRevisionTimestamp;
		}
	}

}
