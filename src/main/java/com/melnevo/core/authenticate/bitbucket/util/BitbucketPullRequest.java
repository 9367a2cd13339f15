/*
 * Jackson mappings for pull request JSON: a paged values list, and a payload whose data object
 * holds one pull request together with its repository. PullRequest exposes its id and state
 * directly. Its convenience getters walk nested objects: the target branch comes from
 * destination.branch.name and the head commit from source.commit.hash. Several nested types are
 * private, so callers reach their fields only through these getters.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Bitbucket pull request class */
public class BitbucketPullRequest {

	public static class PullRequests {
		@JsonProperty(value = "values")
		private PullRequest[] values;

		public PullRequest[] getValues() {
			return values;
		}
	}

	public static class UpdatedPullRequestData {
		@JsonProperty(value = "data")
		private UpdatedPullRequest data;

		public UpdatedPullRequest getData() {
			return data;
		}

		/**
		 * Same result as getData().getRepositoryFullName(). Both go through data and then
		 * repository, so the payload must contain both objects.
		 */
		public String getRepositoryFullName() {
			return data.repository.getFullName();
		}

		public PullRequest getPullRequest() {
			return data.pullRequest;
		}
	}

	public static class UpdatedPullRequest {
		@JsonProperty(value = "pullrequest")
		private PullRequest pullRequest;
		@JsonProperty(value = "repository")
		private Repository repository;

		public String getRepositoryFullName() {
			return repository.getFullName();
		}

		public PullRequest getPullRequest() {
			return pullRequest;
		}
	}

	public static class PullRequest {
		/**
		 * A primitive long, so a pull request with no id in the JSON reads as 0.
		 */
		@JsonProperty(value = "id")
		private long id;

		@JsonProperty(value = "source")
		private Source source;

		@JsonProperty(value = "destination")
		private Destination destination;

		@JsonProperty(value = "state")
		private String state;

		public long getId() {
			return id;
		}

		public String getState() {
			return state;
		}

		public Source getSource() {
			return source;
		}

		public Destination getDestination() {
			return destination;
		}

		/**
		 * Walks destination, then branch, then name, and each of them must be present in the JSON.
		 */
		public String getTargetBranchName() {
			return destination.getBranch().getName();
		}

		/**
		 * Reads the commit on the source side. For example, source {commit {hash "abc"}} yields
		 * "abc".
		 */
		public String getHeadCommitHash() {
			return source.getCommit().getHash();
		}
	}

	private static class Destination {
		@JsonProperty(value = "branch")
		private Branch branch;

		public Branch getBranch() {
			return branch;
		}
	}

	private static class Branch {
		@JsonProperty(value = "name")
		private String name;

		public String getName() {
			return name;
		}
	}

	private static class Source {
		@JsonProperty(value = "commit")
		private Commit commit;

		public Commit getCommit() {
			return commit;
		}
	}

	public static class Commit {
		@JsonProperty(value = "hash")
		private String hash;

		public String getHash() {
			return hash;
		}
	}

	private static class Repository {
		@JsonProperty(value = "full_name")
		private String fullName;

		public String getFullName() {
			return fullName;
		}
	}

}
