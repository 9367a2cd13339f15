/*
 * Publishes analysis results to a Bitbucket Server pull request in three ways: a commit status on
 * the analysed revision, a findings badge inside the pull request description, and inline comments
 * on changed lines. Both overridden hooks share one lazily created client and the baseUrl and
 * projectAlias fields. Only createCommitStatus assigns those two fields, so addInlineComments
 * builds its links from values left by an earlier createCommitStatus call on the same instance,
 * and they are null otherwise. Repository names are turned into request paths by inserting
 * "repos/" after the first slash and lowercasing the result.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestDiffs;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;
import com.melnevo.index.utils.LinkCreationUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Commit voting trigger specifically for the Bitbucket Server connector.
 */
public class BitbucketServerPullRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * Marker to delimit the melnevo-managed part of the pull request description.
	 */
	private static final String MARKER_START = "[//]: # (Melnevo start)\n\n";
	/**
	 * Marker to delimit the melnevo-managed part of the pull request description.
	 */
	private static final String MARKER_END = "\n\n[//]: # (Melnevo end)\n\n";

	/**
	 * The Client to get information through the Bitbucket-Server HTTP-API.
	 */
	private BitbucketServerClient client;
	/**
	 * Holds the server base URL read from the server options; it stays null when no base URL is
	 * configured.
	 */
	private String baseUrl;
	private String projectAlias;

	@Override
	protected void createCommitStatus(List<TrackedFinding> addedFindingsForVoting, int addedFindings,
									  int inChangedCodeFindings, int removedFindings,
									  CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
									  MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
									  RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws StorageException, ServiceCallException {
		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		projectAlias = getProjectAlias();

		// With no base URL configured, the status is still posted, but with an empty link instead
		// of a delta perspective link.
		String targetUrl = "";
		if (baseUrl != null) {
			targetUrl = LinkCreationUtils.createDeltaPerspectiveLink(baseUrl,
					sourceCommit, targetCommit, projectAlias, true);
		}
		// The client is built only on the first call, so later connectors passed to this instance
		// reuse the first client and its credentials.
		initializeClient(connector);
		CommitStatus status = BitbucketUtils.buildCommitStatus(addedFindingsForVoting.size(), targetUrl);
		// A failed status post is only logged, so the pull request description is still updated
		// below.
		try {
			client.postNewCommitStatus(status, repositoryLogEntry.getRevision());
		} catch (UnsupportedEncodingException | ServiceCallException e) {
			getLogger().error("Voting failed: " + e.getMessage(), e);
		}
		// For example, "PROJ/Repo" becomes "proj/repos/repo".
		String repositoryName = getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();

		String melnevoSlug = buildMarkdownPullRequestFindingsBadge(baseUrl, getProjectAlias(),
				addedFindings, inChangedCodeFindings, removedFindings,
				sourceCommit, targetCommit);
		BitbucketServerPullRequest.PullRequest pullRequest = client
				.getPullRequest(mergeRequestInfo.getId(), repositoryName);
		// The version and reviewers read just above are sent back together with the new
		// description, and the two markers bound the section that holds the badge.
		updateDescription(pullRequest.getDescription(), melnevoSlug, MARKER_START, MARKER_END,
				newDescription -> client.putPullRequestDescription(repositoryName, mergeRequestInfo.getId(),
						pullRequest.getVersion(), newDescription, pullRequest.getReviewers()));
	}

	private void initializeClient(ConnectorConfiguration connector)
			throws StorageException, ServiceCallException {
		// Returning early keeps a single client for the whole lifetime of the trigger.
		if (client != null) {
			return;
		}

		// Credentials are resolved from the connector and global storage with the helper on the
		// GitLab trigger.
		ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector,
				IndexUtils.getGlobalStorageSystemFromProvider(
						rootStorageSystemProvider));

		client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password);
	}

	@Override
	protected void addInlineComments(ConnectorConfiguration connector, List<TrackedFinding> addedFindings,
									 MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
									 CommitDescriptor sourceCommit)
			throws ServiceCallException {
		// A storage failure here is logged, and the method goes on with whatever client is already
		// set.
		try {
			initializeClient(connector);
		} catch (StorageException e) {
			getLogger().error("Could not initialize Bitbucket client " + e.getMessage(), e);
		}

		String repositoryName = getRepositoryName(connector).replaceFirst("/", "/repos/").toLowerCase();

		BitbucketPullRequestChanges.PullRequestChanges changes = client.getPullRequestChanges(repositoryName,
				mergeRequestInfo.getId());

		// Earlier findings comments are removed before new ones are posted, so repeated runs
		// replace them rather than pile up.
		deleteExistingPullRequestComments(changes.getValues(), repositoryName, mergeRequestInfo);
		BitbucketPullRequestDiffs.PullRequestDiffs diffs = client.getPullRequestDiff(repositoryName,
				mergeRequestInfo.getId());
		List<BitbucketServerPullRequestComment.PullRequestInlineComment> commentsToBeAdded = BitbucketServerUtils
				.createInlineCommentsFromFindings(
				changes, addedFindings, sourceCommit, diffs, baseUrl, projectAlias
		);

		// Each comment is posted separately; one failure is logged and the remaining comments are
		// still posted.
		for (BitbucketServerPullRequestComment.PullRequestInlineComment comment : commentsToBeAdded) {
			try {
				client.postPullRequestComment(repositoryName, mergeRequestInfo.getId(), comment);
			} catch (UnsupportedEncodingException | ServiceCallException e) {
				getLogger().error("Posting pull request comment failed: " + e.getMessage(), e);
			}
		}
	}

	private void deleteExistingPullRequestComments(List<BitbucketPullRequestChanges.DiffPath> diffChangedPaths,
												   String repositoryName,
												   MergeRequestIndex.MergeRequestInfo mergeRequestInfo)
			throws ServiceCallException {
		for (BitbucketPullRequestChanges.DiffPath diffPath : diffChangedPaths) {
			List<BitbucketServerPullRequestComment.PullRequestComment> pullRequestComments =
					client.getPullRequestCommentsForPath(repositoryName,
							mergeRequestInfo.getId(), diffPath.getPath());
			// Only comments whose text starts with one of these two prefixes are deleted; other
			// comments on the same path are kept.
			pullRequestComments = CollectionUtils.filter(pullRequestComments,
					pullRequestComment -> StringUtils.startsWithOneOf(pullRequestComment.getText(),
							":no_entry: ", ":warning: "));
			for (BitbucketServerPullRequestComment.PullRequestComment comment : pullRequestComments) {
				// The comment version is passed along with its id when deleting it.
				client.deletePullRequestComment(repositoryName, mergeRequestInfo.getId(), comment.getId(),
						comment.getVersion());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Identifies the connector type this trigger serves.
		return ERepositoryConnector.BITBUCKET_SERVER;
	}

}
