/*
 * Handles a single pull request update job whose parameter packs a repository name, a pull request
 * id and a source branch ref, separated by "#:#". A real id is handed to the inherited
 * updatePullRequest. The id Long.MIN_VALUE instead asks the server for every open pull request
 * from the source branch and re-associates each in the project's merge request index. Credentials
 * come from the project's Bitbucket Server connector whose repository name matches. The overridden
 * hooks supply the base class with the fetched pull request, its open state, source head commit,
 * target branch and annotation trigger.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * This block is used to keep PR data up-to-date.
 *
 */
public class BitbucketServerPullRequestUpdateTrigger
		extends PullRequestUpdateTriggerBase<BitbucketServerPullRequest.PullRequest> {

	/** Bitbucket specific pull request state "open" */
	private static final String OPEN_STATE = "OPEN";

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The limit of 3 keeps any further "#:#" inside the branch ref;
		// "p/repos/r#:#42#:#refs/heads/x" yields "p/repos/r", "42" and "refs/heads/x".
		String[] parts = jobDescriptor.getParameter().split("#:#", 3);

		try {
			String repositoryName = parts[0];
			// A non-numeric id throws NumberFormatException, which the catch below logs.
			long pullRequestId = Long.parseLong(parts[1]);
			// Long.MIN_VALUE marks a branch-based job, so parts[2] is read only on the path below.
			if (pullRequestId != Long.MIN_VALUE) {
				updatePullRequest(repositoryName, pullRequestId);
				return;
			}
			String sourceBranchRefId = parts[2];

			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(
					rootStorageSystemProvider, jobDescriptor.getProjectName());
			// The merge request index is opened from the job's project storage, which the loop
			// below writes to.
			MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class,
					null);

			ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
					repositoryName);
			BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
					credentials.password);
			// Only open pull requests whose source is this branch ref are returned; none means no
			// work.
			List<BitbucketServerPullRequest.PullRequest> pullRequests = client
					.getOpenPullRequestsForSourceBranch(repositoryName, sourceBranchRefId);

			for (BitbucketServerPullRequest.PullRequest pullRequest : pullRequests) {
				reassociatePullRequest(repositoryName, pullRequest, pullRequest.getId(), mergeRequestIndex,
						projectStorageSystem);
			}
		} catch (NumberFormatException | ServiceCallException e) {
			// Number and service errors are logged but not rethrown, so the job ends quietly; a
			// StorageException still propagates.
			getLogger().error(e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected BitbucketServerPullRequest.PullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
				repositoryName);
		// A new client is built on each fetch from the connector's stored credentials.
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password);
		return client.getPullRequest(pullRequestId, repositoryName);
	}

	/** Extracts credentials from the provided repositoryName. */
	private static ExternalCredentials extractCredentials(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException, ServiceCallException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// Only connectors registered under the Bitbucket Server readable name are candidates.
		List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(ERepositoryConnector.BITBUCKET_SERVER.getReadableName());

		// The job's name is sanitized first and then compared case-insensitively with each
		// connector's "Repository name" option.
		String expectedRepositoryName = MergeRequestIndex.sanitizeRepositoryName(repositoryName);
		Optional<ConnectorConfiguration> configuration = connectors.stream().filter(
						con -> expectedRepositoryName.equalsIgnoreCase(con.getOptionValue("Repository name")))
				.findAny();
		if (!configuration.isPresent()) {
			// The message lists every candidate name in quotes, such as 'a', 'b'; with no
			// connectors the list reads ''.
			throw new ServiceCallException("Failed to extract " + ERepositoryConnector.BITBUCKET_SERVER.getReadableName()
					+ " connector for repository " + repositoryName + ". Tried to find '" + expectedRepositoryName
					+ "', but only found " + connectors.stream()
					.map(con -> con.getOptionValue("Repository name")).collect(Collectors.joining("', '", "'", "'")));
		}

		return GitLabMergeRequestUpdateTrigger.extractCredentials(configuration.get(), globalStorageSystem);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isClosed(BitbucketServerPullRequest.PullRequest pullRequest) {
		// Any state other than exactly "OPEN", including null, counts as closed.
		return !OPEN_STATE.equals(pullRequest.getState());
	}

	/** {@inheritDoc} */
	@Override
	protected String getSourceHeadCommitSha1(BitbucketServerPullRequest.PullRequest pullRequest) {
		return pullRequest.getLatestSourceCommit();
	}

	/** {@inheritDoc} */
	@Override
	protected String getTargetBranch(BitbucketServerPullRequest.PullRequest pullRequest) {
		return pullRequest.getTargetBranchName();
	}

	/** {@inheritDoc} */
	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		return new BitbucketServerPullRequestAnnotationTrigger();
	}
}
