/*
 * Jackson mapping for Bitbucket Server pull requests. Their source and target are refs, fromRef
 * and toRef. Each ref carries a display id, the latest commit and a repository, which reuses
 * BitbucketInstallationRepositories.InstallationRepository. The getters flatten these refs, so
 * callers get the target branch, the project keys and the slug without touching the private Branch
 * type.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Bitbucket pull request class */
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
		@JsonProperty(value = "state")
		private String state;
		@JsonProperty(value = "toRef")
		private Branch toRef;
		@JsonProperty(value = "fromRef")
		private Branch fromRef;

		public String getLatestSourceCommit() {
			return fromRef.latestCommit;
		}

		public String getTargetBranchName() {
			return toRef.displayId;
		}

		/**
		 * The source and target keys are read from separate refs, so the two can differ.
		 */
		public String getTargetProjectKey() {
			return toRef.repository.getProjectKey();
		}

		public String getSourceProjectKey() {
			return fromRef.repository.getProjectKey();
		}

		/**
		 * The slug always comes from the target ref's repository.
		 */
		public String getRepoSlug() {
			return toRef.repository.getSlug();
		}

		public long getId() {
			return this.id;
		}

		public String getState() {
			return this.state;
		}
	}

	private static class Branch {
		@JsonProperty(value = "repository")
		private BitbucketInstallationRepositories.InstallationRepository repository;
		@JsonProperty(value = "displayId")
		private String displayId;
		@JsonProperty(value = "latestCommit")
		private String latestCommit;
	}

}
