/*
 * Adapts Bitbucket Cloud pull requests to the generic merge request model. Pull requests are read
 * through the shared client helper. Storage and JSON failures are rethrown as
 * ServiceCallException, so callers handle one type. The anonymous adapter answers from the pull
 * request object, except the full commit hash, URL and missing workspace, which need service
 * calls. The cross-repository check compares the configured repository name with the source
 * repository of each pull request.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

public class BitbucketCloudMergeRequestProvider extends MergeRequestProvider<BitbucketCloudPullRequest> {
	private final BitbucketCloudClientHelper clientHelper;

	public BitbucketCloudMergeRequestProvider(BitbucketCloudClientHelper clientHelper) {
		this.clientHelper = clientHelper;
	}

	@Override
	public List<BitbucketCloudPullRequest> getPlatformMergeRequests() throws ServiceCallException {
		try {
			return clientHelper.getAllPullRequests();
		} catch (JsonSerializationException | StorageException e) {
			// The JSON and storage failures from listing are folded into ServiceCallException.
			throw new ServiceCallException(e);
		}
	}

	@Override
	public BitbucketCloudPullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		try {
			return clientHelper.getPullRequest(id);
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	protected MergeRequestAdapter createMergeRequestAdapter(BitbucketCloudPullRequest pullRequest) {
		return new MergeRequestAdapter() {

			@Override
			public MergeRequestIdentifier getIdentifier() {
				// The identifier uses the configured repository name, not the pull request's own
				// source repository.
				return new MergeRequestIdentifier(clientHelper.getRepositoryName(), pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				EMergeRequestStatus status;
				// OPEN and MERGED map one to one; every other pull request state is reported as
				// OTHER.
				switch (pullRequest.getState()) {
					case OPEN -> status = EMergeRequestStatus.OPEN;
					case MERGED -> status = EMergeRequestStatus.MERGED;
					default -> status = EMergeRequestStatus.OTHER;
				}
				return status;
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public SourceBranchAndCommit getSourceBranchAndCommit() throws ServiceCallException {
				try {
					// The pull request only carries a shortened source hash, so each call makes an
					// extra service call to resolve the full hash.
					String shortenedHash = pullRequest.getSourceCommitHash();
					return new SourceBranchAndCommit(pullRequest.getSourceBranchName(),
							clientHelper.getFullCommitHash(shortenedHash));
				} catch (StorageException e) {
					throw new ServiceCallException(e);
				}

			}

			@Override
			public String getTargetBranch() {
				return pullRequest.getDestinationBranchName();
			}

			@Override
			public String getUrl() throws ServiceCallException {
				try {
					// Fetched from the service on each call rather than read from the pull request
					// object.
					return clientHelper.getPullRequestUrl(pullRequest.getId());
				} catch (StorageException e) {
					throw new ServiceCallException(e);
				}
			}
		};
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(BitbucketCloudPullRequest pullRequest) throws ServiceCallException {
		// Splits the configured name at the first "/" into workspace and repository parts; the
		// limit of 2 keeps any further slashes in the second part.
		String[] parts = clientHelper.getRepositoryName().split("/", 2);

		// A workspace part in braces is treated as a UUID and compared with the source workspace's
		// UUID. Otherwise it is compared with the first segment of the source repository's full
		// name: configured "team/app" with source "fork-owner/app" gives "fork-owner" ≠ "team", so
		// the result is true.
		if (parts[0].startsWith("{")) {
			BitbucketCloudWorkspace workspace = getOrFetchWorkspace(pullRequest.getSource().getRepository());
			if (!workspace.getUuid().equals(parts[0])) {
				return true;
			}
		} else {
			String[] pullRequestRepoParts = pullRequest.getSource().getRepository().getFullName().split("/", 2);
			if (!pullRequestRepoParts[0].equals(parts[0])) {
				return true;
			}
		}

		// The repository part is matched the same way: a braced UUID against the source
		// repository's UUID, otherwise against its name.
		if (parts[1].startsWith("{")) {
			BitbucketCloudRepository repository = pullRequest.getSource().getRepository();
			return !repository.getUuid().equals(parts[1]);
		}

		// The given repositoryName contains a repository name instead of uuid
		String[] pullRequestRepoParts = pullRequest.getSource().getRepository().getFullName().split("/", 2);
		// Configured "team/app" with source "team/app-fork" gives "app-fork" ≠ "app", so the
		// result is true.
		return !pullRequestRepoParts[1].equals(parts[1]);
	}

	private BitbucketCloudWorkspace getOrFetchWorkspace(BitbucketCloudRepository repository) throws ServiceCallException {
		// A workspace already embedded in the repository is used as is, which saves a service
		// call.
		if (repository.getWorkspace() != null) {
			return repository.getWorkspace();
		}
		try {
			return clientHelper.getWorkspace(repository);
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

}
