package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/** Contains information on a Gerrit change */
public class ChangeInfo {

	/**
	 * Nine fractional-second digits are parsed as nano-of-second, so timestamps with a shorter
	 * fraction fail to parse.
	 */
	private static final String GERRIT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.nnnnnnnnn";
	private static final DateTimeFormatter GERRIT_TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern(GERRIT_TIMESTAMP_FORMAT);
	/** The ID of the change */
	@JsonProperty("id")
	public String id;

	/** The name of the project */
	@JsonProperty("project")
	public String project;

	/** The branch name */
	@JsonProperty("branch")
	public String branch;

	/** The ID of the change */
	@JsonProperty("change_id")
	public String changeId;

	/** Map of patchset revision hashes to revision information */
	@JsonProperty("revisions")
	public Map<String, RevisionInfo> revisions;

	/** The labels (votes) for the change */
	@JsonProperty("labels")
	public Map<String, LabelInfo> labels;

	/** The status */
	@JsonProperty("status")
	public String status;

	/** The change number */
	@JsonProperty("_number")
	public Integer number;

	/** The status of a merged change */
	public static final String STATUS_MERGED = "MERGED";

	/** The status of an abandoned change */
	public static final String STATUS_ABANDONED = "ABANDONED";

	/** The creation timestamp */
	@JsonProperty("created")
	public String created;

	/** The update timestamp */
	@JsonProperty("updated")
	public String updated;

	/** Whether there are more changes than being displayed. */
	@JsonProperty("_more_changes")
	public boolean moreChanges;

	/** Returns the date the change was created */
	public LocalDateTime getCreatedDate() {
		// Throws a DateTimeParseException if the value does not match the format, and fails on
		// null.
		return LocalDateTime.parse(created, GERRIT_TIMESTAMP_FORMATTER);
	}

	/** Returns the date the change was last updated */
	public LocalDateTime getUpdatedDate() {
		// Same parsing rules as the creation date.
		return LocalDateTime.parse(updated, GERRIT_TIMESTAMP_FORMATTER);
	}

}
