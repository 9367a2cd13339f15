/*
 * Jackson-annotated holders for Bitbucket Server pull request JSON, of which only PullRequest has
 * getters. PullRequests wraps the response's "values" array of PullRequest objects. PullRequest's
 * getters reach through its fromRef and toRef Branch objects and their repository to give commit,
 * branch, project and slug values. BitbucketPullRequestDescription is built in code from an id,
 * version, description and reviewers, and has no getters.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.string.StringUtils;

public class BitbucketServerPullRequest {

	public static class PullRequests {

		@JsonProperty(value = "values")
		private PullRequest[] values;

		public PullRequest[] getValues() {
			return values;
		}

	}

	public static class PullRequest {

		@JsonProperty(value = "id")
		private long id;

		@JsonProperty(value = "version")
		private int version;

		@JsonProperty(value = "state")
		private String state;

		@JsonProperty(value = "description")
		private String description;

		@JsonProperty(value = "toRef")
		private Branch toRef;

		@JsonProperty(value = "fromRef")
		private Branch fromRef;

		@JsonProperty(value = "reviewers")
		private Reviewer[] reviewers;

		/**
		 * Reads the source branch's latestCommit, so a pull request parsed without a fromRef
		 * throws NullPointerException here.
		 */
		public String getLatestSourceCommit() {
			return fromRef.latestCommit;
		}

		/** @return the display id of the target branch. */
		public String getTargetBranchName() {
			return toRef.displayId;
		}

		/**
		 * Taken from the target repository, while getSourceProjectKey uses the source repository,
		 * so the two differ when source and target repositories sit in different projects.
		 */
		public String getTargetProjectKey() {
			return toRef.repository.getProjectKey();
		}

		public String getSourceProjectKey() {
			return fromRef.repository.getProjectKey();
		}

		/**
		 * The slug always comes from the target repository, never the source.
		 */
		public String getRepoSlug() {
			return toRef.repository.getSlug();
		}

		public long getId() {
			return id;
		}

		public int getVersion() {
			return version;
		}

		public String getDescription() {
			// Returns an empty string rather than null when the JSON had no description.
			return StringUtils.emptyIfNull(description);
		}

		public String getState() {
			return state;
		}

		public Reviewer[] getReviewers() {
			return reviewers;
		}
	}

	/**
	 * Private, so its fields are read only through PullRequest's getters.
	 */
	private static class Branch {

		@JsonProperty(value = "repository")
		private BitbucketInstallationRepositories.InstallationRepository repository;

		@JsonProperty(value = "displayId")
		private String displayId;

		@JsonProperty(value = "latestCommit")
		private String latestCommit;
	}

	/**
	 * Public but with a private field and no getters, so code outside this class can only pass
	 * instances along, for example from getReviewers into a BitbucketPullRequestDescription.
	 */
	public static class Reviewer {

		@JsonProperty(value = "user")
		private User user;
	}

	private static class User {

		@JsonProperty(value = "name")
		private String name;
	}

	/**
	 * Has no getters, so its fields are reached only through their JsonProperty annotations.
	 */
	public static class BitbucketPullRequestDescription {

		@JsonProperty(value = "id")
		private long id;

		@JsonProperty(value = "version")
		private int version;

		@JsonProperty(value = "description")
		private String description;

		@JsonProperty(value = "reviewers")
		private Reviewer[] reviewers;

		public BitbucketPullRequestDescription(long id, int version, String description, Reviewer[] reviewers) {
			this.id = id;
			this.version = version;
			this.description = description;
			this.reviewers = reviewers;
		}
	}
}
