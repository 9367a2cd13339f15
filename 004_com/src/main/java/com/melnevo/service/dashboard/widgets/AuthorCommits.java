package com.melnevo.service.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Combines a author user profile with the user's commits. */
@ExportToJavaScript
public class AuthorCommits {

	/** JSON property for the user name of the author. */
	@JsonProperty("username")
	private final String username;

	/** JSON property for the full name of the author. */
	@JsonProperty("fullName")
	private final String fullName;

	/** JSON property for a list of the authors commits. */
	@JsonProperty("commits")
	private final List<UserResolvedRepositoryLogEntry> commits;

	/**
	 * The list is stored as given and returned unchanged by getCommits.
	 */
	public AuthorCommits(String username, String fullName, List<UserResolvedRepositoryLogEntry> commits) {
		this.username = username;
		this.fullName = fullName;
		this.commits = commits;
	}

	public List<UserResolvedRepositoryLogEntry> getCommits() {
		return commits;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}
}
