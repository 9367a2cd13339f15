package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Provides key numbers over recent repository activity. */
@ExportToJavaScript
public class RepositoryActivitySummary extends RepositorySummary {
	/** The number of commits in the last 24 hours. */
	@JsonProperty("commitsLast24Hours")
	private final int commitsLast24Hours;

	/** The number of commits in the last 7 days. */
	@JsonProperty("commitsLast7Days")
	private final int commitsLast7Days;

	/** The number of commits in the last 30 days. */
	@JsonProperty("commitsLast30Days")
	private final int commitsLast30Days;

	/** The number of commits altogether. */
	@JsonProperty("commitsOverall")
	private final int commitsOverall;

	/**
	 * The first and most recent revision, with their timestamps, per repository.
	 */
	@JsonProperty("repositoriesDetails")
	private final List<RepositoryCommitOverview> repositoriesDetails = new ArrayList<>();

	/** C'tor. */
	public RepositoryActivitySummary(int commitsLast24Hours, int commitsLast7Days, int commitsLast30Days,
									 int commitsOverall, long firstCommit, long mostRecentCommit) {
		// The overall first and most recent commit timestamps are held by the superclass.
		super(firstCommit, mostRecentCommit);
		this.commitsLast24Hours = commitsLast24Hours;
		this.commitsLast7Days = commitsLast7Days;
		this.commitsLast30Days = commitsLast30Days;
		this.commitsOverall = commitsOverall;
	}

	/** Returns value. */
	public int getCommitsLast24Hours() {
		return commitsLast24Hours;
	}

	/** Returns value. */
	public int getCommitsLast7Days() {
		return commitsLast7Days;
	}

	/** Returns value. */
	public int getCommitsLast30Days() {
		return commitsLast30Days;
	}

	/** Adds a given repository-revision range. */
	public void addRepositoryRevisionRange(String repository, RepositoryLogEntry firstRepositoryLogEntry,
										   RepositoryLogEntry mostRecentRepositoryLogEntry) {
		// Both entries must be non-null; only their revision and timestamp are copied into the
		// overview.
		repositoriesDetails.add(new RepositoryCommitOverview(repository, firstRepositoryLogEntry.getRevision(),
				mostRecentRepositoryLogEntry.getRevision(), firstRepositoryLogEntry.getTimestamp(),
				mostRecentRepositoryLogEntry.getTimestamp()));
	}

	/** Extracts a mapping from repositories to their range in the repository. */
	public Map<String, String> extractRepositoryToRangeMap() {
		// Each repository adds two keys, for example "trunk first commit" and "trunk last commit".
		// If the same repository is added twice, the later range overwrites the earlier one.
		Map<String, String> rangeMap = new HashMap<>();
		for (RepositoryCommitOverview repositoryCommitOverview : repositoriesDetails) {
			rangeMap.put(repositoryCommitOverview.repository + " first commit",
					repositoryCommitOverview.firstRevision);
			rangeMap.put(repositoryCommitOverview.repository + " last commit",
					repositoryCommitOverview.mostRecentRevision);
		}
		return rangeMap;
	}

	/**
	 * Holds the first and most recent commit in a given contained repository.
	 */
	@ExportToJavaScript
	private static class RepositoryCommitOverview implements Serializable {
		/** e.g. Git master, Subversion trunk */
		@JsonProperty("repository")
		private final String repository;

		/**
		 * e.g. Git commit hash, Subversion revision number.
		 */
		@JsonProperty("firstRevision")
		private String firstRevision;

		/**
		 * e.g. Git commit hash, Subversion revision number.
		 */
		@JsonProperty("mostRecentRevision")
		private String mostRecentRevision;


		/**
		 * Timestamp of the first revision to give the user a better understanding of
		 * what it means
		 */
		@JsonProperty("firstRevisionTimestamp")
		private Long firstRevisionTimestamp;

		/**
		 * Timestamp of the most recent revision to give the user a better understanding
		 * of what it means
		 */
		@JsonProperty("mostRecentRevisionTimestamp")
		private Long mostRecentRevisionTimestamp;

		/**
		 * Timestamps are boxed Long values, so they are serialized as JSON numbers and may be
		 * null.
		 */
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
