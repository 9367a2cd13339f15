/*
 * Keeps the merge request index in line with the open pull requests of one Bitbucket Server
 * repository. It looks up the credentials named by the account identifier and builds a client from
 * them. It then fetches the repository's open pull requests and re-associates each one with its
 * latest source commit and target branch. Pull requests whose source and target project keys
 * differ are skipped, and repository or service failures are rethrown as a SolmeRioException.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * This block is used to keep the PR data up-to-date.
 *
 */
@ASolmeRioProcessor
public class BitbucketServerPullRequestSynchronizer extends PullRequestSynchronizerBase {

	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		try {
			ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
			BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
					credentials.password);
			// Every open pull request is fetched in one call; an empty list leaves the index
			// untouched.
			List<BitbucketServerPullRequest.PullRequest> pullRequests = client.getOpenPullRequests(repositoryName);
			for (BitbucketServerPullRequest.PullRequest pullRequest : pullRequests) {
				if (isCrossRepositoryMergeRequest(pullRequest)) {
					continue;
				}

				// Uses the inherited merge request index; each pull request is keyed by repository
				// name and id.
				mergeRequestIndex.reassociateMergeRequest(repositoryName, pullRequest.getId(),
						pullRequest.getLatestSourceCommit(), pullRequest.getTargetBranchName());
			}
			return null;
		} catch (RepositoryException | ServiceCallException e) {
			// Repository and service failures are wrapped so the block fails with a
			// SolmeRioException.
			throw new SolmeRioException(e);
		}
	}

	/** Returns true if this is a cross repository merge request. */
	private static boolean isCrossRepositoryMergeRequest(BitbucketServerPullRequest.PullRequest pullRequest) {
		// Only project keys are compared, so a pull request between two repositories of the same
		// project is still processed.
		return !pullRequest.getSourceProjectKey().equals(pullRequest.getTargetProjectKey());
	}
}
