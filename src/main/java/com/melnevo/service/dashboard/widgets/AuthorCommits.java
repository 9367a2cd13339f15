/*
 * Holds one author's username, full name and list of resolved repository log entries in final
 * fields, which Jackson writes under the names username, fullName and commits. The getters return
 * the stored values directly.
 */
package com.melnevo.service.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;

/**
 * Object storing all information about one author.
 */
public class AuthorCommits {
	@JsonProperty("username")
	private final String username;

	@JsonProperty("fullName")
	private final String fullName;

	@JsonProperty("commits")
	private final List<UserResolvedRepositoryLogEntry> commits;

	/**
	 * Stores the given list reference as it is, so later changes to that list show through
	 * getCommits.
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
