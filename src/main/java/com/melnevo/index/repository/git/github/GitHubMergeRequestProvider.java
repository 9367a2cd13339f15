/*
 * Adapts GitHub pull requests to the generic merge request provider. The constructor wires in a
 * cross-repository handler and a build job handler that shares the same client, patterns and
 * context identifier. Pull requests are listed and fetched through the client for one repository
 * identifier, which is parsed from the repository name. Two adapters then translate each pull
 * request and build job into the generic identifier, status, branch, URL, timestamp and build
 * status values.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.time.Instant;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * Merge request provider for GitHub.
 */
public class GitHubMergeRequestProvider extends MergeRequestProvider<GitHubPullRequest, GitHubBuildJob> {

	/**
	 * These are compared with the pull request's state string to derive the generic status.
	 */
	private static final String OPEN_STATE = "open";
	private static final String CLOSED_STATE = "closed";

	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final GitHubPullRequestClient client;

	public GitHubMergeRequestProvider(
			String repositoryName,
			GitHubPullRequestClient client,
			IncludeExcludeRegexSupport buildIncludeExcludePatterns,
			String contextIdentifier
	) {
		// The build job handler is given its own identifier parsed from the same repository name,
		// separate from the field assigned below.
		super(
				new GitHubCrossRepositoryMergeRequestHandler(),
				new GitHubMergeRequestBuildJobHandler(
						client,
						buildIncludeExcludePatterns,
						PlatformRepositoryIdentifier.fromRepositoryName(repositoryName),
						contextIdentifier
				)
		);
		this.client = client;
		this.repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryName(repositoryName);
	}

	@Override
	protected List<GitHubPullRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		return client.getOpenPullRequests(repositoryIdentifier);
	}

	@Override
	public @Nullable GitHubPullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		// The id is narrowed to int by the cast, so only its low 32 bits reach the client; for
		// example, 4294967301 becomes 5.
		return client.getPullRequest(repositoryIdentifier, (int) id);
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(GitHubPullRequest pullRequest) {
		return new GitHubMergeRequestAdapter(pullRequest);
	}

	@Override
	protected IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(GitHubBuildJob gitHubBuildJob) {
		return new GitHubMergeRequestBuildJobAdapter(gitHubBuildJob);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull GitHubPullRequest pullRequest) {
		return GitHubCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(pullRequest);
	}

	@Override
	public String getRepositoryName() {
		return repositoryIdentifier.asRepositoryName();
	}

	/**
	 * Non-static inner class, so getIdentifier can use the enclosing provider's repository
	 * identifier.
	 */
	private class GitHubMergeRequestAdapter implements IMergeRequestAdapter {
		private final GitHubPullRequest pullRequest;

		private GitHubMergeRequestAdapter(GitHubPullRequest pullRequest) {
			this.pullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			return new MergeRequestIdentifier(repositoryIdentifier.asRepositoryName(), pullRequest.number());
		}

		@Override
		public EMergeRequestStatus getStatus() {
			// "open" maps to OPEN, and "closed" maps to MERGED only when the merged flag is set. A
			// closed but unmerged pull request, any other state and a null state all map to OTHER,
			// because equals is called on the constant.
			String pullRequestState = pullRequest.state();
			if (OPEN_STATE.equals(pullRequestState)) {
				return EMergeRequestStatus.OPEN;
			} else if (CLOSED_STATE.equals(pullRequestState) && pullRequest.merged()) {
				return EMergeRequestStatus.MERGED;
			}
			return EMergeRequestStatus.OTHER;
		}

		@Override
		public String getTitle() {
			return pullRequest.title();
		}

		@Override
		public String getSourceBranch() {
			return pullRequest.head().branchName();
		}

		@Override
		public String getCommit() {
			return pullRequest.head().sha();
		}

		@Override
		public String getTargetBranch() {
			return pullRequest.base().branchName();
		}

		@Override
		public String getUrl() {
			return pullRequest.htmlUrl();
		}

		@Override
		public Long getCreatedAt() {
			// The timestamp must be an ISO-8601 instant string, or Instant.parse throws
			// DateTimeParseException; the result is in epoch milliseconds.
			return Instant.parse(pullRequest.createdAt()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			return Instant.parse(pullRequest.updatedAt()).toEpochMilli();
		}
	}

	/**
	 * Static nested record, since it needs nothing from the provider beyond the build job it
	 * wraps.
	 */
	private record GitHubMergeRequestBuildJobAdapter(
			GitHubBuildJob gitHubBuildJob) implements IMergeRequestBuildJobAdapter {

		@Override
			public EMergeRequestBuildStatus getStatus() {
				// One switch covers both check-run statuses and commit-status states. Any unlisted
				// value maps to UNKNOWN, and a null status makes the string switch throw
				// NullPointerException.
				EMergeRequestBuildStatus status =
						switch (gitHubBuildJob.status()) {
							case "completed", "success", "failure", "error" -> EMergeRequestBuildStatus.COMPLETED;
							case "in_progress", "queued", "pending" -> EMergeRequestBuildStatus.IN_PROGRESS;
							default -> EMergeRequestBuildStatus.UNKNOWN;
						};
				return status;
			}

			@Override
			public @NonNull String getName() {
				return gitHubBuildJob.name();
			}
		}
}
