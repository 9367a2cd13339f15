package com.melnevo.service.dashboard.widgets;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The data of the commit chart: the time range spanned by the commits (first and last commit
 * timestamp) and the commits of each author, in the chart's order.
 */
public class CommitData {

	/** Timestamp of the earliest commit shown. */
	@JsonProperty("minTimestamp")
	private final long minTimestamp;

	/** Timestamp of the latest commit shown. */
	@JsonProperty("maxTimestamp")
	private final long maxTimestamp;

	/** The commits per author. */
	@JsonProperty("authors")
	private final List<AuthorCommits> authors;

	/** Constructor. */
	public CommitData(long minTimestamp, long maxTimestamp, List<AuthorCommits> authors) {
		this.minTimestamp = minTimestamp;
		this.maxTimestamp = maxTimestamp;
		this.authors = authors;
	}

	/** Returns the timestamp of the earliest commit shown. */
	public long getMinTimestamp() {
		return minTimestamp;
	}

	/** Returns the timestamp of the latest commit shown. */
	public long getMaxTimestamp() {
		return maxTimestamp;
	}

	/** Returns the commits per author. */
	public List<AuthorCommits> getAuthors() {
		return authors;
	}
}
