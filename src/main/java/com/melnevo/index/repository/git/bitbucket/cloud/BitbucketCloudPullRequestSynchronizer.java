package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.index.repository.git.common.PullRequestSynchronizerBase;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * For a given Bitbucket Cloud repository, this processor populates the merge request index from the pull requests of
 * the installation.
 * <p>
 * For each pull request, it resolves the full hash of the head commit and reassociates the pull request id with this
 * head commit and the target branch.
 */
@ASolmeRioProcessor
public class BitbucketCloudPullRequestSynchronizer extends PullRequestSynchronizerBase {

	/**
	 * The helper is configured as a parameter object and supplies the installation and all
	 * Bitbucket API calls.
	 */
	@ASolmeRioParameterObject
	public BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper();

	@Override
	public Void process() throws SolmeRioException {
		try {
			BitbucketCloudInstallationIndex.BitbucketInstallation bitbucketInstallation = clientHelper
					.getBitbucketInstallation();

			List<BitbucketPullRequest.PullRequest> pullRequests = clientHelper
					.getAllPullRequestsForInstallation(bitbucketInstallation);

			for (BitbucketPullRequest.PullRequest pullRequest : pullRequests) {
				long id = pullRequest.getId();
				// The API returns a shortened head hash, which is resolved to the full hash
				// because the index is keyed by full commit hashes.
				String shortenedHash = pullRequest.getHeadCommitHash();
				String headCommit = clientHelper.getFullCommitHash(shortenedHash);
				String targetBranch = pullRequest.getTargetBranchName();

				// Each pull request id is re-associated on every run, so the index follows new
				// head commits and retargeted branches.
				mergeRequestIndex.reassociateMergeRequest(id, headCommit, targetBranch);
			}

		} catch (ServiceCallException e) {
			// Any service call failure aborts the whole synchronization, leaving remaining pull
			// requests unprocessed.
			throw new SolmeRioException(e);
		}

		return null;
	}

}
