/*
 * Runs as a processor that lists the open merge requests of one GitLab repository and records each
 * usable one's head commit SHA and target branch in the merge request index inherited from the
 * base class. Requests whose source project differs from their target project are skipped, as are
 * requests lacking a SHA or target branch, which are logged as a warning. Client and repository
 * failures are rethrown wrapped in SolmeRioException.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This fetcher finds all merge requests that are currently open and
 * reassociates each of them with its head commit and target branch.
 */
@ASolmeRioProcessor
public class GitLabMergeRequestSynchronizer extends PullRequestSynchronizerBase {

	/**
	 * Filled from the processor's repository-name parameter; used both to query GitLab and as the
	 * key when reassociating in the index.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		try {
			ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
			GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
			List<GitLabClient.GitLabMergeRequest> mergeRequests = client.listOpenMergeRequests(repositoryName);
			for (GitLabClient.GitLabMergeRequest mergeRequest : mergeRequests) {
				if (isCrossRepositoryMergeRequest(mergeRequest)) {
					continue;
				}
				// An empty SHA or target branch would leave nothing to associate, so such requests
				// are logged and left out.
				if (StringUtils.isEmpty(mergeRequest.getSha()) || StringUtils.isEmpty(mergeRequest.getTargetBranch())) {
					getLogger().warn("Skipping merge request " + mergeRequest.getId() +
							" because it is incomplete: " + mergeRequest.toString());
					continue;
				}
				mergeRequestIndex.reassociateMergeRequest(repositoryName, mergeRequest.getId(),
						mergeRequest.getSha(), mergeRequest.getTargetBranch());
			}
		} catch (ServiceCallException | RepositoryException e) {
			throw new SolmeRioException(e);
		}

		return null;
	}

	private static boolean isCrossRepositoryMergeRequest(GitLabClient.GitLabMergeRequest mergeRequest) {
		return mergeRequest.getSourceProjectId() != mergeRequest.getTargetProjectId();
	}
}
