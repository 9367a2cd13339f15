package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest.PullRequest;
import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Synchronizer for Bitbucket merge/pull requests.
 */
@ASolmeRioProcessor
public class BitbucketServerPullRequestSynchronizer extends PullRequestSynchronizerBase {

	/** Info about the Bitbucket repository to retrieve pull requests from. */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/** Credential account used to access the Bitbucket repository. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	/**
	 * Re-associates every open pull request of the configured repository with its latest source
	 * commit and target branch.
	 */
	@Override
	public Void process() throws SolmeRioException {
		try {
			ExternalCredentials credentials = getExternalCredentials(accountIdentifier);

			BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
					credentials.password);
			List<PullRequest> pullRequests = client.getOpenPullRequests(repositoryName);
			for (PullRequest pullRequest : pullRequests) {
				// Pull requests from forks in another project are skipped, so only pull requests
				// within the same project are indexed.
				if (isCrossRepositoryMergeRequest(pullRequest)) {
					continue;
				}
				mergeRequestIndex.reassociateMergeRequest(pullRequest.getId(), pullRequest.getLatestSourceCommit(),
						pullRequest.getTargetBranchName());
			}
		} catch (RepositoryException | ServiceCallException e) {
			// Repository and service failures are wrapped so that the processor fails as a whole.
			throw new SolmeRioException(e);
		}
		return null;
	}

	/**
	 * Checks if the merge request is a cross repository merge request. Those merge
	 * requests are ignored by us. To easily check that we leverage the mere raw
	 * {@link PullRequest} object and check if its source project key and target
	 * project key are the same
	 */
	private static boolean isCrossRepositoryMergeRequest(PullRequest pullRequest) {
		return !pullRequest.getSourceProjectKey().equals(pullRequest.getTargetProjectKey());
	}
}
