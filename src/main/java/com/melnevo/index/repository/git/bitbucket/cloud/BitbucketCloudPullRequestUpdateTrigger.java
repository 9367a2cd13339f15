/*
 * Supplies the Bitbucket Cloud specifics to the generic pull request update trigger: loading the
 * pull request, deciding whether it is closed, resolving its head commit to a full hash, naming
 * its target branch and creating the matching annotation trigger. fetchPullRequest builds the
 * client helper and stores it in a field that getSourceHeadCommitSha1 later reads, so
 * fetchPullRequest must run first on the same instance.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** {@link PullRequestUpdateTriggerBase} implementation for Bitbucket Cloud. */
public class BitbucketCloudPullRequestUpdateTrigger
		extends PullRequestUpdateTriggerBase<BitbucketPullRequest.PullRequest> {

	private static final String OPEN_STATE = "OPEN";

	/**
	 * Set only by fetchPullRequest and shared with getSourceHeadCommitSha1; it stays null until a
	 * pull request has been fetched.
	 */
	private BitbucketCloudClientHelper clientHelper;

	@Override
	protected BitbucketPullRequest.PullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
																SchemaAwareStorageSystem projectStorageSystem,
																String repositoryName,
																long pullRequestId) throws StorageException, ServiceCallException {
		// A new helper is built on every fetch, replacing the previous one, so later calls always
		// use the repository and credentials from the latest fetch.
		this.clientHelper = new BitbucketCloudClientHelper(repositoryName,
				globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class, null),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null));
		return clientHelper.getPullRequest(pullRequestId);
	}

	@Override
	protected boolean isClosed(BitbucketPullRequest.PullRequest pullRequest) {
		// Any state other than exactly "OPEN" counts as closed, and a null state counts as closed
		// as well.
		return !OPEN_STATE.equals(pullRequest.getState());
	}

	@Override
	protected String getSourceHeadCommitSha1(BitbucketPullRequest.PullRequest pullRequest)
			throws StorageException, ServiceCallException {
		// The head commit hash reported by the pull request goes through the helper's
		// getFullCommitHash, which makes another service call.
		return clientHelper.getFullCommitHash(pullRequest.getHeadCommitHash());
	}

	@Override
	protected String getTargetBranch(BitbucketPullRequest.PullRequest pullRequest) {
		return pullRequest.getTargetBranchName();
	}

	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		return new BitbucketCloudPullRequestAnnotationTrigger();
	}
}
