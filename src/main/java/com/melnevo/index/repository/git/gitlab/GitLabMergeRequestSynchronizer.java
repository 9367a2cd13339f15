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

/** Keeps the merge requests index in sync with the actual GitLab merge requests state. */
@ASolmeRioProcessor
public class GitLabMergeRequestSynchronizer extends PullRequestSynchronizerBase {

	/** The repository name. */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/** Credentials for accessing GitLab. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	/**
	 * Reassociates each open, same-repository merge request in the index with its current head sha
	 * and target branch; service and repository errors are rethrown as SolmeRioException.
	 */
	@Override
	public Void process() throws SolmeRioException {
		try {
			ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
			GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
			List<GitLabClient.GitLabMergeRequest> mergeRequests = client.listOpenMergeRequests(repositoryName);
			for (GitLabClient.GitLabMergeRequest mergeRequest : mergeRequests) {
				// Ignore merge requests from a forked repository to this repository
				if (isCrossRepositoryMergeRequest(mergeRequest)) {
					continue;
				}

				// A merge request without a head sha or target branch cannot be associated with a
				// commit, so it is logged and left out of the index.
				if (StringUtils.isEmpty(mergeRequest.getSha()) || StringUtils.isEmpty(mergeRequest.getTargetBranch())) {
					getLogger().warn("Skipping merge request " + mergeRequest.getId()
							+ " because it is incomplete: " + mergeRequest.toString());
					continue;
				}

				mergeRequestIndex.reassociateMergeRequest(mergeRequest.getId(), mergeRequest.getSha(),
						mergeRequest.getTargetBranch());
			}
			return null;
		} catch (ServiceCallException | RepositoryException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * A merge request counts as cross-repository when its source and target project ids differ,
	 * which is the case for requests from a fork.
	 */
	private static boolean isCrossRepositoryMergeRequest(GitLabClient.GitLabMergeRequest mergeRequest) {
		return mergeRequest.getSourceProjectId() != mergeRequest.getTargetProjectId();
	}
}
