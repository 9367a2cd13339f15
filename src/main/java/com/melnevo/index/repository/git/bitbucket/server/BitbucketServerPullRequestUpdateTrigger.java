/*
 * Handles one update job for Bitbucket Server pull requests, driven by a job parameter holding
 * repository, id and source branch ref separated by "#:#". A real id is handed to the inherited
 * updatePullRequest; the sentinel Long.MIN_VALUE instead lists all open pull requests for the
 * source branch and reassociates each one in the merge request index. The overridden hooks supply
 * the base class with a fetched pull request, its open state, source head commit, target branch
 * and the Bitbucket annotation trigger. Credentials come from the project's Bitbucket Server
 * connector whose repository name matches.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest.PullRequest;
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

public class BitbucketServerPullRequestUpdateTrigger
		extends PullRequestUpdateTriggerBase<BitbucketServerPullRequest.PullRequest> {

	private static final String OPEN_STATE = "OPEN";

	@Override
	public void execute() throws StorageException {
		// The limit of 3 keeps any further "#:#" inside the third part; for "PRJ/repos/app#:#42"
		// the parts are the repository and "42".
		String[] parts = jobDescriptor.getParameter().split("#:#", 3);

		try {
			String repositoryName = parts[0];
			long pullRequestId = Long.parseLong(parts[1]);

			// Long.MIN_VALUE marks a branch-level job; only in that case is the third part, the
			// source branch ref, read.
			if (pullRequestId != Long.MIN_VALUE) {
				updatePullRequest(repositoryName, pullRequestId);
				return;
			}
			String sourceBranchRefId = parts[2];

			SchemaAwareStorageSystem globalStorageSystem = IndexUtils
					.getGlobalPartition(rootStorageSystemProvider);
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageSystemProvider,
					jobDescriptor.getProjectName());

			MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
			ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
					repositoryName);

			BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
					credentials.password);

			List<PullRequest> prs = client.getOpenPullRequestsForSourceBranch(repositoryName, sourceBranchRefId);
			for (PullRequest pr : prs) {
				reassociatePullRequest(pr, pr.getId(), mergeRequestIndex, projectStorageSystem);
			}
		} catch (NumberFormatException | ServiceCallException e) {
			getLogger().error(e.getMessage(), e);
		}
	}

	@Override
	protected PullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {
		// A new client is built for each fetch from the matching connector's credentials.
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
				repositoryName);

		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password);
		return client.getPullRequest(pullRequestId, repositoryName);
	}

	private static ExternalCredentials extractCredentials(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName) throws StorageException, ServiceCallException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(ERepositoryConnector.BITBUCKET_SERVER.getReadableName());
		// Normalises "PRJ/repos/App" to "prj/app" so it can be compared, ignoring case, with each
		// connector's "Repository name" option; every "repos/" occurrence is removed.
		String expectedRepositoryName = repositoryName.toLowerCase().replaceAll("repos/", "");
		// If several connectors match, findAny may return any one of them.
		Optional<ConnectorConfiguration> configuration = connectors.stream()
				.filter(connector -> expectedRepositoryName.equalsIgnoreCase(connector.getOptionValue("Repository name"))).findAny();
		// The message lists every configured name, quoted and comma separated, for example 'a/b',
		// 'c/d'; with no connectors it shows only ''.
		if (!configuration.isPresent()) {
			throw new ServiceCallException("Failed to extract " + ERepositoryConnector.BITBUCKET_SERVER.getReadableName()
			+ " connector for repository " + repositoryName + ". Tried to find '" + expectedRepositoryName + "', but only found "
					+
					connectors.stream().map(connector -> connector.getOptionValue("Repository name"))
							.collect(Collectors.joining("', '", "'", "'")));
		}
		return GitLabMergeRequestUpdateTrigger.extractCredentials(configuration.get(), globalStorageSystem);
	}

	@Override
	protected boolean isClosed(PullRequest pullRequest) {
		// Only the exact state string "OPEN" counts as open; any other value, including null, is
		// treated as closed.
		return !OPEN_STATE.equals(pullRequest.getState());
	}

	@Override
	protected String getSourceHeadCommitSha1(PullRequest pullRequest) {
		return pullRequest.getLatestSourceCommit();
	}

	@Override
	protected String getTargetBranch(PullRequest pullRequest) {
		return pullRequest.getTargetBranchName();
	}

	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		return new BitbucketServerPullRequestAnnotationTrigger();
	}
}
